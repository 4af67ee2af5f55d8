/*
 * Turns incoming push messages into NotificationProtocol objects and acts on them from a
 * background thread. When start() runs, each listener gets this object as its filter. Each message
 * handed to matches() is acked if settings ask for it, reduced to a known command word (decrypting
 * it once if needed), added to the shared pending list, and followed by wakeUp(). doWork() drains
 * pending through processQueue, which turns each command into a GPS-service task, a connection, a
 * settings change or a platform resume. parseMessage and parseHeader are static helpers that build
 * the protocol objects from raw text.
 */
package app.notifications;

import app.util.Arc4Cipher;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

import app.collect.SortableList;

import app.comm.IdSource;
import app.comm.TaskFilterable;
import app.comm.TaskPredicate;

import java.util.AbstractList;
import java.util.Date;

import android.util.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import app.sync.LicensePlateSyncTask;
import app.sync.NotificationAckTask;
import app.sync.SubmitEventTask;
import app.sync.VehiclePairUnpairTask;

import app.di.ServiceManager;
import app.di.ThreadedService;

import app.resources.TextResources;

import com.brasatix.device.ApplicationController;

import app.platform.Notifier;

public class NotificationService extends ThreadedService implements TaskPredicate {

	private static final Logger LOG = Logger.getLogger("NetworkIO");

	/**
	 * Key handed to Arc4Cipher.decrypt by both parseMessage and matches, so both decryption paths
	 * depend on it alike.
	 */
	public static final int[] KEY = {};

	/**
	 * Written by matches and enqueue and drained by processQueue on the service thread; only
	 * processQueue is synchronized.
	 */
	SortableList pending = new SortableList();
	/**
	 * May be null, in which case startListeners and stopListeners do nothing.
	 */
	TaskFilterable[] listeners;
	IdSource idSource;

	public NotificationService(TaskFilterable[] listeners, IdSource idSource) {
		super("NotificationService");
		LOG.debug("NotificationService", "in NotificationService");
		this.listeners = listeners;
		this.idSource = idSource;
	}

	/**
	 * Exact, case-sensitive comparison against literals, so a null message gives false and callers
	 * must trim before asking.
	 */
	public static boolean isKnownType(String message) {
		return "gps".equals(message)
				|| "sync".equals(message)
				|| "start".equals(message)
				|| "unpair".equals(message)
				|| "".equals(message);
	}
	/**
	 * Splits the header on ':' and each piece on '='; the left side decides which field the right
	 * side fills. A blank header gives null, and blank pieces are skipped. A version value that is
	 * not all digits falls back to version 1 instead of failing.
	 */
	public static NotificationProtocol parseHeader(String header){
		if(StringUtil.isBlank(header)){
			return null;
		}
		NotificationProtocol protocol = new NotificationProtocol();
		SortableList tokens = StringUtil.splitByChar(header, ':');
		for (int i = 0; i < tokens.size(); i++) {
			String tipToken = (String)tokens.get(i);
			if(StringUtil.isBlank(tipToken))
				continue;
			AbstractList keyValuePair = StringUtil.splitByChar(tipToken, '=');
			if("".equals(keyValuePair.get(0))){
				if(StringUtil.isDigits((String)keyValuePair.get(1)))         
					protocol.setProtocolVersion(Integer.parseInt((String)keyValuePair.get(1)));
				else
					protocol.setProtocolVersion(1);
			}else if("".equals(keyValuePair.get(0))){
				protocol.setNotificationId((String)keyValuePair.get(1));
			}
			
		}
		return protocol;
	}

