/*
 * A single task that deletes all stored data through the storage service and then clears the
 * polling service.
 */
package app.shutdown;

import app.di.ServiceManager;
import app.task.BaseTask;

public class ClearDataTask extends BaseTask {

	public ClearDataTask() {
		super("Clearing all Data");
	}

	@Override
	protected void execute() {
		ServiceManager.getInstance().getStorageService().deleteAll();
		ServiceManager.getInstance().getPollingService().clear(false, true);
	}
}
