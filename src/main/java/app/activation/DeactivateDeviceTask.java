/*
 * Pauses application services at once, during construction rather than when run, then queues in
 * order the deactivation request, data clearing, the service manager's shutdown tasks and a final
 * shutdown.
 */
package app.activation;

import app.di.ServiceManager;
import app.shutdown.ShutdownTask;
import app.task.TaskRunner;
import com.brasatix.device.ApplicationController;

public class DeactivateDeviceTask extends TaskRunner {

	public DeactivateDeviceTask() {
        super("Deactivating Device");

        ApplicationController.getInstance().pauseServices();
        addTask(new DeactivateCommTask());
        addTask(new app.shutdown.ClearDataTask());
        addAllTasks(ServiceManager.getInstance().createShutdownTasks());
        addTask(new ShutdownTask());
    }
	
}
