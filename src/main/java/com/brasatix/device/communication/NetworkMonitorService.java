/*
 * Unbound Android service that registers a ConnectivityManager callback for Wi-Fi and cellular
 * networks when created and unregisters it when destroyed. When a matching network becomes
 * available and the communication service reports a network with retries pending, it resets the
 * error count and forces an immediate connection; a lost network is only logged.
 */
package com.brasatix.device.communication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;

import app.comm.CommunicationService;

import app.gps.GpsConsentProvider;

import app.di.ServiceManager;

public class NetworkMonitorService extends Service {
	
	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service runs only through start and stop.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Both transport types in one request, so the callback fires for either Wi-Fi or cellular.
		NetworkRequest networkRequest = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
				.build();
		
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				CommunicationService gps = ServiceManager.getInstance().getGpsService();
				// Same gate as the broadcast receiver: nothing is forced unless a network is
				// reported and retries are pending.
				if (gps != null && gps.isNetworkAvailable() && gps.getRetryCount() > 0) {
					GpsConsentProvider.log.info("NativeGpsProvider", "Device came back to network.. Forcing Sync..");
					gps.resetErrorCount();
					gps.connectNow();
				}
			}
			
			@Override
			public void onLost(Network network) {
				GpsConsentProvider.log.info("NativeGpsProvider", "Network lost...");
			}
		};
		
		// Without a ConnectivityManager, registration is skipped; onDestroy checks the same field,
		// so unregister runs only after a registration.
		if (connectivityManager != null) {
			connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connectivityManager != null) {
			connectivityManager.unregisterNetworkCallback(networkCallback);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not recreate the service after killing it, so the
		// callback stays off until the service is started again.
		return START_NOT_STICKY;
	}
}
