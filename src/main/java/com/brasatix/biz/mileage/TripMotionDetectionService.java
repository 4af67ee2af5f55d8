/*
 * Turns activity-recognition results into automatic mileage trips. start() launches the service
 * and asks for recognition updates every 30 seconds through a PendingIntent, so results arrive in
 * onHandleIntent and are passed one by one to onActivityUpdate. A confident vehicle reading
 * inserts a new auto-detected trip record. A confident end-type reading is posted to the main
 * thread. There, type 3 starts a two-minute countdown and any other end type prompts at once, with
 * a dialog if the app is started and a notification otherwise. The static autoTripActive flag and
 * endTimer, plus the activityType field, carry state between readings, posts and the timer.
 */
package com.brasatix.biz.mileage;

import app.collect.SortComparator;
import app.collect.SortableList;
import app.comm.GpsStitchData;
import app.gps.FusedLocationProvider;
import app.notifications.NotificationHelper;
import persistence.Condition;
import app.resources.TextResources;
import app.di.ServiceManager;
import app.trip.TripCategory;
import app.trip.TripPurpose;
import app.trip.TripSession;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.UiUtil;
import app.util.UserSettings;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;

import java.util.ArrayList;
import java.util.Date;

public class TripMotionDetectionService extends IntentService {

    protected final static Logger logger = Logger.getLogger("UIInfo");

    protected final static String TAG = TripMotionDetectionService.class.getSimpleName();

    /**
     * Cached object returned by getInstance, created on first call.
     */
    private static TripMotionDetectionService instance;

    /**
     * Set by a vehicle reading, cleared when an end reading is handled and set again by start()
     * from the trip session; both branches of onActivityUpdate check it, so at most one start and
     * one end is acted on per cycle.
     */
    private static boolean autoTripActive;
    private NotificationHelper tripNotification = null;

    /**
     * Latest end-type reading; the runnable and the timer's onFinish read it when they run, not
     * when they are scheduled.
     */
    private int activityType = 0;
    private Intent serviceIntent;
    /**
     * Wraps serviceIntent so recognition results are delivered to this service; removing updates
     * needs the same PendingIntent that requested them.
     */
    private PendingIntent activityPendingIntent;
    private ActivityRecognitionClient activityClient;
    /**
     * Bound to the main looper, so posted work leaves the IntentService worker thread and runs
     * where dialogs, timers and screen refreshes are created.
     */
    private Handler handler;
    private Runnable activityUpdateRunnable;

    /**
     * The one shared countdown; null means none is running, which handleTripState checks before
     * starting another.
     */
    public static CountDownTimer endTimer = null;

    /**
     * serviceIntent, activityPendingIntent and activityClient are only built when
     * NativeActivity.instance exists, and start() and stop() use all three.
     */
    public TripMotionDetectionService() {
        super(TAG);
        if (NativeActivity.instance != null) {
            serviceIntent = new Intent(NativeActivity.instance,
                    TripMotionDetectionService.class);
            int flags = 0;

            // Build PendingIntent with FLAG_MUTABLE on Android 12 and higher OS
            // version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with request code 1 and replaces
            // its extras instead of making a second one.
            activityPendingIntent = PendingIntent.getService(
                    NativeActivity.instance, 1, serviceIntent, flags);
            activityClient = ActivityRecognition.getClient(NativeActivity.instance);
        }
        handler = new Handler(Looper.getMainLooper());
        // Runs on the main thread and hands the stored activityType to handleTripState.
        activityUpdateRunnable = new Runnable() {
            public void run() {
                handleTripState(activityType);
            }
        };
    }

    /**
     * When the open trip was started manually, only the end and continue actions are shown;
     * otherwise an ignore action is added. Id 27 is cancelled first because the new notification
     * is posted under the same id.
     */
    private void showEndTripNotification() {
        NotificationHelper.cancel(27);
        tripNotification = new NotificationHelper(NativeActivity.instance);
        // getLastEndEventSource returns -1 when no open trip exists, and that case takes the
        // three-action branch.
        if (getLastEndEventSource() == MileageTrip.EventSource.EVENT_SOURCE_MANUAL.getValue()) {
            tripNotification.notifyWithTwoActions(27,
                    28, 29, TextResources.getInstance().getText("trip.title"), TextResources.getInstance().getText("trip.manual.end.trip.auto.detect.notification.message"),
                    TextResources.getInstance().getText("trip.end.button.end"), TextResources.getInstance().getText("trip.end.trip.auto.detect.notification.button.continue"),
                    new Date().getTime(), null);
        } else {
            tripNotification.notifyWithThreeActions(27,
                    28, 29, 30, TextResources.getInstance().getText("trip.title"), TextResources.getInstance().getText("trip.end.trip.auto.detect.notification.message"),
                    TextResources.getInstance().getText("trip.end.button.end"), TextResources.getInstance().getText("trip.end.trip.auto.detect.notification.button.continue"),
                    TextResources.getInstance().getText("trip.end.button.ignore"), new Date().getTime(), null);
        }
    }

