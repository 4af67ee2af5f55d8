/*
 * Registers itself for the scan broadcast when LocationService starts it, and forwards each
 * broadcast's data string to that service until stopped. It always reports itself available, so
 * the service starts it on every device.
 */
package scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.brasatix.device.BackgroundService;

import location.LocationProvider;
import location.LocationService;

/**
 * The device's built-in barcode scanner, which reports each scan as a broadcast (action ACTION,
 * the data in extra EXTRA_DATA), as the scanner apps of rugged devices do.
 */
public class ScanResultHandler extends BroadcastReceiver implements LocationProvider {

    public static final String ACTION = "com.brasatix.ffm.SCAN";
    public static final String EXTRA_DATA = "data";

    private final Context context;
    private LocationService service;

    private ScanResultHandler(Context context) {
        this.context = context;
    }

    /**
     * The scanner of this device, or null when the app has no context yet.
     */
    public static ScanResultHandler create() {
        Context c = BackgroundService.appContext;
        // The application context is kept, so the registration does not hold an activity.
        return c == null ? null : new ScanResultHandler(c.getApplicationContext());
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void start(LocationService service) {
        this.service = service;
        IntentFilter filter = new IntentFilter(ACTION);
        // From API 33 an export flag is passed; the receiver is exported because the broadcasts
        // come from the scanner's own app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void stop() {
        // Only a started handler unregisters, since unregistering a receiver that was never
        // registered throws. The service is cleared first, so late broadcasts are ignored.
        if (service != null) {
            service = null;
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationService s = service;
        if (s != null && intent != null) {
            // A missing extra yields null, which onScanResult drops.
            s.onScanResult(intent.getStringExtra(EXTRA_DATA));
        }
    }
}
