/*
 * A single-step task that stops trip detection on the application controller when it runs.
 */
package app.shutdown;

import app.task.BaseTask;

import com.brasatix.device.ApplicationController;

public class SessionCleaner extends BaseTask {
	public SessionCleaner() {
		super("Disabling Motion Detection Service...");
	}

	@Override
	protected void execute() {
		ApplicationController.getInstance().stopTripDetection();
	}
}
