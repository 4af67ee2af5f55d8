/*
 * Switches the touch-screen feature off in the package manager, then chooses Navigation for a
 * location. Without a GPS fix the app warns and returns to the list. After a fix it shows the
 * server's driving steps in their numbered order. Rows are picked by label with JobTest.clickRow
 * on the decor view.
 */
package app.directions;

import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.view.View;

import app.job.JobTest;
import app.location.DrivingDirectionController;
import app.location.LocationActionController;
import app.location.LocationListController;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Without a touch screen navigation asks the server for directions (MDM1007 -> MDM9) and lists them. */
public class DirectionsTest extends AppTestBase {

	private View root() {
		return activity.getWindow().getDecorView();
	}

	private void openLocations() throws Exception {
		// Without touch the home is a list, so it is waited on by its Locations text, the row
		// clicked next.
		loginToHome();
		waitFor("numbered home", () -> visibleTexts().contains("Locations"));
		JobTest.clickRow(root(), "Locations");
		waitForScreen(LocationListController.class);
		waitFor("location rows", () -> visibleTexts().contains("North Plant"));
	}

	@Test
	public void withoutTouchNavigationWarnsWithoutFixAndListsServerDirections() throws Exception {
		// Set before login so every screen built afterwards sees no touch screen.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		openLocations();
		JobTest.clickRow(root(), "North Plant");
		waitForScreen(LocationActionController.class);
		JobTest.clickRow(root(), "Navigation");
		waitFor("no-fix warning", () -> PageNavigator.getInstance().dialog != null && PageNavigator.getInstance().dialog.isShowing());
		click("OK");
		waitForScreen(LocationListController.class);

		// With a fix delivered, the same taps now reach the directions screen instead of the
		// warning.
		JobTest.deliverFix(39.78, -89.65);
		JobTest.clickRow(root(), "North Plant");
		waitForScreen(LocationActionController.class);
		JobTest.clickRow(root(), "Navigation");
		waitForScreen(DrivingDirectionController.class);
		// First step first, as the server numbered them (the list is reversed once, not twice).
		waitFor("steps", () -> visibleTexts().containsAll(java.util.Arrays.asList("1-Start at your location",
				"2-Head north for 2.2 km", "3-Arrive at 12 Mill Road, Springfield, IL")));
		List<String> texts = visibleTexts();
		// Index order confirms that step 1 comes before step 3 on screen.
		assertTrue(texts.indexOf("1-Start at your location") < texts.indexOf("3-Arrive at 12 Mill Road, Springfield, IL"));
	}
}
