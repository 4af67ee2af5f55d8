/*
 * Platform operations that PhoneService delegates to: device and network queries, actions for
 * calls, the browser, vibration and tones, and start/stop for the listeners that keep live values
 * current.
 */
package app.phone;

public interface PhoneProvider {

	public void call(String tel); 
	public int getSignalStrength();
	public boolean isCharging();
	public int getBatteryLevel();
	public String getDeviceModel();
	public void openBrowser(String url);
	public long getFreeMemory(); 
	public String getNetworkType();
	public void vibrate2(int duration); 
	public void dial(String tel);
	public String getOsVersion();
	public boolean isPushEnabled();
	public void playTone(int tone, int duration, int vol);
	public long getTotalMemory();
	public String getPhoneNumber2();
	public String getMeid();
	public String getFreeflexId();
	
	public void start(); 
	public void stop(); 
	
}
