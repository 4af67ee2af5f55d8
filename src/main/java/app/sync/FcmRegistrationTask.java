/*
 * Sends a push registration id to the server in an MDM2037 request, either to register it or, with
 * flag 1, to unregister it. The outcome is recorded in the "device.gcm.status" setting. The id and
 * flag are persisted, and the task is not repeatable.
 */
package app.sync;

import app.comm.DispatchMessage;
import app.config.AppConfig;
import xml.MessageWriter;
import app.util.DateUtil;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FcmRegistrationTask extends PersistableCommTask {
    
    private String gcmRegistrationId;
    /**
     * Only the value 1 adds UNREG to the request, but readBody treats any non-zero value as
     * unregistration. For example, a flag of 2 sends no UNREG yet records UN_REGISTERED.
     */
    private int unregisterFlag;
    
    public FcmRegistrationTask(DispatchMessage inMessage) {
        super("FCMRegistrationTask", "MDM2037", "MDM2038", inMessage);
    }
    
    
    public FcmRegistrationTask(String gcmRegistrationId) {
        super("FCMRegistrationTask", "MDM2037", "MDM2038");
        this.gcmRegistrationId = gcmRegistrationId;
        unregisterFlag = 0;//default is registration request
    }
    
    public FcmRegistrationTask(String gcmRegistrationId, int unregisterFlag) {
        super("FCMRegistrationTask", "MDM2037", "MDM2038");
        this.gcmRegistrationId = gcmRegistrationId;
        this.unregisterFlag = unregisterFlag; //0- default is registration request, 1- de registration request.
    }
    
    @Override
    protected void readFields(DataInputStream in, int version) throws IOException {
        // Read in the same order writeFields writes them: the id as UTF, then the flag as an int.
        gcmRegistrationId = in.readUTF();
        unregisterFlag = in.readInt();
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeUTF(gcmRegistrationId);
        out.writeInt(unregisterFlag);
    }

    @Override
    protected void writeBody(OutputStream os) throws IOException {
        MessageWriter w = new MessageWriter("MDM2037");
        ApplicationController con = ApplicationController.getInstance();
        w.addInt("U", con.getSession().getWorkId());
        w.addInt("DID", con.getDataStore().getDeviceId());
        w.addInt("DTID", AppConfig.DEVICE_TYPE_ID);
        // DTM is the time the body is written, not the time the task was created.
        w.addAttribute("DTM", DateUtil.formatCompactGmt(now()));
        w.addAttribute("GCM_REG", gcmRegistrationId);
        if (unregisterFlag == 1) {
            w.addInt("UNREG", 1);
        }
        w.write(os);
    }

    @Override
    protected void readBody(InputStream is) throws IOException {
        // The status is set before parsing, so a parse failure replaces it with FAILURE.
        if (unregisterFlag == 0) {
            UserSettings.setString("device.gcm.status", "SUCCESS");
        } else {
            UserSettings.setString("device.gcm.status", "UN_REGISTERED");
        }
        try {
            parseResponse(is);
        } catch (Exception ex) {
            CommTask.LOG.errorWithThrowable("FCMRegistrationTask", "Got the invalid response from server for GCM registration", ex);
            UserSettings.removeSetting("device.gcm.registrationid");
            UserSettings.setString("device.gcm.status", "FAILURE");
        }
        super.readBody(is); 
    }
    
}
