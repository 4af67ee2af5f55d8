package app.timecard;

import com.brasatix.device.AppTestBase;

import org.junit.Test;

public class TimesheetTest extends AppTestBase {

	@Test
	public void probe() throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("Timesheets"));
		click("Timesheets");
		waitFor("timesheet", () -> visibleTexts().contains("Start Shift"));
		System.out.println("TS " + visibleTexts());
		click("Start Shift");
		waitFor("on shift", () -> TimecardActionManager.getInstance().getStatus() == 1);
		waitFor("break button", () -> visibleTexts().contains("Start Break"));
		System.out.println("TS1 " + visibleTexts());
		click("Start Break");
		waitFor("on break", () -> TimecardActionManager.getInstance().getStatus() == 2);
		waitFor("end break button", () -> visibleTexts().contains("End Break"));
		System.out.println("TS2 " + visibleTexts());
		System.out.println("EV " + bridge.getStore().getElementsByTagName("event").getLength());
	}
}
