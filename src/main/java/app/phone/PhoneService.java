/*
 * Service named "Phone" that cleans up input before delegating to a PhoneProvider. URLs get a
 * scheme and call numbers are cut to digits with a "tel:" prefix. The device model is capped at 50
 * characters unless AppConfig fixes it, and the phone number is normalized to at most its last 10
 * digits. start() starts the base service before the provider and then sets status 2; stop()
 * follows the same order.
 */
package app.phone;

import app.di.Service;
import app.di.ServiceException;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

import app.config.AppConfig;

import com.brasatix.device.ApplicationController;

import android.telephony.PhoneNumberUtils;

public class PhoneService extends Service {
	
	private static final Logger LOG = Logger.getLogger("UIInfo");
	PhoneProvider provider;
	public PhoneService(PhoneProvider provider) {
		super("Phone"); 
		this.provider = provider;
	}
	
	private String normalizeUrl(String url){
			if(StringUtil.isBlank(url)){
				throw new ServiceException("Invalid URL: " + url);
			}
			String lowerC = url.toLowerCase();
			if(!lowerC.startsWith("http://") && !lowerC.startsWith("https://")){
				url = "http://" + url;
			}
			return url;
	}
	
	private String digitsOnly(String value){
		
		StringBuffer sb = new StringBuffer();
		// Each encoded byte is cast to a char, so only ASCII digits survive; for example, "(555)
		// 123-4567" becomes "5551234567".
		byte[] b = value.getBytes();
		for(int i= 0,l = b.length; i< l;i++){
			char c = (char) b[i];
			if(Character.isDigit(c)){
				sb.append(c);
			}
		}
		return sb.toString();
		
	}
	
	public long getTotalMemory(){
		return provider.getTotalMemory();
	}
	
	public final void openUrl(final String url){
		
		String newUrl = normalizeUrl(url);
		provider.openBrowser(newUrl);
		
	}
	
	public boolean isCharging(){
		return provider.isCharging();
	}

	public boolean isPushEnabled() {
		return provider.isPushEnabled();
	}
	
	protected void dialNumber(String number) {
		provider.dial(number);
	}
	
	protected void callNumber(String number) {
		provider.call(number);
	}

	public void vibrate(final int millis){
		provider.vibrate2(millis);
	}
	
	@Override
	public void start(){
		super.start();
		provider.start();
		this.setStatus(2);
	}
	
	@Override
	public void stop(){
		super.stop();
		provider.stop();
	}
	
	public void beep( final int tone){
		// A stored volume of 0 or less skips the tone entirely, and the default is 100. Failures
		// are only logged.
		int vol = UserSettings.getInt("beepVolume", 100);
		if (vol > 0){
			try{
				provider.playTone(tone, 1000, vol);			
			}catch(Exception e){
				LOG.error("PhoneService", "Got an Error Playing tone: "+e);
			}
		}
		
	}

	public final void placeCall(String number, boolean batterySaverOn){

		// A blank number, or one with no digits, does nothing at all.
		if(!StringUtil.isBlank(number)){
			number = this.digitsOnly(number);
			if(!StringUtil.isBlank(number)){
				String tel = "tel:" + number;
				try{
					// In battery-saver mode the number only opens the dialer; otherwise the call
					// is placed directly.
					if(batterySaverOn){
						dialNumber(tel);
					}
					else{
						callNumber(tel);
					}
				}
				catch(Exception e){
					LOG.errorWithThrowable("PhoneService", "Could not place phone call. Value: " + tel, e);
				}
				// Runs even when starting the call threw. It enables the sounds that playTone
				// checks for.
				ApplicationController.setStarted(true);
			}
		}
	}
	
	/**
	 * The device's MEID, or null when the platform does not give it.
	 */
	public String getMeid() {
		return provider.getMeid();
	}

	/**
	 * The device id sent with config downloads (the platform's device id).
	 */
	public String getFreeflexId() {
		return provider.getFreeflexId();
	}

	public int getBatteryLevel() {
		return provider.getBatteryLevel();
	}
	
	public String getDeviceModel(){
		String dm = AppConfig.DEVICE_MODEL;
		if(StringUtil.isBlank(dm)){
			 dm = provider.getDeviceModel();
			 // A hardcoded AppConfig model is returned untouched; only the provider's value is
			 // cut, so a 60-character model keeps its first 50.
			 if(dm != null && dm.length() > 50){
				dm = dm.substring(0, 50);
			}
		}else{
			LOG.debug( "PhoneService", "Device model is hardcoded lets return it.");
			return dm;
		}
		
		return dm;
	}
	
	
	
	public final String getPhoneNumber(){
		String phonenumber = provider.getPhoneNumber2();
		LOG.info( "PhoneService", "Raw device phone number retrieved: " + phonenumber);
		
		if(phonenumber != null && !phonenumber.isEmpty()){
			try{
				phonenumber = PhoneNumberUtils.normalizeNumber(phonenumber);
				LOG.info( "PhoneService", "Normalized phone number: " + phonenumber);
				
				// Keeps the last 10 digits, so "+1 555 123 4567" normalizes to "15551234567" and
				// becomes "5551234567". A normalization error yields "".
				if (phonenumber.length() > 10){
					phonenumber = phonenumber.substring(phonenumber.length() - 10);
					LOG.info( "PhoneService", "After stripping country code: " + phonenumber);
				}
			}
			catch(Exception e){
				LOG.errorWithThrowable( "PhoneService", 
						"Error getting normalized phone number: " + phonenumber, e);
				phonenumber = "";
			}
		}
		
		if(phonenumber != null && phonenumber.length() == 11 && phonenumber.startsWith("1")){
			phonenumber = phonenumber.substring(1, 11);
		}
		
		return phonenumber;

	}
	
	public String getOsVersion(){
		String v = provider.getOsVersion();
		return StringUtil.isBlank(v) ? "Unknown" : v;
	}
	
	public long getFreeMemory(){
		return provider.getFreeMemory();
	}

	public String getNetworkType() {
		return provider.getNetworkType();
	}

	public int getSignalStrength() {
		return provider.getSignalStrength();
	}
	 
}
