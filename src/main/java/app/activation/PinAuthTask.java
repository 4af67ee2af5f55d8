/*
 * Checks a PIN with the server. writeBody sends an MDM2053 message with the PIN, device id, device
 * model, serial number and the task date in compact GMT; readBody keeps the reply's attributes;
 * onSuccess copies the user id and password expiry into the account. The getters read that stored
 * map, so they can only be used after readBody has run.
 */
package app.activation;

import app.sync.CommTask;
import app.resources.TextResources;
import app.util.DateUtil;
import app.collect.EnumerableMap;
import xml.MessageWriter;
import com.brasatix.device.ApplicationController;
import app.di.ServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PinAuthTask extends CommTask {

	private EnumerableMap response;
	private ActivationUser account;
	
	public PinAuthTask(ActivationUser account) {
		super(TextResources.getInstance().getText("login.loggingin"), "MDM2053", "MDM2054");
		this.account = account;
	}
	
	public String getTimestamp(){
    	// A missing or empty PEDTM gives "0", which AuthTask reads as no expiry and so asks for no
    	// password.
    	if (response.containsKey("PEDTM") && !response.get("PEDTM").equals("")){
    		return (String) response.get("PEDTM");
    }
    else{
    	return "0";
    }
    }
	
	public int getUid(){
		// UID has to be present and numeric; otherwise Integer.parseInt throws
		// NumberFormatException.
		return Integer.parseInt((String) response.get("UID"));
	}
	
	@Override
	protected void onSuccess() {
		account.setWorkId(getUid());
		account.setPasswordExpiryDate(getTimestamp());
	}
	
	@Override
    protected void writeBody(OutputStream os) throws IOException {
        ActivationInfo data = ApplicationController.getInstance().getDataStore();
        
        MessageWriter writer = new MessageWriter("MDM2053");
        
        writer.addAttribute("P", account.getPin());
        writer.addObject("DID", data.getDeviceId());
        writer.addAttribute("DMNAME", ServiceManager.getInstance().getStateProvider().getDeviceModel());
        writer.addAttribute("S", ApplicationController.getInstance().getDataStore().getSerialNumber());
        writer.addAttribute("DTM", DateUtil.formatCompactGmt(date));
        
        writer.write(os);
    }
	
	@Override
    protected void readBody(InputStream is) throws IOException {
    	response = parseResponse(is).getAttributes();
    }

}
