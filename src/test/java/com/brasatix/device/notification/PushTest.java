/*
 * Feeds Firebase push payloads to FCMReceiver and checks what each makes the app do: sync, send a
 * location event, launch, unpair a vehicle, or rerun a failed sync when the network returns. Tests
 * seed server data by adding elements to the bridge's XML store, log in with loginAndSettle and
 * deliver a push with push. They then poll the store or UserSettings with waitFor, because the
 * effects arrive later. A changed lastSyncDatetime is taken as the sign that a sync completed.
 */
package com.brasatix.device.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;

import android.content.Context;
import android.net.ConnectivityManager;

import app.activation.UserSetting;
import app.comm.CommunicationService;
import app.di.ServiceManager;
import app.util.UserSettings;
import com.brasatix.device.communication.NetworkMonitorService;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.PageNavigator;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Push messages as Firebase hands them to FCMReceiver.onMessageReceived. */
public class PushTest extends AppTestBase {

	protected void loginAndSettle() throws Exception {
		loginToHome();
		// The first sync ends with a summary dialog; waiting for both the sync time and that
		// dialog, then pressing its positive button, leaves home idle, so a later push is what
		// changes lastSyncDatetime.
		waitFor("first sync summary", () -> UserSettings.getString("lastSyncDatetime") != null && dialogTitle() != null);
		PageNavigator.getInstance().dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	protected static String dialogTitle() {
		PageNavigator nav = PageNavigator.getInstance();
		// Null unless a dialog exists, is showing and has a request to take the title from.
		return nav.dialog != null && nav.dialog.isShowing() && nav.dialogRequest != null ? String.valueOf(nav.dialogRequest.getTitle()) : null;
	}

	/** Delivers a push with the payload to the receiver, as the messaging service would. */
	protected static void push(String payload) {
		// A newly created receiver for each push; none is kept between calls.
		FCMReceiver receiver = Robolectric.buildService(FCMReceiver.class).create().get();
		// The payload travels in the data map under the key "payload", which is what the receiver
		// is given.
		receiver.onMessageReceived(new RemoteMessage.Builder("device").addData("payload", payload).build());
	}

	private Element received(String kind, String attr, String value) {
		NodeList list = bridge.getStore().getElementsByTagName(kind);
		for (int i = 0; i < list.getLength(); i++) {
			// Returns the first match or null; unlike the counting version in LifecycleTest, value
			// must be non-null.
			if (value.equals(((Element) list.item(i)).getAttribute(attr))) {
				return (Element) list.item(i);
			}
		}
		return null;
	}

	@Test
	public void syncPushStartsSync() throws Exception {
		loginAndSettle();
		String before = UserSettings.getString("lastSyncDatetime");
		push("sync");
		// before is non-null, since loginAndSettle waited for a sync time.
		waitFor("a new sync", () -> !before.equals(UserSettings.getString("lastSyncDatetime")));
	}

	@Test
	public void gpsPushSendsLocationEvent() throws Exception {
		// No fix comes here: the event waits for one at most 2 s, then goes out with what there is.
		addSetting("device.gps.max.wait.time", "2");
		loginAndSettle();
		push("gps");
		waitFor("location event", () -> received("event", "WA.WATID", "40") != null);
	}

	@Test
	public void startPushLaunchesTheApp() throws Exception {
		// Nothing runs yet: the push starts the app.
		push("start");
		// Nothing was logged in or launched, so the started NativeActivity must come from the
		// push, tagged as a remote start.
		Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NativeActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("APP_START_TYPE_REMOTE_START", start.getStringExtra("INVOCATION_TYPE"));
	}

	@Test
	public void unpairPushUnpairsThePairedVehicle() throws Exception {
		addSetting("device.invehiclepairing", "1");
		// The server has the vehicle paired with this worker; the sync tells the device.
		Element plate = received("plate", "LPN", "ABC123");
		plate.setAttribute("P", "1");
		plate.setAttribute("_uid", "101");
		loginToHome();
		waitFor("paired by sync", () -> "ABC123".equals(UserSettings.getString("emrm.pairedLicensePlateNumber")));
		push("unpair");
		// P returning to 0 in the store shows the unpair reached the server; the local pairing is
		// then checked cleared.
		waitFor("unpaired on server", () -> "0".equals(plate.getAttribute("P")));
		assertNull(UserSettings.getString("emrm.pairedLicensePlateNumber"));
	}

	@Test
	public void networkBackRunsTheFailedSyncAtOnce() throws Exception {
		loginAndSettle();
		String before = UserSettings.getString("lastSyncDatetime");
		// The server cannot be reached: the sync fails and waits for a retry.
		UserSettings.saveSetting(new UserSetting("device.bootp.bridgeurl", "http://127.0.0.1:9/bridge"));
		push("sync");
		CommunicationService comm = ServiceManager.getInstance().getGpsService();
		// A retry count above 0 shows the sync failed and is waiting; the URL is restored only
		// after that, so this failure is observed first.
		waitFor("a failed sync", () -> comm.getRetryCount() > 0);
		UserSettings.saveSetting(new UserSetting("device.bootp.bridgeurl", bridge.getUrl()));
		// The app started its network monitor; the platform tells it a network is available.
		Intent monitor = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NetworkMonitorService.class.getName(), monitor.getComponent().getClassName());
		// Creating the monitor registers its network callbacks, and the loop then calls each with
		// the active network as the platform would.
		Robolectric.buildService(NetworkMonitorService.class, monitor).create();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(cm).getNetworkCallbacks()) {
			callback.onAvailable(cm.getActiveNetwork());
		}
		// A new sync time shows the failed sync ran as soon as the network came back.
		waitFor("the sync now", () -> !before.equals(UserSettings.getString("lastSyncDatetime")));
	}

	private void addSetting(String name, String value) {
		// Appends a setting element to the store root; tests call this before login so the first
		// sync includes it.
		Element setting = bridge.getStore().createElement("setting");
		setting.setAttribute("N", name);
		setting.setAttribute("V", value);
		setting.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(setting);
	}
}
