/*
 * Tests vehicle pairing, plate sync, vehicle settings and points of interest through the UI.
 * Results are checked both on screen and in the bridge's plate elements, whose P attribute marks
 * pairing and _uid the user. Every test starts with loginAndSettle so the first sync's summary
 * dialog is answered before any other dialog can take its place. Dialogs are found by the title in
 * PageNavigator's dialogRequest, and rows by their texts under an AdapterView. TextResources keys
 * supply the expected strings.
 */
package app.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.resources.TextResources;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

public class VehicleTest extends AppTestBase {

	/** Logs in and acknowledges the first sync's summary, so no later dialog is replaced by it. */
	protected void loginAndSettle() throws Exception {
		loginToHome();
		// Requiring both a sync time and a showing dialog makes the dialog answered here the sync
		// summary.
		waitFor("first sync summary", () -> UserSettings.getString("lastSyncDatetime") != null && dialogTitle() != null);
		answer(dialogTitle(), DialogInterface.BUTTON_POSITIVE);
	}

	protected static String dialogTitle() {
		PageNavigator nav = PageNavigator.getInstance();
		// Null unless a dialog is set, showing and has a request; a null title becomes the string
		// null through String.valueOf.
		return nav.dialog != null && nav.dialog.isShowing() && nav.dialogRequest != null ? String.valueOf(nav.dialogRequest.getTitle()) : null;
	}

	/** Waits for the dialog with the title and presses one of its buttons. */
	protected void answer(String title, int button) throws Exception {
		// The expected title is the receiver of equals, so a null from dialogTitle never matches.
		waitFor("dialog " + title, () -> title.equals(dialogTitle()));
		AlertDialog dialog = PageNavigator.getInstance().dialog;
		// The dialog is held so the wait below watches this one close, even if another takes its
		// place.
		dialog.getButton(button).performClick();
		waitFor("dialog closed", () -> !dialog.isShowing());
	}

	/** Taps the list row showing the label. */
	protected void clickRow(String label) throws Exception {
		// Waits until the row exists, since the list can still be filling; the position and id
		// come from the AdapterView itself.
		waitFor("row " + label, () -> rowShowing(activity.getWindow().getDecorView(), label) != null);
		View row = rowShowing(activity.getWindow().getDecorView(), label);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}

