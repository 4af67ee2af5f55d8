/*
 * Supplies GPS fixes from Google Play fused location services. acquireFix connects a
 * GoogleApiClient whose FixListener asks for one-second high-accuracy updates once connected. It
 * then blocks on this object's monitor until the listener calls notifyWaiters or the wait times
 * out, and turns the kept Location into a GpsFix. restart instead opens a longer-lived client on a
 * fresh handler thread for global sampling, while start registers satellite-status callbacks and a
 * receiver that tracks the system location mode into locationEnabled. The client, listener and
 * locationEnabled are shared between caller threads and callbacks, and stop and release tear down
 * what start and restart set up.
 */
package app.gps;

import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import util.DeviceEventType;
import app.resources.DeviceProperties;
import app.di.ServiceManager;
import app.sync.SubmitDeviceEventTask;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brasatix.device.NativeActivity;

import java.util.Date;
import java.util.concurrent.Executors;

public class FusedLocationProvider extends GpsConsentProvider
{
	/**
	 * Registered in start and set back to null by stop after unregistering, so the receiver is
	 * unregistered at most once.
	 */
	protected ModeChangeReceiver receiver;
	/**
	 * Looper thread created by restart and quit by restart and release; acquireFix uses its own
	 * local thread instead.
	 */
	protected HandlerThread handlerThread = null;

	private int satelliteCount = -1;
	/**
	 * Client and listener are created together by acquireFix and restart; stop and release act on
	 * whichever pair was created last.
	 */
	private GoogleApiClient client;
	private FixListener listener;
	private LocationRequest request;
	/**
	 * True while the system location mode is on; seeded from the GPS provider state in the
	 * constructor.
	 */
	private boolean locationEnabled;
	private GnssCallback gnssCallback;
	private GpsListener gpsListener;
	protected LocationManager locationManager;
	private boolean playServicesAvailable;

	private Context context;

	/**
	 * Reads the GPS provider state and the Play services check once at construction; later mode
	 * changes only arrive through ModeChangeReceiver after start registers it.
	 */
	public FusedLocationProvider(Context context)
	{
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		playServicesAvailable = isPlayServicesAvailable();
	}

	/**
	 * Detects Google Play services by asking the package manager for the gms package; a
	 * NameNotFoundException means it is not installed and yields false. Depends on
	 * NativeActivity.instance being set.
	 */
	public static boolean isPlayServicesAvailable()
	{
		try
		{
			NativeActivity.instance.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			log.error("AndroidFusedProvider", "NameNotFoundException  : " + e.getMessage());
			return false;
		}
	}

	private synchronized void notifyWaiters()
	{
		this.notifyAll();
	}

	/**
	 * Copies one Location into a GpsFix keyed by string names, always marked with status 0, not a
	 * cell fix, and GPS mode 0.
	 */
	protected GpsFix buildFix(Location location)
	{
		GpsFix fix = new GpsFix();

		fix.setInt("STATUS_CODE", 0);
		fix.setDouble("DIRECTION", location.getBearing());
		// Location speed is in metres per second; multiplying by 3.6 gives km/h, so 10 m/s is
		// stored as 36.
		fix.setDouble("SPEED", location.getSpeed() * 3.6);

		long gpsTime = location.getTime();
		log.info("AndroidFusedProvider", "GPS Time : " + gpsTime);
		if (this.shouldRectifyDatetime())
		{
			long deviceTime = System.currentTimeMillis();
			// Only a difference strictly between 55 and 65 minutes (3,300,000 and 3,900,000 ms)
			// replaces the GPS time. For example, a GPS time exactly one hour off the device clock
			// gives 3,600,000 and the device time is used, while a 30 minute gap keeps the GPS
			// time.
			long deviceGpsTimeDifference = Math.abs(deviceTime - gpsTime);
			if ((deviceGpsTimeDifference > 55 * 60 * 1000) && (deviceGpsTimeDifference < 65 * 60 * 1000))
			{
				log.info("AndroidFusedProvider", "GPS Tracking: GPS time is not correct, using device time : GPS Time : " + gpsTime + ", Device Time : " + deviceTime);
				gpsTime = deviceTime;
			}
		}

		Date fixDate = new Date(gpsTime);
		fix.setObject("TIME_STAMP", fixDate);

		fix.setDouble("HORIZONTAL_ACCURACY", location.getAccuracy());
		fix.setDouble("LATITUDE", location.getLatitude());
		fix.setDouble("LONGITUDE", location.getLongitude());

		fix.setDouble("ALTITUDE", location.getAltitude());

		final String extra = "satellites";
		// A missing extras bundle, or a satellites extra of zero or below, is stored as a count of
		// 0.
		if ((location.getExtras() != null) && (location.getExtras().getInt(extra) > 0))
		{
			fix.setInt("SATELLITE_COUNT", location.getExtras().getInt(extra));
		}
		else
		{
			fix.setInt("SATELLITE_COUNT", 0);
		}

		fix.setBoolean("IS_CELL_SITE_FIX", false);
		fix.setInt("GPS_MODE", 0);

		return fix;
	}

