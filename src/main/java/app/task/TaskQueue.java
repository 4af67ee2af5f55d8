/*
 * Keeps tasks in first-in, first-out order in a Vector, where poll removes the head and runAll
 * drains the queue in order.
 */
package app.task;

import java.util.Vector;

import app.util.Logger;

public class TaskQueue {
	private static final Logger LOG = Logger.getLogger("UIInfo");
	
    protected Vector tasks;

    public TaskQueue() {
        this.tasks = new Vector();
    }

    public boolean isEmpty() {
        return this.tasks.isEmpty();
    }

    public void add(BaseTask task) {
        this.tasks.addElement(task);
    }

    public BaseTask peek() {
        if (!this.tasks.isEmpty()) {
            return (BaseTask) this.tasks.elementAt(0);
        } else {
            return null;
        }
    }

    public BaseTask poll() {
        if (!this.tasks.isEmpty()) {
            final BaseTask head = (BaseTask) this.tasks.elementAt(0);
            this.tasks.removeElementAt(0);
            return head;
        } else {
            return null;
        }
    }

    /**
     * Each task's exception is logged and not rethrown, so one failure does not stop the rest;
     * tasks added during a run also execute, because the loop checks for emptiness again each
     * time.
     */
    public void runAll() throws Exception {
        while (!this.isEmpty()) {
            final BaseTask task = this.poll();
            if (task != null) {
                try {
                    // Builds the message only when level 2 logging is enabled, which avoids the
                    // string concatenation otherwise.
                    if (LOG.isLevelEnabled(2)) {
                    	LOG.debug("TaskQueue", "Executing task: " + task.getName() + ", classType: <" + task.getClass().getName() + ">");
                    }
                    task.run();
                } catch (Exception e) {
                    LOG.errorWithThrowable("TaskQueue", "Error executing task: " + task.getName() + ", classType: <" + task.getClass().getName() + ">", e);
                }
            }
        }
    }

    public int size() {
        return this.tasks.size();
    }
}
