/*
 * Collects sync-time alerts and messages and presents them as in-app dialogs when the application
 * controller is started, or as system notifications otherwise. Sync callbacks either queue Alert
 * objects in the per-instance alerts list or store text in the shared pendingMessages table.
 * isSyncEnabled then drains them on a new thread: it shows the newest queued alert as a dialog, or
 * it posts notifications for everything pending. Each dismissed dialog shows the next queued
 * alert, newest first, and every shown dialog restarts a repeating beep timer that cancelling a
 * dialog stops. Sync results are also passed to registered listeners and may trigger a one-time
 * vehicle pairing prompt.
 */
package app.sync;

import app.shutdown.DeactivateDeviceTask;
import app.collect.SortableList;
import app.controller.NotificationSettingsController;
import app.di.ServiceManager;
import app.fleet.PairingToast;
import app.fleet.VehicleListController;
import app.notifications.NotificationHelper;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.timecard.TimecardActionManager;
import app.util.StringUtil;
import app.util.UserSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

import java.io.IOException;
import java.util.Hashtable;
import java.util.TimerTask;

public class AlertManager implements SyncTask.SyncListener, DialogInterface.OnCancelListener {

    /**
     * Static, so one beep task is shared by all instances; restartPolling and stopPolling cancel
     * it before replacing or clearing it.
     */
    private static PollTask pollTask;
    /**
     * Static guard so the pairing prompt is offered at most once per process, even if later sync
     * results would qualify again.
     */
    private static boolean pairingPromptShown = false;
    
    /**
     * Runs on the application timer's thread at the interval set in restartPolling, beeping
     * through the state provider until stopPolling cancels it.
     */
    class PollTask extends TimerTask {
        @Override
        public void run() {
            ServiceManager.getInstance().getStateProvider().beep(-1);
        }
    }
    
    /**
     * A queued dialog or notification request whose title is a text-resource key; the title
     * decides which branch showAlert and showNotifications take. Only the private constructor sets
     * url, and it leaves urgent false; the public constructors leave url null.
     */
    public static class Alert {
        boolean persistent;
        String message;
        String title;
        String url;
        boolean urgent;

        private Alert(String title, String message, String url, boolean persistent) {
            this.persistent = persistent;
            this.message = message;
            this.title = title;
            this.url = url;
        }

        public Alert(String title, String message, boolean persistent) {
            this(title, message, persistent, false);
        }

        public Alert(String title, String message, boolean persistent, boolean urgent) {
            this.persistent = persistent;
            this.message = message;
            this.title = title;
            this.urgent = urgent;
        }
    }

    /**
     * Initial capacity 4; alerts are taken from the end, so the most recently added alert is shown
     * first.
     */
    SortableList<Alert> alerts;

    /**
     * Callbacks told of each sync result; null entries are tolerated and skipped when notifying.
     */
    SortableList<SyncTask.ResultCallback> listeners;

    /**
     * Keyed by text-resource key; a newer message under the same key replaces the older one. The
     * first instance creates the table; later instances share it, so nothing pending is dropped.
     */
    private static Hashtable<String, String> pendingMessages;

    /**
     * Shared across instances and set when the upgrade prompt is shown as a dialog or posted as a
     * notification, so showDialog queues no further upgrade alerts after that.
     */
    public static boolean upgradeDialogShown = false;

    /**
     * Only the first instance creates the pending table; the alert and listener lists are new for
     * each instance.
     */
    public AlertManager() {
        if (pendingMessages == null)
            pendingMessages = new Hashtable<String, String>();
        alerts = new SortableList<Alert>(4);
        listeners = new SortableList<SyncTask.ResultCallback>();
    }

    /**
     * Cancels the finished dialog, then shows the newest remaining alert and removes it, so
     * dialogs chain one after another until the list is empty. showAlert runs before remove, so
     * pos still points at the alert being shown.
     */
    private void dismissCurrentAlert(DialogInterface dialog) {
        dialog.cancel();
        int pos = alerts.size() - 1;
        if (pos >= 0) {
            showAlert(alerts.get(pos));
            alerts.remove(pos);
        }
    }

