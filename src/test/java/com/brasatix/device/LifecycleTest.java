/*
 * Exercises the app's shutdown and start paths under Robolectric: a manual exit, session expiry, a
 * low-memory warning, alarm- and boot-driven starts, and an auto-suspend followed by a resume.
 * Each test logs in through AppTestBase helpers and drives the app by clicks, direct receiver
 * calls or main-looper idling. It then checks what the bridge's XML store recorded (through
 * received), along with service, controller and activity state. Exits go through
 * runUpToProcessExit, which halts the final process exit so assertions can run afterwards.
 * savedSetting reloads settings from the database the way a next start would.
 */
package com.brasatix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import app.collect.SortableList;
import app.di.Service;
import app.di.ServiceManager;
import app.util.PreferenceWriter;
import app.util.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class LifecycleTest extends AppTestBase {

	/** Requests of this kind the stand-in has received (its "received" log). */
	protected int received(String kind, String attr, String value) {
		// The store is a DOM document, and each element with the kind's tag name counts as one
		// request of that kind.
		NodeList list = bridge.getStore().getElementsByTagName(kind);
		int n = 0;
		for (int i = 0; i < list.getLength(); i++) {
			// A null value counts every element of the kind, whatever its attributes; otherwise
			// only exact matches count, e.g. received("event", "EXIT_T",
			// "APP_SHUT_DOWN_TYPE_MANUAL") counts manual exits and ignores session-expiry ones.
			if (value == null || value.equals(((Element) list.item(i)).getAttribute(attr))) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The app ends its process (System.exit) as the last step of an exit; the test runs the exit up
	 * to that call and stops it there.
	 */
	protected void runUpToProcessExit(Runnable exit) throws Exception {
		// Armed before the exit begins, so the process exit is stopped when reached; waiting on
		// exited then ties this method's return to the exit having reached its last step, not
		// merely to exit.run() returning.
		refuseExit();
		exit.run();
		waitFor("process exit", () -> exited);
	}

	/** The alarm that will start the app through BackgroundServiceReceiver, or null. */
	protected static ShadowAlarmManager.ScheduledAlarm startAlarm(ShadowAlarmManager alarms) {
		// Takes the first scheduled alarm whose PendingIntent targets BackgroundServiceReceiver;
		// alarms with no operation or another target component are skipped, so null means no start
		// alarm is pending.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent intent = a.operation == null ? null : Shadows.shadowOf(a.operation).getSavedIntent();
			if (intent != null && intent.getComponent() != null
					&& BackgroundServiceReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				return a;
			}
		}
		return null;
	}

	/** The settings a next start reads back from the database. */
	protected static String savedSetting(String key) {
		// Points the polling config at a new SqlCipherPersistenceProvider and starts the polling
		// service before reloading; clearSettings drops the in-memory values, so loadSettings
		// returns only what the database holds.
		ServiceManager.getInstance().setPollingConfig(new persistence.SqlCipherPersistenceProvider(RuntimeEnvironment.getApplication()));
		ServiceManager.getInstance().startService(ServiceManager.getInstance().getPollingService());
		UserSettings.clearSettings();
		UserSettings.loadSettings();
		return UserSettings.getString(key);
	}

	@Test
	public void exitSendsEventDrainsQueueStopsServicesAndResets() throws Exception {
		loginToHome();
		waitFor("tiles", () -> visibleTexts().contains("Exit"));
		// Captured before the exit, because the assertions afterwards check these same service and
		// communication objects once the app has been reset.
		final SortableList services = ServiceManager.getInstance().getServices();
		final app.comm.CommunicationService comm = ServiceManager.getInstance().getGpsService();
		runUpToProcessExit(() -> {
			click("Exit");
			click("Yes");
		});
		// The exit event (timecard action 5) went out before the services stopped, naming how the app ended.
		assertEquals(1, received("event", "EXIT_T", "APP_SHUT_DOWN_TYPE_MANUAL"));
		// A queue size of 0 shows the messages pending at exit were drained before the services
		// stopped.
		assertEquals(0, comm.getMessageQueueSize());
		for (int i = 0; i < services.size(); i++) {
			assertFalse(services.get(i).toString(), ((Service) services.get(i)).isActive());
		}
		// State 0 with isStarted false is the reset the test name refers to; a finishing activity
		// shows the UI was closed too.
		assertEquals(0, ApplicationController.getInstance().getState());
		assertFalse(ApplicationController.isStarted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void inactivityExpiresTheSession() throws Exception {
		loginToHome();
		waitFor("tiles", () -> visibleTexts().contains("Exit"));
		// A period of 1 means a minute. The two 50 s idles total 100 s and stay under it only
		// because onUserInteraction restarts the count between them: 50 s, touch, 50 s since the
		// touch.
		activity.scheduleSessionExpiry(1);
		// Touching the screen starts the count again.
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		activity.onUserInteraction();
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		// State is still 2 after 100 s of idling; without the touch the minute would have run out
		// at 60 s.
		assertEquals(2, ApplicationController.getInstance().getState());
		// 11 more seconds makes 61 s since the touch, just past the minute, so the expiry exit
		// runs and is halted at process exit.
		runUpToProcessExit(() -> ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS));
		assertEquals(1, received("event", "EXIT_T", "APP_SHUT_DOWN_TYPE_SESSION_EXPIRE"));
		// The PIN screen of the next start says why.
		assertEquals("APP_SHUT_DOWN_TYPE_SESSION_EXPIRE", savedSetting("APP_SHOW_SESSION_EXPIRE_ERROR"));
	}

	@Test
	public void lowMemorySendsEventAndWarns() throws Exception {
		loginToHome();
		waitFor("tiles", () -> visibleTexts().contains("Exit"));
		// Outside the hours of operation and with no recent user action no device event is sent.
		BackgroundService.instance.onLowMemory();
		ShadowLooper.idleMainLooper();
		assertTrue(com.brasatix.device.ui.PageNavigator.getInstance().dialog.isShowing());
		click("OK");
		// Today's hours are keyed by the current Calendar.DAY_OF_WEEK, so the test works whichever
		// day it runs, and set to a range covering the current time; the second call then sends
		// the event.
		UserSettings.setString("mops." + Calendar.getInstance().get(Calendar.DAY_OF_WEEK), "0,1439");
		BackgroundService.instance.onLowMemory();
		// Waits for the event, then requires exactly one: the first call, outside the hours, must
		// not have added another.
		waitFor("low memory event", () -> received("DE", "EID", "8") > 0);
		assertEquals(1, received("DE", "EID", "8"));
		// Idling lets the second call's dialog be shown before it is checked.
		ShadowLooper.idleMainLooper();
		assertNotNull(com.brasatix.device.ui.PageNavigator.getInstance().dialog);
		assertTrue(com.brasatix.device.ui.PageNavigator.getInstance().dialog.isShowing());
	}

	@Test
	public void bootLaunchAndAutoStartAlarmsStartTheApp() throws Exception {
		loginToHome();
		waitFor("tiles", () -> visibleTexts().contains("Exit"));
		Context app = RuntimeEnvironment.getApplication();
		// The shadow exposes the scheduled alarms, so the test can read back each PendingIntent
		// and trigger time.
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Within the hours of operation an exit schedules the next start a minute later.
		Calendar now = Calendar.getInstance();
		UserSettings.setString("mops." + now.get(Calendar.DAY_OF_WEEK), "0,1439");
		// Both the hours covering now and the autostart flag are set before scheduling.
		UserSettings.setBoolean("device.autostart", true);
		BackgroundService.instance.scheduleAutoStart();
		ShadowAlarmManager.ScheduledAlarm alarm = startAlarm(alarms);
		assertEquals("START_APP_UI", Shadows.shadowOf(alarm.operation).getSavedIntent().getAction());
		// Worked check: the trigger must lie within 5000 ms of now + 60000 ms, i.e. 55 to 65 s
		// from now, allowing for the time the test itself took.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
		// Destroying the activity and checking NativeActivity.instance is null ensures the started
		// activity seen next comes from the receiver.
		activityController.pause().stop().destroy();
		assertNull(NativeActivity.instance);
		// Fires the alarm by hand by passing its saved intent to a new receiver.
		new BackgroundServiceReceiver().onReceive(app, Shadows.shadowOf(alarm.operation).getSavedIntent());
		Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NativeActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("APP_START_TYPE_LOCAL_START", start.getStringExtra("INVOCATION_TYPE"));

		// A user logged in (the flag a session with the stored PIN sets): a boot launches the app 20 s later.
		PreferenceWriter.saveBoolean("launchAppOnPowerUP", Boolean.TRUE);
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		// The earlier start alarm was cancelled just above, so startAlarm can only find one that
		// this boot broadcast scheduled.
		new BackgroundServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		alarm = startAlarm(alarms);
		Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
		assertEquals("START_APP_UI_POWER_UP", fired.getAction());
		new BackgroundServiceReceiver().onReceive(app, fired);
		start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("APP_START_TYPE_AUTO_LAUNCH_POWER_UP", start.getStringExtra("INVOCATION_TYPE"));

		// After a log off nothing is launched at boot.
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		// registerPushToken serves here as the log off; with the last alarm cancelled, a null from
		// startAlarm shows the boot scheduled nothing.
		BackgroundService.instance.registerPushToken();
		new BackgroundServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(startAlarm(alarms));
	}

	@Test
	public void autoStartSuspendsAndOpeningResumes() throws Exception {
		// Seeds device.autosuspend=1 in the bridge store before launch, so it is among the server
		// settings the device receives; the _mod value is the same fixed one every seeded setting
		// uses.
		Element setting = bridge.getStore().createElement("setting");
		setting.setAttribute("N", "device.autosuspend");
		setting.setAttribute("V", "1");
		setting.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(setting);
		// Started by the auto-start alarm: it activates, logs in and goes to the background.
		launch(new Intent(RuntimeEnvironment.getApplication(), NativeActivity.class).putExtra("INVOCATION_TYPE", "APP_START_TYPE_LOCAL_START"));
		waitForScreen(app.activation.ActivationView.class);
		type(0, "5551230001");
		click("Activate");
		waitForScreen(app.home.HomeController.class);
		// Suspended means home was reached but the controller is no longer started and the
		// activity's start type is cleared.
		waitFor("suspended", () -> !ApplicationController.isStarted() && activity.startType == null);
		// The user opens it from its notification: a new activity, the running service asked to show it.
		activityController.pause().stop().destroy();
		// A fresh activity built from a plain intent, with no INVOCATION_TYPE extra.
		activity = Robolectric.buildActivity(NativeActivity.class, new Intent(RuntimeEnvironment.getApplication(), NativeActivity.class)).setup().get();
		Intent open;
		// Started-service intents are consumed in order until the one aimed at BackgroundService,
		// which the new activity is expected to have sent.
		do {
			open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!BackgroundService.class.getName().equals(open.getComponent().getClassName()));
		// The recorded intent is handed to the running service directly.
		BackgroundService.instance.onStartCommand(open, 0, 2);
		waitFor("PIN screen", () -> visibleTexts().contains("Log In"));
		type(0, "1234");
		click("Log In");
		waitFor("resumed home", () -> ApplicationController.isStarted() && topController() instanceof app.home.HomeController
				&& visibleTexts().contains("Exit"));
		// Five more seconds of idling show the resumed app stays started rather than suspending
		// again.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(ApplicationController.isStarted());
	}
}
