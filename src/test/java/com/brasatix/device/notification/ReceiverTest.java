/*
 * Drives the app's broadcast receivers the way the platform would: alarm receivers for shift,
 * break and end-of-hours reminders, and notification-action receivers for consent and session
 * keep-alive. Each test seeds settings or timecard data in the bridge's store and logs in with
 * loginAndSettle. It then calls a receiver's onReceive directly with an intent carrying an id
 * extra and presses notification buttons by sending their PendingIntents. Results are checked
 * through TimecardActionManager status, GpsCollector consent, events in the store, the screen
 * shown, or the exited flag. Reminders arrive with the activity paused, and it is resumed before a
 * button is pressed.
 */
package com.brasatix.device.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.gps.GpsCollector;
import app.di.ServiceManager;
import app.timecard.TimecardActionManager;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.ui.PageNavigator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Alarms and notification buttons, as the platform delivers them to the app's receivers. */
public class ReceiverTest extends AppTestBase {

	protected void loginAndSettle() throws Exception {
		loginToHome();
		// Uses PushTest.dialogTitle to wait for the first-sync summary and dismisses it, so later
		// dialogs and notifications belong to the test.
		waitFor("first sync summary", () -> UserSettings.getString("lastSyncDatetime") != null && PushTest.dialogTitle() != null);
		PageNavigator.getInstance().dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void addSetting(String name, String value) {
		Element setting = bridge.getStore().createElement("setting");
		setting.setAttribute("N", name);
		setting.setAttribute("V", value);
		setting.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(setting);
	}

	/**
	 * The int is compared as its decimal string, so 40 matches an event whose WA.WATID is "40";
	 * any one match is enough.
	 */
	private boolean eventSent(int type) {
		NodeList list = bridge.getStore().getElementsByTagName("event");
		for (int i = 0; i < list.getLength(); i++) {
			if (String.valueOf(type).equals(((Element) list.item(i)).getAttribute("WA.WATID"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An explicit intent to the receiver class with one int extra; callers chain further putExtra
	 * calls.
	 */
	private static Intent extra(Class<?> receiver, String key, int value) {
		return new Intent(RuntimeEnvironment.getApplication(), receiver).putExtra(key, value);
	}

	/** Idled by hand: on the way out the UI thread also meets the services already reset. */
	private static void idleUntilExit() throws Exception {
		// Idles in 20 ms steps for at most 20 s; the deadline ends the loop if exited never turns
		// true, and the caller's assert then fails.
		long end = System.currentTimeMillis() + 20000;
		while (!exited && System.currentTimeMillis() < end) {
			try {
				// Exceptions thrown while idling are swallowed so the loop keeps turning the
				// looper until exited is set.
				ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			} catch (RuntimeException e) {
				// the stopped exit, or a dialog update after the reset
			}
			// idleMainLooper only runs the main looper; the sleep gives other threads time between
			// steps.
			Thread.sleep(20);
		}
	}

	@Test
	public void startShiftReminderStartsTheShiftFromItsButton() throws Exception {
		// Working hours 8:00-17:00 every day; the worker's last shift has ended (status 4).
		for (int day = 1; day <= 7; day++) {
			// Days 1 to 7 are the full Calendar.DAY_OF_WEEK range, so the hours apply whatever day
			// the test runs.
			addSetting("mops." + day, "480,1020");
		}
		// No fix comes here: events wait for one at most 2 s.
		addSetting("device.gps.max.wait.time", "2");
		loginAndSettle();
		waitFor("shift ended", () -> TimecardActionManager.getInstance().getStatus() == 4);
		// Paused so the reminder arrives with the app in the background; it is resumed before the
		// button is pressed.
		activityController.pause();
		// Notification id 15 is the start-shift reminder this test checks for, stamped with the
		// current time.
		new NotificationAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(),
				extra(NotificationAlarmReceiver.class, "notificationId", 15).putExtra("timeInMills", System.currentTimeMillis()));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification reminder = Shadows.shadowOf(manager).getNotification(15);
		assertNotNull(reminder);
		// The next day's reminder is already set.
		android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// A next alarm later than now shows the receiver rescheduled itself.
		assertTrue(Shadows.shadowOf(alarms).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
		activityController.resume();
		// Sending the first action's PendingIntent is the press of the reminder's first button.
		reminder.actions[0].actionIntent.send();
		waitFor("shift started", () -> TimecardActionManager.getInstance().getStatus() == 1);
		// Any recorded event counts here; the store had none before this shift start.
		waitFor("start shift event", () -> bridge.getStore().getElementsByTagName("event").getLength() > 0);
	}

	@Test
	public void consentAnswersSetConsentAndTellTheServer() throws Exception {
		addSetting("device.gps.max.wait.time", "2");
		loginAndSettle();
		// Taken once; the same collector's consent field is polled after each answer.
		GpsCollector collector = ServiceManager.getInstance().getGpsPollingService();
		// Action 35 is expected to give CONSENT_NO and the out-of-hours start request; action 32
		// below gives CONSENT_YES and the end-of-hours request.
		new BackgroundNotificationActionReceiver().onReceive(RuntimeEnvironment.getApplication(),
				extra(BackgroundNotificationActionReceiver.class, "action", 35));
		waitFor("consent no", () -> collector.consent == GpsCollector.ConsentState.CONSENT_NO);
		waitFor("told without location", () -> eventSent(GpsCollector.EventId.OOH_START_REQUEST_EVENT_ID.getEventId()));
		new BackgroundNotificationActionReceiver().onReceive(RuntimeEnvironment.getApplication(),
				extra(BackgroundNotificationActionReceiver.class, "action", 32));
		waitFor("consent yes", () -> collector.consent == GpsCollector.ConsentState.CONSENT_YES);
		waitFor("told at end of hours", () -> eventSent(GpsCollector.EventId.HOO_END_REQUEST_EVENT_ID.getEventId()));
	}

	@Test
	public void endOfHoursAlarmShutsTheAppDown() throws Exception {
		loginAndSettle();
		// Armed before the receiver runs, because the shutdown starts from onReceive and ends in
		// the process exit.
		refuseExit();
		new HOOactionReceiver().onReceive(RuntimeEnvironment.getApplication(),
				extra(HOOactionReceiver.class, "actionId", 101));
		// The main looper is turned by hand here, with errors met on the way out swallowed, until
		// the exit is reached.
		idleUntilExit();
		assertTrue(exited);
		assertTrue(activity.isFinishing());
		assertEquals(0, ApplicationController.getInstance().getState());
	}

	@Test
	public void sessionKeepAliveHoldsOffTheExpiry() throws Exception {
		// The session expires after a minute without use.
		addSetting("pref.device.session.expiry.period", "1");
		loginAndSettle();
		// 50 s is under the one-minute period, so the session is still alive when the keep-alive
		// arrives.
		ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.SECONDS);
		// The worker taps "keep me signed in" on the notification.
		new BackgroundNotificationActionReceiver().onReceive(RuntimeEnvironment.getApplication(),
				extra(BackgroundNotificationActionReceiver.class, "action", 26));
		// Runs the keep-alive's queued work before time moves on.
		ShadowLooper.idleMainLooper();
		// That makes 100 s since login but only 50 s since the keep-alive, so no expiry reason is
		// saved and the session stays logged in.
		ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(null, UserSettings.getString("APP_SHOW_SESSION_EXPIRE_ERROR"));
		assertTrue(ApplicationController.getInstance().getSession().isLoggedIn());
		// Without another one it runs out a minute after the keep-alive, and the app exits.
		refuseExit();
		// 15 s more is 65 s since the keep-alive, past the minute, so expiry starts the exit that
		// idleUntilExit waits for.
		ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
		idleUntilExit();
		assertTrue(exited);
	}

	@Test
	public void endShiftReminderAsksAboutTheOpenTripAndOpensIt() throws Exception {
		for (int day = 1; day <= 7; day++) {
			addSetting("mops." + day, "480,1020");
		}
		addSetting("device.close.open.trip", "1");
		// The worker is on shift, with a trip running.
		((Element) bridge.getStore().getElementsByTagName("timecard").item(0)).setAttribute("A", "1");
		loginAndSettle();
		waitFor("on shift", () -> TimecardActionManager.getInstance().getStatus() == 1);
		// Marks a trip as running locally, so the end-shift path finds it open.
		app.trip.TripSession.setTripStarted(true);
		NotificationManager manager = pressEndShiftReminder();
		// Ending the shift first asks about the open trip; Yes opens it.
		waitFor("trip prompt", () -> Shadows.shadowOf(manager).getNotification(19) != null);
		Notification prompt = Shadows.shadowOf(manager).getNotification(19);
		// Two buttons; the first is Yes.
		assertEquals(2, prompt.actions.length);
		prompt.actions[0].actionIntent.send();
		waitForScreen(com.brasatix.biz.mileage.TripController.class);
		// Status is still 1: answering the prompt opens the trip, and the shift stays on.
		assertEquals(1, TimecardActionManager.getInstance().getStatus());
	}

	/** The end-shift alarm fires while the app is in the background; the worker presses its button. */
	private NotificationManager pressEndShiftReminder() throws Exception {
		activityController.pause();
		// Id 18 is the end-shift reminder; the returned manager lets callers wait for the
		// follow-up prompt.
		new NotificationAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(),
				extra(NotificationAlarmReceiver.class, "notificationId", 18).putExtra("timeInMills", System.currentTimeMillis()));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification reminder = Shadows.shadowOf(manager).getNotification(18);
		assertNotNull(reminder);
		activityController.resume();
		reminder.actions[0].actionIntent.send();
		return manager;
	}

	@Test
	public void endShiftReminderAsksAboutOpenJobsAndShowsThem() throws Exception {
		for (int day = 1; day <= 7; day++) {
			addSetting("mops." + day, "480,1020");
		}
		addSetting("device.close.open.jobs", "1");
		((Element) bridge.getStore().getElementsByTagName("timecard").item(0)).setAttribute("A", "1");
		// Job 1001's timer runs: its timed action "En route" is done.
		NodeList actions = bridge.getStore().getElementsByTagName("AC");
		// Every AC element with ID 201 is marked done with an end time, which makes job 1001's
		// timer run.
		for (int i = 0; i < actions.getLength(); i++) {
			Element action = (Element) actions.item(i);
			if ("201".equals(action.getAttribute("ID"))) {
				action.setAttribute("C", "1");
				action.setAttribute("EDTM", "20250101080000000");
			}
		}
		loginAndSettle();
		waitFor("on shift", () -> TimecardActionManager.getInstance().getStatus() == 1);
		NotificationManager manager = pressEndShiftReminder();
		waitFor("jobs prompt", () -> Shadows.shadowOf(manager).getNotification(22) != null);
		// The first button of prompt 22 opens the jobs list.
		Shadows.shadowOf(manager).getNotification(22).actions[0].actionIntent.send();
		waitForScreen(app.job.JobsSplitScreen.class);
		// The shift stays on after the jobs are shown.
		assertEquals(1, TimecardActionManager.getInstance().getStatus());
	}

	@Test
	public void breakReminderStartsTheBreakFromItsButton() throws Exception {
		addSetting("100074", "1");
		addSetting("device.gps.max.wait.time", "2");
		((Element) bridge.getStore().getElementsByTagName("timecard").item(0)).setAttribute("A", "1");
		loginAndSettle();
		waitFor("on shift", () -> TimecardActionManager.getInstance().getStatus() == 1);
		activityController.pause();
		// Id 16 is the break reminder; pressing its first button should move the status to 2, on
		// break.
		new NotificationAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(),
				extra(NotificationAlarmReceiver.class, "notificationId", 16).putExtra("timeInMills", System.currentTimeMillis()));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification reminder = Shadows.shadowOf(manager).getNotification(16);
		assertNotNull(reminder);
		activityController.resume();
		reminder.actions[0].actionIntent.send();
		waitFor("on break", () -> TimecardActionManager.getInstance().getStatus() == 2);
	}
}