	/**
	 * Returns null when fused use is disabled or Play services is absent, and throws code 1 when
	 * location is off. Otherwise it connects a new client and waits up to waitingTimeInMillis,
	 * woken early by the listener, restart or stop. A wait of zero or less skips waiting entirely.
	 * If no location was kept, listener.getFix throws code 3.
	 */
	@Override
	public GpsFix acquireFix(long waitingTimeInMillis, int mode) throws GpsException
	{
		log.info("AndroidFusedProvider", "acquireFix using fused location called");
		if (!this.isAvailable())
		{
			log.info("AndroidFusedProvider", "Fused API is disabled for this device");
			return null;
		}

		// locationEnabled comes from the constructor and is updated by ModeChangeReceiver, so it
		// can be stale until that receiver is registered in start.
		if (!locationEnabled)
		{
			log.debug("AndroidFusedProvider", "Location Provider : fused provider  Is not enabled. Returning...");
			throw new GpsException("Location not available", 1);
		}
		listener = new FixListener();

		log.info("AndroidFusedProvider", "Acquiring a fix using fused location");
		HandlerThread thread = new HandlerThread("Android GPS Handler - Local");
		thread.start();
		client = new GoogleApiClient.Builder(this.context).addApi(LocationServices.API).addConnectionCallbacks(listener).addOnConnectionFailedListener(listener).build();
		if (!client.isConnected())
		{
			client.connect();
		}
		log.info("AndroidFusedProvider", "waiting time in millis : " + waitingTimeInMillis);
		// Block till a new fix is acquired
		try
		{
			// The wait must hold this monitor; notifyWaiters synchronizes on the same outer
			// instance, which is how FixListener ends the wait.
			synchronized (this)
			{
				if (waitingTimeInMillis > 0)
				{
					this.wait(waitingTimeInMillis);
				}
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt just ends the wait early; the method still tears down and reads
			// whatever location the listener holds.
			e.printStackTrace();
		}

		//Remove the registered listener when the fix is received.
		if (client.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
		}
		// The client is disconnected whether or not it ever connected, so each call leaves no open
		// connection behind.
		client.disconnect();
		// Quit the looper
		thread.getLooper().quit();

		// Built from the listener's lastLocation and also stored in the inherited fix field.
		fix = listener.getFix();

		log.info("AndroidFusedProvider", "Acquired a fix fused" + fix);
		return fix;
	}

	@Override
	public boolean isPairingAllowed()
	{
		// Pairing is refused only when in-vehicle pairing is enabled, the pairing status is set
		// and a non-blank paired plate number is stored; if any of the three is missing, pairing
		// is allowed.
		return (!(UserSettings.getBoolean("device.invehiclepairing", false) && UserSettings.getBoolean("emrm.pairingStatus", false) && !StringUtil.isBlank(UserSettings.getString("emrm.pairedLicensePlateNumber"))));
	}

	@Override
	public String getName()
	{
		return "AndroidFusedProvider";
	}

	@Override
	public boolean isAvailable()
	{
		// The use.fused.api property defaults to true, so only an explicit false or an absent gms
		// package turns this provider off.
		return (DeviceProperties.getInstance().getBoolean("use.fused.api", true)) &&
				isPlayServicesAvailable();
	}

	private class ModeChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			if (!LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction()))
			{
				return;
			}
			ContentResolver contentResolver = ctx.getContentResolver();
			int mode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

