/*
 * Asks the user for consent to location tracking and schedules one-shot alarm broadcasts for later
 * GPS requests. onGpsStatusChanged2 is the entry point: it marks consent as requested when
 * feedback is needed and consent was never requested, then calls showConsentDialog with the event
 * id. The dialog's listeners record the answer on the GpsCollector, cancel notification 31 and
 * queue a SubmitEventTask that carries the answer as true or false. Declining also calls
 * requestFix for the next start time. onEnabledChanged clears notification 31 and closes the open
 * dialog once GPS becomes enabled.
 */
package app.gps;

import app.di.ServiceManager;
import app.notifications.NotificationHelper;
import app.resources.TextResources;
import app.sync.SubmitEventTask;
import app.timecard.TimecardActionManager;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.UiUtil;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.notification.HOOactionReceiver;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import java.util.Date;

/**
 * Android implementation of the GPS consent prompt and of scheduled GPS requests.
 */
public abstract class GpsConsentProvider extends GpsSamplingProvider {

    public static final Logger log = Logger.getLogger("UIInfo");

    /**
     * Ask the user for consent to location tracking
     *
     * @param eventId the event that triggered the consent request
     */
    private void showConsentDialog(final int eventId, final boolean allowDecline, final GpsCollector collector) {
        /* Android implementation */
        String title;
        // The action ids for the yes and no buttons go to notifyWithTwoActions. The HOO end
        // request event uses 32 and 33, and every other event uses 34 and 35.
        int yesActionId;
        int noActionId;
        if (eventId == GpsCollector.EventId.HOO_END_REQUEST_EVENT_ID.getEventId()) {
            title = "location.track.consent.hoo.to.ooh.alert.title";
            yesActionId = 32;
            noActionId = 33;
        } else {
            title = "location.track.consent.alert.title";
            yesActionId = 34;
            noActionId = 35;
        }

        // The notification is posted only while the application controller is not started. After a
        // successful post the method still goes on to build and show the dialog, because only a
        // failure returns early.
        if (!ApplicationController.isStarted()) {
            try {
                final NotificationHelper notificationHelper = new NotificationHelper(NativeActivity.instance);
                // Id 31 is the same id that both listeners and onEnabledChanged pass to
                // NotificationHelper.cancel. The notification is stamped with the current time.
                notificationHelper.notifyWithTwoActions(31,
                        yesActionId,
                        noActionId,
                        TextResources.getInstance().getText(title), TextResources.getInstance().getText("location.track.consent.alert.message"),
                        TextResources.getInstance().getText("confirm.yes"), TextResources.getInstance().getText("confirm.no"),
                        new Date().getTime(), null);
            } catch (Exception e) {
                // If posting the notification throws, the dialog is not shown either.
                log.errorWithThrowable("NativeGpsProvider", "App killed, could not show consent notification: ", e);
                return;
            }
        }

        // decline
        final DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With allowDecline false, pressing No only dismisses the dialog and consent keeps
                // its current state. Otherwise the steps run in order: record CONSENT_NO, request
                // a collection, clear the notification, queue a SubmitEventTask with false, then
                // set the collector mode to the event id.
                if (allowDecline) {
                    FlurryUtil.logEvent("tracking.consent.no");
                    collector.setConsent(GpsCollector.ConsentState.CONSENT_NO);
                    ServiceManager.getInstance().getGpsPollingService().requestCollection();
                    NotificationHelper.cancel(31);
                    ServiceManager.getInstance().getGpsService().queueTask(
                            new SubmitEventTask(
                                    "OOH consent task",
                                    new Date(),
                                    eventId,
                                    false));
                    // Schedules an alarm with request code 103 at the next start time that
                    // TimecardActionManager reports, delivered through requestFix.
                    requestFix(TimecardActionManager.getInstance().getNextStartTime().getTime(), 103);
                    collector.setMode(eventId);
                }
                dialog.dismiss();
            }
        };

        //accept
        final DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing Yes when consent is already granted only closes the dialog, so no
                // second SubmitEventTask with true is queued.
                if (!collector.isConsentGranted()) {
                    FlurryUtil.logEvent("tracking.consent.yes");
                    dialog.dismiss();
                    collector.setConsent(GpsCollector.ConsentState.CONSENT_YES);
                    NotificationHelper.cancel(31);
                    ServiceManager.getInstance().getGpsService().queueTask(
                            new SubmitEventTask(
                                    "OOH consent task",
                                    new Date(),
                                    eventId,
                                    true));
                } else {
                    dialog.dismiss();
                }
            }
        };

        ConfirmDialog builder = new ConfirmDialog(
                title,               // Title
                TextResources.getInstance().getText("location.track.consent.alert.message"),   // Message
                "confirm.no",                      // Negative button
                "confirm.yes",                      // Positive button
                declineListener,
                acceptListener);

        // setting full width dialog
        builder.setFullWidth(true);
        // setting window not be cancelable
        builder.setCancelable(false);

        // The dialog is themed with the Holo dialog style over the NativeActivity instance, and
        // PageNavigator shows it.
        builder.setContext(new ContextThemeWrapper(NativeActivity.instance, android.R.style.Theme_Holo_Dialog));
        PageNavigator.getInstance().showDialog(builder);
    }

    /**
     * Handle changes to the GPS enabled state while running.
     */
    @Override
    public void onEnabledChanged(boolean isEnabled) {
        // if gps state change dismiss consent dialog
        NotificationHelper.cancel(31);
        // Only a change to enabled closes the dialog and clears dialogRequest. Disabling GPS still
        // cancels notification 31 but leaves any dialog showing.
        Dialog dialog = PageNavigator.getInstance().dialog;
        if (isEnabled && dialog != null) {
            dialog.dismiss();
            PageNavigator.getInstance().dialogRequest = null;
        }
    }

    /**
     * Schedule a one-time GPS request for a specific time in the future.
     *
     * @param processTime when the GPS reading is needed
     * @param requestCode the code in the request
     */
    @Override
    public void requestFix(long processTime, int requestCode) {
        // The request code is used twice: as the actionId extra and as the PendingIntent request
        // code. A later call with the same code reuses the PendingIntent through
        // FLAG_UPDATE_CURRENT, so AlarmManager replaces the earlier alarm. FLAG_IMMUTABLE is added
        // from Android 12, where a mutability flag is required.
        log.debug("NativeGpsProvider", "Scheduling alarm at " + new Date(processTime) + "  With request code : " + requestCode);
        Intent intent = new Intent(NativeActivity.instance, HOOactionReceiver.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("actionId", requestCode);
        intent.putExtras(bundle);
        // one-shot intent that updates a pending one with the same request code
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(NativeActivity.instance, requestCode, intent, pendingIntentFlags);
        AlarmManager nativeAlarmManager = (AlarmManager) NativeActivity.instance.getSystemService(Context.ALARM_SERVICE);
        // processTime is wall-clock milliseconds since the epoch, as both AlarmClockInfo and
        // RTC_WAKEUP expect. On phones the same PendingIntent also serves as the alarm clock's
        // show intent.
        if (!UiUtil.isTablet()) {
            // triggers exact alarm even if device is in doze mode (idle state)
            nativeAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(processTime, pendingIntent), pendingIntent);
        } else {
            // wall clock alarm that wakes up the device
            nativeAlarmManager.set(AlarmManager.RTC_WAKEUP, processTime, pendingIntent);
        }
    }

    @Override
    public void onGpsStatusChanged2(int typeOfEvent, boolean needFeedback) {
        GpsCollector collector = ServiceManager.getInstance().getGpsPollingService();
        // The state moves from CONSENT_NOT_REQUESTED to CONSENT_REQUESTED only when needFeedback
        // is true. The dialog is shown in every case, and needFeedback becomes the dialog's
        // allowDecline.
        if (ServiceManager.getInstance().getGpsPollingService().consent == GpsCollector.ConsentState.CONSENT_NOT_REQUESTED) {
            if (needFeedback) {
                collector.setConsent(GpsCollector.ConsentState.CONSENT_REQUESTED);
            }
        }
        showConsentDialog(typeOfEvent, needFeedback, collector);
    }
}
