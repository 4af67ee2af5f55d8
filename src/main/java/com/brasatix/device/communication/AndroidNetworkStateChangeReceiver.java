/*
 * Android broadcast receiver that, on connectivity or Wi-Fi network-state broadcasts, forces the
 * communication service to reconnect once the network is back and retries are pending. Other
 * actions are only logged, and any exception during handling is caught and logged.
 */
package com.brasatix.device.communication;

import app.util.FileLogger;
import app.util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import app.comm.CommunicationService;

import app.di.ServiceManager;

@Deprecated
public class AndroidNetworkStateChangeReceiver extends BroadcastReceiver {
    private final static Logger log = Logger
            .getLogger("NetworkIO");

    @Override
    public void onReceive(Context context, Intent intent) {

        /* To ensure the logger has a provider for logging. */
        if (!Logger.isProviderSet()) {
            Logger.setProvider(new FileLogger());
        }

        log.info("AndroidNetworkStateChangeReceiver", "Got an Intent"
                + intent.getAction());
        // The log line above already concatenated the action, so a null action prints as "null"
        // before this early return.
        if (intent.getAction() == null) {
            log.info("AndroidNetworkStateChangeReceiver",
                    "Intent is Null or Intent received with null Action");
            return;
        }
        try {
            if (ConnectivityManager.CONNECTIVITY_ACTION
                    .equals(intent.getAction())
                    || WifiManager.NETWORK_STATE_CHANGED_ACTION
                            .equals(intent.getAction())) {
                
                CommunicationService gps = ServiceManager.getInstance().getGpsService();
                
                // Only acts when the service has a pending retry count; the error count is reset
                // before connectNow, so the forced attempt starts from a cleared error state.
                if (gps != null && gps.isNetworkAvailable() && gps.getRetryCount() > 0) {
                    log
                            .info("AndroidNetworkStateChangeReceiver",
                                    "Device came back to network.. Forcing Sync..");
                    gps.resetErrorCount();
                    gps.connectNow();
                    
                }
            } else {
                log.info("AndroidNetworkStateChangeReceiver",
                        "Unknown Action : " + intent.getAction());
            }
        } catch (Exception e) {
            log.errorWithThrowable("AndroidNetworkStateChangeReceiver",
                            "Error while parsing the network state change intent.",
                            e);
        }
    }
}
