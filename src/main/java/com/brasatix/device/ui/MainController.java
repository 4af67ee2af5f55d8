package com.brasatix.device.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.di.Service;
import app.di.ServiceManager;
import app.task.BaseTask;
import app.task.TaskListener;
import app.util.UserSettings;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The UI provider: runs BaseTasks one after another on its own thread while the progress
 * display shows their progress, and runs Runnables on the UI thread. Tasks submitted before the
 * service starts wait in the queue until it does.
 */
public class MainController extends Service implements TaskListener {

    private final ProgressController progress;
    private final ActionSource fieldFactory;
    private final LinkedBlockingQueue<BaseTask> queue = new LinkedBlockingQueue<BaseTask>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Thread worker;
    /** While false (paused or suspended) no progress is shown; tasks still run. */
    private volatile boolean uiEnabled = true;
    private volatile BaseTask current;

    public MainController(ProgressController progress, ActionSource fieldFactory) {
        super("UI Service");
        this.progress = progress;
        this.fieldFactory = fieldFactory;
    }

    @Override
    public void start() {
        super.start();
        synchronized (lock) {
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runQueue();
                    }
                }, "UI Service");
                worker.setDaemon(true);
                worker.start();
            }
        }
        setStatus(STATUS_IDLE);
    }

    @Override
    public void stop() {
        super.stop();
        Thread t;
        synchronized (lock) {
            t = worker;
            worker = null;
        }
        if (t != null) {
            t.interrupt();
        }
        setStatus(STATUS_STOPPED);
        hideProgress();
    }

    private void runQueue() {
        while (!isStopRequested()) {
            BaseTask task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            runNow(task);
        }
    }

    private void runNow(BaseTask task) {
        current = task;
        task.setListener(this);
        setStatus(STATUS_WORKING);
        showProgress();
        try {
            task.run();
        } catch (Exception e) {
            recordError(e);
            logger.errorWithThrowable("MainController", "Task failed: " + task.getName(), e);
        } finally {
            current = null;
            setStatus(STATUS_IDLE);
            if (queue.isEmpty()) {
                hideProgress();
            }
        }
    }

    /** Queues a task to run on the UI service thread with the progress display. */
    public void submit(BaseTask task) {
        if (task != null) {
            queue.add(task);
        }
    }

    /** Runs r on the UI thread: at once when called there, otherwise posted. */
    public void runOnUiThread(Runnable r) {
        if (r == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            uiHandler.post(r);
        }
    }

    @Override
    public void onProgress(BaseTask task, int value) {
        if (uiEnabled) {
            progress.updateProgress(value, task.getMessage(), task.getName());
        }
    }

    private void showProgress() {
        if (!uiEnabled) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A reset (clear data, deactivation) may have replaced the services meanwhile.
                if (current != null && ServiceManager.getInstance().getUiProvider() == MainController.this) {
                    progress.start();
                }
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (current == null) {
                    progress.stop();
                }
            }
        });
    }

    /** Shows (true) or stops showing (false) progress; false on pause and suspend. */
    public void setUiEnabled(boolean enabled) {
        uiEnabled = enabled;
        if (enabled) {
            showProgress();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.stop();
                }
            });
        }
    }

    /**
     * A (new) activity is on screen: the top controller is laid out in it and progress is shown
     * there again.
     */
    public void attachActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.stop();
            }
        });
        setUiEnabled(true);
        PageNavigator.getInstance().refresh();
    }

    /** Refreshes the header bar (sync, GPS and other status items) of the current screen. */
    public void refresh() {
        PageNavigator.getInstance().refreshMenu();
    }

    /** The factory form fields and cascade lists come from; isEnabled() tells if cascade lists are on. */
    public ActionSource getFieldFactory() {
        return fieldFactory;
    }

    public boolean isSupervisorEnabled() {
        return UserSettings.getBoolean("show.supervisor", false);
    }
}