	private static View rowShowing(View view, String label) {
		// A view counts as a row when its direct parent is an AdapterView and one of its texts
		// equals the label exactly.
		if (view.getParent() instanceof AdapterView && visibleTextsOf(view).contains(label)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = rowShowing(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> visibleTextsOf(View view) {
		List<String> texts = new ArrayList<String>();
		// Every TextView adds its full text, including an empty string for an empty one, so
		// matches are exact rather than substrings.
		if (view instanceof TextView) {
			texts.add(String.valueOf(((TextView) view).getText()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(visibleTextsOf(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	protected static String text(String key) {
		return TextResources.getInstance().getText(key);
	}

	private Element plate(String number) {
		// Returns null when no plate has that LPN, so callers chaining getAttribute would throw.
		for (int i = 0; i < bridge.getStore().getElementsByTagName("plate").getLength(); i++) {
			Element p = (Element) bridge.getStore().getElementsByTagName("plate").item(i);
			if (number.equals(p.getAttribute("LPN"))) return p;
		}
		return null;
	}

	private void openVehicles() throws Exception {
		click("Vehicles");
		waitForScreen(VehicleListController.class);
		waitFor("plates", () -> visibleTexts().contains("ABC123") && visibleTexts().contains("XYZ789"));
	}

	private void pair(String number) throws Exception {
		clickRow(number);
		answer(text("emrm.pair.title"), DialogInterface.BUTTON_POSITIVE);
		// The server's plate gets P = 1 once pairing is accepted.
		waitFor("paired on server", () -> "1".equals(plate(number).getAttribute("P")));
		// The plate showing above the paired subtitle means it sits in the header row.
		waitFor("paired row on top", () -> visibleTexts().indexOf(number) >= 0
				&& visibleTexts().indexOf(number) < visibleTexts().indexOf(text("emrm.vehicle.settings.paired.subtitle")));
	}

	@Test
	public void pairPutsVehicleOnTopRemindsOfItAndTapOnItUnpairs() throws Exception {
		loginAndSettle();
		openVehicles();
		pair("XYZ789");
		// _uid records the logged-in user, 101.
		assertEquals("101", plate("XYZ789").getAttribute("_uid"));
		// The paired plate is the header row only, not also a row of the list.
		assertEquals(visibleTexts().indexOf("XYZ789"), visibleTexts().lastIndexOf("XYZ789"));
		// The reminder of the paired plate shows at once (then hourly).
		waitFor("reminder", () -> (text("summary.vehicle.pairing.msg") + " XYZ789").equals(ShadowToast.getTextOfLatestToast()));
		// Tapping the header plate opens the unpair dialog.
		click("XYZ789");
		answer(text("emrm.unpair.title"), DialogInterface.BUTTON_POSITIVE);
		waitFor("unpaired on server", () -> "0".equals(plate("XYZ789").getAttribute("P")));
		waitFor("back in the list", () -> UserSettings.getString("emrm.pairedLicensePlateNumber") == null
				&& !visibleTexts().contains(text("emrm.vehicle.settings.paired.subtitle")) && visibleTexts().contains("XYZ789"));
	}

	@Test
	public void pairingRefusedForVehicleOfAnotherWorkerIsRolledBack() throws Exception {
		// The plate is marked as paired by user 102 before login, so the pair request is refused
		// and an error dialog follows.
		plate("ABC123").setAttribute("P", "1");
		plate("ABC123").setAttribute("_uid", "102");
		loginAndSettle();
		openVehicles();
		clickRow("ABC123");
		answer(text("emrm.pair.title"), DialogInterface.BUTTON_POSITIVE);
		answer(text("error.title"), DialogInterface.BUTTON_POSITIVE);
		// _uid stays 102 and no paired plate is saved locally.
		assertEquals("102", plate("ABC123").getAttribute("_uid"));
		assertNull(UserSettings.getString("emrm.pairedLicensePlateNumber"));
		waitFor("no paired row", () -> !visibleTexts().contains(text("emrm.vehicle.settings.paired.subtitle")));
	}

	@Test
	public void plateSyncBringsNewAndDropsDeletedPlates() throws Exception {
		loginAndSettle();
		openVehicles();
		PageNavigator.getInstance().back();
		waitFor("home", () -> !(topController() instanceof VehicleListController));
		// Changes made on the server after the last plate sync.
		plate("XYZ789").setAttribute("_deleted", "1");
		plate("XYZ789").setAttribute("_mod", "29991231000000000");
		Element added = bridge.getStore().createElement("plate");
		added.setAttribute("LPN", "NEW42");
		added.setAttribute("P", "0");
		added.setAttribute("_mod", "29991231000000000");
		bridge.getStore().getDocumentElement().appendChild(added);
		// Opening Vehicles again runs the plate sync that applies those changes.
		click("Vehicles");
		waitForScreen(VehicleListController.class);
		waitFor("synced plates", () -> visibleTexts().contains("NEW42") && visibleTexts().contains("ABC123")
				&& !visibleTexts().contains("XYZ789"));
	}

	@Test
	public void vehicleSettingsUnpairsThePairedVehicle() throws Exception {
		// The setting is in the server store before login, so the first sync brings it and
		// Settings offers the vehicle settings row.
		addSetting("device.invehiclepairing", "1");
		loginAndSettle();
		openVehicles();
		pair("ABC123");
		PageNavigator.getInstance().back();
		waitFor("home", () -> visibleTexts().contains("Settings"));
		click("Settings");
		waitFor("settings", () -> visibleTexts().contains(text("emrm.vehicle.settings.title")));
		clickRow(text("emrm.vehicle.settings.title"));
		waitForScreen(app.controller.VehicleSettingsController.class);
		// The row shows the title and plate joined by two spaces.
		String row = text("emrm.vehicle.settings.paired.title") + "  ABC123";
		waitFor("paired row", () -> visibleTexts().contains(row));
		click(row);
		answer(text("emrm.unpair.title"), DialogInterface.BUTTON_POSITIVE);
		waitFor("unpaired on server", () -> "0".equals(plate("ABC123").getAttribute("P")));
		waitFor("not paired shown", () -> visibleTexts().contains(text("emrm.vehicle.settings.notpaired.title")));
	}

	@Test
	public void poiListOpensDetailsThatNavigateAndCall() throws Exception {
		loginAndSettle();
		click("Points of Interest");
		waitForScreen(PoiListController.class);
		waitFor("points", () -> visibleTexts().contains("Depot") && visibleTexts().contains("Parts store"));
		clickRow("Parts store");
		waitForScreen(PoiInfoController.class);
		waitFor("detail", () -> visibleTexts().contains("90 Elm Street, Springfield") && visibleTexts().contains("5557770003"));
		click("5557770003");
		waitFor("call", () -> {
			// peekNextStartedActivity leaves the intent queued, so the queue is cleared
			// afterwards; otherwise the dial intent would still be seen by the next wait.
			Intent call = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return call != null && "tel:5557770003".equals(String.valueOf(call.getData()));
		});
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(text("poi.info.address"));
		waitFor("navigation", () -> {
			Intent nav = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			// The address is URL-encoded in the geo query, with spaces as %20.
			return nav != null && String.valueOf(nav.getData()).startsWith("geo:0,0?q=90%20Elm%20Street");
		});
		// Back to the list, which asks the server again while GPS collection runs, then a second point.
		PageNavigator.getInstance().back();
		waitForScreen(PoiListController.class);
		clickRow("Depot");
		waitFor("second detail", () -> visibleTexts().contains("5 Yard Lane, Springfield"));
		PageNavigator.getInstance().back();
		waitForScreen(PoiListController.class);
	}

	private void addSetting(String name, String value) {
		Element setting = bridge.getStore().createElement("setting");
		setting.setAttribute("N", name);
		setting.setAttribute("V", value);
		// Each setting carries a _mod value, which the setting sync reads when deciding what
		// changed.
		setting.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(setting);
	}
}
