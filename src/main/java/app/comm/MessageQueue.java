package app.comm;

import app.collect.SortComparator;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.sync.PersistableCommTask;
import app.task.BaseTask;
import app.task.TaskQueue;
import app.util.Logger;

public class MessageQueue extends TaskQueue {

    private final static Logger LOG = Logger.getLogger("NetworkIO");

    public MessageQueue() {
        super();

        // load up unfinished messages
        SortableList messages = ServiceManager.getInstance().getPollingService().queryAll(DispatchMessage.descriptor).sortedCopy(
                new SortComparator() {
					public int compare(Object o1, Object o2) {
						// Sort ID descending
						final int order = ((DispatchMessage) o2).getInt("ID") - ((DispatchMessage) o1).getInt("ID");
						return order;
					}
				}
                );

        int size = messages.size();

        for (int i = size - 1; i >= 0; --i) {
            DispatchMessage message = (DispatchMessage) messages.get(i);

            // A message of an unknown type cannot be rebuilt into a task and is skipped.
            PersistableCommTask task = PersistableCommTask.create(message);
            if (task != null)
                tasks.addElement(task);
        }
    }

    @Override
    public BaseTask poll() {
        BaseTask commTask = null;
        if (!isEmpty()) {
            commTask = peek();
            ((PersistableCommTask) commTask).serialize();
        }
        return commTask;
    }

    @Override
    public synchronized void runAll() throws Exception {
        BaseTask task;

        // Each pass gets the same head from poll, so a task that has run leaves the queue with its
        // stored records. The loop also stops once the GPS service is inactive.
        while (!isEmpty() && ServiceManager.getInstance().getGpsService().isActive()) {
            task = poll();

            if (null == task) {
                continue;
            }

            try {
                if (LOG.isLevelEnabled(2)) {
                    LOG.debug("CommunicationQueue", "CommunicationQueue executing task: " + task.getName() + ", classType: <" + task.getClass().getName() +
                            ">   isUserAction: " + ((PersistableCommTask)task).isRepeatable());
                }

                if (task instanceof PersistableCommTask && !((PersistableCommTask)task).refresh()) {
                    LOG.error("CommunicationQueue", "Task is not READY TO SEND YET : " + task.getName());
                } else {
                    task.run();
                    // Run without an exception: answered (or refused with an error reply that its
                    // handler took), so it is not sent again.
                    removeTask((PersistableCommTask) task);
                    continue;
                }
            } catch (Exception e) {
                LOG.errorWithThrowable("CommunicationQueue", "CommunicationQueue error executing task: " + task.getName() + ", classType: <" + task.getClass().getName() + ">", e);
                // Logged, then rethrown, so the first failing task ends the run.
                throw e;
            }

            // Reached only when the head is not ready. Later tasks are not run ahead of it, which
            // keeps send order.
            break;  // Stop at the first task that is not ready to send yet.
        }
    }

    public boolean canProcess() {
        // True when the queue is empty or when its head is ready.
        return isEmpty() || ((PersistableCommTask)peek()).refresh();
    }

    public boolean hasReadyTask() {
        // Also requires the head to have a DB record; refresh is evaluated twice.
        return !isEmpty() && ((PersistableCommTask)peek()).refresh() && ((PersistableCommTask)peek()).getDbRecord()!=null;
    }

    public void clearQueue() {
        // Calls the base poll, bypassing this class's non-removing override.
        super.poll();
    }

    public void removeTask(PersistableCommTask commtask) {
        ServiceManager.getInstance().getPollingService().delete(commtask.serialize());

        GpsStitchData st = commtask.getDbRecord();
        if (st != null) {
            ServiceManager.getInstance().getPollingService().delete(st);

            // The stitch service is flushed only for a record that was not yet ready to send.
            if (!st.isReadyToSend()) {
                ServiceManager.getInstance().getGpsStitchService().flush();
            }
        }
        tasks.removeElement(commtask);
    }
}
