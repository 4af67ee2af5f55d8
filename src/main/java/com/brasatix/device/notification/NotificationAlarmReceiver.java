/*
 * Turns scheduled alarm broadcasts into timecard reminder notifications. A partial wake lock is
 * taken, then the notificationId and timeInMills extras are read. If the app is not resumed, it
 * picks a start or end shift, start or end break, or app-kill notification and checks the current
 * timecard status before posting. For ids 15 and 18, and for 16 when setting "100074" is on, the
 * next alarm is also rescheduled. If the app is resumed, it only reschedules. The wake lock sits
 * in a static field and is released at the end of onReceive.
 */
package com.brasatix.device.notification;

import app.controller.NotificationSettingsController;
import app.notifications.NotificationHelper;
import app.resources.TextResources;
import app.timecard.TimecardActionManager;
import app.util.StringUtil;
import app.util.UserSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.brasatix.device.NativeActivity;

import java.util.Calendar;

public class NotificationAlarmReceiver extends BroadcastReceiver
{
   /**
    * The context is not used; the answer comes only from the static NativeActivity.resumed flag.
    */
   private boolean isAppInForeground(Context context)
   {
      return NativeActivity.resumed;
   }

   /**
    * The lock acquired in onReceive, released at its end (or by its own timeout on the early
    * returns).
    */
   private static PowerManager.WakeLock wakeLock = null;

   /**
    * The two early returns on days with no hours skip the release at the end, so in those cases
    * the lock's 10-minute timeout frees it.
    */
   @Override
   public void onReceive(Context context, Intent intent)
   {
      Log.d("XORA/NotificationAlarmReceiver", "====== Wake-up broadcast received for Notification Alarm");

      // When no PowerManager is available, no lock is taken and the release check at the end does
      // nothing.
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

      if(pm != null) {
         // Kept in wakeLock for the release at the end; the 10-minute timeout (600000 ms) bounds it
         // otherwise.
         wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"com.brasatix:" + "device.NotificationAlarmReceiver");
         wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
      }

      Bundle params = intent.getExtras();
      // Bundle.getInt returns 0 for a missing key, and 0 matches no branch below, so such a
      // broadcast posts and schedules nothing.
      int notificationId = params.getInt("notificationId");
      // The alarm's target time is handed to each notification as its time.
      long targetTimeInMills = params.getLong("timeInMills");

