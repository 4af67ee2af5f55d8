/*
 * Drives the locations list from the home screen through the UI helpers of AppTestBase and checks
 * it against the records the server syncs and the app's database. openLocations is the shared
 * entry point, and it waits until both rows, North Plant and Depot, are shown. order() then reads
 * their on-screen sequence. The tests cover sorting, distances that follow GPS fixes, deleting a
 * row until the server has the status report, and the map intent a row menu starts.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.di.ServiceManager;
import app.job.JobTest;
import app.util.UserSettings;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.w3c.dom.Element;

/** The locations list, deleting and navigating, from the home screen against the stand-in. */
public class LocationTest extends AppTestBase {

	protected void openLocations() throws Exception {
		loginToHome();
		waitFor("locations tile", () -> visibleTexts().contains("2 Locations"));
		click("2 Locations");
		waitForScreen(LocationListController.class);
		// Both rows must be present before a test goes on, because order() drops every other text
		// and a partly drawn list would give a shorter order.
		waitFor("location rows", () -> visibleTexts().contains("North Plant") && visibleTexts().contains("Depot"));
	}

	private View root() {
		return activity.getWindow().getDecorView();
	}

	/**
	 * Keeps only the two location names, in the sequence visibleTexts returns them, so the result
	 * is the rows' order; any other text on screen is ignored.
	 */
	private List<String> order() {
		List<String> names = new ArrayList<String>();
		for (String text : visibleTexts())
			if (text.equals("North Plant") || text.equals("Depot"))
				names.add(text);
		return names;
	}

	@Test
	public void listSortsByNameAndDistanceFollowingFixes() throws Exception {
		openLocations();
		click("Name");
		List<String> byName = order();
		click("Name");
		// The second tap on Name must flip the order: the current order is reversed in place and
		// compared with the one taken after the first tap.
		waitFor("reversed", () -> { List<String> o = order(); java.util.Collections.reverse(o); return o.equals(byName); });
		// Only North Plant has coordinates: it gets a distance once a fix comes, and follows it.
		JobTest.deliverFix(39.80, -89.65);
		waitFor("distance", () -> visibleTexts().stream().anyMatch(t -> t.matches("0\\.\\d mi")));
		// This fix is one degree further north, roughly 69 miles, so the distance must match 6x.x
		// mi.
		JobTest.deliverFix(40.80, -89.65);
		waitFor("distance follows the fix", () -> visibleTexts().stream().anyMatch(t -> t.matches("6\\d\\.\\d mi")));
		UserSettings.setBoolean("distance", true);
		JobTest.deliverFix(40.80, -89.65);
		// The same step is roughly 111 km, which the 1xx.x pattern matches; a new fix is delivered
		// after the setting changes, and the wait runs on the list that follows it.
		waitFor("km", () -> visibleTexts().stream().anyMatch(t -> t.matches("1\\d\\d\\.\\d km")));
	}

	@Test
	public void deleteSoftDeletesAndSendsDeviceStatus() throws Exception {
		openLocations();
		assertNotNull(ServiceManager.getInstance().getPollingService().findByKey(Location.schema, "LOC-2"));
		JobTest.clickRow(root(), "Depot");
		waitFor("row menu", () -> visibleTexts().contains("Delete"));
		click("Delete");
		waitFor("confirm", () -> PageNavigator.getInstance().dialog != null);
		click("Yes");
		waitFor("row removed", () -> !visibleTexts().contains("Depot") && visibleTexts().contains("North Plant"));
		// Soft-deleted until the server acknowledges the MDM1016 that reports it; then purged.
		waitFor("MDM1016 at the server", () -> ((Element) bridge.getStore().getElementsByTagName("device").item(0)).hasAttribute("_status"));
		waitFor("purged after the reply", () -> ServiceManager.getInstance().getPollingService().findByKey(Location.schema, "LOC-2") == null);
		// Only the deleted location goes; LOC-1 stays in the database.
		assertNotNull(ServiceManager.getInstance().getPollingService().findByKey(Location.schema, "LOC-1"));
	}

	@Test
	public void navigateOnTouchFiresAnEncodedGeoIntent() throws Exception {
		openLocations();
		JobTest.clickRow(root(), "North Plant");
		waitFor("row menu", () -> visibleTexts().contains("Navigation"));
		click("Navigation");
		Intent geo = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The address parts are joined with + and the space inside a part is sent as %20.
		assertEquals("geo:0,0?q=12%20Mill%20Road+Springfield+IL+62701+US", geo.getDataString());
	}
}
