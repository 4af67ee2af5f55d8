package app.task;

import app.collect.SortableList;
import app.util.StringUtil;

/**
 * 
 * Task container and runner which can execute a series of tasks. The task
 * runner is also a task in its own right, intended to be executed with the
 * <code>BaseTask.run()</code> method.To implement a task runner, add the tasks
 * using <code>addTask()</code> then call <code>run()</code>
 * 
 */
public class TaskRunner extends BaseTask implements TaskListener {
    protected SortableList tasks;
    protected int currentIndex;

    /**
     * Creates a new TaskRunner with a given name.
     *
     * @param name the name of the runner
     */
    public TaskRunner(String name) {
        super(name);
        this.tasks = new SortableList();
        this.currentIndex = 0;
    }

    @Override
    public void onProgress(BaseTask task, int progress) {
        final String taskName = task.getName();
        String description = !StringUtil.isEmpty(task.getMessage()) ? taskName + ": "
                + task.getMessage() : taskName;
        // Folds a child's 0-100 progress into the runner's overall 0-100. Example: with 4 tasks,
        // index 1 and child progress 50, the result is 100/4 + 50/4 = 25 + 12 = 37, using integer
        // division.
        this.updateProgress(this.currentIndex * 100 / this.tasks.size() + progress
                / this.tasks.size(), description);
    }

    /**
     * Executes each task in order
     */
    @Override
    protected void execute() throws Exception {
        // currentIndex is a field because onProgress reads it while task.run() is in progress. An
        // exception from a task ends the loop, so the remaining tasks do not run.
        for (this.currentIndex = 0; this.currentIndex < this.tasks.size(); this.currentIndex++) {
            BaseTask task = (BaseTask) this.tasks.get(this.currentIndex);
            task.run();
        }
    }

    /**
     * Adds a new task to list of tasks.
     *
     * @param task the task to add, may not be null
     */
    public void addTask(BaseTask task) {
        // The runner becomes the task's listener so the task's progress is rescaled into the
        // runner's own.
        task.setListener(this);
        this.tasks.add(task);
    }

    /**
     * Adds a an entire group of task to list of tasks.
     *
     * @param group the group of task to add, may not be null
     */
    public void addAllTasks(TaskRunner group) {
        // These tasks are not given this runner as listener and keep whatever listener they
        // already had.
        this.tasks.addAll(group.tasks);
    }

}
