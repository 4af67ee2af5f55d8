/*
 * Assembles the ordered logout-and-deactivate steps for the device: a logout event is queued
 * first, a second event with an optional GPS snapshot follows only for a logged-in session, and
 * the activation package's deactivation tasks are appended last.
 */
package app.shutdown;

import app.comm.GpsStitchData;
import app.di.ServiceManager;
import app.sync.SubmitEventTask;
import app.task.TaskRunner;
import app.timecard.TimecardActionManager;

import com.brasatix.device.ApplicationController;

import java.util.Date;

public class DeactivateDeviceTask extends TaskRunner {
	public DeactivateDeviceTask() {
		super("Deactivating Device");
		GpsStitchData gpsData = null;

		// Added whatever the session state; both submit tasks report themselves non-repeatable and
		// give onException an empty body, so a failed submit is neither retried nor handled here.
		addTask(new SubmitEventTask(new Date(), 29, null) {
			@Override
			public boolean isRepeatable() {
				return false;
			}

			@Override
			public String getName() {
				return "Logging out...";
			}

			@Override
			protected void onException(Exception e) {
				return;
			}
		});

		if (ApplicationController.getInstance().getSession().isLoggedIn()) {

			// Without a last fix gpsData stays null; with one, fixes are attached only when GPS is
			// enabled.
			if (ServiceManager.getInstance().getGpsPollingService().getLastFix() != null) {
				Date now = new Date();
				gpsData = new GpsStitchData(true, now);
				if (ServiceManager.getInstance().getGpsPollingService() != null && ServiceManager.getInstance().getGpsPollingService().isGpsEnabled()) {
					gpsData.setLastValidGps(ServiceManager.getInstance().getGpsPollingService().getLastFix());
					gpsData.setApproxGps(ServiceManager.getInstance().getGpsPollingService().getRejectedFix());
				}
			}

			addTask(new SubmitEventTask(null, new Date(),
					TimecardActionManager.getInstance().getAction(5), null, gpsData) {
				@Override
				public boolean isRepeatable() {
					return false;
				}

				@Override
				public String getName() {
					return "Logging out...";
				}

				@Override
				protected void onException(Exception e) {
					return;
				}
			});
		}

		addAllTasks(new app.activation.DeactivateDeviceTask());
	}
}