	/**
	 * The number of ':' tokens decides the format. One token is a plain version-1 payload. Two
	 * tokens are a version number and Base64 ciphertext. Three tokens add a leading app name. Any
	 * other count, or a parse failure caught below, returns a protocol with nothing or only part
	 * set, never null.
	 */
	public static NotificationProtocol parseMessage(String message) {
		if (StringUtil.isBlank(message)) {
			return null;
		}
		
		NotificationProtocol protocol  = new NotificationProtocol();
		try {

			LOG.debug("NotificationService","Going to parse message : " + message);

			SortableList tokens = StringUtil.splitByChar(message, ':');
			LOG.debug("NotificationService","Going to parse message token size is : : " + tokens.size());
			
			if(tokens.size()==1){
				LOG.debug("NotificationService","Token size is one.");
				protocol.setProtocolVersion(1);
				protocol.setPayload(message);
			}
			
			// Checked before the two-token case: removing the app name leaves exactly two tokens,
			// so the same decoding below serves both shapes.
			if(tokens.size()==3){
				LOG.debug("NotificationService","Token size is Three.");
				protocol.setAppName((String) tokens.get(0));
				LOG.debug("NotificationService","App Name is : " + (String) tokens.get(0));
				tokens.remove(0);
			}
			if(tokens.size()==2){
				// A non-numeric version throws NumberFormatException here; the catch below then
				// returns the still-empty protocol.
				int protocolVersion = Integer.parseInt((String) tokens.get(0));
	
				LOG.debug("NotificationService","Token size is Two.");
				LOG.debug("NotificationService","Token 0 is : " + protocolVersion);
				LOG.debug("NotificationService","Token 1 is : " + (String) tokens.get(1));
				byte base64toByte [] = Base64.decode( (String)tokens.get(1), Base64.DEFAULT );
	
				// Explicitly treat message as ISO-8859-1, so that any non-ASCII
				// characters are not mangled.
				String decodedMessage = new String( base64toByte, "ISO-8859-1" );
				// The decrypted text is itself ':'-separated, and how its fields are read depends
				// on the version number.
				String payload = Arc4Cipher.decrypt(KEY, decodedMessage);
				LOG.debug("NotificationService","Decrypted message is : " + payload);
	
				SortableList payloadDetails = StringUtil.splitByChar(payload, ':');
				if(1 == protocolVersion){
					protocol.setProtocolVersion(1);
					
					// Version 1 needs exactly deviceId:payload; any other count logs an error and
					// leaves the payload unset, so matches will drop the message.
					if(payloadDetails.size()==2){
						protocol.setDeviceId((String)payloadDetails.get(0));
						protocol.setPayload(((String)payloadDetails.get(1)).trim());
					}else {
			            LOG.error("NotificationService","Invalid Message Data : "+payload);
			        }
				}else if(2 == protocolVersion){
					protocol.setProtocolVersion(2);
					// Version 2 fields are key=value pairs in any order; pieces that do not split
					// into exactly two parts are ignored. A version other than 1 or 2 leaves the
					// version unset.
					for (int i = 0; i < payloadDetails.size(); i++) {
						String token = (String)payloadDetails.get(i);						
						if(StringUtil.isBlank(token))
							continue;
						SortableList keyValuePair = StringUtil.splitByString(token, "=");
						if(keyValuePair.size()==2){
							if("".equals(keyValuePair.get(0))){
								protocol.setDeviceId(((String)keyValuePair.get(1)).trim());
							}else if("".equals(keyValuePair.get(0))){
								protocol.setPayload(((String)keyValuePair.get(1)).trim());
							}else if("".equals(keyValuePair.get(0))){
								protocol.setNotificationId(((String)keyValuePair.get(1)).trim());
							}
						}
					}	
				}
			}

		} catch (Exception e) { // catch all to fail safe nicely.
			LOG.debugWithThrowable("NotificationService","Error while parsing the message : " + message, e);
		}

		return protocol;
	}

	public void startListeners() {
		if (listeners == null) {
			return;
		}
		// Each listener is guarded separately, so one that throws does not stop the others from
		// getting the filter.
		for (int i = 0; i < listeners.length; i++) {
			try {
				listeners[i].setFilter(this);
			} catch (Exception e) {
				LOG.error("NotificationService", "startListening got exception" + e.getMessage());
			}
		}
	}

