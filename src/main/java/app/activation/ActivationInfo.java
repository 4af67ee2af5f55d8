/*
 * Holds the device's activation record and moves it to and from user settings under activation.*
 * keys: the five-argument constructor takes values from an activation response, save writes them,
 * and the no-argument constructor reads them back.
 */
package app.activation;

import app.util.UserSettings;

public class ActivationInfo {
    private int deviceId;
    private String phoneNumber;
    private String serialNumber;
    private long timeStamp;
    private String passwordExpiryDate;

    public ActivationInfo(int deviceId, String phoneNumber, String serialNumber, long timeStamp, String passwordExpiryDate) {
        this.deviceId = deviceId;
        this.phoneNumber = phoneNumber;
        this.serialNumber = serialNumber;
        this.timeStamp = timeStamp;
        this.passwordExpiryDate = passwordExpiryDate;
    }

    /**
     * Loads the stored record; with nothing stored the device id is 0 and the expiry date "0", so
     * isActivated returns false.
     */
    public ActivationInfo() {
        serialNumber = UserSettings.getString("activation.serialNumber");
        phoneNumber = UserSettings.getString("activation.phoneNumber");
        deviceId = UserSettings.getInt("activation.deviceid", 0);
        timeStamp = UserSettings.getLong("activation.timeStamp", 0L);
        this.passwordExpiryDate = UserSettings.getStringOrDefault("activation.passwordExpiryDate", "0");
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean hasSerialNumber() {
        return serialNumber != null;
    }

    /**
     * The device has been activated: a device id and a serial number are stored.
     */
    public boolean isActivated() {
        return deviceId != 0 && hasSerialNumber();
    }

    public void save() {
        // The device id is written as a long and read back by the no-argument constructor with
        // getInt.
        UserSettings.setLong("activation.deviceid", deviceId);
        UserSettings.setString("activation.serialNumber", serialNumber);
        UserSettings.setLong("activation.timeStamp", timeStamp);
        UserSettings.setString("activation.phoneNumber", phoneNumber);
        UserSettings.setString("activation.passwordExpiryDate", this.passwordExpiryDate);
    }
}