      // Notifications are only posted while the app is not in the foreground.
      Log.d("XORA/NotificationAlarmReceiver", "======isAppOnForeground (context) : " + isAppInForeground(context));
      if (!isAppInForeground(context)) {
         // Status codes map as in statusMessageKey: 1 start shift, 2 start break, 3 end break, 4
         // end shift.
         TimecardActionManager timecardActionManager = TimecardActionManager.getInstance();
         int lastTimecardStatus = timecardActionManager.getStatus();
         Log.d("XORA/NotificationAlarmReceiver", "lastTimecardStatus : " + statusMessageKey(lastTimecardStatus));

         if(notificationId == 15) {
            NotificationSettingsController notificationSettingsController = new NotificationSettingsController(context);
            // Rescheduling runs before the hours check, so tomorrow's alarm is still set even when
            // today has no hours.
            notificationSettingsController.scheduleStartShift();

            // The 'mops' setting for today holds two values; "0,1440" or "0,0" means no hours are set for that day.
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // The setting splits into two values. For example "480,1020" passes the check, while
            // the default "0,0" or "0,1440" returns early.
            String[] mops = StringUtil.splitByAnyChar(UserSettings.getStringOrDefault("mops." + dayOfWeek, "0,0"), ",");
            if ((mops[0].equalsIgnoreCase("0") && mops[1].equalsIgnoreCase("1440")) || (mops[0].equalsIgnoreCase("0") && mops[1].equalsIgnoreCase("0"))) {
               Log.d("XORA/NotificationAlarmReceiver", "HOO not set for that day - Do not display StartShift Notification");
               return;
            }

            // The start-shift reminder is shown only after an end-shift status, that is, while the
            // user is off shift.
            if(lastTimecardStatus == 4){
               NotificationHelper notificationHelper = new NotificationHelper(context);
               notificationHelper.notifyWithAction(
                       15,
                       TextResources.getInstance().getText("notifications.start.shift.title"),
                       TextResources.getInstance().getText("notifications.start.shift.alertbody"),
                       TextResources.getInstance().getText("notifications.start.shift.title"),
                       targetTimeInMills,
                       null
               );
            }else{
               Log.d("XORA/NotificationAlarmReceiver", "Not showing NOTIFICATION_START_SHIFT because lastTimecardStatus != TimecardAction.END_SHIFT_ID");
            }

         }else if(notificationId == 16) {
            // When setting "100074" is false, breaks are neither notified nor rescheduled.
            if(UserSettings.getBoolean("100074", false)) {
               NotificationSettingsController notificationSettingsController = new NotificationSettingsController(context);
               notificationSettingsController.scheduleStartBreak();
               // The reminder needs status 1 or 3, meaning on shift and not on a break.
               if (lastTimecardStatus == 1 || lastTimecardStatus == 3) {
                  NotificationHelper notificationHelper = new NotificationHelper(context);
                  notificationHelper.notifyWithAction(
                          16,
                          TextResources.getInstance().getText("notifications.start.break.title"),
                          TextResources.getInstance().getText("notifications.start.break.alertbody"),
                          TextResources.getInstance().getText("notifications.start.break.title"),
                          targetTimeInMills,
                          null
                  );

               }
            }
         }else if(notificationId == 17) {
            // Id 17 is never rescheduled here; only the status check and the setting gate it.
            if(UserSettings.getBoolean("100074", false)) {
               // The end-break reminder needs status 2, meaning a break is in progress.
               if(lastTimecardStatus == 2) {
                  NotificationHelper notificationHelper = new NotificationHelper(context);
                  notificationHelper.notifyWithAction(
                          17,
                          TextResources.getInstance().getText("notifications.end.break.title"),
                          TextResources.getInstance().getText("notifications.end.break.alertbody"),
                          TextResources.getInstance().getText("notifications.end.break.title"),
                          targetTimeInMills,
                          null
                  );

               }
            }
         }else if(notificationId == 18) {
            NotificationSettingsController notificationSettingsController = new NotificationSettingsController(context);
            // Rescheduling comes before the hours check for the same reason as in the start-shift
            // branch.
            notificationSettingsController.scheduleEndShift();

            // The 'mops' setting for today holds two values; "0,1440" or "0,0" means no hours are set for that day.
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            String[] mops = StringUtil.splitByAnyChar(UserSettings.getStringOrDefault("mops." + dayOfWeek, "0,0"), ",");
            if ((mops[0].equalsIgnoreCase("0") && mops[1].equalsIgnoreCase("1440")) || (mops[0].equalsIgnoreCase("0") && mops[1].equalsIgnoreCase("0"))) {
               Log.d("XORA/NotificationAlarmReceiver", "HOO not set for that day - Do not display EndShift Notification");
               return;
            }

            // The end-shift reminder appears only while on shift and not on a break (status 1 or
            // 3).
            if (lastTimecardStatus == 1 || lastTimecardStatus == 3) {
               NotificationHelper notificationHelper = new NotificationHelper(context);
               notificationHelper.notifyWithAction(
                       18,
                       TextResources.getInstance().getText("notifications.end.shift.title"),
                       TextResources.getInstance().getText("notifications.end.shift.alertbody"),
                       TextResources.getInstance().getText("notifications.end.shift.title"),
                       targetTimeInMills,
                       null
               );

            }
         }else if(notificationId == 25) {

            // The message is the app name, a space, then the app-kill body text.
            StringBuilder notificationMsg = new StringBuilder(TextResources.getInstance().getText("app.name"));
            notificationMsg.append(" ");
            notificationMsg.append(TextResources.getInstance().getText("notifications.appkill.alertbody"));

            Bundle data = new Bundle();
            // The same text also travels in the bundle under "message" for the notification's
            // consumer.
            data.putString("message", notificationMsg.toString());

            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.notifyWithBundle(25,
                    TextResources.getInstance().getText("app.name"),
                    notificationMsg.toString(),
                    data);
         }
      } else if (notificationId == 15) {
         // While resumed no notification is posted, but the alarm chain is kept going; ids 17 and
         // 25 do nothing here.
         new NotificationSettingsController(context).scheduleStartShift();
      } else if (notificationId == 18) {
         new NotificationSettingsController(context).scheduleEndShift();
      } else if (notificationId == 16 && UserSettings.getBoolean("100074", false)) {
         new NotificationSettingsController(context).scheduleStartBreak();
      }

      // isHeld is false if the timeout has already fired. Nulling the field lets the next
      // broadcast create a fresh lock.
      if(wakeLock != null && wakeLock.isHeld()) {
         wakeLock.release();
         wakeLock = null;
      }
   }

   /**
    * Maps a timecard status to a text key, used only in the log line above; unknown codes give "".
    */
   private String statusMessageKey(int status){
      switch(status){
         case 1:
            return "notifications.start.shift";
         case 2:
            return "notifications.start.break";
         case 3:
            return "notifications.end.break";
         case 4:
            return "notifications.end.shift";
         default:
            return "";
      }
   }
}
