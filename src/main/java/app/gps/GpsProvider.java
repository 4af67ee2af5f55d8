/*
 * Turns Android LocationManager updates for one named provider into GpsFix records. acquireFix
 * takes a one-shot fix when global sampling is off: it registers a LocationSampler on a handler
 * thread and blocks on this object's monitor. The sampler, or a settings or status event, wakes it
 * through notifyWaiters, and the fix is then read from the sampler. restart instead keeps a
 * long-running sampler that writes each accepted location into the inherited fix field, which
 * acquireFix returns while sampling. The GNSS or legacy status callbacks and the SettingsReceiver
 * run on their own threads and feed the shared satelliteCount and enabled fields that buildFix and
 * acquireFix read.
 */
package app.gps;

import app.di.ServiceManager;
import app.resources.DeviceProperties;
import app.sync.SubmitDeviceEventTask;
import util.DeviceEventType;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.provider.Settings;

import com.brasatix.device.NativeActivity;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executors;

/**
 * Instances serve as the monitor that acquireFix waits on and notifyWaiters wakes.
 */
public class GpsProvider extends GpsConsentProvider {
	protected SettingsReceiver receiver;
	/**
	 * Replaced on every acquireFix and restart, so removeUpdates in restart and release only
	 * detaches the most recent sampler.
	 */
	protected LocationSampler listener;
	protected LocationManager locationManager;
	/**
	 * Seeded from the provider state at construction, then updated only by SettingsReceiver when
	 * the system location mode changes.
	 */
	private boolean enabled;

	/**
	 * -1 until a satellite status callback has reported, and buildFix falls back to this value
	 * when a Location carries no satellite count.
	 */
	private int satelliteCount = -1;

	private GnssCallback gnssCallback;
	private GpsStatusListener gpsListener;
	protected String providerName;
	/**
	 * Owned by restart and release; acquireFix uses its own local handler thread and does not
	 * touch this field.
	 */
	protected HandlerThread handlerThread = null;

	public GpsProvider(String provider, Context c) {
		providerName = provider;
		locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		enabled = locationManager.isProviderEnabled(provider);
	}

	/**
	 * Synchronized so notifyAll holds the same monitor acquireFix waits on; any thread still
	 * blocked in acquireFix returns early when this runs.
	 */
	private synchronized void notifyWaiters() {
		notifyAll();
	}

	/**
	 * Always produces a status-0 fix on layout 1, with the cell-site flag false and mode 0,
	 * whatever provider supplied the Location.
	 */
	protected GpsFix buildFix(Location loc) {
		GpsFix gpsFix = new GpsFix();
		gpsFix.setInt("STATUS_CODE", 0);
		gpsFix.setDouble("DIRECTION", loc.getBearing());
		// Location speed is in metres per second and the factor 3.6 stores km/h, so 10 m/s becomes
		// 36.
		gpsFix.setDouble("SPEED", loc.getSpeed() * 3.6);

		long locationTime = loc.getTime();
		log.info("AndroidGpsProvider", "GPS Time : " + locationTime);

		if(shouldRectifyDatetime()) {
			long deviceTime = System.currentTimeMillis();

			// GPS time is replaced only when it differs from device time by strictly more than 55
			// and less than 65 minutes (3,300,000 to 3,900,000 ms). A gap of 3,600,000 ms is
			// replaced, while a gap of 30 minutes or 2 hours is kept.
			if(Math.abs(deviceTime - locationTime) > (55 * 60 * 1000) && Math.abs(deviceTime - locationTime) < (65 * 60 * 1000)) {
				log.info("AndroidGpsProvider", "GPS Tracking: GPS time is not correct, using device time : GPS Time : " + locationTime + ", Device Time : " + deviceTime);
				locationTime = deviceTime;
			}
		}

		gpsFix.setObject("TIME_STAMP", new Date(locationTime));
		gpsFix.setDouble("HORIZONTAL_ACCURACY", loc.getAccuracy());
		gpsFix.setDouble("LATITUDE", loc.getLatitude());
		gpsFix.setDouble("LONGITUDE", loc.getLongitude());
		gpsFix.setDouble("ALTITUDE", loc.getAltitude());
		// A positive "satellites" extra wins; a missing or zero extra uses the count kept by the
		// status callbacks, which may still be -1.
		gpsFix.setInt("SATELLITE_COUNT", loc.getExtras() != null && loc.getExtras().getInt("satellites") > 0 ? loc.getExtras().getInt("satellites") : satelliteCount);
		gpsFix.setBoolean("IS_CELL_SITE_FIX", false);
		gpsFix.setInt("GPS_MODE", 0);

		return gpsFix;
	}

