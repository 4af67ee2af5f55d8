/*
 * Android implementation of PhoneProvider. It reads device identity, memory, network type and
 * phone number from system services on demand, and it launches call, dial and browser intents from
 * the application context. It also plays feedback sounds. Signal strength, battery level and
 * charging state come only from listeners that start() registers on the UI thread. Until those
 * listeners fire, the getters return -1, -1 and false. The battery receiver also submits charging,
 * shutdown and airplane-mode device events, and stop() unregisters both listeners.
 */
package app.phone;

import android.provider.Settings;

import app.sync.SubmitDeviceEventTask;
import util.DeviceEventType;
import app.util.Logger;
import app.util.UserSettings;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.notification.FCMReceiver;

import app.di.ServiceManager;

import java.util.Date;

public class AndroidPhoneProvider implements PhoneProvider {

	TelephonyManager telephony;
	/**
	 * Holds -1 while unknown; otherwise TelephonyStateListener sets it on the GSM 0-31 scale.
	 */
	int signalStrength = -1;
	Context context;

	private final String tag = "AndroidPhoneProvider";
	/**
	 * Built from the provider's own context, so the provider also works when the app starts in
	 * the background without an activity.
	 */
	private final String RAW_URI_PREFIX;

	TelephonyStateListener phoneStateListener = null;
	DeviceStateReceiver stateReceiver = null;

	/**
	 * Changed only by DeviceStateReceiver, and only when the reported charging state differs from
	 * this value.
	 */
	boolean charging = false;
	/**
	 * Seeded in start() from the last battery broadcast, then updated on each
	 * ACTION_BATTERY_CHANGED.
	 */
	int batteryLevel = -1;

	private final Logger log = Logger.getLogger("UIInfo");

	public AndroidPhoneProvider(Context c) {
		// Only the application context is kept, so no activity is held. Because of this, every
		// startActivity call below adds FLAG_ACTIVITY_NEW_TASK.
		context = c.getApplicationContext();
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		RAW_URI_PREFIX = "android.resource://" + context.getPackageName() + "/raw/";
	}

	@Override
	public String getMeid() {
		try {
			return telephony == null ? null : telephony.getMeid();
		} catch (SecurityException e) {
			// Reading the MEID needs a privileged permission on newer Android versions.
			log.warnWithThrowable(tag, "MEID not readable", e);
			return null;
		}
	}

