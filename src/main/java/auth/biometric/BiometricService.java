/*
 * setBiometricEnabled only records a pending choice, which isBiometricEnabled reports before the
 * stored setting. flush writes that choice and removes "upw" whenever login is not both available
 * and enabled, which makes isReady false. lastChoice is loaded from the saved setting at
 * construction and is kept across flush.
 */
package auth.biometric;

import app.di.Service;
import app.util.UserSettings;

/**
 * Fingerprint login (ServiceManager.getCacheService()). The user's choice to log in with a
 * fingerprint is kept in setting "biometric.enabled"; while it is on (and a sensor is there) the
 * password hash of the last login is kept under "upw" so the fingerprint can stand for it.
 * A choice made on the login screen is held until flush() saves it.
 */
public class BiometricService extends Service {

    static final String ENABLED_KEY = "biometric.enabled";

    private final BiometricProvider provider;
    /**
     * Null means there is no unsaved choice; a non-null value overrides the stored setting until
     * flush.
     */
    private Boolean pendingChoice;
    /**
     * Unlike pendingChoice, flush does not clear it.
     */
    private boolean lastChoice;

    public BiometricService(BiometricProvider provider) {
        super("Biometric");
        this.provider = provider;
        this.lastChoice = UserSettings.getBoolean(ENABLED_KEY, false);
    }

    @Override
    public void start() {
        super.start();
        setStatus(STATUS_IDLE);
    }

    @Override
    public void stop() {
        super.stop();
        setStatus(STATUS_STOPPED);
    }

    /**
     * A sensor with an enrolled fingerprint is there.
     */
    public boolean isBiometricAvailable() {
        // A null provider counts as no sensor, which makes isCached and isReady false.
        return provider != null && provider.isAvailable();
    }

    /**
     * The user's choice, including one not yet saved.
     */
    public boolean isBiometricEnabled() {
        return pendingChoice != null ? pendingChoice.booleanValue() : UserSettings.getBoolean(ENABLED_KEY, false);
    }

    public void setBiometricEnabled(boolean enabled) {
        pendingChoice = Boolean.valueOf(enabled);
        lastChoice = enabled;
    }

    /**
     * The last choice made on the login screen (kept while an error sends the user back to it).
     */
    public boolean getLastBiometricChoice() {
        return lastChoice;
    }

    /**
     * Fingerprint login is on, so the password hash is kept.
     */
    public boolean isCached() {
        return isBiometricAvailable() && isBiometricEnabled();
    }

    /**
     * Fingerprint login can run now: it is on and a password hash is kept.
     */
    public boolean isReady() {
        // Checks only that a value is stored under "upw", not what it holds.
        return isCached() && UserSettings.getString("upw") != null;
    }

    /**
     * A choice waits to be saved.
     */
    public boolean isDirty() {
        return pendingChoice != null;
    }

    /**
     * Saves the pending choice; turning fingerprint login off drops the kept password hash.
     */
    public void flush() {
        if (pendingChoice != null) {
            UserSettings.setBoolean(ENABLED_KEY, pendingChoice.booleanValue());
            pendingChoice = null;
        }
        // Runs even when nothing was pending, so a sensor that has gone away also drops the kept
        // hash on the next flush.
        if (!isCached()) {
            UserSettings.removeSetting("upw");
        }
    }
}
