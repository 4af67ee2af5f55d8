/*
 * Runs application shutdown: execute flushes the communication queue, queues a final timecard
 * event when a reboot was requested, then tries to send what is queued before recording session
 * duration and running the task list the constructor built. Sending stops when the queue is empty,
 * the network is unavailable, after a fixed number of passes, or on the first exception. The task
 * list is then run one by one by this class itself, logging any task that throws and moving on to
 * the next.
 */
package app.shutdown;

import app.comm.CommunicationService;
import app.comm.GpsStitchData;
import app.di.ServiceManager;
import app.gps.GpsFix;
import app.gps.GpsStitchService;
import app.sync.SubmitEventTask;
import app.task.BaseTask;
import app.task.TaskRunner;
import app.timecard.TimecardActionManager;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

import com.brasatix.device.ApplicationController;

import java.util.Date;

public class ExitEvent extends TaskRunner {

	private static final Logger LOG = Logger.getLogger("UIInfo");

	private boolean rebootRequested;

	/**
	 * Task order is the service manager's shutdown tasks, then stopping trip detection, then
	 * resetting the controller; the shutdown type is saved only when it is not blank.
	 */
	public ExitEvent(boolean rebootRequested, String type) {
		super("Shutting Down Application");

		this.rebootRequested = rebootRequested;

		addAllTasks(ServiceManager.getInstance().createShutdownTasks());
		addTask(new SessionCleaner());
		addTask(new ShutdownTask());
		LOG.debug("ShutdownTask", "App Shutdown type is : " + type);
		if (StringUtil.isBlank(type) == false) {
			UserSettings.setString("device.shutdown.type", type);
		}
	}

	@Override
	protected void execute() {
		try {
			LOG.error("ShutdownTask", "Shutdown Task Process : 1");

			setMessage("Preparing Comm Queue");

			CommunicationService commSvc = ServiceManager.getInstance().getGpsService();
			// Pending stitch records get their fix before and after each send pass.
			GpsStitchService jobSession = ServiceManager.getInstance().getGpsStitchService();
			LOG.error("ShutdownTask", "Shutdown Task Process : 2");
			// Every exit flushes the queue, reboot or not: the head it may be stuck on is dropped
			// (it stays stored for the next start) before the exit event is queued behind it.
			commSvc.flushMessageQueue();
			if (rebootRequested) {
				LOG.error("ShutdownTask", "Shutdown Task Process : 3");
				Date now = new Date();
				GpsStitchData gpsData = null;
				// gpsData stays null when there is no last fix, so the event is queued without
				// position data.
				if (ServiceManager.getInstance().getGpsPollingService().getLastFix() != null) {
					gpsData = new GpsStitchData(true, now);
					if (ServiceManager.getInstance().getGpsPollingService() != null && ServiceManager.getInstance().getGpsPollingService().isGpsEnabled()) {
						GpsFix gpsfix =  ServiceManager.getInstance().getGpsPollingService().getLastFix();
						// The configured GPS age is in seconds, so it is turned into milliseconds for the fix age
						if( gpsfix == null || gpsfix.getAgeMillis() > UserSettings.getInt("device.gps.age", 15) * 1000){
							gpsData.setLastValidGps(ServiceManager.getInstance().getGpsPollingService().getLastFix());
							gpsData.setApproxGps(ServiceManager.getInstance().getGpsPollingService().getRejectedFix());	
						}else{
							// A fix within the limit, for example 10000 ms old against the default
							// 15 s (15000 ms), becomes the event's own position.
							gpsData.setEventGps(gpsfix);
						}
					}
				}
				LOG.error("ShutdownTask", "Shutdown Task Process : 4");
				commSvc.queueTask(new SubmitEventTask(null, now, TimecardActionManager.getInstance().getAction(5), null, gpsData) {
					@Override
					public boolean isRepeatable() {
						return false;
					}
				});
				LOG.error("ShutdownTask", "Shutdown Task Process : 5");
			}

			LOG.error("ShutdownTask", "Shutdown Task Process : 6");
			int count = 0;
			// count * 5000 < 120000 holds for counts 0 to 23, so at most 24 passes run, with a 5 s
			// wait before each pass after the first.
			while (commSvc.getMessageQueueSize() > 0 && commSvc.isNetworkAvailable() && (count * 5000 < 120000)) {
				try {
					LOG.error("ShutdownTask", "Shutdown Task Process : 7 - Loop Count : " + count);
					if (count> 0) {
						try {
							LOG.error("ShutdownTask", "Shutdown Task Process : Waiting 8 - Loop Count : " + count);
							// wait must hold this object's monitor; any exception, including an
							// interrupt, is ignored and the pass goes ahead.
							synchronized (this) {
								wait(5000L);
							}
						} catch (Exception e) {
						}
						LOG.error("ShutdownTask", "Shutdown Task Process : Wait Over 8 - Loop Count : " + count);
					}
					LOG.error("ShutdownTask", "Shutdown Task Process : Start Sending Data. 9 - Loop Count : " + count);
					jobSession.flush();
					commSvc.forceSync();
					// Calling run directly sends on this thread, so the loop re-checks the queue
					// only after the send attempt returns.
					commSvc.getCommunicationTask().run();
					jobSession.flush();
					LOG.error("ShutdownTask", "Shutdown Task Process : Send Data. 10 - Loop Count : " + count);
					count++;
				} catch (Exception e) {
					LOG.errorWithThrowable("ShutdownTask", "Exception while shutting down ", e);
					break;
				}
			}
		} catch (Exception e) {
			LOG.errorWithThrowable("ShutdownTask", "Exception while shutting down 1.", e);
		}
		// Outside the try, so session duration is recorded even when sending failed.
		ApplicationController.getInstance().recordSessionDuration();
		LOG.error("ShutdownTask", "Shutdown Task Process : 11");

		int i = 0;
		BaseTask task = null;
		while (true) {
			// currentIndex is set before each task so the runner's position reflects the task now
			// running; the next index is read back from it.
			currentIndex = i;
			if (currentIndex >= tasks.size()) {
				return;
			}
			try {
				task = (BaseTask) tasks.get(currentIndex);
				LOG.error("ShutdownTask", "Shutdown Task Process : 12 : TaskCount : " + tasks.size() + "CurrentTask Index : " + currentIndex + " Task : " + task.getName()+"  "+task.getMessage());
				task.run();
				LOG.error("ShutdownTask", "Shutdown Task Process : 13 Executed.");
			} catch (Exception e) {
				LOG.errorWithThrowable("ShutdownTask", "Exception while shutting down 2.", e);
			}
			i = currentIndex + 1;
		}
	}
}