    /**
     * Returns an empty string when nothing is pending under the key, so callers can concatenate
     * several keys and skip the notification when the result is blank. For key "jobs.deleted" with
     * pending value "3", the result is two spaces, the localized text for that key, then "3".
     */
    private String formatMessage(String title) {
        StringBuffer msg = new StringBuffer();
        if (pendingMessages.containsKey(title)) {
            msg.append("  ");
            msg.append(TextResources.getInstance().getText(title));
            msg.append(pendingMessages.get(title));
        }
        return msg.toString();
    }
    
    /**
     * Turns all pending messages and queued alerts into system notifications, one per category
     * with a fixed id. Both stores are emptied at the end, whether or not anything was posted.
     */
    private void showNotifications() {
        NotificationHelper helper = new NotificationHelper(NativeActivity.instance);
        
        // Show job alerts
        StringBuffer jobMessage = new StringBuffer();
        jobMessage.append(formatMessage("jobs.alert.new.message"));
        jobMessage.append(formatMessage("jobs.alert.updated.message"));
        jobMessage.append(formatMessage("jobs.deleted"));
        if (!StringUtil.isBlank(jobMessage.toString())) {
            helper.notifyNow(
                    1,
                    TextResources.getInstance().getText("jobs.title")
                            + " Updates...", jobMessage.toString()); 
        }
        
        // Show timesheet alerts
        if (pendingMessages.containsKey("timesheets.alert.update.message")) {
            helper.notifyNow(
                    5,
                    TextResources.getInstance().getText("timesheets.alert.update.message"),
                    pendingMessages.get("timesheets.alert.update.message"));
        }
      
        // Show message alerts
        if (pendingMessages.containsKey("messages.alert.new.message")) {
            // Unlike the other categories, the body repeats the localized title before the pending
            // text.
            helper.notifyNow(
                    2,
                    TextResources.getInstance().getText("messages.alert.new.message"),
                    TextResources.getInstance().getText("messages.alert.new.message") + pendingMessages.get("messages.alert.new.message"));
        }

        // Show supervisor alerts
        StringBuffer supers = new StringBuffer();
        supers.append(formatMessage("supervisor.alert.new.message"));
        supers.append(formatMessage("supervisor.alert.updated.message"));
        supers.append(formatMessage("supervisor.alert.deleted.message"));
        if (!StringUtil.isBlank(supers.toString())) {
            helper.notifyNow(
                    7,
                    TextResources.getInstance().getText("supervisor.title")
                            + " Updates...", supers.toString()); 
        }
      
        // Show location alerts
        StringBuffer locations = new StringBuffer();
        locations.append(formatMessage("locations.alert.new.message"));
        locations.append(formatMessage("locations.alert.update.message"));
        locations.append(formatMessage("locations.deleted"));
        if (!StringUtil.isBlank(locations.toString())) {
            helper.notifyNow(
                    4,
                    TextResources.getInstance().getText("locations.title")
                            + " Updates...", locations.toString()); 
        }
        
        // Show form alerts
        StringBuffer formMessage = new StringBuffer();
        formMessage.append(formatMessage("forms.alert.new.message"));
        formMessage.append(formatMessage("forms.alert.updated.message"));
        if (!StringUtil.isBlank(formMessage.toString())) {
            helper.notifyNow(
                    3,
                    TextResources.getInstance().getText("forms.title")
                            + " Updates...", formMessage.toString()); 
        }
        
        // Clear all alert messages
        pendingMessages.clear();
        
        // pendingMessages is already cleared, so this loop handles only queued alerts. Titles
        // other than the four matched here leave id at -1 and post nothing, and the clear after
        // the loop drops them.
        for (Alert alert : alerts) {
            int id = -1;
            String title = null;
            String msg = null;
            
            if (alert.title.equals("reset.title")) {
                id = 6;
                title = TextResources.getInstance().getText("reset.title");
                msg = TextResources.getInstance().getText("reset.title");
            }
            else if (alert.title.equals("language.changed.title")) {
                id = 8;
                title = TextResources.getInstance().getText("language.changed.message");
                msg = TextResources.getInstance().getText("language.changed.message");
            } else if (alert.title.equals("upgrade.check.title")) {
                // The shared flag skips an upgrade alert once one has been shown as a dialog or
                // notification. continue bypasses the id check because this branch posts with a
                // bundle instead.
                if (!upgradeDialogShown) {
                    Bundle extras = new Bundle();
                    extras.putString("message", alert.message);
                    extras.putString("url", alert.url);
                    helper.notifyWithBundle(9,
                            TextResources.getInstance().getText("upgrade.check.title"),
                            alert.message, extras);
                    upgradeDialogShown = true;
                }
                continue;
            } else if (alert.title.equals("notify.overflow.title")) {
                Bundle extras = new Bundle();
                extras.putString("message", alert.message);
                // The overflow summary built by reportCounts goes both into the body and into the
                // extras bundle.
                helper.notifyWithBundle(10,
                        TextResources.getInstance().getText("notify.overflow.title"),
                        alert.message, extras);
                continue;
            }
            
            if (id != -1) {
                helper.notifyNow(id, title, msg);
            }
        }
        // Emptying the list also makes isSyncEnabled return false until a new alert is queued.
        alerts.clear();
    }
    
