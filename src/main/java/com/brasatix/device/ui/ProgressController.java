/*
 * Declares what a progress display offers: showing and hiding it, a value listener, progress text
 * with a title, cancel and timeout handling, and posting work to the UI thread.
 */
package com.brasatix.device.ui;

/**
 * The progress display MainController drives while it runs a task: start before the task,
 * updateProgress while it reports, stop after it.
 */
public interface ProgressController {

    void setListener(ValueListener l);

    void hide();

    void show();

    void runOnUiThread(Runnable runnable);

    void updateProgress(int progress, String message, String title);

    void reset();

    boolean isCancelable();

    void onTimeout();

    void start();

    void stop();
}
