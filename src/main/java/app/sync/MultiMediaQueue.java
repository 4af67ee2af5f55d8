package app.sync;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.forms.MultiMediaMessage;
import app.task.BaseTask;
import app.task.TaskQueue;
import app.util.Logger;
import persistence.Condition;

/**
 * The queue object which will have a list of MultiMediaCommTask. The list will
 * be populated with the Media recordings saved in the data store. This will be
 * later used by the scheduler for syncing with the server.
 * 
 */
public class MultiMediaQueue extends TaskQueue {

	private static final Logger log = Logger.getLogger("NetworkIO");

	/**
	 * Retrieves he records from the data store and sets to the message. The
	 * MultiMediaCommTask is intialized with the MultiMediaMessages the ready to
	 * send task added to the list of communication task.
	 * 
	 */
	public MultiMediaQueue() {
		// Only messages flagged READY_TO_SEND are loaded into the queue.
		final SortableList recordings = ServiceManager.getInstance()
				.getPollingService().queryAll(MultiMediaMessage.descriptor, 
						new Condition("READY_TO_SEND",
								1, Boolean.TRUE));

		// Records are added in reverse of the query order, so the last one returned becomes the
		// head.
		for (int i = recordings.size() - 1; i >= 0; i--) {
			final MultiMediaMessage mMessage = (MultiMediaMessage) recordings
					.get(i);


			tasks.addElement(MultiMediaCommTask.create(mMessage));
		}
	}

	/**
	 * Retrieves the first communication task from the list without removing it.
	 * 
	 * @return the first communication task from the list.
	 */
	@Override
	public BaseTask poll() {
		// Returns the head without removing it; removal happens only through removeCurrentTask.
		return isEmpty() ? null : peek();
	}

	/**
	 * Executes the next available task when the network is online. If the list
	 * is empty just return, otherwise retrieve the task and execute it if it
	 * has chunks to send.
	 * 
	 * @throws Exception
	 *             On fault on getting the task and on execution.
	 * @see TaskQueue#runAll()
	 */
	@Override
	public synchronized void runAll() throws Exception {
		// Does nothing when the queue is empty or the GPS service reports offline.
		if (isEmpty()
				|| !ServiceManager.getInstance().getGpsService().isNetworkAvailable()) {
			return;
		}
		final BaseTask c = poll();
		if (c != null) {
			// A head task runs once it has started sending or is ready to send (its GPS stitched),
			// so the first chunk goes too.
			if (((MultiMediaCommTask) c).hasChunksSent()) {
				try {
					c.run();
				} catch (final Exception e) {
					log.errorWithThrowable(
							"MultiMediaQueue",
							"MultiMediaQueue error executing task: "
									+ c.getName()
									+ ", classType: <"
									+ c.getClass().getName() + ">", e);
					// The failure is logged and rethrown, leaving the task at the head for a later
					// attempt.
					throw e;
				}
			}
		}
	}

	/**
	 * True on an empty queue as well as when the head task has chunks in progress.
	 */
	public boolean canProcess() {
		return isEmpty()
				|| ((MultiMediaCommTask) peek()).hasChunksSent();
	}

	/**
	 * Sendable only when the head is already sending and still holds first-chunk location data.
	 */
	public boolean isSendable() {
		return !isEmpty()
				&& ((MultiMediaCommTask) peek()).hasChunksSent()
				&& ((MultiMediaCommTask) peek()).hasLocationData();
	}

	/**
	 * The parent's poll removes the head, unlike the overridden poll here.
	 */
	public void removeCurrentTask() {
		super.poll();
	}

	public void addTask(final MultiMediaCommTask task) {
		super.add(task);
	}
}
