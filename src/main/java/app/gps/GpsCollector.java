package app.gps;

import app.collect.SortableList;
import app.di.ServiceException;
import app.di.ServiceManager;
import app.di.ThreadedService;
import app.di.WaitProvider;
import app.resources.DeviceProperties;
import app.timecard.TimecardActionManager;
import app.trip.TripSession;
import app.util.Logger;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;

import java.util.Date;

public class GpsCollector extends ThreadedService
{
	public static double						tripMiles							= 0.0;
	private static final Logger				LOG									= Logger.getLogger("GPSInfo");
	private static int							GPSretryCount						= 1;
	private static long							GPStotalWaitTime					= 0;
	GpsSamplingProvider[]						primaryProviders;
	GpsSamplingProvider[]						secondaryProviders;
	private GpsFix								lastFix								= null;
	private GpsFix								rejectedFix							= null;
	private int									lastStatus							= 0;
	private int									mode;
	private boolean								firstGpsSent						= false;
	private boolean								forcedGpsPoint						= false;
	private boolean								forceCollection						= false;
	private SortableList						listeners;
	private boolean								uploadPending;
	private app.gps.FixListener					fixCallback;
	private SortableList						goodPoints							= new SortableList< GpsFix >(3);
	private SortableList						badPoints							= new SortableList< GpsFix >(5);
	public ConsentState							consent;
	private boolean								needsRetry							= false;
	private volatile long						nextWakeTime						= 0;
	
	public GpsCollector(
	                    GpsSamplingProvider[] primaryProviders,
	                    WaitProvider waitProvider)
	{
		super("gps", waitProvider);
		// The first provider is primary; any further ones are the fallback used for coarse fixes.
		this.primaryProviders = primaryProviders;
		if (primaryProviders != null && primaryProviders.length > 1)
		{
			this.primaryProviders = new GpsSamplingProvider[] { primaryProviders[0] };
			this.secondaryProviders = new GpsSamplingProvider[primaryProviders.length - 1];
			System.arraycopy(primaryProviders, 1, this.secondaryProviders, 0, this.secondaryProviders.length);
		}
	}
	
	/**
	 * Returns the active duration in milliseconds
	 * 
	 * @return The active duration in milliseconds
	 */
	private long activeDurationMillis()
	{
		// The duration is given in hours, so the default of 12 gives 43200000 ms.
		return UserSettings.getInt("active.duration", 12) * (60 * 60 * 1000L);
	}
	
	/**
	 * @param providerList
	 *            List of providers to attempt collection
	 * @param accuracy
	 *            accuracy limit passed to the providers
	 * @return dummy GPS point with error code, the acquired fix or null
	 */
	private GpsFix getFixFromProviders(
	                                   GpsSamplingProvider[] providerList,
	                                   int accuracy)
	{
		// A block reason short-circuits the loop, so no provider is queried and the result is a
		// status-1 fix carrying that reason.
		GpsFix point = null;
		String reason = getBlockReason();
		if (reason != null)
		{
			point = new GpsFix(1, reason, System.currentTimeMillis());
		}
		for (int i = 0; point == null && providerList != null && i < providerList.length; i++)
		{
			
			try
			{
				if (providerList[i] != null)
				{
					// Each provider gets up to 10000 ms. A null result moves on to the next
					// provider, and the first fix returned ends the search.
					point = providerList[i].acquireFix(10000L, accuracy);
					if (point == null)
					{
						continue;
					}
					else
					{
						return point;
					}
				}
				else
				{
					// A null entry ends the search at once with a -1 fix, even if later providers
					// exist.
					return new GpsFix(-1, "Provider is null", System.currentTimeMillis());
				}
			}
			catch (GpsException e)
			{
				LOG.warn("gps", "Fix failed using mode " + providerList[i].getName() + " due to " + e
				        .getMessage());
				
				// Status code 1 from a provider ends the search with a -4 fix. getCoarseFix()
				// relabels that fix with the restricted-location message. Other errors are logged
				// and the next provider is tried.
				if (e.statusCode == 1)
				{
					point = new GpsFix(-4, reason, System.currentTimeMillis());
					return point;
				}
			}
		}
		return point;
	}
	
	/**
	 * Check if the collection is allowed for interval from when last data
	 * received
	 * 
	 * @return
	 */
	private long retryWindowMillis()
	{
		// The retry window is the smaller of the collection interval and 5 minutes. For example, a
		// 120 s interval gives 120000 ms, and a 600 s interval gives 300000 ms.
		if ((getCollectionInterval() * 1000) < 300000L)
		{
			// Equals collection window if collection window is < 5 minutes
			return getCollectionInterval() * 1000;
		}
		else
		{
			// retrywindow is default to assume no point less than 5 minutes is useful
			return 300000L;
		}
		
	}
	