	/**
	 * Returns null when this provider is not the one in use, throws GpsException code 1 when the
	 * provider is disabled, and otherwise either takes a one-shot fix or, while global sampling
	 * runs, returns the last fix that sampling stored.
	 */
	@Override
	public GpsFix acquireFix(long waitMillis, int reason) {
		log.info("AndroidGpsProvider", "acquireFix using gps location called");

		if(!isAvailable()) {
			log.info("AndroidGpsProvider", "Fused API is enabled for this device");
			return null;
		}

		if(!enabled) {
			log.debug("AndroidGpsProvider", "Location Provider : " + providerName + " Is not enabled. Returning...");
			throw new GpsException("Location not available", 1);
		}

		// During global sampling the restart sampler is already writing fix, so no new request is
		// made.
		if(!sampling) {
			listener = new LocationSampler();

			log.info("AndroidGpsProvider", "Acquiring a fix using " + providerName);
			HandlerThread handlerThread = new HandlerThread("Android GPS Handler - Local");
			handlerThread.start();

			// Without fine location permission this only asks for it and returns null; the local
			// handler thread started above is quit first.
			if (NativeActivity.instance.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				NativeActivity.instance.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
				handlerThread.quit();
				return null;
			}

			// The frequency setting is in seconds; with the default of 2 updates are requested
			// every 2000 ms, with no minimum distance.
			locationManager.requestLocationUpdates(providerName,
					getSettingInt("gps.localsample.frequency", 2) * 1000, 0, listener, handlerThread.getLooper());

			log.info("AndroidGpsProvider", "waiting time in millis : " + waitMillis);
			// With waitMillis of zero or less there is no wait, so getFix finds a location only if
			// one already arrived and otherwise throws code 3. An interrupt only ends the wait
			// early.
			synchronized (this) {
				if(waitMillis > 0) {
					try {
						this.wait(waitMillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Updates are removed and the looper quit before reading, so the sampler cannot change
			// lastLocation while getFix builds from it.
			locationManager.removeUpdates(listener);
			handlerThread.getLooper().quit();

			// getFix throws any stored provider error, or code 3 when no location arrived, instead
			// of returning null; on success the result also replaces the shared fix.
			fix = listener.getFix();
			log.info("AndroidGpsProvider", "Acquired a fix " + fix);
		}

		return fix;
	}

	/**
	 * Pairing is refused only when in-vehicle pairing is on, pairing status is set and a paired
	 * plate number is present; any one of those missing allows it.
	 */
	@Override
	public boolean isPairingAllowed() {
		return !UserSettings.getBoolean("device.invehiclepairing", false) || !UserSettings.getBoolean("emrm.pairingStatus", false)
				|| StringUtil.isBlank(UserSettings.getString("emrm.pairedLicensePlateNumber"));
	}

	@Override
	public String getName() {
		return "AndroidGpsProvider";
	}

	/**
	 * The use.fused.api property defaults to true, so this provider reports unavailable unless
	 * that property is explicitly false.
	 */
	@Override
	public boolean isAvailable() {
		return !DeviceProperties.getInstance().getBoolean("use.fused.api", true);
	}

	@Override
	protected boolean usesNativeGps() {
		return true;
	}

	@Override
	public void start() {
		log.debug("AndroidGpsProvider", "Starting GPS provider");
		super.start();

		// Callback registration runs on the UI thread; without fine location permission it only
		// requests it, and satelliteCount then stays at its last value.
		ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (NativeActivity.instance.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					NativeActivity.instance.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					return;
				}

				// Android R and later get a GnssStatus callback on its own single-thread executor,
				// and older versions get the legacy GpsStatus listener; only one of the two fields
				// is set, which stop relies on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					gnssCallback = new GnssCallback();
					locationManager.registerGnssStatusCallback(Executors.newSingleThreadExecutor(), gnssCallback);
				} else {
					gpsListener = new GpsStatusListener();
					locationManager.addGpsStatusListener(gpsListener);
				}
			}
		});

		// The receiver is registered even when the permission request above returned early.
		IntentFilter gpsIntentFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
		receiver = new SettingsReceiver();
		NativeActivity.instance.registerReceiver(receiver, gpsIntentFilter);
	}