	public void stopListeners() {
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.length; i++) {
			try {
				listeners[i].setFilter(null);
			} catch (Exception e) {
				LOG.debug("NotificationService", "stopListening got exception" + e.getMessage());
			}
		}
	}

	@Override
	public boolean matches(NotificationProtocol message) {
		if(message != null && !StringUtil.isBlank(message.getPayload())){
			LOG.info("NotificationService", "Received Message is : " + message);
			String payload = message.getPayload().trim();
			try {
				if(message.getProtocolVersion() >= 2 && UserSettings.getBoolean("notification.ack.enabled", false)){
					ServiceManager.getInstance().getGpsService().queueTask(new NotificationAckTask(message.getNotificationId()));
				}
			} catch (Exception ex) {
				LOG.error("NotificationService", "Error while sending notification ack.. Notification : " + message);
			}
			if (isKnownType(payload)) {
				message.setPayload(payload);
				pending.add(message);
				wakeUp();
				return true;
			} else {
				// Decrypts the original untrimmed payload, so surrounding whitespace stays part of
				// the ciphertext; only the plaintext is trimmed before the type check.
				String encPayload = Arc4Cipher.decrypt(KEY, message.getPayload()).trim();
				if (isKnownType(encPayload)) {
					message.setPayload(encPayload);
					LOG.info("NotificationService", "Message was encrypted: " + encPayload);
					pending.add(message);
					wakeUp();
					return true;
				}
				LOG.info("NotificationService", "Unknown Notification Message Type: "	+ encPayload);
			}
		} else {
			LOG.info("NotificationService", "NULL Message");
		}
		return false;
	}

	/**
	 * Queues a notification the app raised itself (from a server reply), with no ack and no
	 * decryption, for the service thread to process.
	 */
	public void enqueue(NotificationProtocol message) {
		// A null message or blank payload is dropped silently and does not wake the thread.
		if (message != null && !StringUtil.isBlank(message.getPayload())) {
			pending.add(message);
			wakeUp();
		}
	}

	/**
	 * The device's current IPv4 address (the first one that is not a loopback address), or null
	 * when it has none.
	 */
	public String getIpAddress() {
		try {
			// getNetworkInterfaces can return null when the device has no interfaces, hence the
			// extra check.
			for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis != null && nis.hasMoreElements();) {
				NetworkInterface ni = nis.nextElement();
				// isUp can throw SocketException; the catch below then ends the whole lookup with
				// null rather than trying later interfaces.
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses.hasMoreElements();) {
					InetAddress address = addresses.nextElement();
					// IPv6 addresses are skipped; the first IPv4 address in enumeration order
					// wins.
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LOG.debug("NotificationService", "Unable to read the network interfaces: " + e.getMessage());
		}
		return null;
	}

	@Override
	public void start() {
		// The thread is started before listeners get the filter, so a message queued right away
		// already has a thread to wake.
		super.start();
		startListeners();
	}

	@Override
	public void stop() {
		super.stop();
		stopListeners();
		LOG.debug("NotificationService", name + ": stopped");
	}

	@Override
	protected long getWaitTime() {
		// 300 × 1000 = 300000 milliseconds, the five minutes noted.
		return 300*1000; // 5 minutes
	}

	@Override
	protected void doWork() {
		if (pending.size() > 0) {
			processQueue(ApplicationController.getInstance().getPlatform());
		}
		// Runs on every pass, even when nothing was pending.
		ApplicationController.getInstance().recordSessionDuration();
	}
	public String getDeviceId(){
		String deviceId = idSource.getId();
		// Callers get an empty string rather than null when the id source has none.
		if(deviceId == null){
			deviceId ="";
		}
		return deviceId;
	}

	protected boolean isDeviceConnected() {
		try{
		    // Any exception counts as not connected, so commands that require a connection are
		    // skipped.
		    return ApplicationController.getInstance().isReady();
	      } catch (Exception e) {
	            return false;
	      } 
	
	}

	/**
	 * Takes messages from the front, in arrival order. A message is consumed even when its action
	 * is skipped because the device is not connected; it is not retried.
	 */
	public synchronized void processQueue(Notifier notifier) {
		// process pending messages
		while (pending.size() > 0) {
			NotificationProtocol message = (NotificationProtocol) pending.remove(0);
			if (message != null) {
				String payload = message.getPayload();
				if ("gps".equals(payload)) {
					LOG.info("NotificationService", "Processing GPS Notification");
					if(isDeviceConnected()){
						SubmitEventTask task = new SubmitEventTask(new Date(), 40, null, true);
						// The notification id is passed along as the task's network id.
						task.setNetworkId(message.getNotificationId());
						ServiceManager.getInstance().getGpsService().queueTask(task);
					}
				} else if ("sync".equals(payload)) {
					LOG.info("NotificationService", "Processing Sync Notification");
					if (isDeviceConnected()) {
						ServiceManager.getInstance().getGpsService().connectTo(message.getNotificationId());
					}
				} else if ("unpair".equals(payload)) {
					if (isDeviceConnected())
					{

						// Unpairing acts only when a paired plate number is stored; the task is
						// queued and the stored plate removed at once, whether or not the pairing
						// feature flag is set.
						String pairedLicensePlateNumber = UserSettings.getString("emrm.pairedLicensePlateNumber");
						if(!StringUtil.isBlank(pairedLicensePlateNumber))
						{
							VehiclePairUnpairTask unpairTask = new VehiclePairUnpairTask(pairedLicensePlateNumber, new Date(), false, null);
							ServiceManager.getInstance().getGpsService().queueTask(unpairTask);//Add the task to gps service 

							if(UserSettings.getBoolean("device.invehiclepairing", false))
							{
								StringBuffer sb = new StringBuffer();
								sb.append("Your pairing with ");
								sb.append(pairedLicensePlateNumber);
								sb.append(" has been cleared. Contact your administrator if this is a mistake");
								String title = "info.title";
								// Falls back to the generic title key when the unpair title
								// resource has no text.
								if (!StringUtil.isBlank(TextResources.getInstance().getText("emrm.unpair.notification.title"))) {
									title = "emrm.unpair.notification.title";
								}
								ApplicationController.getInstance().logEvent(title, sb.toString());
							}
							// Removed right after queueing, not after the task finishes, so a
							// repeated unpair finds no plate and does nothing.
							UserSettings.removeSetting("emrm.pairedLicensePlateNumber");
						}
					}
				} else if ("".equals(payload)) {
					//if condition to check whether in vehicle pairing feature is enabled or not
					if (isDeviceConnected() && UserSettings.getBoolean("device.invehiclepairing", false)) {		
						LicensePlateSyncTask task = null;

						try
						{
							task = new LicensePlateSyncTask(null, message
									.getNotificationId());
							// Unlike the other commands, this task runs at once on the service
							// thread; a failure is logged and the loop goes on to the next
							// message.
							task.execute();
						}
						catch(Exception e ){
							LOG.errorWithThrowable("NotificationService", "Error while doing Vehicle Sync..", e);
						}
					}
				} else if ("start".equals(payload)) {
					LOG.info("NotificationService", "Processing Start Notification");
					// If the app is not ready or no one is logged in, the platform is asked to
					// resume it as a remote start; otherwise the GPS service connects straight
					// away.
					if (!isDeviceConnected() || !ApplicationController.getInstance().getSession().isLoggedIn()) {
						notifier.resume(message.getNotificationId(), "APP_START_TYPE_REMOTE_START");
					} else {
						ServiceManager.getInstance().getGpsService().connectTo(message.getNotificationId());
					}
				}
			}
		}
		pending.clear();
	}

}
