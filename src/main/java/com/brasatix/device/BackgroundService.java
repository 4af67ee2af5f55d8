/*
 * Runs the app's long-lived Android service. It takes start intents, builds the
 * ApplicationController, registers this platform's providers with the ServiceManager on first
 * start, and keeps a foreground status notification up. As the Notifier, it lets shared code
 * resume or hide the activity, show dialogs or fall back to system notifications, shut the app
 * down, and schedule wake-up alarms. The alarms it schedules go to BackgroundServiceReceiver,
 * which starts NativeActivity. The static instance and appContext are set in onCreate and read
 * from elsewhere.
 */
package com.brasatix.device;

import app.activation.ActivationFlow;
import app.activation.AuthTask;
import app.cardreader.PrintekReader;
import app.comm.CommunicationService;
import app.comm.ConnectionFactory;
import app.comm.NetworkAdapter;
import app.comm.TaskFilterable;
import app.comm.TaskFactory;
import app.directions.GoogleNavigationProvider;
import app.directions.NavigationHandler;
import app.directions.RouteHandler;
import app.di.AlarmWaitProvider;
import app.di.ServiceManager;
import app.forms.FormFieldFactory;
import app.gps.FusedLocationProvider;
import app.gps.GpsProvider;
import app.gps.GpsSamplingProvider;
import app.home.SyncAppBarItem;
import app.notifications.FcmListener;
import app.notifications.NotificationHelper;
import app.phone.AndroidPhoneProvider;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.DeviceProperties;
import app.resources.TextResources;
import app.sync.AlertManager;
import app.sync.DownloadConfigTask;
import app.sync.FcmRegistrationTask;
import app.sync.SubmitDeviceEventTask;
import app.sync.SyncTask;
import app.timecard.TimecardActionManager;
import app.util.CrashHandler;
import app.util.DateUtil;
import util.DeviceEventType;
import app.util.FileLogger;
import app.util.Logger;
import app.util.PreferenceWriter;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import auth.biometric.BiometricProvider;
import auth.biometric.FingerprintProvider;
import auth.biometric.SamsungFingerprintProvider;

import camera.CameraProvider;
import camera.MediaSource;

import com.samsung.android.sdk.SsdkVendorCheck;
import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.notification.HOOactionReceiver;
import com.brasatix.device.system.service.CommunicationAlarmReceiver;
import com.brasatix.device.system.service.GpsAlarmReceiver;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.ProgressDialogController;
import com.brasatix.ffm.R;

import app.platform.Notifier;

import scan.ScanResultHandler;
import location.LocationProvider;

import java.util.Calendar;
import java.util.Date;

import persistence.SqlCipherPersistenceProvider;

import bluetooth.BluetoothAdapterProxy;
import bluetooth.BluetoothSyncSource;

import app.shutdown.ClearDataTask;
import app.shutdown.ShutdownTask;

import app.task.TaskRunner;

public class BackgroundService extends Service implements Notifier {

	private static final Logger log = Logger.getLogger("UIInfo");

	/**
	 * Set in onCreate. resume uses it as the context that starts the activity, so resume relies on
	 * the service having been created.
	 */
	public static BackgroundService instance = null;

	private NotificationManager notificationManager;

	/**
	 * Null until handleIntent initializes it, and cleared again by shutdownApp. handleIntent
	 * branches on whether it is null.
	 */
	ApplicationController application;

	/**
	 * Cleared on every start command and set once a deactivation dialog has been shown. This keeps
	 * showDeactivationDialog from showing a second one during the same start.
	 */
	private boolean dialogShown;

	/**
	 * Same object as instance, exposed as a plain Context for code that only needs one.
	 */
	public static Context appContext;

