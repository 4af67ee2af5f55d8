package app.platform;

/**
 * What the application controller asks of the platform it runs on (BackgroundService on
 * Android): starting the UI, services, timers, dialogs and the final shutdown.
 */
public interface Notifier {

    /** Brings up the activity for a start of the given type, unless one is running. */
    void resume(String notificationId, String startType);

    /** Re-reads the settings and authenticates again. */
    void updateSettings();

    /** Ends the process after the application has been reset. */
    void shutdownApp();

    /** Puts the app behind other apps (suspend). */
    void moveToBackground();

    /** The session expires after this many minutes of inactivity (0 = never). */
    void applyNativeState(int nativeState);

    /** Shows a server message as a dialog (or a notification while the UI is down). */
    void showConfirmDialog(String title, String message);

    /** Tells the user the app must exit or log in again; shutdown true deactivates. */
    void showStatusDialog(boolean shutdown, String title, String message);

    /** Stops the drive detection that runs while the app is up. */
    void stopTripDetection();

    /** Schedules the exit at the end of the hours of operation. */
    void scheduleHooExit();

    /** Unregisters the push token and stops the launch on power up (log off). */
    void registerPushToken();

    /** Schedules the next automatic start. */
    void scheduleAutoStart();
}
