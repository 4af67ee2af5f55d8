/*
 * Runs in order the data-clearing task from the shutdown package, all tasks from
 * createShutdownTasks, then a final ShutdownTask.
 */
package app.activation;

import app.di.ServiceManager;
import app.shutdown.ShutdownTask;
import app.task.TaskRunner;

public class ClearDataTask extends TaskRunner {

	public ClearDataTask() {
		super("Clearing Data");
		
		addTask(new app.shutdown.ClearDataTask());
		addAllTasks(ServiceManager.getInstance().createShutdownTasks());
		addTask(new ShutdownTask());
	}
	
}