	@Override
	public String getFreeflexId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public void call(String tel) {
		// Expects a URI such as "tel:5551234567", as PhoneService.placeCall builds it. ACTION_CALL
		// places the call without showing the dialer first.
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);
	}

	@Override
	public int getSignalStrength() {
		return signalStrength;
	}

	@Override
	public boolean isCharging() {
		return charging;
	}

	@Override
	public int getBatteryLevel() {
		log.debug(tag, "BatteryLevel : " + batteryLevel);
		return batteryLevel;
	}

	@Override
	public String getDeviceModel() {
		return Build.MANUFACTURER + "-" + Build.MODEL;
	}

	@Override
	public void openBrowser(String url) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		} catch (Exception e) {
			log.errorWithThrowable(tag, "Exception while opening the browser", e);
		}
	}

	@Override
	public long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	@Override
	public String getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A mobile link reports its subtype name, such as "LTE", and any other link reports its
		// type name, such as "WIFI". With no active or connecting network the result is "".
		if (info != null && info.isConnectedOrConnecting()) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				return info.getSubtypeName();
			} else {
				return info.getTypeName();
			}
		} else {
			return "";
		}
	}

	@Override
	public void vibrate2(int duration) {
		AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = aManager.getRingerMode();
		// Vibrates in both normal and vibrate ringer modes and skips only silent mode.
		if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(duration);
		}
	}

	@Override
	public void dial(String tel) {
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
		dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialIntent);
	}

	@Override
	public String getOsVersion() {
		return "Android_SDK:" + android.os.Build.VERSION.SDK_INT;
	}

	@Override
	public boolean isPushEnabled() {
		return FCMReceiver.isAvailable();
	}

	@Override
	public void playTone(int tone, int duration, int vol) {
		// Nothing plays until ApplicationController reports started, which PhoneService.placeCall
		// sets.
		if (ApplicationController.isStarted()) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();

			String soundName;
			// Vibrate and silent modes both mute every sound, including the click.
			if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
				return;
			}
			// -2 asks for the click sound
			if (tone == -2) {
				soundName = "click";
			} else {
				// The user's sound choice decides the rest: "None" plays nothing, "Default" plays
				// a ToneGenerator prompt at the given volume, and any other name is played as a
				// raw resource.
				soundName = UserSettings.getStringOrDefault("selected.sound", "Default");
				if (soundName.equals("None")) {
					return;
				}
				if (soundName.equals("Default")) {
					ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_RING, vol);
					toneGen.startTone(ToneGenerator.TONE_PROP_PROMPT);
					toneGen.stopTone();
					toneGen.release();
					return;
				}
				// For example, "Soft Chime" becomes "softchime", which is then looked up under
				// RAW_URI_PREFIX.
				soundName = normalizeSoundName(soundName);
			}
			playSound(soundName);
		}
	}

	private String normalizeSoundName(String soundName) {
		return soundName.toLowerCase().replace(" ", "");
	}

	@Override
	public long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	@Override
	public String getPhoneNumber2() {
		// Either phone permission is enough to try reading the number
		boolean hasPermission = false;
		
		if (context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			hasPermission=true;
		}
		
		// Only attempt to read phone number if we have the required permissions
		if (hasPermission) {
			// On Android 13 and later the number comes from the default subscription through
			// SubscriptionManager; older versions use getLine1Number. Without either permission
			// the result is "".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
				int subscriptionId = SubscriptionManager.getDefaultSubscriptionId();
				return subscriptionManager.getPhoneNumber(subscriptionId);
			}else {
				return telephony.getLine1Number();
			}
		}
		return "";
	}

	private class TelephonyStateListener extends PhoneStateListener {

		@Override
		public void onDataConnectionStateChanged(int state) {
			log.debug(tag, "Date Connection State changed : " + state);
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			log.debug(tag, "Service State changed : " + serviceState.getState());
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			int strength = -1;
			int bars = -1;
			// A GSM reading is already an ASU value from 0 to 31, and 99 is stored as -1.
			if (signalStrength.isGsm()) {
				strength = signalStrength.getGsmSignalStrength();
				AndroidPhoneProvider.this.signalStrength = strength;
				// 99 means the strength is not known
				if (AndroidPhoneProvider.this.signalStrength == 99) {
					AndroidPhoneProvider.this.signalStrength = -1;
				}
			} else {
				// For non-GSM networks the EVDO dBm is preferred over the CDMA dBm, and only
				// negative readings count. If neither is negative, the stored strength stays
				// unchanged.
				if (signalStrength.getEvdoDbm() < 0) {
					strength = signalStrength.getEvdoDbm();
				} else if (signalStrength.getCdmaDbm() < 0) {
					strength = signalStrength.getCdmaDbm();
				}
				if (strength < 0) {
					// dBm to the GSM 0-31 scale
					bars = Math.round((strength + 113.0F) / 2.0F);
					AndroidPhoneProvider.this.signalStrength = bars;
				}
			}
			super.onSignalStrengthsChanged(signalStrength);
		}

	}

	/**
	 * Only one player exists at a time. Any current player is stopped and released before a new
	 * one starts, and the completion listener releases it and clears the field.
	 */
	public void playSound(String soundName) {
		try {
			Uri uri = Uri.parse(RAW_URI_PREFIX + soundName);
			if (uri != null) {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				});
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setDataSource(context, uri);
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch (Exception e) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	/**
	 * The player currently sounding, or null when none is playing.
	 */
	MediaPlayer mediaPlayer;

	@Override
	public void start() {
		// Registration is posted to the UI thread, so the live fields may still hold their
		// defaults right after start() returns.
		ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				phoneStateListener = new TelephonyStateListener();

				int events = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
				telephonyManager.listen(phoneStateListener, events);

				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				filter.addAction(Intent.ACTION_SHUTDOWN);
				filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

				stateReceiver = new DeviceStateReceiver();
				// ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the
				// last battery intent right away. This gives a level before any new broadcast
				// arrives.
				Intent batteryStatus = context.registerReceiver(stateReceiver, filter);
				batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				log.debug(tag, "BatteryLevel Percentage : " + batteryLevel);
			}
		});
	}

	@Override
	public void stop() {
		// The null checks let stop() run when start() never ran. Clearing the fields turns a
		// second stop() into a no-op.
		if (phoneStateListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		if (stateReceiver != null) {
			context.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}

	private class DeviceStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				batteryLevel = currentLevel;
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				log.debug(tag, "BatteryStatus : " + status);
				// Check if we are charging or not
				if (status != BatteryManager.BATTERY_STATUS_UNKNOWN) {
					// This is to make sure we only create a record when the state has changed.
					if (charging != (status == BatteryManager.BATTERY_STATUS_CHARGING ? true : false)) {
						SubmitDeviceEventTask.submit(status == BatteryManager.BATTERY_STATUS_CHARGING ? DeviceEventType.CHARGING_STARTED : DeviceEventType.CHARGING_STOPPED, new Date());
						charging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ? true : false;
					}
				}
			} else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
				log.debug(tag, "Device switching off..");
				SubmitDeviceEventTask.submit(DeviceEventType.DEVICE_SHUTDOWN, new Date());
			} else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
				// The "state" extra is true when airplane mode turns on, and a missing extra
				// counts as off.
				boolean enteringAirplaneMode = intent.getBooleanExtra("state", false);
				int eventType = enteringAirplaneMode ? DeviceEventType.AIRPLANE_MODE_ON : DeviceEventType.AIRPLANE_MODE_OFF;
				SubmitDeviceEventTask.submit(eventType, new Date());
			}
		}
	}
	
}
