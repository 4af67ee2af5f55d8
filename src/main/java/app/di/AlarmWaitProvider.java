package app.di;

import app.util.Logger;
import app.util.UiUtil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.util.Date;

/**
 * Waits on a monitor while an AlarmManager broadcast to targetClass is scheduled for the requested
 * delay, so the wait can end while the device sleeps.
 */
public class AlarmWaitProvider implements WaitProvider{

	private String name;
	private Context context;
	private AlarmManager alarmManager;
	private static final Logger logger = Logger.getLogger("UIInfo");

	/**
	 * Static and volatile, so every provider shares and sees the same wake lock.
	 */
	private static volatile PowerManager.WakeLock wakeLock;
	private PendingIntent pendingIntent;
	private Class targetClass;
	/** This provider's one reference to the shared lock, taken by wakeUp. */
	private boolean holdsWakeLock;



	public AlarmWaitProvider(Context context, String name, Class alarmTargetClass)
	{
		this.context = context;
		this.name = name;
		this.targetClass = alarmTargetClass;
	}


	/**
	 * Synchronized so two callers cannot both create the lock. Because the lock is reference
	 * counted, every acquire needs its own release.
	 */
	private static synchronized PowerManager.WakeLock acquireWakeLock(Context context)
	{
		PowerManager pwr = (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

		if(wakeLock == null) {
			logger.debug("ACME/AndroidThreadedWaitProvider", "Creating wake lock");
			wakeLock = pwr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.acme.alarmtest.AlarmServer");
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;

	}

	@Override
	public void cancel() {
		if(alarmManager != null && pendingIntent != null) {
			logger.debug("ACME/AndroidThreadedWaitProvider", "Canceling alarm for " + name);
			alarmManager.cancel(pendingIntent);
		}
		// Only the reference this provider took is released: releasing a reference-counted lock
		// whose count is already zero throws.
		if(holdsWakeLock)
		{
			logger.debug("ACME/AndroidThreadedWaitProvider", "Releasing wake lock for " + name);
			wakeLock.release();
			holdsWakeLock = false;
		}
	}

	@Override
	public void waitFor(Object o, long milliseconds) throws InterruptedException {

		logger.debug("ACME/AndroidThreadedWaitProvider",
				name + " waiting for " + milliseconds + " milliseconds");
		// A zero or negative delay schedules no alarm, so the caller waits only for an explicit
		// notify.
		if(milliseconds > 0)
		{
			if(alarmManager == null)
			{
				logger.debug("ACME/AndroidThreadedWaitProvider",
						"Creating alarm manager for "+ name);
				alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			}

			// Created once and reused, so a later alarm replaces the earlier one instead of adding
			// another.
			if(pendingIntent == null) {
				logger.debug("ACME/AndroidThreadedWaitProvider",
						"Creating alarm intent for "+ name +" to call class: " + targetClass);
				Intent intentToFire = new Intent(context,
						targetClass);
				int intentFlag = 0;
				// From API 31, a PendingIntent must declare its mutability.
				if (Build.VERSION.SDK_INT >= 31)
					intentFlag = intentFlag | PendingIntent.FLAG_IMMUTABLE;
				pendingIntent = PendingIntent.getBroadcast(context, 0,
						intentToFire, intentFlag);
			}

            logger.debug("ACME/AndroidThreadedWaitProvider",
                    "Setting alarm for "+ name +" to wake up at: " + new Date(System.currentTimeMillis() + milliseconds));
			// Non-tablets use setAlarmClock, which fires at the exact time. Tablets use set with
			// RTC_WAKEUP, whose delivery the system may defer.
			if( !UiUtil.isTablet()) {
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + milliseconds,pendingIntent), pendingIntent);
			}
			else
				alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + milliseconds, pendingIntent);
		}

		// Releases this provider's reference before blocking, so the device may sleep until the
		// alarm fires or wakeUp acquires again.
		if(holdsWakeLock)
		{
			logger.debug("ACME/AndroidThreadedWaitProvider", "Releasing wake lock for " + name);
			wakeLock.release();
			holdsWakeLock = false;
		}

		// wait(0) has no timeout; only notify or notifyAll on o ends it.
		synchronized(o)
		{
			o.wait(0);
		}
	}

	@Override
	public void wakeUp(Object o) {
		if(alarmManager != null && pendingIntent != null) {
			logger.debug("ACME/AndroidThreadedWaitProvider", "Canceling alarm for " + name);
			alarmManager.cancel(pendingIntent);
		}
		logger.debug("ACME/AndroidThreadedWaitProvider", "Acquiring wake lock for "+ name);
		// Keeps the device awake while the woken thread works; waitFor or cancel releases it
		// again. A second wakeUp before that takes no second reference.
		if(!holdsWakeLock)
		{
			acquireWakeLock(context).acquire();
			holdsWakeLock = true;
		}
		synchronized(o)
		{
			logger.debug("ACME/AndroidThreadedWaitProvider", "Notifying " + name + " thread to wake up");
			o.notify();
		}
	}

	@Override
	public void notifyAllWaiters(Object o) {
		synchronized(o)
		{
			logger.debug("ACME/AndroidThreadedWaitProvider", "Notifying " + name + " thread to wake up");
			o.notifyAll();
		}

	}

}
