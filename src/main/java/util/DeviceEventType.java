/*
 * Gathers the event ids as int constants; the private constructor keeps the class from being
 * instantiated, so the ids are used only through the class name.
 */
package util;

/**
 * Ids of the device events sent with SubmitDeviceEventTask.submit (the EID of an MDM2041
 * request).
 */
public final class DeviceEventType {

    public static final int GPS_ENABLED = 1;
    public static final int GPS_DISABLED = 2;
    public static final int CHARGING_STARTED = 3;
    public static final int CHARGING_STOPPED = 4;
    public static final int DEVICE_SHUTDOWN = 5;
    public static final int AIRPLANE_MODE_ON = 6;
    public static final int AIRPLANE_MODE_OFF = 7;
    public static final int LOW_MEMORY = 8;
    public static final int POWER_UP_LAUNCH = 9;

    private DeviceEventType() {
    }
}
