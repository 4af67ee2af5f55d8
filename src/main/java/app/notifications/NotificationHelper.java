/*
 * Posts system notifications on two app channels and routes taps on them back into the app. The
 * constructor keeps the application context and a static NotificationManager, then creates the
 * channels. Each notify method builds pending intents whose extras carry "action", "title" and
 * "message" keys, aimed either at BackgroundNotificationActionReceiver or at NativeActivity.
 * handleAction reads such a bundle's action id and opens a screen, shows an alert or status
 * dialog, or offers an upgrade link. The static manager is shared by all instances and by the
 * static cancel methods, which do nothing until a helper has been constructed.
 */
package app.notifications;

import app.sync.AlertManager;
import app.di.ServiceManager;
import app.forms.FormListController;
import app.job.JobsSplitScreen;
import app.location.LocationListController;
import app.message.MessageListController;
import app.resources.AndroidColorManager;
import app.timecard.TimecardActionManager;
import app.timecard.TimesheetController;
import app.util.UserSettings;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import supervisor.workerlist.WorkerListController;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.BackgroundService;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.notification.BackgroundNotificationActionReceiver;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;


/**
 * NotificationChannel, Icon and the Notification.Builder constructor that takes a channel id are
 * used with no SDK check, so this class relies on API 26 or later; the annotation silences lint's
 * API-level warnings.
 */
@SuppressLint("NewApi")
public class NotificationHelper {
	
	/**
	 * Static so the static cancel methods can reach it; each constructor call overwrites it, and
	 * the last one wins.
	 */
	private static NotificationManager notificationManager;
	Context context;
	/**
	 * Holds only the most recent channel made in createChannels; the notify methods use local
	 * channels instead.
	 */
	private NotificationChannel channel;

	/**
	 * Gate for the screen-opening actions in handleAction. The status limit applies only while
	 * setting "100075" is true, so with it false every status returns true; for example, status 4
	 * with the setting on returns false.
	 */
	private static boolean shouldShowNotification() {
		int currentStatus = TimecardActionManager.getInstance().getStatus(); 
    	if ( UserSettings.getBoolean("100075", false) ) {
	    	// timecard statuses in which notification screens are not opened
	    	if ( currentStatus == 4 || 
	    		 currentStatus == 5 ||
	    		 currentStatus == 0 )
	    		return false;
    	}
		return true;
	}
	
	/**
	 * Removes every notification this app posted, but only once a helper has set the manager.
	 */
	public static void cancelAll() {
		if ( notificationManager != null )
			notificationManager.cancelAll();
	}
	
	/**
	 * Removes one notification by the id it was posted with; does nothing before a helper exists.
	 */
	public static void cancel(int id) {
		if ( notificationManager != null ) {
			notificationManager.cancel(id);
		}
	}
	
