/*
 * Starts every present provider with itself as the sink and stops every non-null one, updating its
 * status after each. Scans pass through onScanResult to whichever BarcodeListener was set most
 * recently.
 */
package location;

import android.os.Handler;
import android.os.Looper;

import app.barcode.BarcodeListener;
import app.di.Service;

/**
 * The barcode scanner service. Its providers (some slots may be null) deliver scanned data to
 * onScanResult, which hands it on the main thread to the listener set last (the field or screen
 * that asked for a scan).
 */
public class LocationService extends Service {

    private final LocationProvider[] providers;
    private BarcodeListener barcodeListener;

    public LocationService(LocationProvider[] providers) {
        super("Scanner");
        this.providers = providers;
    }

    @Override
    public void start() {
        super.start();
        for (LocationProvider p : providers) {
            if (p != null && p.isAvailable()) {
                p.start(this);
            }
        }
        setStatus(STATUS_IDLE);
    }

    @Override
    public void stop() {
        super.stop();
        for (LocationProvider p : providers) {
            // Providers are stopped whether or not they were available, so each stop must cope
            // with never having been started.
            if (p != null) {
                p.stop();
            }
        }
        setStatus(STATUS_STOPPED);
    }

    /**
     * True when a scanner is present on the device.
     */
    public boolean hasBarcodeScanner() {
        for (LocationProvider p : providers) {
            if (p != null && p.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the service runs, so scans reach a listener.
     */
    public boolean isBarcodeSupported() {
        return isActive();
    }

    public void setBarcodeListener(BarcodeListener listener) {
        this.barcodeListener = listener;
    }

    /**
     * Called by a provider with the data of one scan.
     */
    public void onScanResult(final String data) {
        // The listener is read once into a local. The null check and the later call therefore see
        // the same object, and a listener swapped in afterwards does not change who gets this
        // scan.
        final BarcodeListener listener = barcodeListener;
        if (listener == null || data == null) {
            logger.debug("Scanner", "Scan dropped, nobody is listening");
            return;
        }
        // Posting to the main looper lets providers call from any thread, while listeners always
        // run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcode(data);
            }
        });
    }
}
