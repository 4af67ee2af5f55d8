package app.message;

import com.brasatix.device.AppTestBase;

import org.junit.Test;

public class MessageTest extends AppTestBase {

	@Test
	public void probe() throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("2 Messages"));
		click("2 Messages");
		waitForScreen(MessageListController.class);
		waitFor("rows", () -> visibleTexts().contains("Welcome"));
		System.out.println("LIST " + visibleTexts());
		click("Welcome");
		waitForScreen(MessageDetailsController.class);
		System.out.println("DETAILS " + visibleTexts());
	}
}
