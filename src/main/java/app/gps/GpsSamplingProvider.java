/*
 * Base for GPS providers that share one sampling state machine. Static helpers read GPS settings
 * and decide between global sampling and on-demand fixes. start registers the provider with the
 * GPS and polling services, and their callbacks arrive in onFix and onSyncResult. Those callbacks
 * flip the sampling flag and call the subclass's restart or release to begin or end sampling,
 * while stop unregisters and releases.
 */
package app.gps;

import app.di.ServiceManager;
import app.resources.DeviceProperties;
import app.sync.SyncTask;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

/**
 * Subclasses keep sampling and fix current; GpsProvider returns fix directly while sampling is
 * true.
 */
public abstract class GpsSamplingProvider implements SyncTask.ResultCallback, GpsCollector.FixListener {
	protected static final Logger LOG = Logger.getLogger("GPSInfo");
	
	/**
	 * Used as the fallback when rectify.location.datetime.flag is absent from device properties.
	 */
	protected static boolean defaultRectify = false;

	protected boolean sampling;
	protected boolean stopped = false;
	protected GpsFix fix;

	/**
	 * With the user setting absent it reads "default", so a lookup of gps.localsample.frequency
	 * becomes gps.localsample.frequency.default; the bare name is read only when the set name is
	 * blank.
	 */
	public static int getSettingInt(String name, int defaultVal) {
		String sampling = UserSettings.getStringOrDefault("device.gps.settings.set", "default");
		if(!StringUtil.isBlank(sampling)) {
			return DeviceProperties.getInstance().getInt(name + "." + sampling, defaultVal);
		}

		return DeviceProperties.getInstance().getInt(name, defaultVal);
	}

	public static long getSettingLong(String name, long defaultVal) {
		String sampling = UserSettings.getStringOrDefault("device.gps.settings.set", "default");
		if(!StringUtil.isBlank(sampling)) {
			return DeviceProperties.getInstance().getLong(name + "." + sampling, defaultVal);
		}

		return DeviceProperties.getInstance().getLong(name, defaultVal);
	}

	/**
	 * Mode 1 always samples globally. Mode 0 samples globally only when the collection interval is
	 * shorter than frequency times max points and no block reason is set. With the defaults of 2
	 * and 5 the product is 10, so an interval of 120 gives false and an interval of 8 gives true.
	 */
	public static boolean shouldSampleGlobally() {
		return UserSettings.getInt("device.gps.mode", 0) == 1
				|| (UserSettings.getInt("device.gps.mode", 0) == 0
						&& UserSettings.getInt("gps.collection.interval", 120) < (getSettingInt("gps.localsample.frequency", 2)) * getSettingInt("gps.localsample.max.points", 5))
						&& StringUtil.isBlank(ServiceManager.getInstance().getGpsPollingService().getBlockReason());
	}

	public static boolean isOnDemandMode() {
		return UserSettings.getInt("device.gps.mode", 0) == 0;
	}

	/**
	 * Performs a synchronous fix acquisition. May throw a GpsException.
	 *
	 * @param waitMillis max amount of time to wait for a fix to be taken.
	 * @param reason the reason for the sample
	 * @return the acquired GpsFix, or null if none could be requested
	 */
	public abstract GpsFix acquireFix(long waitMillis, int reason);
	
	public abstract boolean isPairingAllowed();
	
	protected boolean shouldRectifyDatetime() {
		return DeviceProperties.getInstance().getBoolean("rectify.location.datetime.flag", defaultRectify);
	}

	public abstract String getName();
	public abstract boolean isAvailable();
	public abstract void onEnabledChanged(boolean enabled);
	public abstract void release();

	public abstract void requestFix(long waitMillis, int reason);
	public abstract boolean isSupported();

	protected boolean usesNativeGps() {
		return false;
	}
	/**
	 * Must precede the callbacks below, which arrive only after this provider is registered with
	 * both services.
	 */
	public void start() {
		ServiceManager.getInstance().getGpsService().addResultListener(this);
		ServiceManager.getInstance().getGpsPollingService().addListener(this);
	}
	public abstract void restart();
	public void stop() {
		stopped = true;
		ServiceManager.getInstance().getGpsService().removeResultListener(this);
		ServiceManager.getInstance().getGpsPollingService().removeListener(this);

		// Only a running sampler is released.
		if(sampling) {
			release();
		}
	}

	/**
	 * Status 1 ends global sampling and releases provider resources; other statuses leave state
	 * unchanged.
	 */
	@Override
	public void onFix(int status, String message, boolean flag) {
		if (status == 1) {
			sampling = false;
			release();
		}
	}

	public abstract void onGpsStatusChanged2(int reason, boolean canFuseData);

	/**
	 * Synchronized so concurrent results cannot both see sampling as false and start two samplers.
	 */
	@Override
	public synchronized void onSyncResult(SyncTask.SyncResult result) {
		LOG.debug("GPS_PROVIDER", "onChange called....");
		if (isSupported()) {
			LOG.debug("GPS_PROVIDER", "Device Supports the sampling...");
			
			// Setting sampling before restart lets the new sampler see global mode for its first
			// location.
			if (shouldSampleGlobally() && !sampling) {
				LOG.debug("GPS_PROVIDER", "GlobalSampling is enabled but not running. Starting the Global Sampling...");
				sampling = true;
				restart();
				return;
			}

			// Already in the desired state: either sampling is wanted and running, or it is
			// neither wanted nor running.
			if (shouldSampleGlobally() || !sampling) {
				return;
			}

			LOG.debug("GPS_PROVIDER", "GlobalSampling is not enabled but running. Stoping the Global Sampling...");
			sampling = false;
		} else {
			LOG.debug("GPS_PROVIDER", "Sampling is not supported. Stopping the global sampling...");
			// An unsupported provider that is not sampling has nothing to release.
			if(sampling) {
				sampling = false;
			} else {
				return;
			}
		}
		release();
	}
}