    /**
     * The setting is in seconds: for 30, the interval is 30000 ms, so the first beep comes after
     * 30 s and then every 30 s. A value of 0 (the default) or less leaves polling stopped, because
     * stopPolling has already run.
     */
    private void restartPolling() {
        stopPolling();
        int interval = UserSettings.getInt(
                "job.notification.interval", 0) * 1000;
        if (interval > 0) {
            pollTask = new PollTask();
            ApplicationController.getInstance().getTimer().schedule(pollTask, interval, interval);
        }
    }

    @Override
    public void showNotification(String text) {
        // Only queued; nothing appears until isSyncEnabled drains the list. When the app is not
        // started, showNotifications has no branch for this title, so the alert is discarded.
        alerts.add(new Alert("notify.title", text, true));
    }

    @Override
    public void onLanguageChanged() {
        alerts.add(new Alert(
                "language.changed.title",
                TextResources.getInstance().getText("language.changed.message"),
                false));
    }

    @Override
    public void reportCounts(int jobCount, int locationCount, int messageCount) {
        // Builds one overflow summary that lists only categories with a positive count. For counts
        // 2, 0 and 5, the text is the overflow message, a space, then "<jobs title> (2) <messages
        // title> (5) " with a trailing space.
        StringBuilder message = new StringBuilder(TextResources.getInstance()
                .getText("notify.overflow.message"));
        message.append(" ");

        if (jobCount > 0) {
            message.append(TextResources.getInstance().getText("jobs.title"));
            message.append(" (");
            message.append(jobCount);
            message.append(") ");
        }

        if (locationCount > 0) {
            message.append(TextResources.getInstance().getText("locations.title"));
            message.append(" (");
            message.append(locationCount);
            message.append(") ");
        }
        
        if (messageCount > 0) {
            message.append(TextResources.getInstance().getText("messages.title"));
            message.append(" (");
            message.append(messageCount);
            message.append(") ");
        }

        alerts.add(new Alert(
                "notify.overflow.title",
                message.toString(),
                false));
    }