	/**
	 * Dispatches on the "action" int in a bundle shaped like the ones the notify methods build. A
	 * null bundle returns at once. A missing key reads as 0, which matches no branch, so nothing
	 * happens after the login check.
	 */
	public static void handleAction(Bundle b )  {
		if ( b == null )
			return;

		int id = b.getInt("action");
		
		// Before login or before the startup message exists, the action is dropped and only the
		// current page is refreshed.
		if ( !ApplicationController.getInstance().getSession().isLoggedIn() ||
				!ApplicationController.getInstance().hasStartupMessage()) {
			PageNavigator.getInstance().refresh();
			return;
		}
		
		// Ids 1, 2, 3, 4 and 7 push a list screen only when their show.* flag is true and
		// shouldShowNotification agrees. Example: id 3 with show.forms true, setting "100075" on
		// and status 5 pushes nothing.
		if ( id == 1 ) {
			if ( UserSettings.getBoolean("show.jobs", false )) {
				if  ( shouldShowNotification() ) {
					PageNavigator.getInstance().push(new JobsSplitScreen());
				}
			}		
		} else if ( id == 2 ) {
			if ( UserSettings.getBoolean("show.messages", false )) {
				if  ( shouldShowNotification() ) {			
					PageNavigator.getInstance().push(new MessageListController());
				}
			}
		} else if ( id == 3 ) {
			if ( UserSettings.getBoolean("show.forms", false )) {
				if  ( shouldShowNotification() ) {			
					PageNavigator.getInstance().push(new FormListController());						
				}
			}
		} else if ( id == 7 ) {
			if ( UserSettings.getBoolean("show.supervisor", false )) {
				if  ( shouldShowNotification() ) {
					PageNavigator.getInstance().push(new WorkerListController());						
				}
			}			
		} else if ( id == 5 ) {
			// Timesheet skips the shouldShowNotification check, so it opens in any timecard status
			// while show.timecard is true.
			if ( UserSettings.getBoolean("show.timecard", false )) {
				PageNavigator.getInstance().push(new TimesheetController());
			}
		} else if ( id == 6 ) {
			// Expects the GPS service's task handler to be an AlertManager; the same cast is used
			// for ids 10, 13 and 14.
			AlertManager am = (AlertManager) ServiceManager.getInstance().getGpsService().getTaskHandler();
			am.onDataDeleted();
		} else if ( id == 4 ) {
			if ( UserSettings.getBoolean("show.addresses", false )) {
				if  ( shouldShowNotification() ) {
					PageNavigator.getInstance().push(new LocationListController());
				}
			}
		} else if ( id == 8 ) {
			// Id 8 only refreshes the current page.
			PageNavigator.getInstance().refresh();
		} else if (id == 9) {
			// Message and URL are taken from the bundle as they are and handed to the upgrade
			// dialog.
			String message = b.getString("message");
			String upgradeUrl = b.getString("url");
			showUpgradeDialog(message,upgradeUrl);
		} else if (id == 10) {
			String message = b.getString("message");
			AlertManager am = (AlertManager) ServiceManager.getInstance().getGpsService().getTaskHandler();
			// Overflow alert with a fixed title key; its body is the bundle's message.
			AlertManager.Alert alert = new AlertManager.Alert( "notify.overflow.title",
					message, false);
			am.showAlert(alert);
		} else if (id == 11) {
			String title1 =b.getString("title");
            String message1 =b.getString("message");
            // Ids 11 and 12 differ only in the first argument passed to showStatusDialog, true
            // here and false below.
            BackgroundService.instance.showStatusDialog(true,title1,message1);
		} else if (id == 12) {
			String title2 =b.getString("title");
            String message2 =b.getString("message");
            BackgroundService.instance.showStatusDialog(false,title2,message2);
		}else if (id == 13) {
			String message = b.getString("message");
			AlertManager am = (AlertManager) ServiceManager.getInstance().getGpsService().getTaskHandler();
			// Differs from ids 10 and 14 by using the four-argument Alert constructor.
			AlertManager.Alert alert = new AlertManager.Alert("services.http.outofcoverage.title",
					message, true, true);
			am.showAlert(alert);
		} else if (id == 14) {
			String message = b.getString("message");
			AlertManager am = (AlertManager) ServiceManager.getInstance().getGpsService().getTaskHandler();
			AlertManager.Alert alert = new AlertManager.Alert("info.title",
					message, false);
			am.showAlert(alert);
		}
	}

	/**
	 * Any exception from opening the URL is swallowed, and finally dismisses the dialog whether or
	 * not the open succeeded.
	 */
	private static void openUrlAndDismiss(String url, DialogInterface dialog, int id){
		try
		{
			ServiceManager.getInstance().getStateProvider().openUrl(url);

		}
		catch ( Exception e )
		{
			//unable to open the URL;
		}
		finally{
			dialog.dismiss();
		}
	}

	private static void dismissDialog(DialogInterface dialog, int id){
		dialog.dismiss();
	}


