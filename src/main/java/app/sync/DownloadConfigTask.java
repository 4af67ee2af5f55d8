/*
 * Downloads device properties of one type in an MDM2017 request and stores each returned P element
 * as a record. Type 1 becomes a DeviceSetting and type 2 a KeyMappingEntry; other types are read
 * but not stored. Only the property type is persisted, and the task is not repeatable.
 */
package app.sync;

import app.comm.DispatchMessage;
import app.config.AppConfig;
import app.config.DeviceSetting;
import app.di.ServiceManager;
import xml.MessageReader;
import xml.MessageWriter;
import app.resources.KeyMappingEntry;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;

public class DownloadConfigTask extends PersistableCommTask {
    
    private static final Logger log = Logger.getLogger("UIInfo");

    /**
     * True only when the response's S attribute is all digits and parses to 1. For example, "01"
     * gives true, while a blank or non-digit value leaves it false.
     */
    protected boolean serverFlag = false;
    /**
     * Selects the record kind readBody builds: 1 for DeviceSetting, 2 for KeyMappingEntry.
     */
    private short propertyType;
	
	public DownloadConfigTask(DispatchMessage inMessage) {
		super("Downloading configurations.", "MDM2017", "MDM2018", inMessage);
	}
	
	public DownloadConfigTask(short propertyToDownload) {
		super("Downloading configurations.", "MDM2017", "MDM2018");
		propertyType = propertyToDownload;
	}

    @Override
    protected void readFields(DataInputStream in, int version) throws IOException {
    	// Read as a short to match writeFields.
    	propertyType =  in.readShort();
	}
    
    @Override
    public boolean isRepeatable() {
        return false;
    }
    
    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
    	out.writeShort(this.propertyType);
	}
	
	@Override
	protected void writeBody(OutputStream os) throws IOException {
		MessageWriter w = new MessageWriter("MDM2017");
		// T tells the server which property type to return. D, M and F identify the device.
		w.addInt("T", propertyType);
		w.addInt("D", AppConfig.DEVICE_TYPE_ID);
		w.addAttribute("M", ServiceManager.getInstance().getStateProvider().getMeid());
		w.addAttribute("F", ServiceManager.getInstance().getStateProvider().getFreeflexId());
		w.write(os);
	}
	
	@Override
	protected void readBody(InputStream is) throws IOException {
		MessageReader r = parseResponse(is);
        String serverFlagValue = (String) r.getAttributes().get("S");
        String updateDate = (String) r.getAttributes().get("DTM");
        if (!StringUtil.isBlank(serverFlagValue) && StringUtil.isDigits(serverFlagValue)) {
            serverFlag = (Integer.parseInt(serverFlagValue) == 1);
        }
        String tag;
        // Reads tags until readTag returns null. Tags other than P are skipped.
        while ((tag = r.readTag()) != null) {
            if ("P".equals(tag)) {
                AbstractMap map = r.getAttributes();
                log.debug("DevicePropertyCommTask", "DevicePropertyCommTask : Unmarshal : type is : " + propertyType + "  name: " + map.get("N") + "   value: " + map.get("V"));
                
				// Each P element's N and V become the name and value of the stored record.
				if (propertyType == 1) { 
					DeviceSetting setting = new DeviceSetting((String) map.get("N"), (String) map.get("V"));
					ServiceManager.getInstance().getPollingService().insertRecord(setting);
				} else if (propertyType == 2) {
					KeyMappingEntry keyMapping = new KeyMappingEntry((String) map.get("N"), (String) map.get("V"));
					ServiceManager.getInstance().getPollingService().insertRecord(keyMapping);
				} 
            } 
        }
        // The DTM value is saved only after every P entry has been stored.
        UserSettings.setString("device.settings.sync.time", updateDate);
        super.readBody(is); 
	}
}
