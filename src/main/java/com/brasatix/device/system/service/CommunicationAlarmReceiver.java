/*
 * On each communication alarm, wakes the CommunicationService returned by
 * ServiceManager.getGpsService(). It does this only when that service exists and reports itself
 * active; otherwise the broadcast is ignored.
 */
package com.brasatix.device.system.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.comm.CommunicationService;
import app.di.ServiceManager;

public class CommunicationAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("XORA/CommunicationAlarmReceiver", "Wake-up alarm broadcast received for communication service");

		ServiceManager manager = ServiceManager.getInstance();
		CommunicationService communicationService = manager.getGpsService();

		if(communicationService != null)
		{
			if(communicationService.isActive())
			{
				Log.d("XORA/CommunicationAlarmReceiver", "Waking up communication service");

				communicationService.wakeUp();
			}
		}
	}
}