	/**
	 * Yes opens the URL and then dismisses, and No only dismisses; the lambdas capture url from
	 * this call.
	 */
	private static void showUpgradeDialog(String message, String upgradeUrl) {
		final String url = upgradeUrl;
		DialogInterface.OnClickListener yesListener    =   (dialog, id) -> openUrlAndDismiss(url, dialog, id);
		DialogInterface.OnClickListener noListener    =   (dialog, id) -> dismissDialog(dialog, id);
		ConfirmDialog dialogBuilder = new ConfirmDialog("upgrade.check.title",
				message,
				"confirm.yes", "confirm.no",
				yesListener, noListener);

		PageNavigator.getInstance().showDialog(dialogBuilder);

	}
	
	/**
	 * Keeps the application context rather than the one passed in, so the helper does not hold on
	 * to an Activity. It then replaces the shared static manager and creates both channels, so the
	 * constructor has to run before any notify call.
	 */
	public NotificationHelper( final Context context ) {
		this.context = context.getApplicationContext();
		NotificationHelper.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		createChannels();
	}
	
	@SuppressLint("NewApi")
	public void createChannels(){
		// create android channel
		if (notificationManager.getNotificationChannel(context.getString(R.string.notification_channel_smart_notifications)) == null) {
			CharSequence name = context.getString(R.string.notification_channel_smart_notifications);
			channel = new NotificationChannel(context.getString(R.string.notification_channel_smart_notifications), name, NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.setLightColor(AndroidColorManager.getInstance().getColor("notification.led"));
			// Android reads a vibration pattern as a delay first and then alternating on and off
			// times, so this waits 500 ms, vibrates 500 ms, pauses 500 ms and vibrates 500 ms.
			channel.setVibrationPattern(new long[]{500, 500, 500, 500});

			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			notificationManager.createNotificationChannel(channel);
		}
		// Second channel with low importance and no launcher badge, for quieter notifications.
		if (notificationManager.getNotificationChannel(context.getString(R.string.notification_channel_default)) == null) {
			CharSequence name =context.getString(R.string.notification_channel_default);
			channel = new NotificationChannel(context.getString(R.string.notification_channel_default), name, NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}


	}
	
	/**
	 * Posts a high-importance notification with three buttons. Each button sends a one-shot
	 * broadcast to BackgroundNotificationActionReceiver carrying its own action id.
	 */
	@SuppressLint("NewApi")
	public void notifyWithThreeActions( int id, int actionId1, int actionId2, int actionId3, String titleKey, String messageKey, String actionCaption1, String actionCaption2, String actionCaption3, long postAt, Bundle extras){
	  
      // A caller's bundle is reused and changed in place, and after this method it holds actionId3
      // as its "action".
      if ( extras == null ) {
            extras = new Bundle();
        }
        
        Intent actionIntent = null;
        

        actionIntent = new Intent( context, BackgroundNotificationActionReceiver.class );
        actionIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        extras.putInt( "action", actionId1 );
        extras.putString("title", titleKey);
        extras.putString("message", messageKey);

        // Intent.putExtras copies the bundle's current entries, so each intent keeps the action id
        // set just before it, even though the same bundle is changed again below.
        actionIntent.putExtras( extras );
        
        Intent actionIntent2 = null;
        actionIntent2 = new Intent( context, BackgroundNotificationActionReceiver.class );
        actionIntent2.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        extras.putInt( "action", actionId2 );
        extras.putString("title", titleKey);
        extras.putString("message", messageKey);

        actionIntent2.putExtras( extras );
        
        Intent actionIntent3 = null;
        actionIntent3 = new Intent( context, BackgroundNotificationActionReceiver.class );
        actionIntent3.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        extras.putInt( "action", actionId3 );
        extras.putString("title", titleKey);
        extras.putString("message", messageKey);

        actionIntent3.putExtras( extras );
        
       

        PendingIntent pendingActionIntent=null;
        PendingIntent pendingActionIntent2 =null;
        PendingIntent pendingActionIntent3 = null;

            int flags;
        // Android 12 (API 31, S) and later require an explicit mutability flag, so FLAG_IMMUTABLE
        // is added there. ONE_SHOT lets each pending intent fire once, and UPDATE_CURRENT replaces
        // the extras of a matching existing pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // The action id is also the request code. All three intents target the same receiver, so
        // two equal action ids would resolve to one PendingIntent holding the extras written last.
        pendingActionIntent= PendingIntent.getBroadcast( context, actionId1, actionIntent,flags);

        pendingActionIntent2 = PendingIntent.getBroadcast( context, actionId2, actionIntent2,flags);

        pendingActionIntent3 = PendingIntent.getBroadcast( context, actionId3, actionIntent3,flags);



        // Built on NativeActivity.instance's base context and the smart-notification channel, so
        // that activity instance has to exist when this runs.
        Notification.Builder builder = new Notification.Builder(NativeActivity.instance.getBaseContext(), context.getString(R.string.notification_channel_smart_notifications));


        builder.setWhen( postAt );
        builder.setContentTitle( titleKey );
        builder.setContentText( messageKey );
        builder.setSmallIcon( R.drawable.prompt_icon );
        builder.setAutoCancel( true );
        builder.setOngoing( false );
        
        // The notification body uses the first action's pending intent, so tapping the body sends
        // actionId1 just as the first button does.
        builder.setContentIntent( pendingActionIntent );
        builder.setStyle(new Notification.BigTextStyle().bigText(messageKey));

        // A transparent colour resource is used as each action icon.
        Icon iconAction1 = Icon.createWithResource(context,R.color.transparent);
        Icon iconAction2 = Icon.createWithResource(context,R.color.transparent);
        Icon iconAction3 = Icon.createWithResource(context,R.color.transparent);

        builder.addAction(new Notification.Action.Builder(iconAction1, actionCaption1, pendingActionIntent).build());
        builder.addAction( new Notification.Action.Builder(iconAction2, actionCaption2, pendingActionIntent2).build());
        builder.addAction( new Notification.Action.Builder(iconAction3, actionCaption3, pendingActionIntent3).build());


        
        // Registers the smart channel again on each post, so it exists with these settings before
        // notify. When the id already exists, the system keeps the importance the channel already
        // has.
        NotificationChannel channel;
		CharSequence name = context.getString(R.string.notification_channel_smart_notifications);
		channel = new NotificationChannel(context.getString(R.string.notification_channel_smart_notifications), name, NotificationManager.IMPORTANCE_HIGH);
		channel.enableLights(true);
		channel.setLightColor(AndroidColorManager.getInstance().getColor("notification.led"));
		channel.enableVibration(true);
		channel.setVibrationPattern(new long[]{500, 500, 500, 500});

		// Register the channel with the system. You can't change the importance
		// or other notification behaviors after this.
		notificationManager.createNotificationChannel(channel);


		Notification notification;


        notification = builder.build();
        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify( id, notification );	
	  
  }
  
	/**
	 * Same as notifyWithThreeActions but with two buttons; the caller's bundle ends up holding
	 * actionId2, and equal action ids would share one PendingIntent.
	 */
	@SuppressLint("NewApi")
	public void notifyWithTwoActions( int id, int actionId1,int actionId2, String titleKey, String messageKey, String actionCaption1, String actionCaption2, long postAt, Bundle extras){
		  
        if ( extras == null ) {
            extras = new Bundle();
        }
        
        Intent actionIntent = null;
        

        actionIntent = new Intent( context, BackgroundNotificationActionReceiver.class );
        actionIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        extras.putInt( "action", actionId1 );
        extras.putString("title", titleKey);
        extras.putString("message", messageKey);

        actionIntent.putExtras( extras );
        
        Intent actionIntent2 = null;
        actionIntent2 = new Intent( context, BackgroundNotificationActionReceiver.class );
        actionIntent2.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        extras.putInt( "action", actionId2 );
        extras.putString("title", titleKey);
        extras.putString("message", messageKey);

        actionIntent2.putExtras( extras );
        
        PendingIntent pendingActionIntent=null;
        PendingIntent pendingActionIntent2 =null;

            int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // Request codes come from the action ids, and FLAG_IMMUTABLE is added from Android 12,
            // as in the three-action method.
            pendingActionIntent= PendingIntent.getBroadcast( context, actionId1, actionIntent,flags);
            pendingActionIntent2 = PendingIntent.getBroadcast( context, actionId2, actionIntent2,flags);


        Notification.Builder  builder2 = new Notification.Builder (NativeActivity.instance.getBaseContext(),context.getString(R.string.notification_channel_smart_notifications));

        builder2.setWhen( postAt );
        builder2.setContentTitle( titleKey );
        builder2.setContentText( messageKey );
        builder2.setSmallIcon( R.drawable.prompt_icon );
        builder2.setAutoCancel( true );
        builder2.setOngoing( false );
        
        // Tapping the body sends actionId1, the same as the first button.
        builder2.setContentIntent( pendingActionIntent );
        builder2.setStyle(new Notification.BigTextStyle().bigText(messageKey));

        Icon icon = Icon.createWithResource(context,R.color.transparent);
        Icon icon2 = Icon.createWithResource(context,R.color.transparent);
        builder2.addAction(new Notification.Action.Builder(icon, actionCaption1, pendingActionIntent).build());
        builder2.addAction(new Notification.Action.Builder(icon2, actionCaption2, pendingActionIntent2).build());


        
        NotificationChannel channel2;
		CharSequence name2 = context.getString(R.string.notification_channel_smart_notifications);
		channel2 = new NotificationChannel(context.getString(R.string.notification_channel_smart_notifications), name2, NotificationManager.IMPORTANCE_HIGH);
		channel2.enableLights(true);
		channel2.setLightColor(AndroidColorManager.getInstance().getColor("notification.led"));
		channel2.enableVibration(true);
		channel2.setVibrationPattern(new long[]{500, 500, 500, 500});

		// Register the channel with the system. You can't change the importance
		// or other notification behaviors after this.
		notificationManager.createNotificationChannel(channel2);


		Notification notification;


        notification = builder2.build();
        notificationManager.notify( id, notification );	
		  
	  }

	/**
	 * Posts a tappable notification stamped with the current time and no extra data.
	 */
	public void notifyNow(int id, String title,String message) {
		notifyActivity(id,title,message,System.currentTimeMillis(),null);
	}
    /**
     * Tapping the notification relaunches NativeActivity through a MAIN/LAUNCHER intent.
     * SINGLE_TOP hands the intent to an existing top instance instead of starting a new one. The
     * notification id also becomes the "action" in the extras and the request code.
     */
    public void notifyActivity( final int id, final String titleKey, final String messageKey, final long postAt, Bundle extras ) {

        Intent actionIntent =new Intent( context, NativeActivity.class );

        actionIntent.addCategory("android.intent.category.LAUNCHER");
		actionIntent.setAction("android.intent.action.MAIN");

		actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );


        if ( extras == null ) {
            extras = new Bundle();
        }

        extras.putInt( "action", id );
        extras.putString( "title", titleKey );
        extras.putString( "message", messageKey );

        actionIntent.putExtras( extras );


        PendingIntent pendingActionIntent;

           int flags;
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
               flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
           } else {
               flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
           }
           // Uses an activity PendingIntent, not the broadcast receiver that the action-button
           // methods use.
           pendingActionIntent= PendingIntent.getActivity( context, id, actionIntent,
                flags);


      
        NotificationChannel channel;
		CharSequence name = context.getString(R.string.notification_channel_smart_notifications);
		channel = new NotificationChannel(context.getString(R.string.notification_channel_smart_notifications), name, NotificationManager.IMPORTANCE_HIGH);
		channel.enableLights(true);
		channel.setLightColor(AndroidColorManager.getInstance().getColor("notification.led"));
		channel.enableVibration(true);
		channel.setVibrationPattern(new long[]{500, 500, 500, 500});
		// Register the channel with the system. You can't change the importance
		// or other notification behaviors after this.
		notificationManager.createNotificationChannel(channel);

        // The channel id is name.toString(), which works because the smart channel's id and
        // display name come from the same string resource.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,name.toString());


		builder.setSmallIcon(R.drawable.prompt_icon);
		// The title shown is always the app name; titleKey reaches only the intent extras.
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(messageKey);
	
		
		builder.setContentIntent(pendingActionIntent);

		// Priority takes effect only before Android 8, where there are no channels; from Android 8
		// on, the channel's high importance applies.
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageKey));

		builder.setAutoCancel(true);

		Notification notification;

		notification = builder.build();

		notificationManager.notify(id, notification);

    }

	/**
	 * Same as notifyNow, but the caller's bundle goes into the intent and gets the action, title
	 * and message keys added to it.
	 */
	public void notifyWithBundle(int id, String title,String message, Bundle b) {
		notifyActivity(id,title,message,System.currentTimeMillis(),b);
	}

    /**
     * Posts a notification with one button. The body and the button share a single broadcast
     * pending intent, so either tap sends the notification id as the action.
     */
    @SuppressLint("NewApi")
	public void notifyWithAction( final int id, final String titleKey, final String messageKey, final String actionCaptionKey, final long postAt, Bundle extras ) {

        if ( extras == null ) {
            extras = new Bundle();
        }

        Intent actionIntent = null;

      
        actionIntent = new Intent( context, BackgroundNotificationActionReceiver.class );
        actionIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        extras.putInt( "action", id );

        extras.putString( "title",titleKey );
        extras.putString( "message", messageKey );

        actionIntent.putExtras( extras );
        

        PendingIntent pendingActionIntent;

          int flags;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
              flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
          } else {
              flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
          }
          // The notification id is the request code, so a later call with the same id and
          // UPDATE_CURRENT rewrites the extras that the pending intent delivers.
          pendingActionIntent = PendingIntent.getBroadcast(context, id, actionIntent,
                 flags);

        Notification notification = null;

        NotificationChannel channel;
		CharSequence name = context.getString(R.string.notification_channel_smart_notifications);
		channel = new NotificationChannel(context.getString(R.string.notification_channel_smart_notifications), name, NotificationManager.IMPORTANCE_HIGH);
		channel.enableLights(true);
		channel.setLightColor(AndroidColorManager.getInstance().getColor("notification.led"));
		channel.enableVibration(true);
		channel.setVibrationPattern(new long[]{500, 500, 500, 500});
		// Register the channel with the system. You can't change the importance
		// or other notification behaviors after this.
		notificationManager.createNotificationChannel(channel);


		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,name.toString());

	    builder.setWhen( postAt );
	    builder.setContentTitle( titleKey );
	    builder.setContentText( messageKey );

		builder.setSmallIcon( R.drawable.prompt_icon );
		builder.setAutoCancel( true );
		builder.setOngoing( false );

		builder.setContentIntent( pendingActionIntent );
	    
	 
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageKey));
        // Unlike the multi-action methods, the button uses prompt_icon and the compat builder.
        builder.addAction( new NotificationCompat.Action.Builder(R.drawable.prompt_icon,
				actionCaptionKey, pendingActionIntent).build());
     

		builder.setPriority(Notification.PRIORITY_HIGH);
		
		
        notification = builder.build();
       

        notificationManager.notify(id, notification);

    }
}
