package app.task;

/**
 * <p>
 * TaskListener interface.
 */
public interface TaskListener {
    /**
     * Called on progress
     */
    public abstract void onProgress(BaseTask task, int index);
}
