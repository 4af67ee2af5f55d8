/*
 * Describes the worker using the device: work id, PIN, names, company and password expiry, loaded
 * from or saved to activation.* settings, plus a verified flag that is held only in memory and so
 * is false after each load. The no-argument constructor reads the stored user, the field
 * constructor builds one from server data with null strings turned into empty ones, and the PIN
 * constructor builds a blank user holding only a PIN. clear and forceLogin remove the stored user;
 * location, city and state are read from settings on each call.
 */
package app.activation;

import app.resources.TextResources;
import app.util.UserSettings;

import com.brasatix.device.ApplicationController;

public class ActivationUser {

    private int workId = 0;
    private String pin = null;
    private String firstName = null;
    private String lastName = null;
    private String preferredName = null;
    private int companyId = 0;
    private String companyName = null;
    private String passwordExpiryDate = null;
    private boolean verified = false;

    public ActivationUser() {
        workId = UserSettings.getInt("activation.user.workid", 0);
        pin = UserSettings.getString("activation.user.pin");
        firstName = UserSettings.getString("activation.user.first.name");
        lastName = UserSettings.getString("activation.user.last.name");
        preferredName = UserSettings.getString("activation.user.pref.name");
        companyId = UserSettings.getInt("activation.user.company.id", 0);
        companyName = UserSettings.getString("activation.user.company.name");
        passwordExpiryDate = UserSettings.getString("activation.passwordExpiryDate");
    }

    public ActivationUser(int id, String pin, String first, String last, String preferred, int company, String companyName, String passwordExpiryDate) {
        workId = id;
        this.pin = pin;
        // Only the PIN may stay null; every other string becomes "", so save never writes null for
        // them.
        firstName = first == null ? "" : first;
        lastName = last == null ? "" : last;
        preferredName = preferred == null ? "" : preferred;
        companyId = company;
        this.companyName = companyName == null ? "" : companyName;
        this.passwordExpiryDate = passwordExpiryDate == null ? "" : passwordExpiryDate;
    }

    public ActivationUser(String pin) {
        workId = 0;
        this.pin = pin;
        firstName = "";
        lastName = "";
        preferredName = "";
        companyId = 0;
        companyName = "";
        this.passwordExpiryDate = "";
    }

    /**
     * Removes every stored user key and resets the in-memory fields other than companyId and
     * companyName.
     */
    public void clear() {
        UserSettings.removeSetting("activation.user.workid");
        UserSettings.removeSetting("activation.user.pin");
        UserSettings.removeSetting("activation.user.first.name");
        UserSettings.removeSetting("activation.user.last.name");
        UserSettings.removeSetting("activation.user.pref.name");
        UserSettings.removeSetting("activation.user.company.id");
        UserSettings.removeSetting("activation.user.company.name");
        // ActivationInfo saves and loads this same key, so clearing the user also clears the
        // device record's expiry date.
        UserSettings.removeSetting("activation.passwordExpiryDate");
        workId = 0;
        pin = null;
        firstName = null;
        lastName = null;
        preferredName = null;
        passwordExpiryDate = null;
    }

    /**
     * Clear the current pin and the stored pin setting.
     */
    public void clearPin() {
        setPin(null);
        UserSettings.setString("activation.user.pin", "");
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getPin() {
        return pin;
    }

    public String getPasswordExpiryDate() {
        return passwordExpiryDate;
    }

    public String getFirstName() {
        return firstName;
    }

    public int getWorkId() {
        return workId;
    }

    /**
     * Base of the ids of the trips this user records: the work id kept within 30 bits, so a
     * 30-bit random offset added to it stays a positive int.
     */
    public int getTripIdBase() {
        // For example a work id of -1, all bits set, gives 1073741823, and 5 stays 5.
        return workId & 0x3FFFFFFF;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPreferredName() {
        return preferredName;
    }

    public boolean hasPin() {
        return pin != null;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * A login of this user succeeded in this run of the app.
     */
    public boolean isLoggedIn() {
        return verified;
    }

    /**
     * A user is stored: a PIN is known, logged in this run or not.
     */
    public boolean isActive() {
        // Unlike hasPin, an empty PIN counts as inactive, so the empty string clearPin stores also
        // reads as inactive.
        return pin != null && pin.length() > 0;
    }

    /**
     * Makes the user log in again: the stored user is cleared and the app takes the same path as
     * a server-forced login (MDM2).
     */
    public void forceLogin() {
        // Stored settings and fields are cleared and verification is dropped before recordExit is
        // called with the invalid-PIN label key and the force-login message.
        clear();
        verified = false;
        ApplicationController.getInstance().recordExit(false, "login.invalidpin.label", TextResources.getInstance().getText("login.force.message"));
    }

    public void save() {
        // workId and companyId are written as longs and read back with getInt by the no-argument
        // constructor.
        UserSettings.setLong("activation.user.workid", workId);
        UserSettings.setString("activation.user.pin", pin);
        UserSettings.setString("activation.user.first.name", firstName);
        UserSettings.setString("activation.user.last.name", lastName);
        UserSettings.setString("activation.user.pref.name", preferredName);
        UserSettings.setLong("activation.user.company.id", companyId);
        UserSettings.setString("activation.user.company.name", companyName);
        UserSettings.setString("activation.passwordExpiryDate", passwordExpiryDate);
    }

    public void savePasswordExpiry() {
        // Writes only the expiry date and leaves the other stored fields unchanged.
        UserSettings.setString("activation.passwordExpiryDate", passwordExpiryDate);
    }

    public void setVerified(boolean v) {
        verified = v;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPasswordExpiryDate(String passwordExpiryDate) {
        this.passwordExpiryDate = passwordExpiryDate;
    }

    public void setWorkId(int workId) {
        this.workId = workId;
    }

    /**
     * The worker's location, city and state shown on the timesheet: user settings the server sends
     * under the activation.user.* keys.
     */
    public String getLocation() {
        // Unlike city and state, location has no "" default.
        return UserSettings.getString("activation.user.location");
    }

    public String getCity() {
        return UserSettings.getStringOrDefault("activation.user.city", "");
    }

    public String getState() {
        return UserSettings.getStringOrDefault("activation.user.state", "");
    }
}
