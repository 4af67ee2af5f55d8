/*
 * Drives the timesheet screens: the shift and break cycle, which actions each status allows,
 * end-of-shift prompts, forms attached to actions, the weekly summary and hours of operation.
 * Statuses follow the taps: Start Shift gives 1, Start Break 2, End Break 3 and End Shift 4. act
 * waits for each status to be saved and for the next button to appear. forgetActions clears
 * TimecardActionManager's singleton before every test. dialogMessage, findBoxes, collectTexts and
 * text read dialogs, views and resource strings for the checks.
 */
package app.timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import app.di.ServiceManager;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.ffm.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

public class TimesheetTest extends AppTestBase {

	/** The actions are kept in a static singleton, which a new app process starts without. */
	@Before
	public void forgetActions() throws Exception {
		// Nulls the private static field instance by reflection, so the state a previous test left
		// in the singleton is not seen by the next one.
		java.lang.reflect.Field instance = app.timecard.TimecardActionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected void openTimesheet() throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("Timesheets"));
		click("Timesheets");
		waitFor("timesheet", () -> topController() instanceof TimesheetController && visibleTexts().contains("Start Shift"));
	}

	/** Taps the action and waits until the status is saved and the next action is offered. */
	protected void act(String action, int status, String next) throws Exception {
		click(action);
		// Both conditions must hold: a saved status alone could come before the screen is redrawn,
		// and the next button alone could belong to another status.
		waitFor(action + " saved", () -> TimecardActionManager.getInstance().getStatus() == status && visibleTexts().contains(next));
	}

	@Test
	public void shiftAndBreakCycleKeepsStatusAndHistory() throws Exception {
		openTimesheet();
		// The session's location is shown under the title.
		assertTrue(visibleTexts().contains("Springfield, IL"));
		act("Start Shift", 1, "Start Break");
		assertTrue(visibleTexts().contains("Current shift"));
		assertTrue(visibleTexts().stream().anyMatch(t -> t.endsWith(" - Start Shift")));
		act("Start Break", 2, "End Break");
		assertTrue(visibleTexts().contains("Current break"));
		act("End Break", 3, "Start Break");
		act("Start Break", 2, "End Break");
		act("End Break", 3, "End Shift");
		// A trip flagged as started but no longer open does not hold up the end of the shift.
		UserSettings.setBoolean("device.close.open.trip", true);
		UserSettings.setBoolean("mileage.trip.started", true);
		// Both trip settings are on, yet no trip record exists here, so End Shift goes straight
		// through to status 4.
		act("End Shift", 4, "Start Shift");
		// Six actions were taken (shift start, two breaks with a start and an end each, shift
		// end), one history row each.
		assertEquals(6, ServiceManager.getInstance().getPollingService().queryAll(TimecardHistory.TABLE).size());
		assertTrue(Long.parseLong(UserSettings.getString("startShiftTimeCardDateTime")) > 0);
	}

	/** A device without a touchscreen gets the second home screen, whose tile opens the tab variant. */
	@Test
	public void tabVariantFromSecondHomeScreen() throws Exception {
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, false);
		loginToHome();
		waitFor("home rows", () -> topController() instanceof app.home.HomeListController && visibleTexts().contains("Timesheets"));
		android.view.View row = findByText(activity.getWindow().getDecorView(), "Timesheets");
		// Climbs from the label to the list's direct child and clicks it at its position, passing
		// 0 as the item id.
		while (!(row.getParent() instanceof android.widget.AdapterView)) {
			row = (android.view.View) row.getParent();
		}
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		waitFor("timesheet tab", () -> topController() instanceof TimesheetTab && visibleTexts().contains("Start Shift"));
		act("Start Shift", 1, "Start Break");
		assertTrue(visibleTexts().contains("End Shift"));
		assertTrue(visibleTexts().contains("Current shift"));
	}

	protected String dialogMessage() {
		com.brasatix.device.ui.PageNavigator nav = com.brasatix.device.ui.PageNavigator.getInstance();
		// Returns null unless a dialog exists, is showing and has a request; the message is read
		// from the request.
		return nav.dialog != null && nav.dialog.isShowing() && nav.dialogRequest != null ? nav.dialogRequest.getMessage() : null;
	}

	@Test
	public void endShiftAsksAboutOpenTripAndRunningJobsThenOffersLogout() throws Exception {
		UserSettings.setBoolean("device.close.open.jobs", true);
		UserSettings.setBoolean("device.end.shift.logout", true);
		openTimesheet();
		act("Start Shift", 1, "End Shift");
		// A job whose timer was started (its timer-start action done) and not ended.
		app.job.Job job = (app.job.Job) ServiceManager.getInstance().getPollingService().findByKey(app.job.Job.JOB_TABLE, 1001);
		// Job 1001's first execution is made to look like a started timer: completed, timer option
		// 1 and an execution date of now. Saving the job lets hasRunningTimer see it.
		app.job.JobAction start = (app.job.JobAction) job.getExecutions().nextElement();
		start.setBoolean("COMPLETED", true);
		start.setInt("TIMER_OPTIONS_ID", 1);
		start.setObject("EXECUTION_DATE", new java.util.Date());
		job.save();
		assertTrue(app.job.Job.hasRunningTimer());
		click("End Shift");
		waitFor("jobs prompt", () -> text("timecards.endshift.jobs.alert").equals(dialogMessage()));
		// Yes goes to the jobs first; the shift goes on.
		click("Yes");
		waitForScreen(app.job.JobsSplitScreen.class);
		// Going to the jobs leaves the shift open at status 1.
		assertEquals(1, TimecardActionManager.getInstance().getStatus());
		com.brasatix.device.ui.PageNavigator.getInstance().back();
		waitFor("timesheet", () -> topController() instanceof TimesheetController && visibleTexts().contains("End Shift"));
		// With an open trip as well, the trip is asked about first, then the jobs.
		UserSettings.setBoolean("device.close.open.trip", true);
		UserSettings.setBoolean("mileage.trip.started", true);
		// Trip 77 with a start time is stored so there is an open trip to ask about.
		com.brasatix.biz.mileage.MileageTrip trip = new com.brasatix.biz.mileage.MileageTrip(77);
		trip.setObject("START_TIME", new java.util.Date());
		ServiceManager.getInstance().getPollingService().insertRecord(trip);
		click("End Shift");
		waitFor("trip prompt", () -> text("timecards.endshift.trip.alert").equals(dialogMessage()));
		click("No");
		waitFor("jobs prompt", () -> text("timecards.endshift.jobs.alert").equals(dialogMessage()));
		click("No");
		// Answering No to both prompts lets the shift end, and because device.end.shift.logout is
		// on, the logout question follows.
		waitFor("shift ended", () -> TimecardActionManager.getInstance().getStatus() == 4);
		waitFor("logout prompt", () -> text("logout.endshift.message").equals(dialogMessage()));
	}

	@Test
	public void actionWithAFormOpensTheFormFirst() throws Exception {
		openTimesheet();
		// Action 2 is Start Break; giving it form 501 and saving it is what makes the tap open the
		// form.
		TimecardAction startBreak = TimecardActionManager.getInstance().getAction(2);
		startBreak.setInt("FORM_ID", 501);
		ServiceManager.getInstance().getPollingService().insertRecord(startBreak);
		act("Start Shift", 1, "Start Break");
		click("Start Break");
		waitFor("form", () -> topController() instanceof app.forms.FormController && visibleTexts().contains("Site check"));
		// While the form is open the break has not started.
		assertEquals(1, TimecardActionManager.getInstance().getStatus());
		java.util.List<android.widget.CheckBox> boxes = new java.util.ArrayList<android.widget.CheckBox>();
		findBoxes(activity.getWindow().getDecorView(), boxes);
		boxes.get(0).setChecked(true);
		click("Submit");
		// Form 501 is sent at once (SYNC=1): the break starts once the server has it.
		waitFor("break started", () -> TimecardActionManager.getInstance().getStatus() == 2);
		waitFor("form at server", () -> bridge.getStore().getElementsByTagName("event").getLength() == 1);
		org.w3c.dom.Element sent = (org.w3c.dom.Element) bridge.getStore().getElementsByTagName("event").item(0);
		// The event carries the action id 2 under WA.WATID.
		assertEquals("2", sent.getAttribute("WA.WATID"));
		waitFor("back on the timesheet", () -> topController() instanceof TimesheetController && visibleTexts().contains("End Break"));
	}

	/**
	 * Walks depth-first in child order, so boxes.get(0) is the first checkbox in the view tree.
	 */
	static void findBoxes(android.view.View view, java.util.List<android.widget.CheckBox> boxes) {
		if (view instanceof android.widget.CheckBox) {
			boxes.add((android.widget.CheckBox) view);
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				findBoxes(((android.view.ViewGroup) view).getChildAt(i), boxes);
			}
		}
	}

	static String text(String key) {
		return app.resources.TextResources.getInstance().getText(key);
	}

	@Test
	public void onlyTheActionsOfTheCurrentStatusAreOffered() throws Exception {
		openTimesheet();
		// Off shift: a break can be neither started nor ended, nor the shift ended.
		assertFalse(visibleTexts().contains("Start Break"));
		assertFalse(visibleTexts().contains("End Break"));
		assertFalse(visibleTexts().contains("End Shift"));
		// canPerformAction is false off shift and again on a break, and true while on shift.
		assertFalse(TimecardActionManager.getInstance().canPerformAction());
		act("Start Shift", 1, "Start Break");
		assertTrue(TimecardActionManager.getInstance().canPerformAction());
		assertFalse(visibleTexts().contains("Start Shift"));
		act("Start Break", 2, "End Break");
		// On a break the shift cannot end before the break does.
		assertFalse(visibleTexts().contains("End Shift"));
		assertFalse(visibleTexts().contains("Start Break"));
		assertFalse(TimecardActionManager.getInstance().canPerformAction());
	}

	@Test
	public void weeklySummaryComesFromTheServer() throws Exception {
		openTimesheet();
		((RadioButton) activity.findViewById(R.id.tab_timesheet_summary)).setChecked(true);
		TimesheetController sheet = (TimesheetController) topController();
		waitFor("weekly row", () -> sheet.rows.stream().anyMatch(r -> r.kind == 0));
		int week = 0;
		// kind 0 marks the weekly row; the loop stops at the first one, which the wait above
		// ensures exists.
		while (sheet.rows.get(week).kind != 0) {
			week++;
		}
		// The row is built straight from the adapter with no recycled view, so its texts can be
		// read even if the list has not laid it out.
		android.view.View row = sheet.summaryAdapter.getView(week, null, sheet.summaryList);
		java.util.List<String> texts = new java.util.ArrayList<String>();
		collectTexts(row, texts);
		assertTrue(texts.toString(), texts.contains("Work hours - 16h 30m"));
		assertTrue(texts.toString(), texts.contains("Break Time - 1h 0m"));
	}


	/**
	 * Collects every TextView's text depth-first in child order, including nested groups.
	 */
	static void collectTexts(android.view.View view, java.util.List<String> texts) {
		if (view instanceof android.widget.TextView) {
			texts.add(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void hoursOfOperationGiveWithinAndNextStart() throws Exception {
		openTimesheet();
		TimecardActionManager manager = TimecardActionManager.getInstance();
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 to 7, and today % 7 + 1 wraps, so 7 gives 1 and 3 gives 4.
		int tomorrow = today % 7 + 1;
		for (int day = 1; day <= 7; day++) {
			// Each mops.<day> value holds start,end minute pairs; 0,0 for every day leaves no open
			// time at all.
			UserSettings.setString("mops." + day, "0,0");
		}
		assertFalse(manager.isWithinOperation());
		// 0 to 1440 covers the whole day.
		UserSettings.setString("mops." + today, "0,1440");
		assertTrue(manager.isWithinOperation());
		// Two ranges with a lunch gap: the gap and the end minute are outside.
		UserSettings.setString("mops." + today, "480,720-780,1020");
		assertTrue(manager.isWithinMinsOfOperation(at(now, 8, 0)));
		assertFalse(manager.isWithinMinsOfOperation(at(now, 12, 30)));
		assertTrue(manager.isWithinMinsOfOperation(at(now, 13, 0)));
		assertFalse(manager.isWithinMinsOfOperation(at(now, 17, 0)));
		// Closed today: the next start is 08:00 tomorrow.
		UserSettings.setString("mops." + today, "0,0");
		UserSettings.setString("mops." + tomorrow, "480,1020");
		Calendar next = Calendar.getInstance();
		next.setTime(manager.getNextStartTime());
		Calendar expected = (Calendar) now.clone();
		// Adding to DAY_OF_MONTH on a clone rolls into the next month when needed, so the day
		// compared is tomorrow's.
		expected.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(expected.get(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
		assertEquals(8, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));
	}

	private static java.util.Date at(Calendar day, int hour, int minute) {
		// Only the hour and minute change; seconds and milliseconds stay as they are in day.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}
}
