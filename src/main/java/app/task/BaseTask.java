/*
 * Runs one unit of work in a fixed order: onStarted, progress 0, execute, progress 100, then
 * onSuccess, and skips the work once the cancelled flag is set. Subclasses supply execute and may
 * override the hooks, and a listener, if set, gets the progress reports. Failures go to
 * onException, which by default logs and rethrows, so run passes the exception on to its caller.
 */
package app.task;

import app.di.ServiceManager;
import app.util.Logger;

/**
 * <p>
 * Base Task implementation.
 */
public abstract class BaseTask {	
	private static final Logger LOG = Logger.getLogger("UIInfo");
	
    protected String name;
    protected String message;
    protected boolean cancelled = false;

    protected TaskListener listener;

    protected ServiceManager info = ServiceManager.getInstance();

    public BaseTask(String name) {
        this.name = name;
    }

    /**
     * A task cancelled before run does nothing, not even onStarted.
     */
    public void run() throws Exception {
        if (!isCancelled()) {
            this.onStarted();
            
            Exception e = null;

            try {
                LOG.trace("Task", "Starting Task " + this.name);
                if (!isCancelled()) {
                    if (this.listener != null) {
                        this.listener.onProgress(this, 0);
                    }
                    LOG.trace("Task", "Processing Task " + this.name);
                    this.execute();
                    if (this.listener != null) {
                        this.listener.onProgress(this, 100);
                    }
                }
            } catch (final Exception ex) {
            	// An exception raised after cancellation is ignored, and the check below then
            	// skips onSuccess as well.
            	if (!isCancelled()) {
            		e = ex;
            		this.onException(e);
            	}
            } finally {
            	LOG.trace("Task", "Stopping Task " + this.name);
            }
            // onSuccess runs only when no exception was caught; with the default onException, a
            // failure has already left run by rethrowing after the finally block.
            if (!isCancelled() && e == null) {
                this.onSuccess();
            }
        }
    }

    public String getMessage() {
        return this.message;
    }

    public TaskListener getListener() {
        return this.listener;
    }

    public String getName() {
        return this.name;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    protected void onException(Exception e) throws Exception {
        LOG.errorWithThrowable("Task", "Task Received Exception: ", e);
        throw e;
    }

    protected void onSuccess() {
    }

    protected void onStarted() {

    }

    protected abstract void execute() throws Exception;

    protected final void reportProgress(int progress) {
        this.updateProgress(progress, this.getMessage());
    }

    /**
     * The message is stored before the listener is notified, so a listener that reads getMessage
     * sees the new text.
     */
    protected final void updateProgress(int progress, String message) {
        this.message = message;
        if (this.listener != null) {
            this.listener.onProgress(this, progress);
        }
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @param listener the listener to set
     */
    public void setListener(TaskListener listener) {
        this.listener = listener;
    }
}