	/**
	 * Wakes any blocked acquireFix, then tears down the previous sampler and looper before
	 * building a fresh global-sampling pair.
	 */
	@Override
	public void restart() {
		notifyWaiters();
		if(listener != null) {
			locationManager.removeUpdates(listener);
		}

		if(handlerThread != null && handlerThread.getLooper() != null) {
			handlerThread.getLooper().quit();
		}

		listener = new LocationSampler();
		handlerThread = new HandlerThread("Android GPS Handler");
		handlerThread.start();

		if (NativeActivity.instance.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			NativeActivity.instance.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			return;
		}

		// Sampling frequency is in seconds; the default of 60 requests updates every 60,000 ms.
		locationManager.requestLocationUpdates(providerName,
				UserSettings.getInt("device.gps.sampling.frequency", 60) * 1000, 0, listener, handlerThread.getLooper());

		log.info("AndroidGpsProvider", "Started the GlobalSampling...");
	}

 	@Override
 	public void stop() {
 		log.debug("AndroidGpsProvider", "Stopping GPS provider");
 		super.stop();
 		notifyWaiters();

 		// Each status hook is removed only if start created it, matching the version branch there.
 		if(locationManager != null && gpsListener != null) {
 			locationManager.removeGpsStatusListener(gpsListener);
		}

		if(locationManager != null && gnssCallback != null) {
			locationManager.unregisterGnssStatusCallback(gnssCallback);
		}


		// Nulling the receiver lets stop run twice without unregistering it a second time.
		if(receiver != null) {
			NativeActivity.instance.unregisterReceiver(receiver);
		 	receiver = null;
		}
	}
 	
 	/**
 	 * Detaches the current sampler and ends its looper, but keeps both references; restart
 	 * replaces them.
 	 */
 	@Override
 	public void release() {
 		if(listener != null) {
			locationManager.removeUpdates(listener);
		}

		if(handlerThread != null && handlerThread.getLooper() != null) {
			handlerThread.getLooper().quit();
		}
 	}

	@Override
	public boolean isSupported() {
		return true;
	}

	/**
	 * Listens for MODE_CHANGED_ACTION and tracks whether location is enabled.
	 */
	public class SettingsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
				boolean enable = false;

				ContentResolver cr = context.getContentResolver();

