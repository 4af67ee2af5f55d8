/*
 * Supplies network checks and HTTP connections to the rest of the app. isNetworkAvailable asks the
 * connectivity service whether an active network is connected or connecting, and openConnection
 * returns an AndroidHttpConnection already opened on the given URL.
 */
package app.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brasatix.device.BackgroundService;
import com.brasatix.device.NativeActivity;

import java.io.IOException;

public class ConnectionFactory implements NetworkAdapter {

    @Override
    public boolean isNetworkAvailable() {
        // The activity instance is preferred as the context, and the background service's context
        // is used when no activity instance is set.
        Context appContext = NativeActivity.instance;
        if (appContext == null) {
            appContext = BackgroundService.appContext;
        }

        ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (null !=netInfo && netInfo.isConnectedOrConnecting()) {
           return true;
        } else
            return false;

    }

    @Override
    public HttpConnection openConnection(final String messageUrl) throws IOException {
        AndroidHttpConnection httpConnection = new AndroidHttpConnection();
        httpConnection.open(messageUrl);
        return httpConnection;
    }

    @Override
    public void setTimeout(long timeout) {}

}