	/**
	 * Schedules a broadcast with the given action to this app's receiver.
	 */
	private void scheduleAlarm(long millis, String action, int requestCode) {

		// A blank action would mean nothing to the receiver, so no alarm is set.
		if (StringUtil.isBlank(action))
			return;

		log.debug("BackgroundService", "Scheduling alarm at " + new Date(millis) + "  With Action : " + action);

		Intent alarmIntent = new Intent(getApplicationContext(), BackgroundServiceReceiver.class);
		alarmIntent.setAction(action);
		// With FLAG_UPDATE_CURRENT, a repeat call with the same request code and action reuses one
		// PendingIntent, so a new time replaces the pending alarm. FLAG_IMMUTABLE is added on API
		// 31 and later, where a mutability flag must be given.
		int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 31)
			flags = flags | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), requestCode, alarmIntent, flags);
		AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// UiUtil.isTablet is set by the receiver to mean a device without a touchscreen. Other
		// devices get setAlarmClock, which fires at the exact time even in idle mode. Tablets get
		// a plain RTC_WAKEUP alarm, which the system may defer.
		if (!UiUtil.isTablet()) {
			am.setAlarmClock(new AlarmManager.AlarmClockInfo(millis, pi), pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, millis, pi);
		}
	}


	/**
	 * Each key is stored in its own preferences file named after the key, which is why readers
	 * open getSharedPreferences(key) and read that same key. commit writes synchronously, so the
	 * value is saved before the caller goes on.
	 */
	private void setPreferenceBoolean(String key, boolean status) {
		log.trace("BackgroundService", "Preference Name = " + key + " preference Value = " + status);
		SharedPreferences preferences = getSharedPreferences(key, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, status);
		editor.commit();
	}

	/**
	 * Starts NativeActivity only when no instance exists, passing the start type and any
	 * notification id as extras. FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of
	 * its own.
	 */
	@Override
	public void resume(String notificationId, String startType) {
		log.debug("BackgroundService", "Resume Start called.");
		if (NativeActivity.instance == null) {
			log.debug("BackgroundService", "NativeActivity is not running, lets start it.");
			Intent newIntent = new Intent(instance, NativeActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.putExtra("INVOCATION_TYPE", startType);

			if (!StringUtil.isBlank(notificationId)) {
				newIntent.putExtra("NOTIFICATION_ID", notificationId);
			}

			instance.startActivity(newIntent);
		}
	}

	/**
	 * Adds a sync task and then an authorization task to one TaskRunner, in that order, and
	 * submits it to the UI provider.
	 */
	@Override
	public void updateSettings() {
		TaskRunner runner = new TaskRunner("Updating Settings...");
		AlertManager avm = new AlertManager();
		runner.addTask(new SyncTask(avm, null));
		runner.addTask(new AuthTask(new ActivationFlow()));
		ServiceManager.getInstance().getUiProvider().submit(runner);
	}

	/**
	 * Clears the controller, notifications and navigation state, finishes the activity and stops
	 * the service. System.exit ends the whole process, so it has to stay the last step.
	 */
	@Override
	public void shutdownApp() {
		application = null;
		NotificationHelper.cancelAll();
		PageNavigator.reset();
		if (NativeActivity.instance != null) {
			NativeActivity.instance.finish();

		}
		this.stopSelf();
		System.exit(0);
	}

	@Override
	public void moveToBackground() {
		Activity activity = NativeActivity.instance;
		if (activity != null) {
			activity.moveTaskToBack(true);
		}
	}

	/**
	 * A started-only service: returning null means clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		log.trace("BackgroundService", "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = this;
		log.debug("BackgroundService", "onCreate");
		// Installed before the rest of setup, so a crash later in onCreate already reaches the
		// crash handler.
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());

		// The receiver may already have installed the file logger in this process, so one is only
		// set when none exists.
		if (!Logger.isProviderSet()) {
			Logger.setProvider(new FileLogger());
		}
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Watches the network, so a sync that failed runs again as soon as a network is back.
		startService(new Intent(this, com.brasatix.device.communication.NetworkMonitorService.class));

	}

	@Override
	public void onDestroy() {
		log.trace("BackgroundService", "onDestroy");
		super.onDestroy();
		// The foreground notification is removed first. The next auto start is then scheduled, so
		// the app can come back after the service is destroyed. The log is flushed last so these
		// steps are recorded.
		stopForegroundService(R.string.app_name);
		scheduleAutoStart();
		Logger.flushEntries(false);
	}

	/**
	 * One object serves as both the connection listener and the sync result callback, mapping
	 * outcomes onto the sync app bar item. A connection success or a finished sync shows online; a
	 * failed connection resets the item and shows offline. The item may not exist yet, hence the
	 * null checks.
	 */
	private class ConnectionStatusListener implements SyncTask.ResultCallback, CommunicationService.ConnectionListener {

		@Override
		public void onSuccess() {

			SyncAppBarItem sBar = SyncAppBarItem.getInstance();

			if (sBar != null) {
				sBar.setOffline(false);
			}

		}

		@Override
		public void onFailure() {
			SyncAppBarItem sBar = SyncAppBarItem.getInstance();

			if (sBar != null) {
				sBar.reset();
				sBar.setOffline(true);
			}

		}

		@Override
		public void onSyncResult(SyncTask.SyncResult result) {
			SyncAppBarItem sBar = SyncAppBarItem.getInstance();

			// Only updated while the activity exists. The content of result is not read; any sync
			// result counts as online.
			if (sBar != null && NativeActivity.instance != null) {
				sBar.reset();
				sBar.setOffline(false);
			}

		}
	}

	@Override
	public void onLowMemory() {

		log.error("BackgroundService", "Phone is running on low memory, notify the user.");

		System.gc();

		try {
			// The event is submitted before the dialog is built, so it is reported even if
			// building or showing the dialog throws. Such an exception is only logged.
			SubmitDeviceEventTask.submit(DeviceEventType.LOW_MEMORY, new Date());
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			ConfirmDialog dialogBuilder = new ConfirmDialog("info.title",
					TextResources.getInstance().getText("notify.lowmemory.title"),
					"confirm.ok", listener);
			dialogBuilder.setErrorIcon();
			PageNavigator.getInstance().showDialog(dialogBuilder);
		} catch (Exception e) {
			log.debugWithThrowable("BackgroundService", "Error in displaying the low memory notification.", e);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.debug("BackgroundService", "onStartCommand");
		// Each start command allows one deactivation dialog again.
		dialogShown = false;
		handleIntent(intent);
		// START_REDELIVER_INTENT makes the system restart the service with the last intent if the
		// process is killed, so handleIntent can see the same intent more than once.
		return START_REDELIVER_INTENT;
	}


	void handleIntent(Intent intent) {
		// Nothing to act on, and no foreground notification is posted either.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		boolean createNotification = intent.getBooleanExtra("foreground", false);
		log.debug("BackgroundService", "Starting with intent " + action + ", foreground " + createNotification + " intent  " + intent.toString() + " extras " + intent.getExtras() + "  application " + application);
		// no app running
		if (NativeActivity.instance == null) {
			// While no activity exists, the two alarm actions from the receiver only launch
			// NativeActivity and return; the service itself is not initialized on this path.
			if ("START_APP_UI".equals(action)) {
				log.info("BackgroundService", "Starting the activity for Auto Start...");
				resume(null, "APP_START_TYPE_LOCAL_START");
				return;
			} else if ("START_APP_UI_POWER_UP".equals(action)) {
				log.info("BackgroundService", "Device is rebooted start the activity...");
				SharedPreferences bootlaunchPreferences = getSharedPreferences("launchAppOnPowerUP", MODE_PRIVATE);
				// The flag is read from its own preferences file. When it is false, the user had
				// logged off, so nothing is launched.
				if (bootlaunchPreferences.getBoolean("launchAppOnPowerUP", false)) {
					resume(null, "APP_START_TYPE_AUTO_LAUNCH_POWER_UP");
					return;
				} else {
					log.info("BackgroundService", "Device is rebooted. User logged off application");
					return;
				}
			}
		}
		// With neither an activity nor an application there is nothing to serve, and no
		// notification is posted. Past this check, a null application implies a live activity,
		// which the next branch dereferences.
		if (NativeActivity.instance == null && application == null) {
			return;
		}
		// First initialization. initModules configures the services that
		// checkAndDownloadDeviceSettings then starts, so the order of these calls matters.
		if (application == null) {
			log.debug("BackgroundService", "Initializing Application");
			createApplication();
			initModules();

			// Init the default resource managers
			AndroidFontManager.getInstance();
			AndroidColorManager.getInstance();
			TextResources.getInstance();

			// Checks and downloads the device settings
			checkAndDownloadDeviceSettings();

			// if started because of boot completed send the device event..
			if ("APP_START_TYPE_AUTO_LAUNCH_POWER_UP".equals(NativeActivity.instance.invocationType)) {
				// Trigger power up launch event
				SubmitDeviceEventTask.submit(DeviceEventType.POWER_UP_LAUNCH, new Date());
			}
			// The foreground extra decides whether the activity is attached to the UI provider at
			// first start.
			if (createNotification) {
				ServiceManager.getInstance().getUiProvider().attachActivity(NativeActivity.instance);
			}
			// AUTO_START_SERVICES goes through startApplication with both flags false. Any other
			// action uses start and clears the isIconNotReq flag.
			if ("AUTO_START_SERVICES".equals(action)) {
				log.info("BackgroundService", "ACME_DEBUG: Background service Application ACTION_AUTO_START");
				application.startApplication(new ActivationFlow(), false, false);

			} else {
				log.info("BackgroundService", "ACME_DEBUG: Background service already started");
				application.start(new ActivationFlow());
				setPreferenceBoolean("isIconNotReq", false);
			}
			// isAppLaunched is cleared once it is seen set, so it only lasts until the next
			// initialization.
			SharedPreferences preferences = getSharedPreferences("isAppLaunched", MODE_PRIVATE);
			if (preferences.getBoolean("isAppLaunched", false)) {
				setPreferenceBoolean("isAppLaunched", false);
			}
		} else if (createNotification) {
			// Already initialized and asked to come to the foreground. The start type and
			// notification id are refreshed from the activity before startForced, then the
			// activity is attached.
			if (NativeActivity.instance != null) {
				application.setStartType(NativeActivity.instance.invocationType);
			}
			application.startForced(new ActivationFlow(), createNotification);
			if (NativeActivity.instance != null && !StringUtil.isEmpty(NativeActivity.instance.notificationId)) {
				application.setStatusText(NativeActivity.instance.notificationId);
			}
			ServiceManager.getInstance().getUiProvider().attachActivity(NativeActivity.instance);
		}

		// isIconNotReq is set by scheduleAutoStart when a start is planned outside the hours of
		// operation. It is reset here, but the notification below is posted either way.
		SharedPreferences preferences = getSharedPreferences("isIconNotReq", MODE_PRIVATE);
		boolean isBool = preferences.getBoolean("isIconNotReq", false);
		// The service context is used here, since the activity may not exist when the application
		// already does.
		NotificationHelper notificationHelper = new NotificationHelper(this);

		Notification.Builder builder = new Notification.Builder(this,
				getString(R.string.notification_channel_default));

		if (isBool) {
			setPreferenceBoolean("isIconNotReq", false);
		}

		builder.setSmallIcon(R.drawable.status_icon);
		builder.setContentTitle(getText(R.string.app_name));
		// Devices without a touchscreen get a different status text. With no activity, the
		// touchscreen text is used.
		builder.setContentText(getText(NativeActivity.instance == null || NativeActivity.instance.hasTouchscreen() ? R.string.notification_status_text
				: R.string.notification_status_text_feature));
		builder.setContentIntent(PendingIntent.getActivity(this, 0,
				new Intent(this, NativeActivity.class),
				PendingIntent.FLAG_IMMUTABLE));
		// The app name resource id doubles as the notification id. stopForegroundService cancels
		// with the same id.
		startForegroundService(R.string.app_name, builder.build());

	}

	public void createApplication() {
		// Only the null check and the construction are synchronized, so concurrent callers create
		// one controller. The setup after the lock runs unsynchronized.
		synchronized (this) {
			if (application != null)
				return;
			application = new ApplicationController(this);
		}
		if (NativeActivity.instance != null) {
			application.setStatusText(NativeActivity.instance.notificationId);
			application.setStartType(NativeActivity.instance.invocationType);
		}
		// Published globally only after the status text and start type are set from the activity.
		ApplicationController.setInstance(application);
	}

	protected void initModules() {
		ServiceManager smanager = ServiceManager.getInstance();
		smanager.setUiConfigs(new ProgressDialogController(), new FormFieldFactory());

		// The database-backed provider is created only when no polling service exists, so a
		// repeated call keeps the current one.
		if (smanager.getPollingService() == null) {
			SqlCipherPersistenceProvider databaseProvider = new SqlCipherPersistenceProvider(this);
			smanager.setPollingConfig(databaseProvider);
		}

		// With Play services, the fused provider is listed before the raw gps provider; without
		// them, only the gps provider is used. Both setups use an alarm-based wait provider named
		// "gps".
		if (FusedLocationProvider.isPlayServicesAvailable()) {
			smanager.setGpsStitchConfigs(
					new GpsSamplingProvider[]{new FusedLocationProvider(this), new GpsProvider("gps", this)},
					new AlarmWaitProvider(this, "gps", GpsAlarmReceiver.class));
		} else {
			smanager.setGpsStitchConfigs(new GpsSamplingProvider[]{new GpsProvider("gps", this)},
					new AlarmWaitProvider(this, "gps", GpsAlarmReceiver.class));
		}

		smanager.setGpsConfigs(new NetworkAdapter[]{new ConnectionFactory()},
				new AlarmWaitProvider(this, "CommunicationService", CommunicationAlarmReceiver.class));

		smanager.setStateConfig(new AndroidPhoneProvider(this));

		// A running network service is stopped before its configuration is replaced, so the old
		// one is not left active.
		if (smanager.getNetworkService() != null && smanager.getNetworkService().isActive()) {
			smanager.getNetworkService().stop();
		}

		smanager.setNetworkConfigs(new TaskFilterable[]{new FcmListener()},
				new TaskFactory());

		smanager.setDataConfigs(buildModules());

		// Only the third slot gets a provider; the first two stay null.
		smanager.setLocationConfigs(new LocationProvider[]{null, null, ScanResultHandler.create()});

		smanager.setStorageConfigs(new MediaSource[]{new CameraProvider()});

		BluetoothSyncSource source = null;
		PrintekReader cardreader = null;

		// Class.forName checks that the Bluetooth API exists before the proxy is built. Without
		// it, source and cardreader stay null and are registered as null.
		try {
			Class.forName("android.bluetooth.BluetoothAdapter");

			BluetoothAdapterProxy adapter = new BluetoothAdapterProxy();
			source = new BluetoothSyncSource(adapter);
			cardreader = new PrintekReader(adapter);
		} catch (ClassNotFoundException e) {
			log.debug("BackgroundService", "Bluetooth is not supported on the device");
		}

		smanager.setSyncConfig(source);
		smanager.setSensorConfig(cardreader);
		smanager.getGpsService().setTaskHandler(new AlertManager());
		// Listeners are attached only when the activity exists, because they update its app bar.
		if (NativeActivity.instance != null) {
			ConnectionStatusListener listener = new ConnectionStatusListener();
			smanager.getGpsService().setConnectionListener(listener);
			smanager.getGpsService().addResultListener(listener);
		}
		smanager.setCacheConfig(selectLocationSource(this));
	}

	/**
	 * Returns the standard fingerprint provider when it is available. Otherwise, on a Samsung
	 * device, it returns the Samsung provider if that one is available. In every other case the
	 * standard provider is returned even though it is unavailable, so callers still need
	 * isAvailable.
	 */
	public BiometricProvider selectLocationSource(Context context) {

		BiometricProvider bestFirst = new FingerprintProvider(context);

		if (bestFirst.isAvailable())
			return bestFirst;

		if (SsdkVendorCheck.isSamsungDevice()) {
			BiometricProvider samsungProvider = new SamsungFingerprintProvider(context);
			if (samsungProvider.isAvailable())
				return samsungProvider;
		}
		return bestFirst;
	}

	void startForegroundService(int resId, Notification notification) {
		log.debug("BackgroundService", "startForegroundService");
		startForeground(resId, notification);
		// resId serves as the notification id for both startForeground and the explicit notify.
		notificationManager.notify(resId, notification);
	}

	void stopForegroundService(int resId) {
		log.debug("BackgroundService", "stopForegroundService");
		// Must receive the same id that startForegroundService used, or the notification stays
		// posted.
		stopForeground(resId);
		notificationManager.cancel(resId);
	}

	@Override
	public void scheduleAutoStart() {
		log.debug("BackgroundService", "setAutoStartAlarm");
		Calendar current = Calendar.getInstance();
		// With the lenient default Calendar, 60000 in the millisecond field carries into the
		// seconds. The result is the current second plus one minute, and that time is checked
		// against the hours of operation.
		current.set(Calendar.MILLISECOND, 60000);
		// Inside the hours with auto start on, the app is started again one minute from now with
		// request code 0. For example, a service destroyed at 10:00 inside the hours is started
		// again at 10:01.
		if (TimecardActionManager.getInstance().isWithinMinsOfOperation(current.getTime()) && UserSettings.getBoolean("device.autostart", false)) {
			long atime = System.currentTimeMillis() + 1 * 60 * 1000L;
			scheduleAlarm(atime, "START_APP_UI", 0);
		}
		// outside the hours of operation: mark the icon notification as not required and schedule the next start
		else if (UserSettings.getBoolean("device.autostart", false)) {
			// Outside the hours, the start moves to the next start time. It uses request code 1,
			// so it has its own PendingIntent apart from the in-hours alarm. isIconNotReq is set
			// for handleIntent to read.
			setPreferenceBoolean("isIconNotReq", true);
			scheduleAlarm(TimecardActionManager.getInstance().getNextStartTime().getTime(),
					"START_APP_UI", 1);
		}
	}


	/**
	 * Builds the four navigation slots. A non-touch device gets RouteHandler in the third slot;
	 * otherwise, including when there is no activity, GoogleNavigationProvider goes in the fourth.
	 * The rest are null.
	 */
	private NavigationHandler[] buildModules() {
		NavigationHandler[] modules = null;

		if (NativeActivity.instance != null && !NativeActivity.instance.hasTouchscreen()) {
			modules = new NavigationHandler[]{null, null, new RouteHandler(), null};
		} else {
			modules = new NavigationHandler[]{null, null, null, new GoogleNavigationProvider()};
		}
		return modules;
	}

	private void checkAndDownloadDeviceSettings() {

		log.debug("BackgroundService", "checkAndDownloadDeviceSettings");
		// Start polling service and gps service
		ServiceManager.getInstance().startService(ServiceManager.getInstance().getPollingService());
		ServiceManager.getInstance().startService(ServiceManager.getInstance().getGpsService());
		// Loads the device settings
		UserSettings.loadSettings();

		// The config is downloaded unless both the downloaded state and the saved flag say it is
		// done. On success the flag is saved and the properties are reloaded, so later starts can
		// see it.
		if (!DeviceProperties.isDownloaded() || !DeviceProperties.getInstance().getBoolean("device.properties.downloaded", false)) {
			// Download only if not downloaded
			ServiceManager.getInstance().getGpsService().queueTask(new DownloadConfigTask((short) 1) {
				@Override
				public void onSuccess() {
					// Save the file downloaded flag in device properties.
					DeviceProperties.saveProperty("device.properties.downloaded", "1");
					DeviceProperties.getInstance().loadProperties();
				}
			});

		}
	}

	@Override
	public void applyNativeState(int nativeState) {
		// Assumes NativeActivity.instance is set and forwards the state to the activity.
		NativeActivity.instance.scheduleSessionExpiry(nativeState);
	}

	@Override
	public void scheduleHooExit() {
		scheduleHooAlarm();
	}

	public void scheduleHooAlarm() {
		// Schedules an alarm for the end of the remaining hours of operation
		long remaingOnDDuration = TimecardActionManager.getInstance().getRemainingOperationTime();
		log.debug("BackgroundService", "Scheduled HOO exit time = " + DateUtil
				.formatDateTime(new Date(Calendar.getInstance().getTime().getTime() + remaingOnDDuration)));
		// Nothing is scheduled when no operating time remains. Auto shutdown takes priority over
		// the consent alert. If neither applies, actionId stays 0 and an alarm is still set with
		// that value.
		if (remaingOnDDuration > 0) {

			int actionId = 0;

			if (UserSettings.getBoolean("device.autoshutdown", false)) {

				log.debug("BackgroundService", "Scheduling end of hoo alarm ");

				actionId = 101;
			}

			else if (ServiceManager.getInstance().getGpsPollingService().needsConsent()) {

				log.debug("BackgroundService", "Scheduling end of hoo location track consent alert");
				actionId = 102;
			}

			Intent intent = new Intent(getApplicationContext(), HOOactionReceiver.class);
			Bundle bundle = new Bundle();

			bundle.putInt("actionId", actionId);

			intent.putExtras(bundle);

			// Get the AlarmManager service
			AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 31)
				flags = flags | PendingIntent.FLAG_IMMUTABLE;
			// actionId also serves as the request code, so each action gets its own PendingIntent,
			// and cancel removes an earlier alarm for that action before it is set again. For
			// example, with 30 minutes remaining and auto shutdown on, an alarm with actionId 101
			// fires 30 minutes from now.
			PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), actionId, intent, flags);
			am.cancel(pi);
			if (!UiUtil.isTablet()) {
				am.setAlarmClock(new AlarmManager.AlarmClockInfo(
						new Date(Calendar.getInstance().getTime().getTime() + remaingOnDDuration).getTime(), pi), pi);
			} else {
				am.set(AlarmManager.RTC_WAKEUP,
						new Date(Calendar.getInstance().getTime().getTime() + remaingOnDDuration).getTime(), pi);
			}

		}

	}

	@Override
	public void registerPushToken() {
		// A stored token is removed from settings, handed to FcmRegistrationTask with 1, and the
		// receiver is then unregistered. launchAppOnPowerUP is cleared whether or not a token
		// existed.
		String token = UserSettings.getString("device.gcm.registrationid");
		if (!StringUtil.isBlank(token)) {
			UserSettings.removeSetting("device.gcm.registrationid");
			ServiceManager.getInstance().getUiProvider()
					.submit(new FcmRegistrationTask(token, 1));
			FCMReceiver.unRegister();
		}
		PreferenceWriter.saveBoolean("launchAppOnPowerUP", Boolean.FALSE);
	}

	@Override
	public void stopTripDetection() {
		// Stops motion detection only when both the service switch and the user setting are on.
		if ((TripMotionDetectionService.isAutoDetectEnabled()
				&& UserSettings.getBoolean("auto.drive.detection.setting", false))) {
			TripMotionDetectionService.getInstance().stop();
		}
	}

	@Override
	public void showStatusDialog(boolean shutdown, String title, String message) {
		// Shows an in-app dialog when the application is started. Otherwise a system notification
		// is posted with id 11 for a shutdown or 12 for any other status. In both cases, unsaved
		// cached settings are flushed.
		if (ApplicationController.isStarted()) {
			showDeactivationDialog(shutdown, title, message);
			// Set after the call, so the first dialog is shown and later ones during this start
			// are suppressed.
			dialogShown = true;
		} else {

            new NotificationHelper(this).notifyNow(
                    shutdown ? 11 : 12,
                    TextResources.getInstance().getText(title), message);

		}
		// Save the settings when the notification is received
		if (ServiceManager.getInstance().getCacheService().isDirty()) {
			ServiceManager.getInstance().getCacheService().flush();
		}
	}

	public void showDeactivationDialog(final boolean deactivate, final String title, final String message) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// One runner holds the steps in order: data clearing (only for a deactivation),
				// then the manager's shutdown tasks, then ShutdownTask last.
				TaskRunner runner = new TaskRunner("Deactivate Device.");
				if (deactivate) {
					runner.addTask(new ClearDataTask());
				}
				runner.addAllTasks(ServiceManager.getInstance().createShutdownTasks());
				runner.addTask(new ShutdownTask());
				ServiceManager.getInstance().getUiProvider().submit(runner);
			}
		};
		ConfirmDialog dialogBuilder = new ConfirmDialog(title, message, "confirm.ok", listener);
		if (!dialogShown) {
			// An open dialog with a pending request is dismissed and both references are cleared,
			// so the new dialog takes its place.
			if (PageNavigator.getInstance().dialog != null && PageNavigator.getInstance().dialogRequest != null) {
				PageNavigator.getInstance().dialog.dismiss();
				PageNavigator.getInstance().dialog = null;
				PageNavigator.getInstance().dialogRequest = null;
			}
			PageNavigator.getInstance().showDialog(dialogBuilder);
		}

	}

	@Override
	public void showConfirmDialog(final String title, final String message) {
		// Does nothing unless a UI provider exists and is active. It then shows an OK dialog if
		// the app is started, or posts notification 14 if it is not.
		if (!(ServiceManager.getInstance().getUiProvider() != null
				&& ServiceManager.getInstance().getUiProvider().isActive()))
			return;
		if (ApplicationController.isStarted()) {
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			ConfirmDialog dialogBuilder = new ConfirmDialog(title, message, "confirm.ok", listener);
			PageNavigator.getInstance().showDialog(dialogBuilder);
		} else {

            new NotificationHelper(this).notifyNow(14,
                    TextResources.getInstance().getText(title), message);

		}
	}
}
