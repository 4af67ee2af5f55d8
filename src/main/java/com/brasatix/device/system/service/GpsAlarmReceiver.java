/*
 * On each GPS alarm, holds a partial wake lock while waking the GpsCollector from
 * ServiceManager.getGpsPollingService(), if it exists and is active. The lock is then released. It
 * is kept in a static field between acquire and release.
 */
package com.brasatix.device.system.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import app.di.ServiceManager;
import app.gps.GpsCollector;

public class GpsAlarmReceiver extends BroadcastReceiver
{
	private static PowerManager.WakeLock wakeLock = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("XORA/GpsAlarmReceiver", "Wake-up alarm broadcast received for GPS service");

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if(pm != null)
		{
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.brasatix:device.system.service.GpsAlarmReceiver");
			// This lock has no timeout, so the release below is the only thing that frees it;
			// wakeUp runs while it is held.
			wakeLock.acquire();
		}

		ServiceManager manager = ServiceManager.getInstance();
		GpsCollector gpsCollector = manager.getGpsPollingService();

		if(gpsCollector != null)
		{
			if(gpsCollector.isActive())
			{
				Log.d("XORA/GpsAlarmReceiver", "Waking up GPS service");

				gpsCollector.wakeUp();
			}
		}

		// Nulling after release lets the next alarm build a new lock.
		if(wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
			wakeLock = null;
		}
	}
}
