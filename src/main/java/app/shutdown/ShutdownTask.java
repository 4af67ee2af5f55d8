/*
 * Final shutdown step: sets its message to the localized exit.shutdown text, then resets the
 * application controller.
 */
package app.shutdown;

import app.resources.TextResources;
import app.task.BaseTask;

import com.brasatix.device.ApplicationController;

public class ShutdownTask extends BaseTask {
	public ShutdownTask() {
		super("Exiting...");
	}

	@Override
	public void execute() {
		setMessage(TextResources.getInstance().getText("exit.shutdown"));
		ApplicationController.getInstance().reset();
	}
}
