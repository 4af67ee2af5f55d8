/*
 * Answers the push service's request for an id with the activated device id, written as decimal
 * text.
 */
package app.comm;

import com.brasatix.device.ApplicationController;

import app.activation.ActivationInfo;

/**
 * The IdSource BackgroundService hands to the push service: the device id the activation stored.
 */
public class TaskFactory implements IdSource {

    public String getId() {
        ActivationInfo info = ApplicationController.getInstance().getDataStore();
        // For example, device id 42 gives "42"; no data store, or a device that is not activated,
        // gives null.
        return info != null && info.isActivated() ? String.valueOf(info.getDeviceId()) : null;
    }
}