    /**
     * Does nothing if no timer is running; clearing the field lets the next type 3 reading start a
     * fresh countdown.
     */
    public static void cancelEndTimer() {
        if (endTimer != null) {
            endTimer.cancel();
            endTimer = null;
        }
    }

    /**
     * Removes the saved trip-screen settings and the linked job id; called right after an
     * auto-started trip is inserted.
     */
    private void clearTripScreenData() {
        UserSettings.removeSetting("trip.screen.data.saved");
        UserSettings.removeSetting("trip.screen.data.odo");
        UserSettings.removeSetting("trip.screen.data.imagepath");
        UserSettings.removeSetting("trip.screen.data.autofill");
        UserSettings.removeSetting("trip.screen.data.category.id");
        UserSettings.removeSetting("trip.screen.data.purpose.id");
        UserSettings.removeSetting("trip.screen.data.notes");
        UserSettings.removeSetting("trip.screen.data.vehicle.id");
        UserSettings.removeSetting("mileage.trip.job.id");
        UserSettings.removeSetting("trip.screen.data.linkedjob");
    }

    /**
     * Clearing autoTripActive means later end readings are ignored until a new vehicle reading
     * sets it again. A vehicle reading during the countdown also cancels the timer in
     * onActivityUpdate.
     */
    private void handleTripState(int state) {
        autoTripActive = false;
        if (state == 3) {
            // A repeated type 3 reading while the countdown runs does not restart it, so the two
            // minutes count from the first reading.
            if (endTimer == null)
                startEndTimer();
        } else {
            cancelEndTimer();
            onTripEnded();
        }
    }

    /**
     * Builds the instance through the public constructor, so NativeActivity.instance must already
     * be set for start() and stop() to work.
     */
    public static TripMotionDetectionService getInstance() {
        if (instance == null)
            instance = new TripMotionDetectionService();
        return instance;
    }

    /**
     * Reads the event source of the first trip matching the MISSING condition on END_TIME, or -1
     * if the query returns nothing.
     */
    public static int getLastEndEventSource() {
        SortableList trips = ServiceManager.getInstance().getPollingService()
                .queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
        if (trips.size() > 0) {
            return ((MileageTrip) trips.get(0)).getEventSource();
        }
        return -1;
    }

    // Type 0 (in a vehicle) starts a trip; types 2, 3, 7 and 8 may end it.
    private void onActivityUpdate(int type, int confidence, String longType) {
        // For example, type 0 at confidence 96 with autoTripActive false cancels any countdown and
        // marks the trip active. A record is only inserted when no session trip has started, so an
        // already running manual trip is kept.
        if ((UserSettings.getBoolean("auto.drive.detection.setting", false) && type == 0 && confidence >= 95) && !autoTripActive) {
            cancelEndTimer();
            autoTripActive = true;
            if (!TripSession.isTripStarted()) {
                onAutoTripStarted();
            }
        } else if (UserSettings.getBoolean("auto.drive.detection.setting", false) && (type == 3 || type == 2 || type == 7 || type == 8) && (confidence >= 95) && autoTripActive && TripSession.isTripStarted()) {
            // Stored before posting because the runnable reads the field when it runs on the main
            // thread.
            activityType = type;
            handler.post(activityUpdateRunnable);
        }
    }

