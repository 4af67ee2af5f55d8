/*
 * Handles scheduled alarm broadcasts that carry an actionId. It first makes sure the application
 * object exists, creating it through BackgroundService or returning when that is impossible. It
 * then holds a partial wake lock while it acts. When the controller state is 2, it resets the last
 * user action time. Action 101 submits an exit event for the end of HOO, 102 raises the HOO-end
 * consent request when needed, and 103 resets consent and restarts collection. The lock is
 * released at the end of the same call.
 */
package com.brasatix.device.notification;

import app.util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.brasatix.device.BackgroundService;
import com.brasatix.device.ApplicationController;

import java.util.Date;

import app.gps.GpsCollector;
import app.gps.GpsCollector.ConsentState;

import app.shutdown.ExitEvent;

import app.di.ServiceManager;

public class HOOactionReceiver extends BroadcastReceiver {

	private static PowerManager.WakeLock wakeLock;
	private static final Logger logger = Logger.getLogger("UIInfo");

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle actionData = intent.getExtras();
		// An unknown id only resets the user action time.
		int actionId = actionData.getInt("actionId");
		
		// getInstance throws when no application exists. With no BackgroundService to create one,
		// the method returns before taking the wake lock.
		try {
			ApplicationController.getInstance();
		} catch (RuntimeException e) {
			logger.debugWithThrowable("HooActionReceiver", "Application object null, trying to initialize", e);
			if (BackgroundService.instance != null)
				BackgroundService.instance.createApplication();
			else
				return;
		}

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if (powerManager != null) {
			// A 10-minute partial wake lock: 10 * 60 * 1000 = 600000 ms. It is kept in wakeLock, so
			// the release below ends it once the action has run.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"com.brasatix:device.HooActionReceiver");
			wakeLock.acquire(10 *60 *1000L);
		}

		// All actions require state 2; in any other state the lock is only taken and released.
		if (ApplicationController.getInstance().getState() == 2) {
			
			ServiceManager.getInstance().getGpsService().setLastUserActionTime(0);

			if (actionId  == 101) {

				logger.debug("HooActionReceiver", "Scheduled end of hoo alarm received at : " + new Date());
				ServiceManager.getInstance().getUiProvider().submit(new ExitEvent(true, "APP_SHUT_DOWN_TYPE_HOO_END"));
				logger.debug("HooActionReceiver", "Application auto exited at end of HOO ");

			} else if (actionId  == 102) {

				// Only for a logged-in user whose consent is still needed or was never requested.
				// It flags the HOO-end event on the providers and then starts them.
				if ((ServiceManager.getInstance().getGpsPollingService().needsConsent() ||
						ServiceManager.getInstance().getGpsPollingService().consent==ConsentState.CONSENT_NOT_REQUESTED) &&
						ApplicationController.getInstance().getSession().isLoggedIn()) {
					logger.debug("HooActionReceiver", "Scheduled location tracking consent alert shown at : "
							+ new Date());

					ServiceManager.getInstance().getGpsPollingService().setProviderEvent(
							GpsCollector.EventId.HOO_END_REQUEST_EVENT_ID.getEventId(),
							true);
					ServiceManager.getInstance().getGpsPollingService().notifyProvidersStart();
				}
			}else if (actionId  == 103) {

				GpsCollector pollingService = ServiceManager.getInstance().getGpsPollingService();
				
				// Returns consent to not-requested and resumes collection with the providers
				// marked active.
				pollingService.setConsent(ConsentState.CONSENT_NOT_REQUESTED);
				pollingService.requestCollection();
				pollingService.setProviderActive(true);
			}
		}
		// The static lock is released within the same onReceive call that took it, and the field
		// is cleared.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
