package auth.biometric;

/**
 * A fingerprint sensor the app can log in with.
 */
public interface BiometricProvider {

    /**
     * True when the sensor is there and a fingerprint is enrolled.
     */
    boolean isAvailable();
}