				// Location counts as enabled only in one of the active location modes
				int mode = Settings.Secure.getInt(cr, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

				if (mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
						|| mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING
						|| mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
					enable = true;

				// Only a real change is acted on, so repeated broadcasts of the same mode send no
				// duplicate events.
				if (enable != enabled) {
					enabled = enable;

					// Enable and disable events are submitted only while this provider is the one
					// in use.
					if(isAvailable()) {
						SubmitDeviceEventTask.submit(enabled ? DeviceEventType.GPS_ENABLED : DeviceEventType.GPS_DISABLED, new Date());
					}
				}
			}
		}
	}

	/**
	 * Collects locations for one request cycle, keeping the latest or best Location and any
	 * provider error that getFix reports later.
	 */
	private class LocationSampler implements LocationListener {
		private Location lastLocation;
		private GpsException error;
		private int sampleCount = 0;

		/**
		 * A stored error takes priority over any location, so an out-of-service status makes
		 * getFix throw even after good samples.
		 */
		public GpsFix getFix() {
			if(error != null) {
				throw error;
			}

			if(lastLocation == null) {
				throw new GpsException("Location not available", 3);
			}

			return buildFix(lastLocation);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location == null) {
				log.error("AndroidGpsProvider", "Location on change is null?");
				return;
			}

			// Any location with a longitude of exactly 0 is discarded before being counted.
			if (location.getLongitude() == 0) {
				log.debug("AndroidGpsProvider", "Discarding inaccurate location on change: " + location);
				return;
			}

			// A location without accuracy is dropped only while gps.default.accuracy is unset
			// (-1).
			if (!location.hasAccuracy() && DeviceProperties.getInstance().getInt("gps.default.accuracy", -1) == -1) {
				log.debug("AndroidGpsProvider", "Discarding location without accuracy on change: " + location);
				return;
			}

			// Counts only samples that passed the filters above; the max-points check uses this
			// count.
			sampleCount++;

			log.debug("AndroidGpsProvider", "Received location #" + sampleCount + ": " + location);
			Logger.logSampleReceived(location.getTime(), location.getLongitude() != 0, location.getAccuracy(), sampleCount);

			// Global sampling, or any mode other than on-demand, takes every accepted location as
			// the current fix; outside global sampling the first one also wakes the waiting
			// acquireFix.
			if(sampling || !isOnDemandMode()) {
				lastLocation = location;
				fix = buildFix(lastLocation);

				if(!sampling) {
					log.debug("AndroidGpsProvider", "GlobalSampling is off. One-Shot fix. Stop Blocking...");
					notifyWaiters();
				}
				return;
			}

			log.debug("AndroidGpsProvider", "Global Sampling is off and OnDemand Sampling is enabled...");

			// A new location replaces the kept one if none is kept yet, if it has an accuracy and
			// the kept one does not, or if its accuracy is equal or better. For example, with 80 m
			// kept, 40 m replaces it but 90 m does not.
			if (lastLocation == null || location.hasAccuracy() && !lastLocation.hasAccuracy()
					|| location.getAccuracy() <= lastLocation.getAccuracy()) {
				log.debug("AndroidGpsProvider", "Location changed to " + location);
				lastLocation = location;
			}

			// The waiter wakes as soon as the kept accuracy is within the acceptable value, 50 by
			// default; a 40 m reading wakes it at once.
			if(lastLocation != null && lastLocation.getAccuracy() <= getSettingLong("gps.localsample.acceptable.accuracy", 50)) {
				log.debug("AndroidGpsProvider", "GPS accuracy is less than or equals to the Acceptable accuracy. Stop Blocking..");
				notifyWaiters();
			}

			// Even without an accurate reading, the waiter wakes once the sample count reaches the
			// configured maximum, 20 by default.
			if(sampleCount >= getSettingInt("gps.localsample.max.points", 20)) {
				log.debug("AndroidGpsProvider", "Max number of sample points collected.. Stop Blocking..");
				notifyWaiters();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			log.debug("AndroidGpsProvider", provider + " provider disabled");

			// An error is recorded only if nothing was received yet, no error exists and the
			// provider really reports disabled; code 1 then surfaces from getFix.
			if(lastLocation == null && error == null && !locationManager.isProviderEnabled(provider)) {
				log.info("AndroidGpsProvider", provider + " provider disabled, stopping");
				error = new GpsException(provider + " provider disabled", 1);
				notifyWaiters();
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			log.debug("AndroidGpsProvider", provider + " provider enabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			log.debug("AndroidGpsProvider", provider + " status changed to " + status);

			// Out of service overwrites any earlier error with code 3 and wakes the waiter.
			if (status == LocationProvider.OUT_OF_SERVICE) {
				error = new GpsException("Provider out of service", 3);
				notifyWaiters();
			}
		}
	}

    /**
     * Counts only satellites used in the fix, not all visible ones, and publishes the count on the
     * executor thread.
     */
    private class GnssCallback extends GnssStatus.Callback {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
			int numUsed = 0;
			for (int i = 0; i < status.getSatelliteCount(); i++) {
				if (status.usedInFix(i)) {
					++numUsed;
				}
			}
			satelliteCount = numUsed;
        }
    }

    /**
     * Legacy counterpart of GnssCallback for versions before R; it acts only on satellite status
     * events.
     */
    private class GpsStatusListener implements GpsStatus.Listener {
		@Override
		public synchronized void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				if (NativeActivity.instance.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					NativeActivity.instance.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					return;
				}

				// Passing null has getGpsStatus return a new status object each time.
				GpsStatus status = locationManager.getGpsStatus(null);

				int numUsed = 0;
				Iterator<GpsSatellite> it = status.getSatellites().iterator();
				while (it.hasNext()) {
					GpsSatellite s = it.next();
					if (s.usedInFix()) {
						++numUsed;
					}
				}
				satelliteCount = numUsed;
			}
		}
	}
}