    /**
     * All four checks must pass: the auto-drive setting, the trip feature setting, Play services
     * availability, and not running on a tablet.
     */
    public static boolean isAutoDetectEnabled() {
        return UserSettings.getBoolean("auto.drive.detection.setting", false) && UserSettings.getBoolean("show.trip", false) && FusedLocationProvider.isPlayServicesAvailable() && !UiUtil.isTablet();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult.hasResult(intent);
        // extractResult gives null when the intent carries no recognition result, and that case is
        // skipped.
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result != null) {
            // Every probable activity is checked, so any one entry at 95 or above can start or end
            // a trip.
            for (DetectedActivity event : result.getProbableActivities()) {
                onActivityUpdate(event.getType(), event.getConfidence(), event.toString());
            }
        }
    }

    private void onTripEnded() {
        logger.debug(TAG, "Trip end detected at : " + (new Date()));
        FlurryUtil.logEvent("Trips.End.Detected");
        // The notification is used when the app controller is not started, because a dialog needs
        // a visible screen.
        if (!ApplicationController.isStarted()) {
            showEndTripNotification();
        } else {
            showTripEndDialog();
        }
    }

    private void stopActivityUpdates() {
        // Only the listeners react to the outcome; both just log, and a failed removal leaves
        // updates registered.
        Task<Void> task = activityClient.removeActivityUpdates(activityPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                logger.debug(TAG, "Removed activity updates successfully!");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(Exception e) {
                logger.debug(TAG, "Failed to remove activity updates!");
            }
        });
    }

    private void startActivityUpdates() {
        // Asks for detection about every 30000 ms, which is 30 seconds, with results delivered
        // through activityPendingIntent.
        Task<Void> task = activityClient.requestActivityUpdates(30000L,
                activityPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {

            @Override
            public void onSuccess(Void result) {
                logger.debug(TAG, "Successfully requested activity updates....");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(Exception e) {
                logger.debug(TAG, "Requesting activity updates failed to start....");
            }
        });
    }

    private void showTripEndDialog() {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        ConfirmDialog builder;

        // Dismisses the dialog and opens the trip screen: it pops back to an existing
        // TripController if one is in the stack, otherwise pushes one for the first open trip, or
        // a blank one when no open trip exists.
        DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SortableList trips = ServiceManager.getInstance().getPollingService()
                        .queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
                if (trips.size() > 0) {
                    if (!PageNavigator.getInstance().popToIfPresent(TripController.class)) {
                        PageNavigator.getInstance().push(new TripController(((MileageTrip) trips.get(0)).getClientId(), BaseViewController.Origin.ISFROM_HOME));
                    }
                } else {
                    PageNavigator.getInstance().push(new TripController());
                }
            }
        };

        // Manual trips get two choices. Other trips also get a skip option that ends the open
        // trip.
        if (getLastEndEventSource() == MileageTrip.EventSource.EVENT_SOURCE_MANUAL.getValue()) {
            DialogInterface.OnClickListener continueNotificationListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FlurryUtil.logEvent("mileage.continue.trip");
                    dialog.dismiss();
                }
            };
            builder = new ConfirmDialog("trip.end.title", TextResources.getInstance().getText("trip.manual.end.trip.auto.detect.notification.message"),
                    "trip.end.title", "trip.end.trip.auto.detect.notification.button.continue", continueListener, continueNotificationListener);

        } else {
            DialogInterface.OnClickListener skipListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If no open trip is found, the dialog is only dismissed and nothing is ended.
                    SortableList trips = ServiceManager.getInstance().getPollingService()
                            .queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
                    if (trips.size() > 0) {
                        FlurryUtil.logEvent("mileage.skip.trip");
                        TripSession.endTrip((MileageTrip) trips.get(0));
                        // The cast is only reached after popToIfPresent reports that a
                        // TripController was found and brought to the top.
                        if (PageNavigator.getInstance().popToIfPresent(TripController.class)) {
                            ((TripController) PageNavigator.getInstance().getTopController()).reloadCurrentTrip();
                        }
                    }
                    dialog.dismiss();
                }
            };
            builder = new ConfirmDialog("trip.end.title", TextResources.getInstance().getText("trip.end.trip.auto.detect.notification.message"),
                    "trip.end.title", "trip.end.button.ignore", "trip.end.trip.auto.detect.notification.button.continue", continueListener, skipListener, cancelListener);
        }
        builder.setFullWidth(true);
        PageNavigator.getInstance().showDialog(builder);
    }

    private void startEndTimer() {
        // 120000 ms is two minutes. The tick interval of 1000 ms is unused, since only onFinish
        // acts.
        endTimer = new CountDownTimer(120000L, 1000) {

            public void onTick(long millisUntilFinished) {
                // not in use
            }

            public void onFinish() {
                // The trip only ends if the stored reading is still type 3 when time runs out. The
                // field is cleared afterwards so a later type 3 reading can start a new countdown.
                if (activityType == 3) {
                    onTripEnded();
                }
                cancelEndTimer();
            }
        };
        endTimer.start();
    }

    private void onAutoTripStarted() {
        logger.debug(TAG, "Auto trip started at : " + (new Date()));
        FlurryUtil.logEvent("Trips.Start.Detected");
        // The last saved end odometer becomes the new trip's start reading. An empty setting
        // becomes "0", so Double.valueOf later yields 0.0.
        String savedOdometer = UserSettings.getStringOrDefault("mileage.trip.end.odometer", ""), odometer = new String(savedOdometer.equals("") ? "0" : savedOdometer);
        // GPS mileage is reset before the new trip starts, so distance from earlier driving is not
        // counted.
        ServiceManager.getInstance().getGpsPollingService().resetTripMiles();

        // Marked started before the record is inserted. The end branch of onActivityUpdate needs
        // this flag before it will act on end readings.
        TripSession.setTripStarted(true);

        // These defaults, -1, null and 0, are kept when categories are disabled or no category is
        // marked default.
        double miscellaneousRate = 0;
        int categoryId = -1;
        String categoryName = null;

        if (UserSettings.getBoolean("mileage.enablecategories", false)) {
            // Sorted by name, ignoring case. If several categories are marked default, the first
            // one alphabetically wins.
            SortableList categoryList = ServiceManager.getInstance()
                    .getPollingService().queryAll(TripCategory.schema).sortedCopy(new SortComparator() {
                        @Override
                        public int compare(Object first, Object second) {
                            return ((TripCategory) first).getString("NAME").compareToIgnoreCase(((TripCategory) second).getString("NAME"));
                        }
                    });

            if (categoryList.size() > 0) {
                for (int i = 0; i < categoryList.size(); ++i) {
                    TripCategory cat = (TripCategory) categoryList.get(i);
                    if (cat.isSetDefault()) {
                        categoryId = cat.getId();
                        categoryName = cat.getName();
                        miscellaneousRate = cat.getValue();
                        break;
                    }
                }
            }
        }

        int purposeId = -1;
        String purposeName = null;

        if (UserSettings.getBoolean("mileage.enablepurpose", false)) {
            // Chosen the same way as the category: name order ignoring case, first default wins,
            // and -1 with null stays when none applies.
            SortableList purposeList = ServiceManager.getInstance().getPollingService().queryAll(TripPurpose.schema).sortedCopy(new SortComparator() {
                @Override
                public int compare(Object first, Object second) {
                    return ((TripPurpose) first).getString("NAME").compareToIgnoreCase(((TripPurpose) second).getString("NAME"));
                }
            });

            if (purposeList.size() > 0) {
                for (int i = 0; i < purposeList.size(); ++i) {
                    TripPurpose purpose = (TripPurpose) purposeList.get(i);
                    if (purpose.isSetDefault()) {
                        purposeId = purpose.getId();
                        purposeName = purpose.getName();
                        break;
                    }
                }
            }
        }

        Date startTime = new Date();
        // The event source is recorded as auto-detect. getLastEndEventSource later reads it to
        // offer the three-choice end prompt.
        MileageTrip trip = new MileageTrip(startTime, Double.valueOf(odometer), categoryId, categoryName,
                miscellaneousRate, purposeId, purposeName, -1, "", "", "",
                MileageTrip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue());
        ServiceManager.getInstance().getPollingService().insertRecord(trip);

        // GPS stitching data is inserted and the stitch service woken only when stitching is
        // enabled.
        if (ServiceManager.getInstance().getGpsPollingService().isStitchingEnabled()) {
            // Inserts a stitch record from the trip start time and wakes the stitch service so it
            // can process it.
            GpsStitchData data = new GpsStitchData(false, startTime);
            ServiceManager.getInstance().getPollingService().insertRecord(data);
            ServiceManager.getInstance().getGpsStitchService().wakeUp();
        }
        clearTripScreenData();
        // If the trip screen is on top, it is given the new record, and the refresh is posted to
        // the main thread.
        if (PageNavigator.getInstance().getTopController().getTag()
                .equals(TripController.SCREEN_TAG)) {
            final TripController controller = (TripController) PageNavigator.getInstance().getTopController();
            controller.trip = trip;
            handler.post(new Runnable() {
                public void run() {
                    PageNavigator.getInstance().refresh();
                }
            });

        }
    }

    /**
     * Stops the service, removes recognition updates and cancels any pending countdown.
     * autoTripActive is left as is, because start() resets it.
     */
    public void stop() {
        NativeActivity.instance.stopService(serviceIntent);
        stopActivityUpdates();
        cancelEndTimer();
    }

    public void start() {
        NativeActivity.instance.startService(serviceIntent);
        startActivityUpdates();
        // Synced from the session so a trip already running, for example one started manually, can
        // be ended by detection without a new vehicle reading.
        autoTripActive = TripSession.isTripStarted();
    }

}
