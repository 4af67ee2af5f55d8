/*
 * Fetches vehicle changes since the last stored sync stamp. The request carries that stamp, and
 * the reply lists removed vehicle ids, the paired vehicle id and one VHCL element per changed
 * vehicle. readBody deletes the removed records, saves each listed vehicle, then stores the
 * reply's stamp for the next request. Success and failure go only to the listener, bypassing
 * CommTask's session handling.
 */
package app.sync;

import app.activation.ActivationInfo;
import app.activation.ActivationUser;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.resources.TextResources;
import app.util.StringUtil;
import app.util.UserSettings;
import app.fleet.Vehicle;
import xml.MessageReader;
import xml.MessageWriter;
import com.brasatix.device.ApplicationController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;

public class VehicleListTask extends CommTask {
    
    private VehicleListener listener;

    public VehicleListTask(String name, VehicleListener listener) {
        super(name, "MDM2045", "MDM2046");
        setMessage(TextResources.getInstance().getText("vehicle.updating"));
        this.listener = listener;
    }

    protected MessageWriter buildRequest() {
    	ActivationInfo info = ApplicationController.getInstance().getDataStore();
        MessageWriter writer = new MessageWriter(messageType);
    	writer.addObject("U", new ActivationUser().getWorkId());
    	writer.addObject("DID", info.getDeviceId());
    	writer.addAttribute("DMNAME", ServiceManager.getInstance().getStateProvider().getDeviceModel());    	
        // Uses the stamp saved by the last complete readBody, or a fixed default when none is
        // stored, so the server can send only later changes.
        writer.addAttribute("DTM", UserSettings.getStringOrDefault("vehicleSyncDateTime", "20010101000000000"));
        writer.addAttribute("S", info.getSerialNumber());
        return writer;
    }

    @Override
    protected void onException(Exception e) {
        listener.onError(e);
    }

    @Override
    protected void onSuccess() {
        listener.onSuccess();
    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        buildRequest().write(out);
    }

    @Override
    protected void readBody(InputStream in) throws IOException {
    	
        MessageReader reader = parseResponse(in);
        
        AbstractMap fields = reader.getAttributes();
        
        String dateTime = (String) fields.get("DTM");

        String dvuidCSV = (String) fields.get("DVUID");
        
        SortableList suids = StringUtil.isEmpty(dvuidCSV)? null : StringUtil.splitByChar(dvuidCSV, '\u007f');

         String pvuid = (String) fields.get("PVUID");
         
         long pvuidNo = -1;
         
         // A missing or non-numeric PVUID stores -1, while "42" stores 42. This is saved before
         // the try, so it holds even if the vehicle records fail to parse.
         if(StringUtil.isDigits(pvuid)){
        	 pvuidNo = Integer.parseInt(pvuid);
         }
         
         UserSettings.setLong("last.vehicle.paired.id", pvuidNo);
                
        try {
	        
	        if(suids != null){
	        	for(int i = 0; i < suids.size(); i++){
	        		Integer uid = Integer.valueOf((String)suids.get(i));	        		
	        		ServiceManager.getInstance().getPollingService().deleteByKey(Vehicle.DESCRIPTOR, uid);
	        	}
	        }
	        
	        // read every vehicle record and save it
	        String tag;
	        
	        while ((tag = reader.readTag()) != null) {
	            if ("VHCL".equals(tag)) {
	                fields = reader.getAttributes();
	                
	                // A VS of 0 marks the vehicle active and any other number inactive; a missing
	                // VS or VUID throws and ends the loop through the catch below.
	                boolean status = Integer.parseInt((String) fields.get("VS")) == 0;	
	                
	                Vehicle vehicle = new Vehicle(Integer.parseInt((String) fields.get("VUID")), 
	                							  (String) fields.get("VN"),
	                 						      status, (String) fields.get("MWN"));
	
	                ServiceManager.getInstance().getPollingService().insertRecord(vehicle);
	                
	            }
	        }
	        // Stored once every vehicle is saved, so the next request asks only for later changes;
	        // after a parse failure the same changes are asked for again.
	        UserSettings.setString("vehicleSyncDateTime", dateTime);
        } catch (Exception exception){
    		LOG.error("VehicleListTask", "Could not unmarshal data");
    	}
    }
    
    public interface VehicleListener {
    	
    	void onSuccess();
    	
    	void onError(Exception ex);
    }
}
