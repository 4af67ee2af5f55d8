/*
 * Receives boot broadcasts and the app's own start alarms and turns them into an activity launch.
 * On boot, when launch-on-power-up is enabled, it schedules a START_APP_UI_POWER_UP alarm 20
 * seconds ahead. When that alarm or a START_APP_UI alarm arrives, it starts NativeActivity with
 * the matching start type. Each of these steps is skipped while BackgroundService is already
 * running, and a partial wake lock is held while onReceive runs.
 */
package com.brasatix.device;

import app.util.FileLogger;
import app.util.Logger;
import app.util.UiUtil;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.Date;
import java.util.List;

public class BackgroundServiceReceiver extends BroadcastReceiver {

	private static final Logger log = Logger.getLogger("UIInfo");

	/**
	 * Set at the start of each onReceive, for startAppLocally, which takes no context parameter.
	 */
	private Context context;

	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	private boolean isServiceRunning(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the class name of up to 200 running services; a null list counts as not
		// running.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(200);
		if (services == null) return false;
		for (ActivityManager.RunningServiceInfo service : services) {
			if (BackgroundService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Schedules the app start shortly after boot when launching on power up is enabled.
	 */
	private void scheduleRebootLaunch(Context context) {
		boolean launchAppOnBoot = false;
		SharedPreferences preferences = context.getSharedPreferences("launchAppOnPowerUP", Context.MODE_PRIVATE);
		launchAppOnBoot = preferences.getBoolean("launchAppOnPowerUP", false);
		log.debug("BackgroundServiceReceiver", "Launch app on reboot pref value : " + launchAppOnBoot);
		if (launchAppOnBoot) {
			Intent alarmIntent = new Intent(context, BackgroundServiceReceiver.class);
			alarmIntent.setAction("START_APP_UI_POWER_UP");
			int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 31)
				flags = flags | PendingIntent.FLAG_IMMUTABLE;
			// Request code 0 with FLAG_UPDATE_CURRENT means a second boot broadcast replaces the
			// pending alarm instead of adding one.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, flags);

			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			long id = System.currentTimeMillis();
			// For example, a boot handled at time t schedules the launch at t + 20000 ms, which is
			// 20 seconds later.
			long sttime = id + 20000l;
			log.debug("BackgroundServiceReceiver", "Scheduling app start at " + new Date(sttime));
			if (!UiUtil.isTablet()) {
				am.setAlarmClock(new AlarmManager.AlarmClockInfo(sttime, pi), pi);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, sttime, pi);
			}

		}
	}

	public void startAppLocally(String startType) {
		log.debug("BackgroundServiceReceiver", "Local request to start app ");
		if (NativeActivity.instance == null) {
			Intent intent = new Intent(context, NativeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("INVOCATION_TYPE", startType);
			context.startActivity(intent);

		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;

		if (!Logger.isProviderSet()) {
			Logger.setProvider(new FileLogger());
		}

		// Here "tablet" means a device without a touchscreen. The flag is refreshed on every
		// broadcast because scheduling code reads it to choose between setAlarmClock and a plain
		// alarm.
		UiUtil.setTablet(
				!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
		log.debug("BackgroundServiceReceiver", "Received broadcast event - Background service receiver : " + intent.getAction());
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

		if (pm != null) {
			// Keeps the CPU running while the broadcast is handled. The lock is released and
			// dropped at the end of onReceive.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.acme:device.BackgroundServiceReceiver");
			wakeLock.acquire();
		}
		// If the app is not running set the app to start
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// auto start the application
			if (!isServiceRunning(context)) {
				scheduleRebootLaunch(context);
			}
		} else if (intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
			// This quick-boot action is handled the same way as BOOT_COMPLETED.
			if (!isServiceRunning(context)) {
				scheduleRebootLaunch(context);
			}

		} else if (intent.getAction().equals("START_APP_UI")) {
			if (!isServiceRunning(context)) {
				startAppLocally("APP_START_TYPE_LOCAL_START");
			}
		} else if (intent.getAction().equals("START_APP_UI_POWER_UP")) {
			if (!isServiceRunning(context)) {
				startAppLocally("APP_START_TYPE_AUTO_LAUNCH_POWER_UP");
			}
		} else {
			log.debug("BackgroundServiceReceiver", "Received broadcast event: " + intent.getAction());
		}

		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
}
