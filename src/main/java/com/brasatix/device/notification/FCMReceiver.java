/*
 * Firebase messaging service that keeps the device's push token and forwards incoming pushes.
 * onNewToken only caches the token. sendDeviceToken sends the cached token, or, when there is
 * none, asks Firebase on the UI thread and sends the result through handleNewToken.
 * sendTokenToServer stores the token with status PROCESSING and queues an FcmRegistrationTask when
 * the GPS service exists. onMessageReceived parses the "payload" data and passes it to the
 * listener once the app is initialized; otherwise it launches NativeActivity as a remote start,
 * unless the isAppLaunched preference is true.
 */
package com.brasatix.device.notification;

import app.util.Logger;
import app.util.UserSettings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ApplicationController;

import app.comm.TaskPredicate;

import app.sync.FcmRegistrationTask;

import app.notifications.NotificationProtocol;
import app.notifications.NotificationService;

import app.di.ServiceManager;

public class FCMReceiver extends FirebaseMessagingService{
    
	private static final Logger logger = Logger.getLogger("NetworkIO");
	
	/**
	 * The cached token, set by onNewToken or a token fetch and cleared by unRegister. While it is
	 * null, sendDeviceToken asks Firebase again.
	 */
	public static String registrationId;
	/**
	 * Gets each parsed notification through matches, whose result is ignored; while it is null,
	 * pushes for an initialized app are dropped.
	 */
	private static TaskPredicate messageListener = null;
    
	private static void requestToken(){
        // The listener is registered against NativeActivity.instance, so Play services removes it
        // when that activity stops.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(NativeActivity.instance, token->{
            handleNewToken(token);
        });
    }
	
	private static void unregisterFromFcm(){
    	// deleteToken returns a Task; only an exception thrown while starting the call is caught
    	// and printed.
    	try {
			FirebaseMessaging.getInstance().deleteToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public static void sendDeviceToken() {
		String token = registrationId;
		if(token == null)
			NativeActivity.instance.runOnUiThread(()->requestToken());
		else
			sendTokenToServer(token);		
	}
	
	/**
	 * A null token changes nothing; otherwise the token is saved before the registration task is
	 * queued.
	 */
	public static void sendTokenToServer(String registrationId) {
		logger.debug("FCMReceiver", "sendDeviceTokenToServer");
		if (registrationId!=null) {
			UserSettings.setString("device.gcm.registrationid", registrationId);
			UserSettings.setString("device.gcm.status", "PROCESSING");
			if (ServiceManager.getInstance().getGpsService() != null)
				ServiceManager.getInstance().getGpsService().queueTask(new FcmRegistrationTask(registrationId));
		}
	}
	
	public static void setMessageListener(TaskPredicate gcmM) {
		messageListener = gcmM;		
	}
	
	public static boolean isAvailable() {
		return true;
	}
	
	/**
	 * The cached token is cleared at once, while the deletion runs on a new thread.
	 */
	public static void unRegister() {
		logger.debug("FCMReceiver", "unRegisterWithFCMServer");
		registrationId = null;
		new Thread(()->unregisterFromFcm()).start();
	}
	
	/**
	 * ApplicationController.getInstance is treated as not initialized whenever it throws.
	 */
	private boolean isAppInitialized() {
		try {
		 	ApplicationController.getInstance();
		}catch(Exception e) {
		 	return false;
		}
		return true;
	}
	
	
	private static void handleNewToken(String token) {
		registrationId = token;
		logger.debug("FCMReceiver", "New token generated on registration : " + registrationId);
		sendTokenToServer(registrationId);
	}
	
	/**
	 * commit writes the preference synchronously before returning.
	 */
	public void setAppLaunched(Context context, boolean flag) {
	    SharedPreferences sharedPreferences = context.getSharedPreferences("isAppLaunched", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putBoolean("isAppLaunched", flag);
	    editor.commit();
	}
	
	@Override
	public void onMessageReceived(RemoteMessage message) {
		
		String notificationData = (String) message.getData().get("payload");		
		logger.debug("FCMReceiver", "FCM Payload received is : " + notificationData);
		NotificationProtocol notification = NotificationService.parseMessage(notificationData);
		logger.debug("FCMReceiver", "Notification : " + notification);
		boolean state = isAppInitialized();
		// This class itself only ever writes false to isAppLaunched, so whether the launch is
		// skipped depends on what other code stores there.
		if (!state) {
			SharedPreferences prefs = getSharedPreferences("isAppLaunched", Context.MODE_PRIVATE);
		    boolean stateOfAppLaunched = prefs.getBoolean("isAppLaunched", false);
		    if(!stateOfAppLaunched) {
		    	setAppLaunched(this, false);
			    Intent i = new Intent(this, NativeActivity.class);
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    i.putExtra("INVOCATION_TYPE", "APP_START_TYPE_REMOTE_START");
				startActivity(i);
		     }
		}else{				
			if (messageListener != null)
				messageListener.matches(notification);
		}
	}
	
	@Override
    public void onNewToken(String _registrationId) {
		FCMReceiver.registrationId = _registrationId;
        logger.debug("FCMReceiver", "Received registration feedback Registration_ID : " + FCMReceiver.registrationId);
    }
}