	private long millisSinceLastUpload()
	{
		return System.currentTimeMillis() - ServiceManager.getInstance().getGpsService().getLastUserActionTime();
	}
	
	public boolean isGpsEnabled()
	{
		return UserSettings.getBoolean("gps.enabled", false);
	}
	
	/**
	 * @return true if the "get GPS now" command can be offered
	 */
	public boolean isGetGpsEnabled()
	{
		return isGpsEnabled() && isCollectionAllowed();
	}
	
	/**
	 * @return true if events get a GpsStitchData record to be stitched with a fix
	 */
	public boolean isStitchingEnabled()
	{
		return isGpsEnabled() && isCollectionAllowed();
	}
	
	private boolean hasTwoConsecutiveBadPoints(GpsFix point)
	{
		// lastStatus still holds the previous fix's code here, because recordFix() updates it only
		// at its end.
		boolean statusCodeLast = (lastStatus != 0);
		boolean statusCodeNew = (point.getInt("STATUS_CODE") != 0);
		return statusCodeLast && statusCodeNew;
	}
	
	/**
	 * Notify the listeners of a fix status
	 * 
	 * @param statusCode
	 *            code
	 * @param statusMessage
	 *            message explicitly sent
	 * @param hasUpload
	 *            upload pending flag passed to the listeners
	 * @param updateStats
	 *            flag for update stats
	 */
	private void notifyListeners(
	                             int statusCode,
	                             String statusMessage,
	                             boolean hasUpload,
	                             boolean updateStats)
	{
		String key;
		if (updateStats)
		{
			// Update GPS stats key
			if (statusCode == 0)
			{
				key = "device.gps.success";
			}
			else
			{
				key = "device.gps.failed";
			}
			// The counter is read as an int and written back as a long.
			UserSettings.setLong(key, UserSettings.getInt(key, 0) + 1);
		}
		if (listeners != null && listeners.size() > 0)
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				final FixListener l = (FixListener) listeners.get(i);
				if (l != null)
				{
					l.onFix(statusCode, statusMessage, hasUpload);
				}
			}
		}
		// The pending-upload flag is cleared after every notification. A later notification
		// reports false unless the flag is set again.
		uploadPending = false;
	}
	
	private boolean isPollingEnabled()
	{
		return UserSettings.getBoolean("device.gpspolling", false);
	}
	
	/**
	 * Start all configured Gps providers
	 */
	private void startProviders(GpsSamplingProvider[] providers)
	{
		if (providers != null)
		{
			for (int i = 0; i < providers.length; i++)
			{
				
				final GpsSamplingProvider provider = providers[i];
				if (provider != null)
				{
					// Once any provider reports that it needs retries, the flag stays true for the
					// remaining providers.
					if (!needsRetry)
					{
						// set once any provider needs retries
						needsRetry = provider.usesNativeGps();
					}
					providers[i].start();
				}
			}
		}
	}
	
	/**
	 * Stop all providers
	 */
	private void stopProviders(GpsSamplingProvider[] providers)
	{
		if (providers != null)
		{
			for (int i = 0; i < providers.length; i++)
			{
				
				final GpsSamplingProvider provider = providers[i];
				if (provider != null)
				{
					provider.stop();
				}
			}
		}
	}
	
	/**
	 * validate the GPSFix point check whether speed is out of range or point
	 * crossed valid limits
	 * 
	 * @param point
	 *            Scanned point
	 */
	
	private void validateFix(GpsFix point)
	{
		boolean goodPoint = false;
		// The very first fix seeds the reference list without any speed check.
		if (goodPoints.size() == 0)
		{
			goodPoints.add(point);
		}
		else if (point.getStatusCode() == 0)
		{
			GpsFix refPoint = (GpsFix) goodPoints.get(goodPoints.size() - 1); // reference good point.
			double distance = point
			        .distanceMiles(refPoint.getLatitude(), refPoint.getLongitude());
			// The millisecond difference is divided as a long before it becomes a double, so the
			// time is in whole seconds.
			double timeDiff = (point.getLong("TIME_STAMP") - refPoint
			        .getLong("TIME_STAMP")) / 1000;
			// Example: 1 mile in 30 s gives 3600 * 1 / 30 = 120 mph, which is above the 100 mph
			// limit and gets the extra check.
			double calculatedSpeed = 3600 * distance / timeDiff; // 3600 seconds in an hour
			LOG.debug("gps", "validateGPSFix : Distance is : " + distance
			        + "   timeDiff is : " + timeDiff + "  calculatedSpeed : " + calculatedSpeed
			        + "   refPoint lat: " + refPoint.getLatitude() + "  Long: "
			        + refPoint.getLongitude() + "    mainPoint Lat : " + point.getLatitude()
			        + "    long: " + point.getLongitude());
			if (calculatedSpeed > 100)
			{
				// average of both chip speeds, scaled by 0.621371192 (km to miles)
				double averageSpeed = (point.getSpeed() + refPoint.getSpeed()) * 0.621371192 / 2;
				LOG.debug("gps", "Calculated speed is more than 100 miles/hour. GPS Chip avg speed is : "
				        + averageSpeed);
				// A fix counts as bad only when the chip's own average speed is more than 20 mph
				// below the speed calculated from position.
				if (averageSpeed < (calculatedSpeed - 20))
				{
					LOG.debug("gps", "Average speed is less than the calculated speed by more than 20 miles/hr.");
					// Up to five outliers are marked with STATUS_CODE -1 and accuracy -111. After
					// that, both lists are cleared and the current fix becomes the new reference.
					if (badPoints.size() < 5)
					{
						LOG.debug("gps", "Bad point add to bad point cache.......");
						badPoints.add(point);
						LOG.error("gps", "REAL Bad point set the accuracy to -111");
						point.setInt("STATUS_CODE", -1);
						point.setDouble("HORIZONTAL_ACCURACY", -111.0d);
					}
					else
					{
						LOG.debug("gps", "Five bad points in a row. Start all over again mark it a valid point..");
						badPoints.clear();
						goodPoints.clear();
						goodPoints.add(point);
					}
				}
				else
				{
					goodPoint = true;
				}
			}
			else
			{
				goodPoint = true;
			}
			if (goodPoint)
			{
				LOG.debug("gps", "Good point add to the good point cache.....");
				if (TripSession.isTripStarted())
				{
					// Trip distance is added only when both latitude and longitude changed and the
					// implied speed is above 0.2 mph, so a stationary jitter fix is not counted.
					if (refPoint.getLatitude() != point.getLatitude() && refPoint.getLongitude() != point
					        .getLongitude() && calculatedSpeed > 0.2d)
					{
						tripMiles += distance;
						TripSession.setUnsavedGpsMiles(String.valueOf(tripMiles));
						LOG.debug("gps", "Updated Trip Miles " + tripMiles);
					}
				}
				goodPoints.add(point);
				// At most three good fixes are kept. Dropping the oldest also clears the outlier
				// list.
				if (goodPoints.size() > 3)
				{
					badPoints.clear();
					goodPoints.remove(0);
					
				}
			}
		}
	}
	
	/**
	 * check config allows gps to run when off duty
	 * 
	 * @return true if collection allowed when off duty
	 */
	private boolean isOffDutyEnabled()
	{
		return UserSettings.getBoolean("off.duty.gps", true);
	}
	
	/**
	 * Check if all providers are ready
	 * 
	 * @return boolean
	 */
	private boolean allProvidersAvailable()
	{
		boolean result = true;
		if (primaryProviders != null)
		{
			for (int i = 0; i < primaryProviders.length; i++)
			{
				final GpsSamplingProvider p = primaryProviders[i];
				if (p != null && !p.isPairingAllowed())
				{
					result = false;
					break;
				}
			}
		}
		if (secondaryProviders != null)
		{
			for (int i = 0; i < secondaryProviders.length; i++)
			{
				final GpsSamplingProvider p = secondaryProviders[i];
				if (p != null && !p.isPairingAllowed())
				{
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * ENUM to specify the consent states
	 * 
	 */
	
	public enum ConsentState
	{
		/** Consent not requested */
		CONSENT_NOT_REQUESTED,
		/** Consent asked but response yet not provided */
		CONSENT_REQUESTED,
		/** Consent given */
		CONSENT_YES,
		/** User don't want to give consent */
		CONSENT_NO
	}
	
	/**
	 * ENUM to specify the event id's
	 * 
	 */
	public enum EventId
	{
		/** Start request */
		OOH_START_REQUEST_EVENT_ID(46),
		/** End request */
		HOO_END_REQUEST_EVENT_ID(47);
		
		private int	eventId;
		
		EventId(int id)
		{
			this.eventId = id;
		}
		
		public int getEventId()
		{
			return this.eventId;
		}
	}
	
	/**
	 * Register the callback to receive the fix once it was enabled
	 * 
	 * @param cb
	 *            - callback for fix
	 */
	public void setFixCallback(app.gps.FixListener cb)
	{
		this.fixCallback = cb;
	}
	
	public GpsSamplingProvider getActiveProvider()
	{
		for (int i = 0; i < primaryProviders.length; i++)
		{
			
			GpsSamplingProvider p = primaryProviders[i];
			if (p != null && p.isAvailable())
			{
				return primaryProviders[i];
			}
		}
		return null;
	}
	public GpsFix getRejectedFix()
	{
		return this.rejectedFix;
	}
	/* Returns mode */
	public int getMode()
	{
		return mode;
	}
	
	/* Returns the last accepted fix */
	public GpsFix getLastFix()
	{
		return lastFix;
	}
	
	public int getMinFixesPerDatagram()
	{
		return UserSettings.getInt("min.gps.per.datagram", 5);
	}
	
	/**
	 * Convenience function to return the most fixes for a single datagram
	 * that can be attached
	 * 
	 * @return Maximum fixes that can be packed into a single datagram
	 */
	public SortableList getFixesForUpload()
	{
		return queryFixes(UserSettings.getInt("max.gps.per.datagram", 50));
	}
	
	/**
	 * @param maxResults
	 *            max batch size for fetch
	 * @return list of fixes <= maxResults
	 */
	public SortableList queryFixes(int maxResults)
	{
		return ServiceManager.getInstance().getPollingService().queryPageSorted(
		        GpsFix.schema,
		        null,
		        maxResults,
		        "asc");
	}
	
	public void onReset()
	{
	}
	
	/**
	 * returns the collection interval in seconds
	 * 
	 * @return
	 */
	public int getCollectionInterval()
	{
		return UserSettings.getInt("gps.collection.interval", 120);
	}
	
	/**
	 * Returns the reason why collection can't occur, or null of it can occur
	 * 
	 * @return Reason string
	 */
	public String getBlockReason()
	{
		// Consent is checked before everything else, so a forced collection cannot override a
		// missing consent.
		if (!isCollectionAllowed())
		{
			return "gps.blocked";
		}
		
		// Forced collections skip the enabled, polling, duty and active-duration checks.
		if (forceCollection || forcedGpsPoint)
		{
			return null;
		}
		
		if (!isGpsEnabled())
		{
			return "gps.disabled";
		}
		
		// An active trip allows collection even when polling is off.
		if (!isPollingEnabled() && TripSession.isTripStarted())
		{
			return null;
		}
		
		if (!isPollingEnabled())
		{
			return "gps.polling.disabled";
		}
		
		boolean isOnDuty = TimecardActionManager.getInstance()
		        .canPerformAction();
		
		if (!isOnDuty && !isOffDutyEnabled())
		{
			return "gps.off.duty";
		}
		
		// Collection is always allowed within operation hours. Outside them, it is allowed only
		// while the last upload is more recent than the active duration.
		if (TimecardActionManager.getInstance().isWithinOperation())
		{
			return null; // Collect, we`re on HOO
		}
		
		if (millisSinceLastUpload() >= activeDurationMillis())
		{
			return "gps.off.hoo";
		}
		
		return null;
	}
	
	/**
	 * When this method is called the collection trigger is immediately executed
	 * once
	 */
	public void requestCollection()
	{
		// Any status other than 3 is treated as running and woken at once. In status 3 the request
		// is deferred to the next wait.
		boolean running = (getStatus() != 3);
		if (running)
		{
			wakeUp();
		}
		else
		{
			forceCollect = true;
		}
	}
	
	/**
	 * Set when a collection was requested in state 3; shortens the next wait
	 */
	public static boolean forceCollect = false;
	
	/**
	 * @return the location sampling scope: "global", "local" or "none"
	 */
	public static String getLocationScope()
	{
		if (GpsSamplingProvider.shouldSampleGlobally())
		{
			return "global";
		}
		else if (GpsSamplingProvider.isOnDemandMode())
		{
			return "local";
		}
		else
		{
			return "none";
		}
	}
	
	/**
	 * @return true if this provider needs consent
	 */
	public boolean isTrackingConsented()
	{
		return UserSettings.getBoolean("location.track.consent", false);
	}
	
	/**
	 * get status of whether the data collection is allowed
	 * 
	 * @return true if collection can commence
	 */
	public boolean isCollectionAllowed()
	{
		if (needsConsent())
		{
			return isConsentGranted();
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * get status of whether consent has been denied
	 * 
	 * @return a boolean indicating the consent denied (true) or not (false)
	 */
	public boolean isConsentDenied()
	{
		return (ConsentState.CONSENT_NO == consent);
	}
	
	/**
	 * get status of whether consent is needed
	 * 
	 * @return true if outside operation and tracking consent is configured
	 */
	public boolean needsConsent()
	{
		// Consent matters only outside operation hours and only when tracking consent is
		// configured.
		return !TimecardActionManager.getInstance().isWithinOperation()
		        && isTrackingConsented();
	}
	
	/**
	 * get status of whether consent has been granted
	 * 
	 * @return a boolean indicating the consent granted (true) or not (false)
	 */
	public boolean isConsentGranted()
	{
		return (ConsentState.CONSENT_YES == consent);
	}
	
	/**
	 * Manager will pass through calls to this method as it detects them, used
	 * to record the fix
	 * 
	 * @param point
	 *            The GPS fix to store and process
	 * @return true if a point was recorded
	 */
	protected boolean recordFix(GpsFix point)
	{
		boolean createRecord = true;
		boolean sendGps = false;
		if (!allProvidersAvailable())
		{
			LOG.info("gps", "Provider doesn't allow to record the fix..");
			return false;
		}
		else
		{
			boolean valid = (point.hasValidPosition() || forceCollection);
			// While the first fix is still being retried, invalid fixes are dropped without being
			// stored. A forced collection counts as valid here.
			if (needsRetry && !valid && !firstGpsSent && GPStotalWaitTime < retryWindowMillis())
			{
				// still retrying for the first fix
				LOG.info("gps", " Not to save all the retry fixes ");
				return false;
			}
			else
			{
				// An invalid fix is stored only when its status differs from the last one, or when
				// error upload is enabled. This keeps a run of repeated errors to a single record.
				if (point.hasValidPosition()
				        || point.getInt("STATUS_CODE") != lastStatus
				        || UserSettings.getBoolean("device.upload.gps.error", false))
				{
					LOG.info("gps", "recordGpsFix: recording valid="
					        + point.hasValidPosition() + " status="
					        + point.getInt("STATUS_CODE") + " laststatus=" + lastStatus);
					
					if (point.hasValidPosition())
					{
						validateFix(point);
					}
					ServiceManager.getInstance().getPollingService().insertRecord(point);
				}
				else
				{
					LOG.info("gps", "recordGpsFix: Not recording fix");
					createRecord = false;
				}
			}
		}
		
		// condition indicating first fix should send
		if (!firstGpsSent && point.hasValidPosition())
		{
			LOG.info("gps", "recordGpsFix: sending GPS, reason=first valid point on startup");
			firstGpsSent = true;
			sendGps = true;
		}
		
		int pointsInStore = savedFixCount();
		int targetPoints = getMinFixesPerDatagram();
		LOG.debug("gps", "recordGpsFix: send GPS? Has " + pointsInStore + ", needs "
		        + targetPoints);
		// Minimum points achieved condition for sending GPS
		if (pointsInStore >= targetPoints)
		{
			LOG.info("gps", "recordGpsFix: sending GPS, reason=achieved minimum points to queueTask");
			sendGps = true;
		}
		
		// Condition indicating forced sending of GPS upload / queueTask
		if (forceCollection)
		{
			LOG.info("gps", "recordGpsFix: sending GPS, reason=force collection flag true");
			forceCollection = false;
			sendGps = true;
		}
		
		// Condition indicating if two continuous points are bad
		if (hasTwoConsecutiveBadPoints(point)
		        && !UserSettings.getBoolean("device.upload.gps.error", false))
		{
			LOG.info("gps", "recordGpsFix: sending GPS, reason=two consecutive bad points");
			sendGps = true;
		}
		
		// initiate upload
		if (sendGps)
		{
			uploadSavedFixes();
		} // Reasons to not send GPS
		else
		{
			if (!ApplicationController.getInstance().getSession().isLoggedIn())
			{
				LOG.info("gps", "recordGpsFix: Not sending GPS because user is not authenticated");
			}
			else
			{
				LOG.info("gps", "recordGpsFix: Not sending GPS");
			}
		}
		// This must run last, so the next call compares against this fix.
		lastStatus = point.getInt("STATUS_CODE");
		return createRecord;
	}
	
	public void setProviderActive(boolean active)
	{
		GpsSamplingProvider provider = getActiveProvider();
		if (provider != null)
		{
			provider.onEnabledChanged(active);
		}
	}
	
	public void removeListener(FixListener listener)
	{
		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * set current mode of collection
	 * 
	 * @param mode
	 *            The new mode to set
	 */
	public void setMode(
	                    int mode)
	{
		this.mode = mode;
	}
	
	public void setConsent(
	                       ConsentState consent)
	{
		this.consent = consent;
	}
	
	/**
	 * Makes the consent request to the active GPS provider.
	 */
	public void requestConsent(int version)
	{
		// Send the consent request only if not already requested.
		if (consent == ConsentState.CONSENT_NOT_REQUESTED)
		{
			setProviderEvent(version, true);
			setConsent(ConsentState.CONSENT_REQUESTED);
		}
	}
	
	/**
	 * Clears the unsaved trip miles
	 */
	public void resetTripMiles()
	{
		TripSession.clearUnsavedGpsMiles();
		tripMiles = 0.0;
	}
	
	/**
	 * Tells the providers that collection is enabled or not (an enabled provider drops its
	 * pending consent prompt) and requests a collection when enabled
	 */
	public void setEnabled(boolean enabled)
	{
		for (int i = 0; primaryProviders != null && i < primaryProviders.length; i++)
		{
			if (primaryProviders[i] != null)
			{
				primaryProviders[i].onEnabledChanged(enabled);
			}
		}
		if (enabled)
		{
			requestCollection();
		}
	}
	
	/**
	 * The vehicle pairing changed: a collection is requested so the providers' pairing check is
	 * read again at once
	 */
	public void pendingReload()
	{
		requestCollection();
	}
	
	/**
	 * Holds off collection: the next one waits a full collection interval from now
	 */
	public void pause()
	{
		this.nextWakeTime = System.currentTimeMillis() + (getCollectionInterval() * 1000L);
	}
	
	public void forceGpsCollection()
	{
		LOG.debug("gps", "Forcing GPS Collection");
		this.uploadPending = false;
		forcedGpsPoint = true;
		wakeUp();
	}
	
	/**
	 * Returns the last valid fix while it is fresh enough, otherwise acquires
	 * a new one from the providers
	 */
	public synchronized GpsFix getFix()
	{
		// Reuse of the last fix is allowed only when the interval, less 10 s, is longer than the
		// maximum age. With the defaults, 120000 - 10000 = 110000 ms is more than 15000 ms, so a
		// valid fix up to 15 s old is returned instead of querying the providers.
		boolean isIntervalGreaterThanMAXAGE = ((getCollectionInterval() * 1000) - 10000) > (UserSettings
		        .getInt("device.gps.age", 15) * 1000);
		if (lastFix != null
		        && lastFix.hasValidPosition()
		        && lastFix.getAgeMillis() <= (UserSettings.getInt(
		                "device.gps.age",
		                15) * 1000) && isIntervalGreaterThanMAXAGE)
		{
			LOG.info("gps", "Returning Last Valid fix as it is not too old. Fix age is : "
			        + lastFix.getAgeMillis());
			notifyListeners(
			        lastFix.getStatusCode(),
			        lastFix.getStatusMessage(),
			        uploadPending,
			        false);
			return this.lastFix;
		}
		else
		{
			LOG.debug("gps", "getting fix from provider list");
			// Attempt to get a fix from our provider list
			GpsFix gpsFix = getFixFromProviders(primaryProviders, 150);
			// Get coarse fix from network location providers
			if (gpsFix == null)
			{
				LOG.debug("gps", "attempting to get coarse fix");
				gpsFix = getCoarseFix();
			}
			if (gpsFix != null)
			{
				if (DeviceProperties.getInstance().getBoolean("gps.use.system.time", false))
				{
					gpsFix.setObject("TIME_STAMP", new Date(System.currentTimeMillis()));
				}
				final double actualAccuracy = gpsFix.getDouble("HORIZONTAL_ACCURACY");
				LOG.debug("gps", "GPS point has bad accuracy value : " + Double.isNaN(actualAccuracy));
				// An accuracy outside the open range 0 to 150, or NaN, is replaced by the device
				// default only when that default is set and positive. Otherwise the value is kept
				// and left for doWork() to judge.
				if (actualAccuracy <= 0 || actualAccuracy >= 150 || Double.isNaN(actualAccuracy))
				{
					LOG.debug("gps", "GPS point has bad accuracy value of " + actualAccuracy);
					int accuracy = DeviceProperties.getInstance().getInt("gps.default.accuracy", -1);
					if (accuracy != -1)
					{
						if (accuracy > 0)
						{
							LOG.debug("gps", "Using default accuracy value of "
							        + accuracy + " from device properties");
							gpsFix.setDouble("HORIZONTAL_ACCURACY", accuracy);
						}
					}
				}
				else
				{
					LOG.debug("gps", "fix accuracy fall within acceptable parameters: " + actualAccuracy);
				}
			}
			if (gpsFix == null)
			{
				LOG.debug("gps", "returning UNAVAILABLE gpsFix from GpsService.getFix");
				// The caller always gets a non-null fix; a -1 status fix stands in when nothing
				// was acquired.
				gpsFix = new GpsFix(-1, System.currentTimeMillis());
			}
			LOG.debug("gps", "returning "
			        + gpsFix + "from GpsService.getFix");
			return gpsFix;
		}
	}
	
	public double getTripMiles()
	{
		return tripMiles;
	}
	
	public static int savedFixCount()
	{
		return ServiceManager.getInstance().getPollingService().count(
		        GpsFix.schema);
	}
	
	/**
	 * Try to acquire a "coarse" fix from a network location provider
	 * 
	 * @return If successful, returns a GpsFix. Otherwise, returns null.
	 */
	public synchronized GpsFix getCoarseFix()
	{
		GpsFix gpsFix;
		gpsFix = getFixFromProviders(this.secondaryProviders, 450);
		if (gpsFix != null)
		{
			if (gpsFix.getStatusCode() == -4)
			{
				gpsFix.setObject("STATUS_MESSAGE", "networklocation.restricted.error.msg");
			}
		}
		return gpsFix;
	}
	
	/**
	 * Adds a class which we notify for new fixes
	 * 
	 * @param newListener
	 */
	public void addListener(FixListener newListener)
	{
		if (newListener != null)
		{
			if (listeners == null)
			{
				listeners = new SortableList();
			}
			
			listeners.add(newListener);
		}
	}
	
	/**
	 * sets the forceCollection flag to true. This means the collection process
	 * instantly executes once
	 */
	public void forceCollection()
	{
		forceCollectionKeepingUpload(false);
	}
	
	/**
	 * sets the forceCollection flag to true. This means the collection process
	 * instantly executes once keeping the upload state as it is
	 */
	public void forceCollectionKeepingUpload(boolean pendingUpload)
	{
		LOG.debug("gps", "Forcing GPS Collection");
		// This stores the caller's pending-upload state, which is reported to the listeners on the
		// next notification.
		this.uploadPending = pendingUpload;
		this.forceCollection = true;
		wakeUp();
	}
	
	/**
	 * Flushes the saved fixes if any are stored
	 */
	
	public void uploadSavedFixes()
	{
		LOG.info("gps", "UploadGpsFixes numberOfSavedFixes=" + savedFixCount());
		// The force flag is cleared only when something was flushed. With an empty store, a forced
		// collection stays pending.
		if (savedFixCount() > 0)
		{
			ServiceManager.getInstance().getGpsService().forceSync();
			this.forceCollection = false;
		}
	}
	
	/**
	 * invoke the GPS provider with the START_REQUEST event so that it may be
	 * started early by providers that require that level of interaction
	 */
	public void notifyProvidersStart()
	{
		if (primaryProviders != null)
		{
			if (needsConsent())
			{
				for (int i = 0; i < primaryProviders.length; i++)
				{
					// Every primary entry is dereferenced without a null check.
					primaryProviders[i].requestFix(TimecardActionManager.getInstance()
					        .getNextStartTime().getTime(),
					        103);
				}
			}
		}
	}
	
	public void setProviderEvent(int version, boolean value)
	{
		if (primaryProviders != null)
		{
			if (needsConsent())
			{
				// The event goes only to an available primary provider, if there is one.
				GpsSamplingProvider active = getActiveProvider();
				if (active != null)
				{
					active.onGpsStatusChanged2(version, value);
				}
			}
		}
	}
	
	/**
	 * @return true if this is a good service to include when choosing a status
	 *         message to display
	 */
	@Override
	public boolean isStatusReportable()
	{
		return UserSettings.getBoolean("show.gps.status", true);
	}
	
	/**
	 * Starts the service and its providers and requests an initial collection
	 */
	@Override
	public void start()
	{
		super.start();
		
		// Secondary providers start before primary ones. startProviders() also records whether any
		// provider needs retries.
		startProviders(secondaryProviders);
		
		startProviders(primaryProviders);
		// Consent is reset on every start, so requestConsent() will send its request again.
		setConsent(ConsentState.CONSENT_NOT_REQUESTED);
		
		setProviderEvent(EventId.OOH_START_REQUEST_EVENT_ID.getEventId(), true);
		
		forceCollection();
		
		ServiceManager.getInstance().getGpsStitchService().wakeUp();
		notifyProvidersStart();
		
		if (TripSession.isTripStarted())
		{
			String miles = TripSession.getUnsavedGpsMiles("");
			// Unsaved trip miles are restored from the session. A blank value counts as 0.
			tripMiles = miles.trim().equalsIgnoreCase("") ? 0 : Double.parseDouble(miles);
			LOG.debug("gps", "START miles " + tripMiles);
		}
	}
	
	/**
	 * Stops the service and its providers
	 */
	@Override
	public void stop()
	{
		super.stop();
		// Providers are stopped in the same order they were started, and tripMiles is kept so that
		// start() can use it again.
		stopProviders(secondaryProviders);
		stopProviders(primaryProviders);
		LOG.debug("gps", "STOP miles " + tripMiles);
	}
	
	/**
	 * Returns how long to wait before the next collection
	 */
	@Override
	protected long getWaitTime()
	{
		// A collection requested while the status is 3 is served about one second after the next
		// wait begins. The flag is cleared here, so it acts only once.
		if (forceCollect)
		{
			forceCollect = false;
			return 1000;
		}
		else
		{
			long waitTime = 0;
			
			long currentTime = System.currentTimeMillis();
			long idleTime = 0;
			// This is measured against the wake time set at the start of doWork(). The interval
			// therefore counts from the start of the last cycle, not its end. It can be zero or
			// negative when a cycle ran longer than the interval.
			waitTime = this.nextWakeTime - currentTime;
			idleTime = waitTime;
			if (needsRetry && !firstGpsSent && (GPStotalWaitTime < this.retryWindowMillis()))
			{
				LOG.info("gps", " Not found the first fix .... GPSretryCount is : "
				        + GPSretryCount);
				GPStotalWaitTime = GPStotalWaitTime + (10 * 1000L * GPSretryCount++);
				LOG.info("gps", " Retrying ......");
				return GPStotalWaitTime;
			}
			LOG.info("gps", " GPS idle time is : " + idleTime);
			
			return waitTime;
		}
	}
	
	@Override
	protected void doWork()
	{
		final long startTime = System.currentTimeMillis();
		LOG.debug("gps", "work: called");
		// reset the timer
		this.nextWakeTime = System.currentTimeMillis() + (getCollectionInterval() * 1000);
		// Assign the gps status properly as per the reason
		String blockReason = getBlockReason();
		if (blockReason != null)
		{
			LOG.info("gps", "Not Collecting GPS: " + blockReason);
			// A consent block is reported with code 117 and is not logged as a fix. Every other
			// block reason is logged as a status-1 dummy fix.
			if (blockReason.equals("gps.blocked"))
			{
				notifyListeners(117, blockReason, uploadPending, false);
			}
			else
			{
				GpsFix dummy = new GpsFix(1, blockReason, System
				        .currentTimeMillis());
				Logger.logFixReceived(startTime, dummy);
				notifyListeners(1, blockReason, uploadPending, false);
			}
			
			return; // Any settings actively preventing collection kill this thread
		}
		
		GpsFix pingPoint = getFix();
		this.forcedGpsPoint = false;
		if (pingPoint != null && pingPoint.hasValidPosition())
		{
			// A fix is accepted only when its accuracy is at least 0 and below the limit, 100 by
			// default. Anything else is marked 116 and kept as the rejected fix.
			if ((pingPoint.getHorizontalAccuracy() >= 0)
			        && (pingPoint.getHorizontalAccuracy() < UserSettings.getInt(
			                "device.gps.max.accuracy",
			                100)))
			{
				pingPoint.setInt("STATUS_CODE", 0);
			}
			else
			{
				pingPoint.setInt("STATUS_CODE", 116);
				rejectedFix = pingPoint;
			}
			LOG.debug("gps", " Fix is valid and not null, >>Accuracy<< : "
			        + pingPoint.getHorizontalAccuracy() + "  >>Latitude<<  : "
			        + pingPoint.getLatitude() + "   >>Longitude<<  : "
			        + pingPoint.getLongitude());
		}
		if (pingPoint == null)
		{
			Logger.logFixReceived(startTime, new GpsFix(
			        1,
			        "No GPS Point collected! YOU SHOULD NEVER SEE THIS",
			        System.currentTimeMillis()));
			notifyListeners(-1, null, uploadPending, false);
			throw new ServiceException("No GPS point collected!  YOU SHOULD NEVER SEE THIS");
		}
		else
		{
			LOG.info("gps", "Received "
			        + (pingPoint.hasValidPosition() ? "valid" : "invalid")
			        + " GPS point: " + pingPoint);
			
			// Record the fix first before doing anything with it!
			boolean recorded = recordFix(pingPoint);
			// recordFix() can change STATUS_CODE: validateFix() sets it to -1 for a speed outlier.
			// The code is therefore read again here rather than taken from the accuracy check
			// above.
			if (pingPoint.getInt("STATUS_CODE") == 116)
			{
				Logger.logFixReceived(startTime, pingPoint);
				notifyListeners(
				        pingPoint.getStatusCode(),
				        pingPoint.getStatusMessage(),
				        uploadPending,
				        recorded);
				throw new ServiceException("GPS accuracy is beyond the specified limit..."
				        + pingPoint.getHorizontalAccuracy());
			}
			else if (pingPoint.getInt("STATUS_CODE") != 0)
			{
				Logger.logFixReceived(startTime, pingPoint);
				notifyListeners(
				        pingPoint.getStatusCode(),
				        pingPoint.getStatusMessage(),
				        uploadPending,
				        recorded);
				throw new ServiceException("Invalid GPS point collected.");
			}
			else
			{
				// Only fixes with status 0 become the last fix. That means getFix() can reuse only
				// an accepted fix.
				this.lastFix = pingPoint;
				this.rejectedFix = null;
				// Notify external listeners
				if (fixCallback != null)
				{
					fixCallback.onFix(pingPoint);
				}
				// Update the listeners with the fix
				notifyListeners(
				        pingPoint.getStatusCode(),
				        pingPoint.getStatusMessage(),
				        uploadPending,
				        recorded);
				
				Logger.logFixReceived(startTime, pingPoint);
			}
		}
	}
	
	public interface FixListener
	{
		public void onFix(
		                  int fixCode,
		                  String message,
		                  boolean uploadPending);
	}
}
