/*
 * Responds to timer broadcasts carrying notificationTimerId. If no NativeActivity instance exists,
 * it launches the activity, moves it to the back after 1 s, and reschedules the matching timer
 * from now after 3 s. If an instance exists, both steps run with no delay. A one-element boolean
 * array shared by the lambdas records whether this receiver launched the activity, so only that
 * case is sent to the back.
 */
package com.brasatix.device.notification;

import app.controller.NotificationSettingsController;
import app.util.DateUtil;
import app.util.StringUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.brasatix.device.NativeActivity;

import java.util.Calendar;

public class NotificationsTimerActionReceiver extends BroadcastReceiver
{

    /**
     * Runs once per broadcast at most: the flag is cleared before the task moves back. It does
     * nothing if the activity was already present or still has no instance. The show-when-locked
     * and turn-screen-on flags are set on the window first.
     */
    private static void moveAppToBack(final boolean[] isCurrentNeedToBackGrounded) {
          // Only when this receiver started the activity itself.
          if (NativeActivity.instance != null && isCurrentNeedToBackGrounded[0]) {
             isCurrentNeedToBackGrounded[0] = false;
             Window window = NativeActivity.instance.getWindow();
             window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
             window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
             NativeActivity.instance.moveTaskToBack(true);
          }
    }

   /**
    * Ids 15, 16 and 18 each reschedule their timer from the current time. Any other id, or a null
    * activity instance, does nothing.
    */
   private static void dispatchTimerAction(final int notificationTimerId, final Context context) {
       if (NativeActivity.instance != null ){
           switch(notificationTimerId) {
              case 15:
                 Log.d("XORA/NotificationsTimerActionReceiver", "StartShiftTimerTask run at "+ DateUtil.formatDateTime(Calendar.getInstance().getTime()) + " Calling onStartShift");
                 NotificationSettingsController notificationSettingsController = new NotificationSettingsController(context);
                 notificationSettingsController.scheduleStartShiftFromNow();

                 break;
              case 16:
                 Log.d("XORA/NotificationsTimerActionReceiver", "StartBreakTimerTask run at "+ DateUtil.formatDateTime(Calendar.getInstance().getTime()) + " Calling onStartBreak");
                 NotificationSettingsController notificationSettingsControllerBreak = new NotificationSettingsController(context);
                 notificationSettingsControllerBreak.scheduleStartBreakFromNow();
                 break;
              case 18:
                 Log.d("XORA/NotificationsTimerActionReceiver", "EndShiftTimerTask run at "+ DateUtil.formatDateTime(Calendar.getInstance().getTime()) + " Calling onEndShift");
                 NotificationSettingsController notificationSettingsControllerEndShift = new NotificationSettingsController(context);
                 notificationSettingsControllerEndShift.scheduleEndShiftFromNow();
                 break;
           }
       }
   }

    /**
     * NEW_TASK is needed because a receiver's context is not an activity. The id extra is skipped
     * only if blank, and String.valueOf of an int never is.
     */
    private void startAppFromTimer(Context context, String notificationId) {
       final Intent i = new Intent(context, NativeActivity.class);
       i.setAction("NOTIFY_START_APP");
       i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       i.putExtra("INVOCATION_TYPE", "APP_START_TYPE_LOCAL_START");
       if (!StringUtil.isBlank(notificationId)) {
         i.putExtra("NOTIFICATION_ID", notificationId);
       }
       Log.d("XORA/NotificationsTimerActionReceiver","Starting the activity from Notification Timer ...");
       context.startActivity(i);
    }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      Log.d("XORA/NotificationsTimerActionReceiver", "====== Wake-up broadcast received for Notification Timer");

       Bundle params = intent.getExtras();
       int notificationTimerId = params.getInt("notificationTimerId");

       boolean[] isAfterBackgroundedApp = new boolean[1]; // Local static can't be created, so we used this array flag to over come that.
       isAfterBackgroundedApp[0] = false;
       Log.d("XORA/NotificationsTimerActionReceiver", "Received NativeActivity.CURRENT is NULL : " + (NativeActivity.instance == null ));
       // The launch is recorded in the flag so that moveAppToBack knows this receiver brought the
       // app up.
       if (NativeActivity.instance == null) {
          isAfterBackgroundedApp[0] = true;
          startAppFromTimer(context, String.valueOf(notificationTimerId));
       }

       // The Handler binds to the calling thread's looper, which for a receiver is the main
       // thread.
       Handler appToBack = new Handler();
       // The delay is chosen when posting, by checking the instance again after the start request.
       appToBack.postDelayed(() -> moveAppToBack(isAfterBackgroundedApp), (NativeActivity.instance == null ) ? 1000 : 0);

       Handler actions = new Handler();
       // The longer 3 s delay gives the launched activity time to set NativeActivity.instance,
       // which dispatchTimerAction requires.
       actions.postDelayed(() -> dispatchTimerAction(notificationTimerId, context), (NativeActivity.instance == null ) ? 3000 : 0);
   }
}
