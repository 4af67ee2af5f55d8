/*
 * Marks messages as deleted by stamping DELETED_DATE with the current time and writing each one
 * back through the polling service, without removing any record. After the loop it queues one
 * device status task on the GPS service and then calls the optional callback.
 */
package app.message;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.sync.DeviceStatusTask;
import app.util.Logger;

import java.util.Date;

import app.task.BaseTask;

public class DeleteMessageTask extends BaseTask {

	private static final Logger LOGGER = Logger.getLogger("UIInfo");

	DeleteCallback callback;
	SortableList messages;

	public DeleteMessageTask(SortableList messages, DeleteCallback callback) {
		super("Deleting Message");
		this.messages = messages;
		this.callback = callback;
	}

	public DeleteMessageTask(Message message, DeleteCallback callback) {
		super("Deleting Message");
		this.messages = new SortableList();
		messages.add(message);
		this.callback = callback;
	}

	public interface DeleteCallback {
		void onComplete();
	}

	@Override
	protected void execute() {

		for (int index = 0; index < messages.size(); index++) {

			// Every element must be a Message. Any other type fails this cast with
			// ClassCastException, which stops the loop, so later messages are not marked and the
			// callback is not called.
			Message message = (Message) messages.get(index);
			message.setObject("DELETED_DATE", new Date());
			ServiceManager.getInstance().getPollingService().insertRecord(message);

		}

		ServiceManager.getInstance().getGpsService().queueTask(new DeviceStatusTask(true));

		if (callback != null) {
			callback.onComplete();
		}

	}

}
