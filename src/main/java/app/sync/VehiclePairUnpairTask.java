/*
 * Pairs or unpairs the device with a licence plate and keeps the locally stored plate in step. The
 * listener constructor updates local state at once through applyPairingStatus(false) and reports
 * success before any request is sent. writeBody then sends the plate, direction and put date, and
 * a reply code of 1 reverts the local change through applyPairingStatus(true). writeFields and
 * readFields store the plate, direction and date so a queued task can be rebuilt.
 */
package app.sync;

import app.fleet.Vehicle;
import app.di.ServiceManager;
import app.resources.TextResources;
import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import xml.MessageReader;
import xml.MessageWriter;
import com.brasatix.device.ApplicationController;
import app.comm.DispatchMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.Date;

public class VehiclePairUnpairTask extends PersistableCommTask {

	public interface PairListener {
		void onSuccess();
		void onError(String msg);
	}
	/**
	 * Null when built from a DispatchMessage, so every listener call checks for it.
	 */
	private PairListener listener;
	private String licensePlate;
	private boolean pairing;	
	/**
	 * Uses the same logger name as CommTask's LOG.
	 */
	private static final Logger LOG4 = Logger.getLogger("NetworkIO");

	public VehiclePairUnpairTask(DispatchMessage msg) {
		
		super("Pair/Unpair LP Numbers.", "MDM2023", "MDM2024", msg);
		
	}

	public VehiclePairUnpairTask(String licensePlate, Date putDate, boolean pairing, PairListener listener) {
		
		super("Pair/Unpair LP Numbers.", "MDM2023", "MDM2024", putDate);

		this.licensePlate = licensePlate;
		this.pairing = pairing;
		this.listener = listener;	
		applyPairingStatus(false);
	}

	/**
	 * A blank plate, or a plate with no stored vehicle record, changes nothing.
	 */
	private void updateStatus(String lpn, boolean enable) {
		
		if(StringUtil.isBlank(lpn)) { return; }

		Vehicle vehicle = (Vehicle)ServiceManager.getInstance().getPollingService().findByKey(Vehicle.DESCRIPTOR, lpn);
		
		if(vehicle != null) {
			vehicle.setBoolean("STATUS", enable);
			ServiceManager.getInstance().getPollingService().insertRecord(vehicle);
		}
	}
	
	@Override
	protected void readFields(DataInputStream in, int version)throws IOException {
		
		// The sequence, length and format of the fields must be kept the same 
		licensePlate = 	in.readUTF();
		pairing = in.readBoolean();
		// Overwrites the inherited date, so a rebuilt task sends the same PUT value it was saved
		// with.
		date = DateUtil.parseDate(in.readUTF());
	}
	
	@Override
	public boolean isRepeatable() {
		
		return true;
	}
	
	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
	  // The sequence, length and format of the fields must be kept the same.		 
		out.writeUTF(licensePlate);
		out.writeBoolean(pairing);
		out.writeUTF(DateUtil.formatCompactGmt(date));
	}
	
	/**
	 * With failure false: stored A and pairing B disables A and stores B; stored A and unpairing A
	 * disables A and removes it; stored A with pairing A or unpairing B changes nothing; nothing
	 * stored and pairing B stores B. The listener is then told of success in every case.
	 */
	public void applyPairingStatus(boolean failure) { 
	
	String lastPairedLNP = UserSettings.getString("emrm.pairedLicensePlateNumber");
		  
		if(!failure) {

			if(! StringUtil.isBlank(lastPairedLNP)) {

				if((lastPairedLNP.equals(licensePlate)) || (pairing == false)) { 
					
					if(lastPairedLNP.equals(licensePlate) && (pairing == false)) {
				
						updateStatus(lastPairedLNP, false);
	   	    
						UserSettings.removeSetting("emrm.pairedLicensePlateNumber");
						LOG4.info("VehiclePairUnpairTask", "Device got un-paired successfully.. " + licensePlate);
					}
				} else {

						updateStatus(lastPairedLNP, false);
						UserSettings.setString("emrm.pairedLicensePlateNumber", licensePlate);
						LOG4.info("VehiclePairUnpairTask", "Device got paired successfully.. " + licensePlate);
					
		   	   }  
			} else if(pairing) {
				
	   	    	UserSettings.setString("emrm.pairedLicensePlateNumber", licensePlate);
	   	    	LOG4.info("VehiclePairUnpairTask", "Device got paired successfully.. "  + licensePlate);
			}
			
			if(listener != null) {
				listener.onSuccess();	
			}
	   } else {

		   // On failure, a pairing whose plate the stored value ends with is removed, and a failed
		   // unpairing with nothing stored puts the plate back.
		   if(! StringUtil.isBlank(lastPairedLNP)) {
			
				if(lastPairedLNP.endsWith(licensePlate) && (pairing == true)) {
					
					UserSettings.removeSetting("emrm.pairedLicensePlateNumber");
					LOG4.debug("VehiclePairUnpairTask", "Error in pairing the device.. " + licensePlate);
				}
			} else if (pairing == false) {
					
				UserSettings.setString("emrm.pairedLicensePlateNumber", licensePlate);
				LOG4.info("VehiclePairUnpairTask", "Un-Pairing was unsuccessful..." + licensePlate);
			}
	   }
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		
		MessageWriter writer = new MessageWriter("MDM2023");
		
		writer.addObject("DID", ApplicationController.getInstance().getDataStore().getDeviceId());
		writer.addAttribute("SN", ApplicationController.getInstance().getDataStore().getSerialNumber());
		writer.addObject("UID", ApplicationController.getInstance().getSession().getWorkId());
		writer.addAttribute("LPN", licensePlate);
		writer.addAttribute("P", pairing ? "1" : "0"); // Pairing state is 0 for 'un-pair'ing and 1 for pair
		writer.addAttribute("PUT", DateUtil.formatCompactGmt(date));
		writer.write(out);
	}	
	
	@Override
	protected void readBody(InputStream in) throws IOException {
		
		MessageReader reader = parseResponse(in);
		
		AbstractMap fields = reader.getAttributes();
		
		// RC must be present and numeric, otherwise parseInt throws. 0 is success, 1 is a server
		// refusal that rolls back local state and notifies the listener, and any other value only notifies it.
		int responseCode = Integer.parseInt((String)fields.get("RC"));	
		
		if(responseCode == 0) {

			UserSettings.setString("emrm.pairingStatus", "1");
			// Success also asks the GPS polling service to reload.
			ServiceManager.getInstance().getGpsPollingService().pendingReload();
		} else if(responseCode == 1) { 
			
			UserSettings.setString("emrm.pairingStatus", "0");
	   	    applyPairingStatus(true);
			// The refusal is told like any other error, so the screen drops the plate it showed as paired.
			if(listener != null) {
				listener.onError(TextResources.getInstance().getText("emrm.vehicle.pair.error"));
			}
		} else {

			LOG4.info("VehiclePairUnpairTask", "Error in pair/un-pair action " + licensePlate+ "   isPairing : " + pairing);				
			
			if(listener != null) {
				// The unpair message adds the plate; the pair message does not.
				listener.onError(pairing? TextResources.getInstance().getText("emrm.vehicle.pair.error") : (TextResources.getInstance().getText("emrm.vehicle.unpair.error")+" " +  licensePlate));
			}	
		}
		// Reached for every numeric code, after the listener has been told.
		super.readBody(in);
	}
}
