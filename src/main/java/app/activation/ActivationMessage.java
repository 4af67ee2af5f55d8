/*
 * Sends the activation request with the device type, device model, entered PIN and build, and
 * reads the reply: the root attributes become the response map and each P section becomes a
 * UserSetting. On success the reply's device id, serial number, timestamp and password expiry are
 * saved as an ActivationInfo, the collected settings are saved, and that info is handed to
 * ApplicationController as its data store. The getters read the response map, so they work only
 * after readBody has run.
 */
package app.activation;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.resources.TextResources;
import app.sync.CommTask;
import app.util.UserSettings;
import xml.MessageReader;
import xml.MessageWriter;
import com.brasatix.device.ApplicationController;
import app.config.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;

public class ActivationMessage extends CommTask {
    private EnumerableMap response;
    private SortableList settings = new SortableList<>();
    String pin;

    public ActivationMessage(String pin) {
        super(TextResources.getInstance().getText("activation.message"), "MDM2020", "MDM50");
        this.pin = pin;
    }

    private void saveSettings(SortableList settings2) {
        if (settings2 != null) {
            for (int i = 0; i < settings2.size(); i++) {
                UserSettings.saveSetting((UserSetting) settings2.get(i));
            }
        }
    }

    public int getDeviceId() {
        // A missing or non-numeric DID makes parseInt throw NumberFormatException.
        return Integer.parseInt((String) response.get("DID"));
    }

    public String getPedTime() {
        // A missing or empty PEDTM yields "0", the same default ActivationInfo uses when no expiry
        // date is stored.
        if (!response.containsKey("PEDTM") || response.get("PEDTM").equals("")) {
            return "0";
        }
        return (String) response.get("PEDTM");
    }

    public String getSerialNumber() {
        return (String) response.get("S");
    }

    public long getTimestamp() {
        return Long.parseLong((String) response.get("DTM"));
    }

    public String getUser() {
        return (String) response.get("U");
    }

    @Override
    protected void onSuccess() {
        // The PIN that was sent is stored as the activation phone number, and the record is saved
        // before the server settings.
        ActivationInfo info = new ActivationInfo(getDeviceId(), pin, getSerialNumber(), getTimestamp(), getPedTime());
        info.save();
        saveSettings(settings);
        ApplicationController.getInstance().setDataStore(info);
    }

    @Override
    public void writeBody(OutputStream stream) throws IOException {
        MessageWriter writer = new MessageWriter("MDM2020");
        writer.addObject("D", AppConfig.DEVICE_TYPE);
        writer.addAttribute("DMNAME", ServiceManager.getInstance().getStateProvider().getDeviceModel());
        writer.addAttribute("P", this.pin);
        writer.addAttribute("B", AppConfig.BUILD);
        writer.write(stream);
    }

    @Override
    protected void readBody(InputStream in) throws IOException {
        MessageReader reader = parseResponse(in);
        AbstractMap data;
        // The root attributes are captured before readTag moves the reader on.
        this.response = reader.getAttributes();
        // Only "P" sections are used, each holding one name/value setting; other sections are
        // skipped until readTag returns null.
        while (true) {
            String token = reader.readTag();
            if (token == null) {
                return;
            }
            if ("P".equals(token)) {
                data = reader.getAttributes();
                this.settings.add(new UserSetting((String) data.get("N"), (String) data.get("V")));
            }
        }
    }
}