			// High accuracy, sensors only and battery saving all count as on; a missing setting
			// defaults to off.
			boolean isLocationEnabled = mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
					|| mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
			// An event is submitted only on a real change and only when the provider is available,
			// so repeated broadcasts of the same mode send nothing.
			if (isLocationEnabled != locationEnabled)
			{
				locationEnabled = isLocationEnabled;
				if (isAvailable())
				{
					SubmitDeviceEventTask.submit(locationEnabled ? DeviceEventType.GPS_ENABLED : DeviceEventType.GPS_DISABLED, new Date());
				}
			}
		}
	}

	/**
	 * Receives connection and location callbacks for one client and keeps the chosen Location that
	 * acquireFix and global sampling read.
	 */
	private class FixListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener
	{

		private Location lastLocation;
		private int sampleCount = 0;

		public GpsFix getFix()
		{
			// No usable location has been kept yet; this is reported as error code 3.
			if (lastLocation == null)
			{
				throw new GpsException("Location not available", 3);
			}

			return buildFix(lastLocation);
		}

		@Override
		public void onConnectionSuspended(int i)
		{
			log.info("AndroidFusedProvider", "onConnectionSuspended");
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult)
		{
			log.info("AndroidFusedProvider", "onConnectionFailed");
		}

		@Override
		public void onConnected(Bundle arg0)
		{
			log.info("AndroidFusedProvider", "onConnected");
			// Without fine location permission it only requests it (request code 1) and asks for
			// no updates on this connection, so a waiting acquireFix runs to its timeout without a
			// location.
			boolean fineLocationGranted = (NativeActivity.instance.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			if (!fineLocationGranted)
			{
				NativeActivity.instance.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
				return;
			}
			request = LocationRequest.create();
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Asks for a new high-accuracy location every second and none faster than once a
			// second.
			request.setInterval(1000);
			request.setFastestInterval(1000);

			LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
		}


		@Override
		public void onLocationChanged(Location location)
		{
			log.info("AndroidFusedProvider", "onLocationChanged fused..");
			if (location == null)
			{
				log.error("AndroidFusedProvider", "Location on change is null?");
				return;
			}

			// A longitude of exactly 0.0 is treated as an invalid reading and dropped.
			if (location.getLongitude() == 0.0d)
			{
				log.debug("AndroidFusedProvider", "Discarding inaccurate location on change: " + location);
				return;
			}

			// A location without accuracy is kept only when gps.default.accuracy is set to
			// something other than -1.
			if (!location.hasAccuracy() && (DeviceProperties.getInstance().getInt("gps.default.accuracy", -1) == -1))
			{
				log.debug("AndroidFusedProvider", "Discarding location without accuracy on change: " + location);
				return;
			}

			sampleCount++;
			log.debug("AndroidFusedProvider", "Received location #" + sampleCount + ": " + location);

			Logger.logSampleReceived(location.getTime(), location.getLongitude() != 0, location.getAccuracy(), sampleCount);

			// When global sampling is off and on-demand mode is on, the listener keeps the most
			// accurate sample; otherwise each valid location replaces the last one.
			if (!sampling && GpsSamplingProvider.isOnDemandMode())
			{
				log.debug("AndroidFusedProvider", "Global Sampling is off and OnDemand Sampling is enabled...");
				// A sample replaces the kept one when none is kept, when it has accuracy and the
				// kept one lacks it, or when its accuracy value is equal or smaller. For example,
				// with 40 m kept, a new 25 m sample is taken and a 60 m one is ignored.
				if ((lastLocation == null) || ((location.hasAccuracy()) && !lastLocation.hasAccuracy()) ||
						(location.getAccuracy() <= lastLocation.getAccuracy()))
				{
					log.debug("AndroidFusedProvider", "Location changed to " + location);
					lastLocation = location;
				}
				if (lastLocation != null)
				{
					float lastAccuracy = lastLocation.getAccuracy();
					long requiredAccuracy = GpsSamplingProvider.getSettingLong("gps.localsample.acceptable.accuracy", 50L);
					// With the default of 50, a kept accuracy of 30 wakes the waiter, though
					// samples keep being collected until the cap.
					if (lastAccuracy <= requiredAccuracy)
					{
						log.debug("AndroidFusedProvider", "GPS accuracy is less than or equals to the Acceptable accuracy. Stop Blocking..");
						notifyWaiters();
					}
				}
				int maxSamplePoints = GpsSamplingProvider.getSettingInt("gps.localsample.max.points", 20);

				// With the default cap of 20, samples 1 to 19 return here, while the 20th and
				// later fall through to wake the waiter.
				if (sampleCount < maxSamplePoints)
				{
					return;
				}
				log.debug("AndroidFusedProvider", "Max number of sample points collected.. Stop Blocking..");
			}
			else
			{
				lastLocation = location;

				// The fix is built at once, so global sampling always has the latest location in
				// the inherited fix field.
				fix = getFix();
				// During global sampling the waiter is not woken; a one-shot request wakes it on
				// the first valid location.
				if (sampling)
				{
					return;
				}

				log.debug("AndroidFusedProvider", "GlobalSampling is off. One-Shot fix. Stop Blocking...");
			}

			notifyWaiters();
		}
	}

	/**
	 * On Android R and newer, start registers this callback on its own single-thread executor.
	 */
	private class GnssCallback extends GnssStatus.Callback
	{
		@Override
		public void onSatelliteStatusChanged(GnssStatus status)
		{
			super.onSatelliteStatusChanged(status);
			satelliteCount = 0;
		}
	}

	/**
	 * Legacy status listener that start registers below Android R.
	 */
	private class GpsListener implements GpsStatus.Listener
	{
		@Override
		public synchronized void onGpsStatusChanged(int event)
		{
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
			{
				satelliteCount = 0;
			}
		}
	}

	@Override
	public void start()
	{
		log.debug("AndroidFusedProvider", "Starting Fused provider");

		super.start();
		// Permission checks and status registration run on the UI thread; if fine location is not
		// granted, it requests it and registers no satellite callback.
		ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (locationManager == null)
				{
					locationManager = (LocationManager) NativeActivity.instance.getSystemService(Context.LOCATION_SERVICE);
				}
				boolean fineLocationGranted = (NativeActivity.instance.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				if (!fineLocationGranted)
				{
					NativeActivity.instance.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				{
					gnssCallback = new GnssCallback();
					locationManager.registerGnssStatusCallback(Executors.newSingleThreadExecutor(), gnssCallback);
				}
				else
				{
					gpsListener = new GpsListener();
					locationManager.addGpsStatusListener(gpsListener);
				}
			}
		});

		// The mode receiver is registered on the calling thread whatever the permission outcome,
		// and stop unregisters it.
		IntentFilter intentFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
		receiver = new ModeChangeReceiver();
		NativeActivity.instance.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Wakes any blocked acquireFix and tears down the previous client, location updates and
	 * handler thread. It then builds a fresh handler thread, listener and client and starts
	 * connecting; updates begin in FixListener.onConnected.
	 */
	@Override
	public void restart()
	{
		log.info("AndroidFusedProvider", "Started the GlobalSampling...");
		notifyWaiters();

		if ((listener != null) && (client != null) && client.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
		}
		if (client != null)
		{
			client.disconnect();
		}
		if ((handlerThread != null) && (handlerThread.getLooper() != null))
		{
			handlerThread.getLooper().quit();
		}

		handlerThread = new HandlerThread("Android Fused Handler");
		handlerThread.start();

		listener = new FixListener();
		client = new GoogleApiClient.Builder(this.context).addApi(LocationServices.API).addConnectionCallbacks(listener).addOnConnectionFailedListener(listener).build();
		if (!client.isConnected())
		{
			client.connect();
		}
	}

	/**
	 * Wakes any waiter, disconnects the client and removes whichever satellite callback start
	 * registered, then unregisters the mode receiver.
	 */
	@Override
	public void stop()
	{
		log.debug("AndroidFusedProvider", "Stopping Fused provider");
		super.stop();
		notifyWaiters();
		if (client != null)
		{
			client.disconnect();
		}
		if ((locationManager != null) && (gpsListener != null))
		{
			locationManager.removeGpsStatusListener(gpsListener);
		}
		if ((locationManager != null) && (gnssCallback != null))
		{
			locationManager.unregisterGnssStatusCallback(gnssCallback);
		}
		if (receiver != null)
		{
			NativeActivity.instance.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Removes location updates and quits the sampling handler's looper, but leaves the client
	 * connected and the receiver registered; stop handles those.
	 */
	@Override
	public void release()
	{
		if ((listener != null) && (client != null) && client.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
		}

		if ((handlerThread != null) && (handlerThread.getLooper() != null))
		{
			handlerThread.getLooper().quit();
		}
	}

	/**
	 * Always reports support; actual use is gated by isAvailable.
	 */
	@Override
	public boolean isSupported()
	{
		return true;
	}
}
