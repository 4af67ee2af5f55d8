package app.forms;

import com.brasatix.device.AppTestBase;

import org.junit.Test;

public class FormTest extends AppTestBase {

	@Test
	public void probe() throws Exception {
		loginToHome();
		waitFor("forms tile", () -> visibleTexts().contains("Forms"));
		click("Forms");
		waitForScreen(FormListController.class);
		waitFor("forms", () -> visibleTexts().contains("Daily report"));
		System.out.println("LIST " + visibleTexts());
		click("Daily report");
		waitForScreen(FormController.class);
		waitFor("fields", () -> visibleTexts().contains("Summary"));
		System.out.println("FORM " + visibleTexts());
	}
}
