/*
 * Exercises the Options screens and the device features reached from them through the UI. Those
 * features include sounds, a Bluetooth card reader and printer, scan broadcasts, dialing and
 * fingerprint login. Robolectric's shadows take the place of the Android hardware. Views are found
 * by their text: clickItem searches every adapter position, including rows not laid out, and
 * typeInDialog fills the first EditText of the dialog. serverGot and direct reads of the bridge's
 * XML store confirm what the app sent. Several tests save UserSettings before login so the menus
 * offer optional rows.
 */
package app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.cardreader.CardReadListener;
import app.cardreader.TrackData;
import app.di.ServiceManager;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Options screens (modes 1, 3 and 2, the advanced passcode) and the device services they and
 * other screens use, from the home screen against the stand-in bridge server.
 */
public class OptionsTest extends AppTestBase {

	/** Home, then the Settings tile. */
	private void openOptions() throws Exception {
		// Returns only once OptionsController is on top, so callers can click its rows straight
		// away.
		loginToHome();
		click("Settings");
		waitForScreen(OptionsController.class);
	}

	private void waitForText(final String text) throws Exception {
		// Accepts the text either among the activity's visible texts or inside the showing dialog,
		// because prompts can appear in either place.
		waitFor(text, () -> visibleTexts().contains(text) || dialogShows(text));
	}

