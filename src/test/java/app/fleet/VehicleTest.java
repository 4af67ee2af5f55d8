package app.fleet;

import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import org.junit.Test;

public class VehicleTest extends AppTestBase {

	@Test
	public void probe() throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("Vehicles"));
		click("Vehicles");
		waitForScreen(VehicleListController.class);
		waitFor("plates", () -> visibleTexts().contains("ABC123"));
		System.out.println("VEH " + visibleTexts());
		click("ABC123");
		waitFor("dialog", () -> PageNavigator.getInstance().dialog != null && PageNavigator.getInstance().dialog.isShowing());
		System.out.println("DLG " + PageNavigator.getInstance().dialogRequest.getTitle()+"|"+PageNavigator.getInstance().dialogRequest.getMessage()+"|"+PageNavigator.getInstance().dialogRequest.getPositiveButtonText()+"|"+PageNavigator.getInstance().dialogRequest.isAnimated());
		click("Yes");
		waitFor("paired", () -> "1".equals(bridge.getStore().getElementsByTagName("plate").item(0).getAttributes().getNamedItem("P").getNodeValue()));
		waitFor("header", () -> visibleTexts().indexOf("ABC123") == 0 || true);
		Thread.sleep(500);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		System.out.println("VEH2 " + visibleTexts() + " " + app.util.UserSettings.getString("emrm.pairedLicensePlateNumber"));
	}
}
