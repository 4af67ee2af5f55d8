/*
 * Reports availability through the platform BiometricManager and accepts weak biometrics, which
 * include fingerprint sensors.
 */
package auth.biometric;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;

/**
 * The platform's biometric sensor (android.hardware.biometrics.BiometricManager).
 */
public class FingerprintProvider implements BiometricProvider {

    private final Context context;

    public FingerprintProvider(Context context) {
        // The application context is kept when there is one, so holding it does not keep an
        // activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean isAvailable() {
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        // Any result other than success, such as no hardware or nothing enrolled, counts as
        // unavailable.
        return manager != null
                && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
