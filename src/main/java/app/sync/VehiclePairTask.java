/*
 * Asks the server to pair or unpair the session's worker with one vehicle. On a reply code of 0 it
 * updates local records: the previously paired vehicle loses its worker, the paired id setting
 * becomes the vehicle's id (or -1 when unpairing), and gps.enabled follows ST. Any other outcome
 * throws an IOException carrying the code, which reaches the listener through onException.
 */
package app.sync;

import app.activation.ActivationInfo;
import app.di.ServiceManager;
import app.resources.TextResources;
import app.util.UserSettings;
import app.fleet.Vehicle;
import xml.MessageReader;
import xml.MessageWriter;
import com.brasatix.device.ApplicationController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;

public class VehiclePairTask extends CommTask {
    
    private Vehicle vehicle;
    
    /**
     * Must be non-null, because the constructor's message choice unboxes it.
     */
    private Boolean pairing;
    
    private VehiclePairListener listener;

    public VehiclePairTask(String name, Vehicle vehicle, Boolean pairing, VehiclePairListener listener) {
        super(name, "MDM2047", "MDM2048");
        this.vehicle = vehicle;
        this.pairing = pairing;
        setMessage(pairing? TextResources.getInstance().getText("vehicle.pairing") : TextResources.getInstance().getText("vehicle.unpairing"));
        this.listener = listener;
    }

    protected MessageWriter buildPairRequest() {
    	
    	ActivationInfo info = ApplicationController.getInstance().getDataStore();
        MessageWriter writer = new MessageWriter(messageType);
        writer.addObject("U", ApplicationController.getInstance().getSession().getWorkId());
        writer.addAttribute("VUID", vehicle.getVehicleId() + "");
        writer.putBoolean("P", pairing);
        writer.addObject("DID", info.getDeviceId());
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
    	
        buildPairRequest().write(out);
    }

    @Override
    protected void readBody(InputStream in) throws IOException {
    	
        MessageReader reader = parseResponse(in);
        
        AbstractMap fields = reader.getAttributes();

        String responseCode = (String) fields.get("RC");
        
        if ("0".equals(responseCode)) {
	        // A null vehicle also fails, with the message 0.
	        if (vehicle != null) {
	        	
	        	// The old paired vehicle is detached for pairing and unpairing alike.
	        	Vehicle pairedVehicle = Vehicle.findPairedVehicle();
	            
	            if (pairedVehicle != null) {
	            	pairedVehicle.setPairedWorker(null);
	            	ServiceManager.getInstance().getPollingService().insertRecord(pairedVehicle);	            	
	            }
	            
	            UserSettings.setLong("last.vehicle.paired.id", pairing? vehicle.getVehicleId() : -1);

	            String status = (String) fields.get("ST");
	            
	            if (status != null) {
	                // An ST of 1 enables GPS and any other number disables it; a missing ST leaves
	                // the setting alone.
	                UserSettings.setBoolean("gps.enabled", Integer.parseInt(status) == 1);
	            }
	        } else {
	            throw new IOException("" + responseCode);
	        }            
		} else {
			// A missing RC gives the message "null".
			throw new IOException("" + responseCode);
		}
    }
    
    public interface VehiclePairListener {
    	
    	void onSuccess();
    	
    	void onError(Exception ex);
    }
}