    @Override
    public boolean isSyncEnabled() {
        // With nothing queued, no thread is started and false is returned, so text stored by
        // showAlertMessage waits until some alert is queued.
        if (alerts.isEmpty()) {
            return false;
        }

        Thread alertThread;

        // When started, only the newest alert is shown, and the rest follow one by one as each
        // dialog is dismissed. When not started, everything is posted at once as notifications.
        if (ApplicationController.isStarted()) {
            alertThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int pos = alerts.size() - 1;
                    if (pos >= 0) {
                        showAlert(alerts.get(pos));
                        alerts.remove(pos);
                    }
                }
            });
        } else {
            alertThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    showNotifications();
                }
            });
        }

        alertThread.start();

        // The caller gets true as soon as the thread starts, before any alert is shown.
        return true;
    }

    @Override
    public void addResultListener(SyncTask.ResultCallback listener) {
        if(listeners == null) {
            listeners = new SortableList<SyncTask.ResultCallback>();
        }
        listeners.add(listener);
    }

    @Override
    public void onDataDeleted() {
        // Shown at once rather than queued; its only button deactivates the device and does not
        // advance the queue.
        showAlert(new Alert(
                "reset.title",
                TextResources.getInstance().getText("exit.message"),
                null,
                false));
    }

    @Override
    public void removeResultListener(SyncTask.ResultCallback listener) {
        if(listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void notifySyncResult(SyncTask.SyncResult result) {
        if(listeners != null) {
            // Iterates by index and skips null entries; each listener runs synchronously on the
            // caller's thread.
            for(int i=0; i< listeners.size(); i++) {
                if(listeners.get(i) != null) {
                    listeners.get(i).onSyncResult(result);
                }
            }
        }
        // Refresh the pairing toast in case it needs to be created/removed
        PairingToast.getInstance().refreshPairingToast();

        // Offer the vehicle pairing prompt once, if in-vehicle pairing is on and the user
        // has not turned the prompt off
        if(ApplicationController.isStarted() && !pairingPromptShown &&
                UserSettings.getBoolean("device.invehiclepairing", false) &&
                UserSettings.getBoolean("emrm.appStartPairingAllowed", true) &&
                ApplicationController.getInstance().isActive() &&
                !(UserSettings.getBoolean("100075", false) &&
                        TimecardActionManager.getInstance().getStatus() == 4)) {
            // The flag is set before showing, so a prompt dismissed without pairing is not offered
            // again in this process.
            pairingPromptShown = true;
            showPairingPrompt();
        }

        // Reschedules the timecard notifications after every sync result while show.timecard is
        // on.
        if (UserSettings.getBoolean(
                "show.timecard", false)) {
            NotificationSettingsController notificationSettings = 
                    new NotificationSettingsController(NativeActivity.instance);
            notificationSettings.scheduleAll();
        }
    }
    
    @Override
    public void onConsentChanged(boolean haveConsent) {
        // Consent switches GPS polling on or off directly.
        ServiceManager.getInstance().getGpsPollingService().setEnabled(haveConsent);
    }

    @Override
    public void reloadApp() {
        if (TripMotionDetectionService.isAutoDetectEnabled()) {
            if (UserSettings.getBoolean("100075", false)) {
                // Cancel the auto drive detection notifications
                NotificationHelper.cancel(19);
                NotificationHelper.cancel(27);
                if (TimecardActionManager.getInstance().getStatus() == 4) {
                    TripMotionDetectionService.getInstance().stop();
                }
            } else if (UserSettings.getBoolean("auto.drive.detection.setting", false)) {
                TripMotionDetectionService.getInstance().start();
            }
        }

    }

    @Override
    public void logError(String title, String description, Throwable error) {
        // Ignored when both title and description are blank. When started, an urgent persistent
        // dialog is shown immediately, bypassing the queue; otherwise a notification with fixed id
        // 13 is posted, with the description also placed in the extras.
        if (!StringUtil.isBlank(title) || !StringUtil.isBlank(description)) {
            if (ApplicationController.isStarted()) {
                showAlert(new Alert(title, description, true , true));
            } else {
                NotificationHelper helper = new NotificationHelper(
                        NativeActivity.instance);
                Bundle extras = new Bundle();
                extras.putString("message", description);
                helper.notifyWithBundle(
                        13,
                        TextResources.getInstance().getText(title),
                        description, extras);
            }
        }
    }

    @Override
    public void showDialog(String url, String message) {
        // Queued only while no upgrade prompt has been shown; the url makes showAlert choose the
        // download dialog.
        if (!upgradeDialogShown) {
            alerts.add(new Alert(
                    "upgrade.check.title",
                    message,
                    url,
                    false));
        }
    }

    @Override
    public void showAlertMessage(String title, String message) {
        // Hashtable rejects null keys and values with a NullPointerException, so both arguments
        // must be non-null.
        pendingMessages.put(title, message);
    }

    /**
     * Called whenever a dialog is cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops the beep that showAlert started, so cancelling any dialog that uses this listener
        // silences it.
        stopPolling();
    }

    /**
     * Displays one alert as a dialog and restarts the beep timer. The download variant needs both
     * the upgrade title and a url; an upgrade alert without a url falls through to the plain OK
     * dialog. The upgrade buttons and the OK button call dismissCurrentAlert, which shows the next
     * queued alert.
     */
    public void showAlert(final Alert alert) {
        
        if(alert == null) {
            return;
        }

        restartPolling();
        ConfirmDialog dialog;
        
        if (alert.url != null && alert.title.equals("upgrade.check.title")) {
            
            DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A failure opening the upgrade link is swallowed. The finally block still
                    // advances to the next queued alert.
                    try {
                        ServiceManager.getInstance().getStateProvider().openUrl(alert.url);
                    } catch (Exception e) {
                    } finally {
                        dismissCurrentAlert(dialog);
                    }
                }
            };
            
            DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissCurrentAlert(dialog);
                }
            };
            
            dialog = new ConfirmDialog(alert.title, alert.message, "confirm.yes", "confirm.no",
                    downloadListener, dismissListener);
        	// Set when the dialog is built, so showDialog queues no more upgrade alerts even if
        	// this one is never answered.
        	upgradeDialogShown = true;
        } else if(alert.title.equals("reset.title")) {
            DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NotificationHelper.cancelAll();
                    ServiceManager.getInstance().getUiProvider().submit(new DeactivateDeviceTask());
                    // Only dismisses; unlike the other buttons it does not show the next queued
                    // alert.
                    dialog.dismiss();
                }
            };
            
            dialog = new ConfirmDialog(alert.title, alert.message, "exit.title",
                    exitListener);
        }
        else {
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissCurrentAlert(dialog);
                }
            };
            
            dialog = new ConfirmDialog(alert.title, alert.message, "confirm.ok", 
                    confirmListener);
        }
        
        // Within this class, only logError creates urgent alerts.
        if(alert.urgent) {
            dialog.setErrorIcon();
        }
        // Cancelling the dialog calls onCancel, which stops the beep.
        dialog.setOnCancelListener(this);
        dialog.setFullWidth(true);
        PageNavigator.getInstance().showDialog(dialog);
    }

    /**
     * Cancelling and nulling the shared task means a second call finds nothing to cancel, and
     * restartPolling always replaces rather than stacks tasks.
     */
    public void stopPolling() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    /**
     * Posts to the UI thread so the dialog is built there, whichever thread delivered the sync
     * result. When a paired licence plate is stored, the message names it in quotes; otherwise the
     * generic prompt text is used.
     */
    private void showPairingPrompt() {
        NativeActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                String title = TextResources.getInstance().getText("emrm.app.start.prompt.title");
                String plate = UserSettings.getString("emrm.pairedLicensePlateNumber");
                StringBuffer msg = new StringBuffer();
                if(!StringUtil.isBlank(plate)) {
                    msg.append(TextResources.getInstance().getText("emrm.app.start.prompt.paired.msg.part1"));
                    msg.append(" '");
                    msg.append(plate);
                    msg.append("'");
                    msg.append(TextResources.getInstance().getText("emrm.app.start.prompt.paired.msg.part2"));
                } else {
                    msg.append(TextResources.getInstance().getText("emrm.app.start.prompt.msg"));
                }
                String submsg = TextResources.getInstance().getText("emrm.app.start.prompt.submsg");

                String confirmYesString = TextResources.getInstance().getText("confirm.yes");
                String confirmNoString = TextResources.getInstance().getText("confirm.no");

                AlertDialog.Builder builder = new AlertDialog.Builder(NativeActivity.instance);
                // Both buttons cancel rather than dismiss, so the cancel listener below runs and
                // the opt-out checkbox is honoured whichever button is pressed.
                builder.setPositiveButton(confirmYesString, (DialogInterface.OnClickListener)(dialog, which) -> {
                    dialog.cancel();
                    // Kick off vehicle pairing prompt
                    PageNavigator.getInstance().push(new VehicleListController());
                });
                builder.setNegativeButton(confirmNoString, (DialogInterface.OnClickListener)(dialog, which) -> {
                    dialog.cancel();
                });
                final AlertDialog dialog = builder.create();
                dialog.setTitle(title);
                dialog.setMessage(msg);
                dialog.setIcon(R.drawable.prompt_icon);
                final CheckBox cb = new CheckBox(NativeActivity.instance);
                cb.setText(submsg);
                cb.setTextColor(Color.WHITE);
                AndroidFontManager.getInstance().applyToTextView(cb, "header.label");
                LinearLayout cbIcon = new LinearLayout(NativeActivity.instance);
                cbIcon.setOrientation(LinearLayout.VERTICAL);
                dialog.setView(cb);
                // Stores "0" under the key that notifySyncResult checks before offering the
                // prompt.
                dialog.setOnCancelListener((di) -> {
                    // Remember the opt-out when the box is checked
                    if(cb.isChecked()) {
                        UserSettings.setString("emrm.appStartPairingAllowed", "0");
                    }
                });
                dialog.show();
            }
        });
    }
}
