/*
 * Installs or updates the device security provider through Play services on a background thread
 * and reports the outcome to a listener on the main thread. doInBackground turns each failure into
 * its status code and success into 0. onPostExecute then calls onProviderInstalled for 0, or
 * onProviderInstallFailed with the code and a resolution intent for anything else.
 */
package app.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

final class SilentSignInTask extends AsyncTask<Void, Void, Integer> {

    final Context context;
    final ProviderInstaller.ProviderInstallListener callback;


    SilentSignInTask(Context context, ProviderInstaller.ProviderInstallListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected final  Integer doInBackground(Void[] params) {
        // Both Play services failures end here as a code, so onPostExecute never receives null to
        // unbox.
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException exception) {
            return exception.getConnectionStatusCode();
        } catch (GooglePlayServicesNotAvailableException exception) {
            return exception.errorCode;
        }
        return 0;

    }

    @Override
    protected final void onPostExecute(Integer result) {
        int code = result;
        if (code == 0) {
            callback.onProviderInstalled();
        } else {
            Intent intent = GoogleApiAvailabilityLight.getInstance().getErrorResolutionIntent(context, code, "pi");
            callback.onProviderInstallFailed(code, intent);
        }

    }
}