	private static boolean dialogShows(String text) {
		// Android's findViewsWithText matches a case-insensitive substring, so a label can match a
		// longer text that contains it.
		android.app.Dialog dialog = PageNavigator.getInstance().dialog;
		if (dialog == null || !dialog.isShowing()) {
			return false;
		}
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** Types into the first EditText of the dialog on screen. */
	private static void typeInDialog(String text) {
		// Expects a showing dialog that holds an EditText; otherwise the lookups here throw
		// NullPointerException.
		EditText field = findEditText(PageNavigator.getInstance().dialog.getWindow().getDecorView());
		field.setText(text);
		// Idling the main looper runs callbacks posted by the text change before the next step.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns the first EditText in depth-first child order, or null when the tree has none.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the row of the list on screen whose view shows the label (rows off screen too). */
	protected void clickItem(String label) {
		// The adapter builds a fresh view for each position instead of using the list's children,
		// so rows never laid out are still found; the click is made with that built view.
		android.widget.ListView list = findList(activity.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			java.util.ArrayList<View> found = new java.util.ArrayList<View>();
			row.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails instead of returning quietly, so a missing row is reported by its label.
		org.junit.Assert.fail("No row shows " + label);
	}

	private static android.widget.ListView findList(View view) {
		// Visibility is checked on the list and on every group passed through, so a hidden list
		// belonging to an earlier screen is skipped.
		if (view instanceof android.widget.ListView && view.getVisibility() == View.VISIBLE) {
			return (android.widget.ListView) view;
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Advanced, then the passcode. */
	private void openAdvanced(String code) throws Exception {
		// Does not wait for the outcome; callers either wait for the advanced rows or check that
		// the screen did not change.
		clickItem("Advanced");
		waitForText("Enter the passcode");
		typeInDialog(code);
		click("Submit");
	}

	private boolean serverGot(String kind, String attribute, String value) {
		// True when any element of the kind has the attribute equal to value; value must not be
		// null.
		org.w3c.dom.NodeList got = bridge.getStore().getElementsByTagName(kind);
		for (int i = 0; i < got.getLength(); i++) {
			if (value.equals(((org.w3c.dom.Element) got.item(i)).getAttribute(attribute))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void optionsMainMenuRows() throws Exception {
		// Both settings are saved before login so Options offers the GPS and vehicle rows used
		// below.
		UserSettings.saveSetting(new app.activation.UserSetting("gps.enabled", "1"));
		UserSettings.saveSetting(new app.activation.UserSetting("device.invehiclepairing", "1"));
		loginToHome();
		// Password rows belong to login mode 4.
		UserSettings.saveSetting(new app.activation.UserSetting("login.mode", "4"));
		click("Settings");
		waitForScreen(OptionsController.class);
		clickItem("Summary");
		waitForScreen(SummaryController.class);
		assertTrue(visibleTexts().contains("User ID: 101"));
		PageNavigator.getInstance().back();
		waitForScreen(OptionsController.class);
		clickItem("Get GPS Now");
		waitForText("Send your current location to the server?");
		click("Yes");
		// Event 41 is queued; it waits there for the GPS fix it carries.
		waitFor("event 41 queued", () -> app.di.ServiceManager.getInstance().getGpsService().getMessageQueueSize() > 0);
		clickItem("Send Log");
		click("Yes");
		// The log upload reaches the server as a log element whose type is MDM2010.
		waitFor("log sent", () -> serverGot("log", "type", "MDM2010"));
		clickItem("Vehicle Settings");
		waitForScreen(VehicleSettingsController.class);
		PageNavigator.getInstance().back();
		waitForScreen(OptionsController.class);
		clickItem("Notifications");
		waitForScreen(NotificationSettingsController.class);
		PageNavigator.getInstance().back();
		waitForScreen(OptionsController.class);
		clickItem("Set Up Password");
		waitForScreen(PasswordSetupController.class);
	}

	@Test
	public void wrongPasscodeIsRefused() throws Exception {
		// With a code stored, 1111 and the built-in 4321 both fail and the same controller stays
		// on top; only 2468 opens the advanced rows.
		UserSettings.saveSetting(new app.activation.UserSetting("device.options.code", "2468"));
		openOptions();
		// The controller object is kept so identity, not just type, shows that no screen was
		// pushed.
		final Object options = topController();
		openAdvanced("1111");
		// The built-in default is not accepted once a code is set.
		openAdvanced("4321");
		// One more idle lets any screen change from the last submit happen before the identity
		// check.
		ShadowLooper.idleMainLooper();
		assertTrue(topController() == options);
		openAdvanced("2468");
		waitFor("advanced options", () -> visibleTexts().contains("Debug"));
	}

	@Test
	public void advancedMenuCommands() throws Exception {
		openOptions();
		// With no code stored, the built-in 4321 is accepted.
		openAdvanced("4321");
		waitFor("advanced options", () -> visibleTexts().contains("Debug"));
		clickItem("Debug");
		waitForScreen(DebugScreen.class);
		final int deviceId = com.brasatix.device.ApplicationController.getInstance().getDataStore().getDeviceId();
		// The texts are joined so contains can match the id line even when it is part of a longer
		// text.
		waitFor("debug text", () -> String.join("\n", visibleTexts()).contains("Device id: " + deviceId));
		PageNavigator.getInstance().back();
		waitFor("advanced options", () -> visibleTexts().contains("Clear Log"));
		// A known entry is written first, so Clear Log has something to remove and the check below
		// means something.
		app.util.Logger.getLogger("UIInfo").error("OptionsTest", "an entry to clear");
		clickItem("Clear Log");
		// getEntries can hold null slots, which are skipped.
		assertTrue(java.util.Arrays.stream(app.util.Logger.getEntries()).noneMatch(e -> e != null && e.contains("an entry to clear")));
		clickItem("Set Log Level");
		android.app.AlertDialog levels = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// Clicking the first level changes the mask at once, before the positive button closes the
		// dialog.
		int mask = app.util.Logger.getLevelMask();
		levels.getListView().performItemClick(levels.getListView().getChildAt(0), 0, 0);
		assertTrue(mask != app.util.Logger.getLevelMask());
		levels.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		clickItem("Force Login");
		click("Yes");
		// Force Login leaves the session unverified, which is what the wait watches.
		waitFor("session ended", () -> !com.brasatix.device.ApplicationController.getInstance().getSession().isVerified());
	}

	@Test
	public void moreOptionsServicesAndBridgeUrl() throws Exception {
		// Saved before Options opens so the advanced menu offers More Options.
		UserSettings.saveSetting(new app.activation.UserSetting("device.options.advanced", "1"));
		openOptions();
		openAdvanced("4321");
		waitFor("advanced options", () -> visibleTexts().contains("Debug"));
		clickItem("More Options");
		waitFor("more options", () -> visibleTexts().contains("Services"));
		clickItem("Services");
		waitForScreen(ServicesListController.class);
		clickItem("Scanner");
		waitForScreen(ServiceDetailsController.class);
		// The Service object is taken straight from the details controller so its state is checked
		// directly, not through the screen.
		final app.di.Service scanner = ((ServiceDetailsController) topController()).service;
		assertTrue(scanner.isActive());
		click("Stop");
		waitFor("scanner stopped", () -> !scanner.isActive());
		// Refresh redraws the details, so the button now offers Start for the stopped service.
		click("Refresh");
		waitFor("start offered", () -> visibleTexts().contains("Start"));
		click("Start");
		waitFor("scanner running", () -> scanner.isActive());
		PageNavigator.getInstance().back();
		waitForScreen(ServicesListController.class);
		PageNavigator.getInstance().back();
		waitFor("more options", () -> visibleTexts().contains("Services"));
		clickItem("Settings");
		waitForText("Server URL");
		typeInDialog("http://127.0.0.1:9/other");
		click("Update");
		// Update stores the typed address at once, so no wait is needed before reading the
		// setting.
		assertEquals("http://127.0.0.1:9/other", UserSettings.getString("device.bootp.bridgeurl"));
	}

	@Test
	public void chosenSoundIsStoredAndPlayed() throws Exception {
		Uri chime = Uri.parse("android.resource://com.brasatix.ffm/raw/chime");
		// Registering media info for the chime's data source lets the shadow player prepare and
		// start it; the two numbers are its duration and preparation delay in milliseconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), chime),
				new ShadowMediaPlayer.MediaInfo(400, 0));
		// A synchronized list, because players can be created while waitFor iterates it, and the
		// wait locks the list while reading.
		final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		openOptions();
		clickItem("Sounds");
		waitForScreen(SoundsSettingsController.class);
		assertTrue(visibleTexts().containsAll(java.util.Arrays.asList("Default", "None", "Chime", "Bell")));
		click("Chime");
		assertEquals("Chime", UserSettings.getString("selected.sound"));
		// Only a player whose data source is the chime and whose state is STARTED counts, not any
		// player created.
		waitFor("chime playing", () -> {
			synchronized (players) {
				for (ShadowMediaPlayer p : players) {
					if (p.getDataSource() != null && p.getDataSource().equals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), chime))
							&& p.getState() == ShadowMediaPlayer.State.STARTED) {
						return true;
					}
				}
				return false;
			}
		});
		// "None" plays nothing afterwards.
		click("None");
		// Once None is chosen, a beep must create no new MediaPlayer, so the count of created
		// players stays the same.
		int made = players.size();
		ServiceManager.getInstance().getStateProvider().beep(-1);
		assertEquals(made, players.size());
	}

	@Test
	public void callIsPlacedFromPointOfInterest() throws Exception {
		loginToHome();
		click("Points of Interest");
		waitFor("points of interest", () -> visibleTexts().contains("Depot"));
		clickItem("Depot");
		waitFor("point details", () -> topController() instanceof app.fleet.PoiInfoController);
		click("5557770000");
		// getNextStartedActivity removes the intent it returns from the shadow's queue.
		Intent call = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:5557770000", call.getDataString());
	}

	@Test
	public void fingerprintLoginCanBeEnabled() throws Exception {
		openOptions();
		clickItem("Fingerprint");
		waitForScreen(auth.biometric.BiometricSettingsScreen.class);
		click("Log in with fingerprint");
		// The cache service must report a cached entry as well as the enabled flag; each is
		// checked separately.
		assertTrue(ServiceManager.getInstance().getCacheService().isBiometricEnabled());
		assertTrue(ServiceManager.getInstance().getCacheService().isCached());
	}

	@Test
	public void cardSwipeIsParsedIntoTrackData() throws Exception {
		// Builds the same bonded device as pairPrinter, before device.mcr is saved and the app
		// logs in.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		Shadows.shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		Shadows.shadowOf(printer).setName("Printek MtP300");
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		UserSettings.saveSetting(new app.activation.UserSetting("device.mcr", "1"));
		loginToHome();
		final List<TrackData> cards = Collections.synchronizedList(new ArrayList<TrackData>());
		// Only parsed cards are kept; start and error callbacks do nothing, so only a successful
		// read ends the wait.
		ServiceManager.getInstance().getSensorService().setListener(new CardReadListener() {
			public void onReadStarted() {
			}

			public void onReadError(String errorKey) {
			}

			public void onCardRead(TrackData data) {
				cards.add(data);
			}
		});
		// The reader's thread reads now rather than on its next pass.
		ServiceManager.getInstance().getSensorService().wakeUp();
		// The reader answers the read command with the swiped track 1.
		java.io.PipedOutputStream swipe = Shadows.shadowOf(printer.createRfcommSocketToServiceRecord(
				java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
		// As the assertions read it, the account follows B, the name sits between the carets, and
		// then come four expiry digits (2512) and three service-code digits (101).
		swipe.write("%/1/B4111111111111111^LEE/PAT^2512101000?\n".getBytes("US-ASCII"));
		// Flushing makes the written line available at once on the app's side of the socket.
		swipe.flush();
		waitFor("card read", () -> !cards.isEmpty());
		TrackData card = cards.get(0);
		assertEquals("LEE/PAT", card.getName());
		assertEquals("4111111111111111", card.getAccountNumber());
		assertEquals("VISA", card.getBrand());
		assertEquals("2512", card.getExpiry());
		assertEquals("101", card.getServiceCode());
	}


	/** The home tile whose text matches, once a sync has counted its records ("1 Form", "3 Forms"). */
	private String tile(String pattern) {
		// Returns null until some text matches the whole regular expression (String.matches
		// anchors both ends), so callers can wait on null.
		return visibleTexts().stream().filter(t -> t.matches(pattern)).findFirst().orElse(null);
	}

	@Test
	public void barcodeIsScannedIntoFormField() throws Exception {
		// User 102 (activated by 5551230002) has an ad hoc form with a text field.
		activate("5551230002");
		// The count tile only appears once the first sync has counted the forms, so its text is
		// matched by pattern.
		waitFor("first sync", () -> tile("\\d+ Forms?") != null);
		click(tile("\\d+ Forms?"));
		waitFor("forms", () -> visibleTexts().contains("Meter reading"));
		clickItem("Meter reading");
		waitFor("form", () -> topController() instanceof app.forms.FormController);
		final EditText notes = findEditText(activity.getWindow().getDecorView());
		// The field is focused before Scan so that the scanned text lands in it.
		notes.requestFocus();
		ShadowLooper.idleMainLooper();
		click("Scan");
		// The device's scanner app broadcasts each scan.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(scan.ScanResultHandler.ACTION)
				.putExtra(scan.ScanResultHandler.EXTRA_DATA, "PX-220"));
		waitFor("scanned text", () -> "PX-220".equals(notes.getText().toString()));
	}

	/** A paired Bluetooth printer (which also holds the card reader), as Robolectric's shadows. */
	private static BluetoothDevice pairPrinter() {
		// Permission and enabled state are set before bonding so the adapter reports the device
		// among its bonded devices.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		Shadows.shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		Shadows.shadowOf(printer).setName("Printek MtP300");
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		return printer;
	}

	private static org.robolectric.shadows.ShadowBluetoothSocket socketOf(BluetoothDevice printer) throws Exception {
		// The shadow of the device's RFCOMM socket gives the test access to the streams on the
		// app's side.
		return Shadows.shadowOf(printer.createRfcommSocketToServiceRecord(
				java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
	}

	@Test
	public void jobActionPrintsTicket() throws Exception {
		BluetoothDevice printer = pairPrinter();
		// User 102 (activated by 5551230002) has JOB-1003, whose action prints.
		activate("5551230002");
		waitFor("jobs", () -> tile("\\d+ Jobs?") != null);
		click(tile("\\d+ Jobs?"));
		waitFor("job list", () -> visibleTexts().contains("JOB-1003"));
		app.job.JobTest.clickRow(activity.getWindow().getDecorView(), "JOB-1003");
		waitFor("row menu", () -> visibleTexts().contains("Actions"));
		click("Actions");
		waitFor("actions", () -> visibleTexts().contains("Print ticket"));
		app.job.JobTest.clickRow(activity.getWindow().getDecorView(), "Print ticket");
		// The socket's output sink receives what the app writes to the printer.
		final java.io.PipedInputStream paper = socketOf(printer).getOutputStreamSink();
		final StringBuilder printed = new StringBuilder();
		waitFor("ticket printed", () -> {
			// Reads only what is already available, so each poll returns instead of blocking;
			// every byte becomes one char.
			while (paper.available() > 0) {
				printed.append((char) paper.read());
			}
			// The ticket line ends with CR LF.
			return printed.toString().contains("Parts delivered\r\n");
		});
	}

	@Test
	public void advancedDeactivateTellsServer() throws Exception {
		refuseExit();
		openOptions();
		openAdvanced("4321");
		waitFor("advanced options", () -> visibleTexts().contains("Deactivate"));
		clickItem("Deactivate");
		waitForText("Deactivate this device? All data on it will be removed.");
		click("Yes");
		// The device element is fetched once, and the wait then watches its _deactivated attribute
		// change on the server.
		final org.w3c.dom.Element device = (org.w3c.dom.Element) bridge.getStore().getElementsByTagName("device").item(0);
		waitFor("deactivated on the server", () -> "1".equals(device.getAttribute("_deactivated")));
		waitFor("app reset", () -> activity.isFinishing());
		// After the reset no serial number is stored locally.
		assertTrue(new app.activation.ActivationInfo().getSerialNumber() == null);
	}

	@Test
	public void advancedClearDataKeepsServerActivation() throws Exception {
		refuseExit();
		openOptions();
		openAdvanced("4321");
		waitFor("advanced options", () -> visibleTexts().contains("Clear Data"));
		clickItem("Clear Data");
		waitForText("Clear all data on this device?");
		click("Yes");
		waitFor("app reset", () -> activity.isFinishing());
		org.w3c.dom.Element device = (org.w3c.dom.Element) bridge.getStore().getElementsByTagName("device").item(0);
		// Unlike Deactivate, Clear Data leaves the server's device unflagged while still clearing
		// local activation.
		assertTrue(!"1".equals(device.getAttribute("_deactivated")));
		assertTrue(new app.activation.ActivationInfo().getSerialNumber() == null);
	}
}
