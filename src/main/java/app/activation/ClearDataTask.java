package app.activation;

import app.di.ServiceManager;
import app.lifecycle.FinishResetTask;
import app.lifecycle.PrepareResetTask;
import app.task.TaskRunner;

/**
 * Resets local data without telling the server: prepare, then the service shutdown tasks, then
 * finish.
 */
public class ClearDataTask extends TaskRunner {

	public ClearDataTask() {
		super("Clearing Data");
		
		addTask(new PrepareResetTask());
		addTasks(ServiceManager.getInstance().createShutdownTasks());
		addTask(new FinishResetTask());
	}
	
}
