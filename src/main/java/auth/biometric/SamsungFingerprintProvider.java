/*
 * Finds a usable fingerprint sensor through the deprecated FingerprintManager, but only after the
 * vendor check and the fingerprint feature check pass. Missing hardware, no enrolled fingerprint
 * or a security error all count as unavailable.
 */
package auth.biometric;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.samsung.android.sdk.SsdkVendorCheck;

/**
 * The fingerprint sensor of older Samsung devices, which report it through the fingerprint
 * feature rather than the biometric manager.
 */
public class SamsungFingerprintProvider implements BiometricProvider {

    private final Context context;

    public SamsungFingerprintProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean isAvailable() {
        // The cheap device and feature checks run first, so FingerprintManager is asked only when
        // a sensor can exist.
        if (!SsdkVendorCheck.isSamsungDevice()
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return false;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        try {
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }
}
