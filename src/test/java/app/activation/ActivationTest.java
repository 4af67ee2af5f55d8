/*
 * Starts the app for each test, drives it by typing into numbered fields and clicking buttons by
 * label, and checks the resulting screen, session, saved settings and the bridge's XML store.
 * Which screens follow activation depends on the phone number, the PIN and settings such as the
 * login mode, so each test sets those before it activates.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.di.ServiceManager;
import app.resources.DeviceProperties;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.ui.PageNavigator;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Activation, login, PIN authenticate, passwords, the EULA gate, deactivation and clear data, from
 * the app's start against the stand-in bridge server.
 */
public class ActivationTest extends AppTestBase {

	/** Reset ends with System.exit(0), refused in every test here. */
	@org.junit.Before
	public void refuseExitOnReset() {
		refuseExit();
	}

	private void waitForText(final String text) throws Exception {
		// Polls until the text appears among the page's visible texts or in the navigator's
		// current dialog, since replies and new screens arrive asynchronously.
		waitFor(text, () -> visibleTexts().contains(text) || dialogShows(text));
	}

	private boolean dialogShows(String text) {
		android.app.Dialog dialog = PageNavigator.getInstance().dialog;
		// Only a dialog that is currently showing counts, and its whole decor view is searched.
		return dialog != null && dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), text);
	}

	private static boolean hasText(android.view.View view, String text) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
		// For TextViews Android matches a contained substring without regard to case, so a longer
		// message also satisfies a shorter text.
		view.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	private void waitForHome() throws Exception {
		waitFor("home screen", () -> topController() instanceof app.home.HomeController
				|| topController() instanceof app.home.HomeListController);
	}

	private Element user(String pin) {
		// Scans every user element for a P attribute equal to the PIN and returns the first match,
		// or null when none matches.
		NodeList users = bridge.getStore().getElementsByTagName("user");
		for (int i = 0; i < users.getLength(); i++) {
			if (pin.equals(((Element) users.item(i)).getAttribute("P"))) {
				return (Element) users.item(i);
			}
		}
		return null;
	}

	private Element device() {
		// item(0) is null when no device element exists, so this returns null until activation has
		// made one, as the refusal test asserts.
		return (Element) bridge.getStore().getElementsByTagName("device").item(0);
	}

	@Test
	public void refusedActivationShowsSupportContact() throws Exception {
		// The support number is a device property (kept from an earlier configuration download).
		DeviceProperties.saveProperty("customer.support.contact", "(555) 010-0000");
		// The property is saved and then reloaded, so the failure message built after activation
		// includes it.
		DeviceProperties.getInstance().loadProperties();
		activate("5550000005");
		String support = "Activation failed. Please call support at (555) 010-0000.";
		waitForText(support);
		assertTrue(topController() instanceof ActivationView);
		for (String phone : new String[] { "5550000007", "5559999999" }) {
			// The current controller is captured before each click, so the wait notices a new
			// activation screen instead of matching the message still shown on the old one.
			final Object refused = topController();
			type(0, phone);
			click("Activate");
			// Each refusal opens a fresh activation screen with the message.
			waitFor("new activation screen", () -> topController() != refused);
			waitForText(support);
		}
		// No device was made and nothing was saved.
		assertNull(device());
		assertFalse(new ActivationInfo().hasSerialNumber());
	}

	@Test
	public void pinLoginAndWrongPin() throws Exception {
		activate("5551230003");
		waitForScreen(PinLoginViewController.class);
		// Activation is saved: a device id and serial number from the reply.
		assertEquals(Integer.parseInt(device().getAttribute("DID")), ApplicationController.getInstance().getDataStore().getDeviceId());
		type(0, "9999");
		click("Log In");
		waitForText("This PIN has been disabled");
		assertTrue(topController() instanceof PinLoginViewController);
		type(0, "12a4");
		click("Log In");
		waitForText("Please enter a valid PIN.");
		type(0, "1234");
		click("Log In");
		waitForHome();
		// The work id, verified flag and first name come from the bridge store's user with this
		// PIN.
		assertEquals(101, ApplicationController.getInstance().getSession().getWorkId());
		assertTrue(ApplicationController.getInstance().getSession().isVerified());
		assertEquals("Pat", ApplicationController.getInstance().getSession().getFirstName());
	}

	/** Login mode 4 asks for the PIN first and checks it with MDM2053. */
	private void activateInMode4() throws Exception {
		// Saved before activation, so the mode is in effect when activation decides which screen
		// follows.
		UserSettings.saveSetting(new UserSetting("login.mode", "4"));
		activate("5551230001");
		waitForScreen(PinAuthenticateViewController.class);
	}

	@Test
	public void pinAuthenticateCode15ClearsStoredPin() throws Exception {
		activateInMode4();
		// A stored PIN is set first, so the refusal can be seen to remove it.
		ApplicationController.getInstance().getSession().setPin("2345");
		type(0, "5555");
		click("Next");
		waitForText("PIN not accepted");
		assertFalse(ApplicationController.getInstance().getSession().hasPin());
		assertTrue(topController() instanceof PinAuthenticateViewController);
	}

	@Test
	public void passwordSetUpFollowsPolicy() throws Exception {
		// A minimum of 8 characters with complexity 2 produces the hint checked below: mixed-case
		// letters plus digits.
		UserSettings.saveSetting(new UserSetting("pref.device.password.min.length", "8"));
		UserSettings.saveSetting(new UserSetting("pref.device.password.complexity", "2"));
		activateInMode4();
		type(0, "2345");
		click("Next");
		waitForScreen(PasswordSetUpViewController.class);
		waitForText("Use at least 8 characters with upper and lower case letters and numbers.");
		// The PIN shows in field 0; the new password and its repeat follow.
		type(1, "abcdefgh");
		type(2, "abcdefgh");
		click("Confirm");
		// All-lowercase text fails complexity 2 even at 8 characters.
		waitForText("The password does not meet the policy.");
		type(1, "Abcdefg1");
		type(2, "Abcdefg2");
		click("Confirm");
		waitForText("The passwords do not match.");
		type(1, "Abcdefg1");
		type(2, "Abcdefg1");
		click("Confirm");
		waitForScreen(UserConfirmScreen.class);
		// The new password reaches the bridge store's user for PIN 2345 before the password login.
		assertEquals("Abcdefg1", user("2345").getAttribute("_pw"));
		type(0, "Abcdefg1");
		click("Log In");
		waitForHome();
		assertEquals(102, ApplicationController.getInstance().getSession().getWorkId());
	}

	@Test
	public void wrongPasswordIsRefusedAndExpiredOneForcesUpdate() throws Exception {
		activateInMode4();
		type(0, "4567");
		click("Next");
		waitForScreen(UserConfirmScreen.class);
		// Rejected credentials (code 8) ask for the password again; only code 9 means expired.
		type(0, "Wrongpass1");
		click("Log In");
		waitForText("Wrong password");
		assertTrue(topController() instanceof UserConfirmScreen);
		type(0, "Oldpass1");
		click("Log In");
		// The correct old password is reported as expired, so the app opens the update screen
		// instead of logging in.
		waitForScreen(app.controller.PasswordUpdateController.class);
		waitForText("Your password has expired.");
		// Field 0 takes the old password and fields 1 and 2 the new one and its repeat; the stored
		// password must change to it.
		type(0, "Oldpass1");
		type(1, "Newpass12");
		type(2, "Newpass12");
		click("Confirm");
		waitForScreen(UserConfirmScreen.class);
		assertEquals("Newpass12", user("4567").getAttribute("_pw"));
		type(0, "Newpass12");
		click("Log In");
		waitForHome();
		assertEquals(104, ApplicationController.getInstance().getSession().getWorkId());
	}

	@Test
	public void eulaMustBeAcceptedBeforeHome() throws Exception {
		UserSettings.saveSetting(new UserSetting("eula.text", "Use this app for company work only."));
		activate("5551230001");
		waitForScreen(VerificationScreen.class);
		waitForText("Use this app for company work only.");
		click("Accept");
		waitForHome();
		assertTrue(UserSettings.getString("verizon.eula.display.event.time") != null);
		// The acceptance reaches the server as event 28.
		waitFor("event 28", () -> {
			// Every event element is checked on each poll until one carries type 28, since the
			// event may reach the store after home appears.
			NodeList events = bridge.getStore().getElementsByTagName("event");
			for (int i = 0; i < events.getLength(); i++) {
				if ("28".equals(((Element) events.item(i)).getAttribute("WA.WATID"))) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	public void startupMessageIsShownBeforeHome() throws Exception {
		// The company's startup message is a text resource; this one is there for this test only.
		java.lang.reflect.Field field = app.resources.TextResources.class.getDeclaredField("texts");
		field.setAccessible(true);
		java.util.Hashtable<Object, Object> texts = (java.util.Hashtable<Object, Object>) field.get(app.resources.TextResources.getInstance());
		texts.put("acceptterms.message", "Drive safely.");
		try {
			activate("5551230001");
			waitForScreen(VerificationScreen.class);
			waitForText("Terms of Use");
			waitForText("Drive safely.");
			click("Accept");
			waitForHome();
			assertTrue(UserSettings.getString("StartupMessageDisplayEventTime") != null);
		} finally {
			texts.remove("acceptterms.message");
		}
	}

	@Test
	public void deactivationPinTellsServerAndResets() throws Exception {
		activate("5551230003");
		waitForScreen(PinLoginViewController.class);
		// This nine-digit PIN is taken as a deactivation request and asks for confirmation.
		type(0, "333333333");
		click("Log In");
		waitForText("Deactivate this device? All data on it will be removed.");
		click("Yes");
		// Confirming marks the device as deactivated in the bridge store and resets the app, which
		// shows as the activity finishing.
		waitFor("deactivated on the server", () -> "1".equals(device().getAttribute("_deactivated")));
		waitFor("app reset", () -> activity.isFinishing());
	}

	@Test
	public void clearDataPinResetsWithoutServer() throws Exception {
		activate("5551230003");
		waitForScreen(PinLoginViewController.class);
		type(0, "000000000");
		click("Log In");
		waitForText("Clear all data on this device?");
		click("Yes");
		waitFor("app reset", () -> activity.isFinishing());
		// Unlike deactivation, clearing data leaves the device unmarked on the bridge while the
		// saved serial is still erased.
		assertFalse("1".equals(device().getAttribute("_deactivated")));
		assertFalse(new ActivationInfo().hasSerialNumber());
	}

	@Test
	public void serverDeactivationMdm51ClearsData() throws Exception {
		loginToHome();
		// The device is marked deactivated in the store and a GPS connection is forced at once, so
		// the next server exchange returns the deactivation without waiting.
		device().setAttribute("_deactivated", "1");
		ServiceManager.getInstance().getGpsService().connectNow();
		waitForText("This device has been deactivated.");
		click("OK");
		waitFor("app reset", () -> activity.isFinishing());
		assertFalse(new ActivationInfo().hasSerialNumber());
	}
}
