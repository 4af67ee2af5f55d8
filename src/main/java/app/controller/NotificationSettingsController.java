/*
 * Manages four timecard reminder notifications and builds the settings screen that edits them. The
 * reminders use action types 1 to 4 (start shift, start break, end break, end shift) and alarm ids
 * 15 to 18. Each reminder's enabled flag and "HH:MM" time live in UserSettings under the key from
 * getActionKey. The compute methods turn those values plus TimecardActionManager state into an
 * epoch-millisecond trigger time, and the schedule methods register or cancel a broadcast to
 * NotificationAlarmReceiver through AlarmManager. Checkboxes and time pickers write settings and
 * then call scheduleForType, and every sync result reschedules all four.
 */
package app.controller;

import app.di.ServiceManager;
import app.notifications.NotificationHelper;
import app.resources.TextResources;
import app.sync.SyncTask;
import app.timecard.TimecardActionManager;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.notification.NotificationAlarmReceiver;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements SyncTask.ResultCallback so that, between onShow and onHide, each delivered result
 * triggers scheduleAll.
 */
public class NotificationSettingsController extends BaseViewController implements SyncTask.ResultCallback {
	private static final String TAG = "NotificationsController";
	/**
	 * Static and reassigned by every constructor call, so all instances share the manager fetched
	 * from the most recently passed context. The schedule methods use it, while cancelAlarm
	 * fetches its own manager from NativeActivity.instance.
	 */
	private static AlarmManager alarmManager;
	protected LayoutInflater inflater;
	/**
	 * Action type (1 to 4) of the row whose time picker was opened last. onTimeSet reads this
	 * field rather than a captured value, so it must be set before the dialog is shown.
	 */
	protected int selectedType;
	/**
	 * Measured height of the start-shift submenu. createView saves it to settings, and expandView
	 * uses it as the fallback target height for every submenu.
	 */
	protected int timerViewHeight;
	/**
	 * Each picker button sets exactly one of these four flags to true and the rest to false,
	 * telling updateTimeLabel which row's label to refresh.
	 */
	boolean pickingStartShift;
	boolean pickingStartBreak;
	boolean pickingEndShift;
	boolean pickingEndBreak;
	/**
	 * Labels showing each row's "HH:MM". The break labels are assigned only when createView builds
	 * the break rows.
	 */
	TextView startShiftTimeLabel;
	TextView endShiftTimeLabel;
	TextView startBreakTimeLabel;
	TextView endBreakTimeLabel;
	/**
	 * Row headers holding the checkbox and title; the submenus below them hold the time label and
	 * picker button and are the parts that collapse and expand.
	 */
	LinearLayout startShiftMenu;
	LinearLayout endShiftMenu;
	LinearLayout startBreakMenu;
	LinearLayout endBreakMenu;
	LinearLayout startShiftSubmenu;
	LinearLayout endShiftSubmenu;
	LinearLayout startBreakSubmenu;
	LinearLayout endBreakSubmenu;
	/**
	 * Hour and minute returned by the last time picker, kept so updateTimeLabel can format them
	 * after setNotificationTime has persisted the same value.
	 */
	protected int pickedHour;
	protected int pickedMinute;
	/**
	 * viewContext is the context handed to createView and is used to build dialog titles.
	 * appContext comes from the constructor and is used for the scheduling intents.
	 */
	protected Context viewContext;
	protected Context appContext;

	/**
	 * Keeps the given context for scheduling and refreshes the shared static alarm manager from
	 * it.
	 */
	public NotificationSettingsController (Context context) {
		super("NotificationsController");
		this.appContext = context;
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Cancels the pending alarm broadcast for an alarm id from 15 to 18. It rebuilds an intent for
	 * the same receiver with the same request code and flags as the schedule methods. Android
	 * matches PendingIntents by request code and intent identity, not by extras, so timeInMillis
	 * only affects the log and the extras and may be -1. Both the AlarmManager registration and
	 * the PendingIntent token are cancelled, so a later getBroadcast creates a fresh one.
	 */
	private void cancelAlarm(int notificationAction, long timeInMillis) {
		int actionType = 0;
		// Maps the alarm id back to its action type only for the log message; any other id leaves
		// 0.
		switch (notificationAction) {
		case 15:
			actionType = 1;
			break;
		case 16:
			actionType = 2;
			break;
		case 17:
			actionType = 3;
			break;
		case 18:
			actionType = 4;
			break;
		default:
			break;
		}
		log2.debug(TAG, "Cancelling already scheduled Notification alarm at " + new Date(timeInMillis) + "  for Action : " + getActionKey(actionType));
		// Built from NativeActivity.instance rather than appContext; PendingIntent identity
		// depends on the request code and the intent's target, not on which context of the app
		// created it.
		Intent intent = new Intent(NativeActivity.instance, NotificationAlarmReceiver.class);
		Bundle extras = new Bundle();
        extras.putInt("notificationId", notificationAction);
        extras.putLong("timeInMills", timeInMillis);
        intent.putExtras(extras);
		// On API 31 and later a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
		// added only there.
		int pendingIntentFlagImmutable = (android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE : 0;
		// The request code equals the alarm id, which keeps the four reminders as separate
		// PendingIntents instead of one overwriting another.
		PendingIntent pending = PendingIntent.getBroadcast(NativeActivity.instance, notificationAction, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlagImmutable);
        AlarmManager manager = (AlarmManager)NativeActivity.instance.getSystemService(Context.ALARM_SERVICE);
        // Removes the scheduled alarm first, then invalidates the PendingIntent token itself.
        manager.cancel(pending);
        pending.cancel();
	}
	
	/**
	 * Clears both the displayed notification and the scheduled alarm for one action type, mapping
	 * types 1 to 4 onto ids 15 to 18. It only cancels; the reset methods and scheduleForType
	 * follow it with a schedule call. The trigger time is recomputed only so cancelAlarm can log
	 * it and put it in the extras.
	 */
	private void rescheduleAlarm(int actionType) {
		int notificationAction = 0;
		long timeInMillis = 0;
		if (actionType == 1) {
			NotificationHelper n1 = new NotificationHelper(NativeActivity.instance);
			notificationAction = 15;
			// Asks NotificationHelper to cancel the notification with the same id used for the
			// alarm.
			n1.cancel(15);
			timeInMillis = computeStartShiftTime();
		}
		else if (actionType == 2) {
			NotificationHelper n1 = new NotificationHelper(NativeActivity.instance);
			notificationAction = 16;
			n1.cancel(16);
			timeInMillis = computeStartBreakTime();
		}
		else if (actionType == 3) {
			NotificationHelper n1 = new NotificationHelper(NativeActivity.instance);
			notificationAction = 17;
			n1.cancel(17);
			timeInMillis = computeEndBreakTime();
		}
		else if (actionType == 4) {
			NotificationHelper n1 = new NotificationHelper(NativeActivity.instance);
			notificationAction = 18;
			n1.cancel(18);
			timeInMillis = computeEndShiftTime();
		}
		else {
			// Any other action type returns here before cancelAlarm, so no alarm or notification
			// is touched.
			return;
		}
		cancelAlarm(notificationAction, timeInMillis);
	}
	
	/**
	 * Formats a non-negative number with at least two digits for "HH:MM" strings: 7 gives "07", 12
	 * stays "12", 125 stays "125".
	 */
	protected static String padTwoDigits(int n) {
		return n >= 10 ? String.valueOf(n) : "0" + String.valueOf(n);
	}
	
	/**
	 * Cancelling before scheduling keeps the old alarm from surviving when scheduleEndShift
	 * decides not to set a new one.
	 */
	private void resetEndShift() {
		rescheduleAlarm(4);
		scheduleEndShift();
	}
	
	/**
	 * Same cancel-then-schedule order as resetEndShift, for the start-break alarm.
	 */
	private void resetStartBreak() {
		rescheduleAlarm(2);
		scheduleStartBreak();
	}
	
	/**
	 * Same cancel-then-schedule order as resetEndShift, for the start-shift alarm.
	 */
	private void resetStartShift() {
		rescheduleAlarm(1);
		scheduleStartShift();
	}
	
	/**
	 * Builds, but does not start, an integer animator from startHeight to endHeight. Each frame
	 * writes the animated value into the view's layout height and reapplies the params so the view
	 * is laid out again. The view must already have layout params, which it gets once added to a
	 * parent.
	 */
	private ValueAnimator animateHeight(final int startHeight, final int endHeight, final View view) {
		ValueAnimator tempAnimation = ValueAnimator.ofInt(startHeight, endHeight);
		tempAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = ((Integer)valueAnimator.getAnimatedValue()).intValue();
				ViewGroup.LayoutParams layoutPrams = view.getLayoutParams();
				layoutPrams.height = val;
				view.setLayoutParams(layoutPrams);
			}
		});
		return tempAnimation;
	}
	
	/**
	 * Returns when the end-break reminder should fire: the break start from
	 * TimecardActionManager.getStartTime(2) plus the end-break offset. For example, a break
	 * started at 12:00 with the default offset "00:30" (1800 seconds) gives 12:30 that day. If
	 * that moment is already past, -1 is returned, and scheduleEndBreak then schedules nothing.
	 */
	private long computeEndBreakTime() {
		Date totalCurrentDate = Calendar.getInstance().getTime();
		long totalCurrentTimeInMillis = totalCurrentDate.getTime();
		int endBreakOffSetSeconds = getOffsetSeconds(3);
		TimecardActionManager timecardManager = TimecardActionManager.getInstance();
		long totalStartBreakTimeInMillis = timecardManager.getStartTime(2);
		// The offset is an int, so seconds times 1000 is int arithmetic; "23:59" gives 86,340,000,
		// well within int range.
		long totalStartBreakDateInMillis = totalStartBreakTimeInMillis + endBreakOffSetSeconds * 1000;
		Date timeForEndBreakNotificationPerSettings = new Date(totalStartBreakDateInMillis);
		long totalStartBreakTimeInMillis2 = timeForEndBreakNotificationPerSettings.getTime();
		log2.debug(TAG, "timeForEndBreakNotificationPerSettings : " + timeForEndBreakNotificationPerSettings + " totalCurrentTimeInMillis : " + new Date(
				totalCurrentTimeInMillis));
		// Only a current time strictly later than the target returns -1; at exactly the target
		// millisecond the time itself is returned.
		if (totalCurrentTimeInMillis > totalStartBreakTimeInMillis2) {
			totalStartBreakTimeInMillis2 = -1L;
		}
		return totalStartBreakTimeInMillis2;
	}
	
	/**
	 * Returns now plus the end-shift offset without consulting the timecard schedule; with the
	 * default "00:05" the alarm is five minutes out.
	 */
	private long computeEndShiftFromNow() {
		int EndShiftOffSetSeconds = getOffsetSeconds(4);
		Date timeForEndShiftNotificationPerSettings = new Date();
		long timeForEndShiftNotificationPerSettingsInMillis = timeForEndShiftNotificationPerSettings.getTime();
		long timeForUpcomingEndShiftActionInMillis = timeForEndShiftNotificationPerSettingsInMillis + EndShiftOffSetSeconds * 1000;
		return timeForUpcomingEndShiftActionInMillis;
	}
	
	/**
	 * Returns now, plus TimecardActionManager's remaining time until the next end shift, plus the
	 * end-shift offset. It returns -1 when the manager reports no upcoming end shift. Example: 2
	 * hours remaining and the default "00:05" give an alarm 2 hours 5 minutes from now. The offset
	 * is added, so it places the alarm after the end-shift moment, not before it.
	 */
	private long computeEndShiftTime() {
		long timeUntilEndShiftInMillis = TimecardActionManager.getInstance().getTimeUntilNextEndShift();
		if (timeUntilEndShiftInMillis == -1L) {
			return -1L;
		}
		int EndShiftOffSetSeconds = getOffsetSeconds(4);
		Date cureentTotalDate = Calendar.getInstance().getTime();
		long totalCurrentTimeInMillis = cureentTotalDate.getTime();
		long timeUntilEndShiftTotalTimeInMillis = totalCurrentTimeInMillis + timeUntilEndShiftInMillis;
		long timeUntilEndShiftTotalDateInMillis = timeUntilEndShiftTotalTimeInMillis + EndShiftOffSetSeconds * 1000;
		Date timeForEndShiftNotificationPerSettings = new Date(timeUntilEndShiftTotalDateInMillis);
		long totalStartBreakTimeInMillis = timeForEndShiftNotificationPerSettings.getTime();
		return totalStartBreakTimeInMillis;
	}
	
	/**
	 * Returns today's stored start-break clock time in epoch millis, or -1 once that time of day
	 * has passed. When a value is stored, the same "HH:MM" serves both as the wall-clock target
	 * and, through getOffsetSeconds(2), as the cutoff in seconds since midnight. Example: stored
	 * "12:30" is 45,000 seconds. At 11:00 (39,600) it returns today at 12:30; at 13:00 it returns
	 * -1.
	 */
	private long computeStartBreakToday() {
		Calendar calendar = Calendar.getInstance();
		boolean isWithinOperation = TimecardActionManager.getInstance().isWithinOperation();
		int timeCardStatus = TimecardActionManager.getInstance().getStatus();
		int startBreakOffSetSeconds = getOffsetSeconds(2);
		String startBreakStr = UserSettings.getStringOrDefault(getActionKey(2), padTwoDigits(12) + ":" + padTwoDigits(getLeadMinutes(2)));
		String[] timeTokens = StringUtil.splitByAnyChar(startBreakStr, ":");
		int startShiftHr = Integer.parseInt(timeTokens[0]);
		int startShiftMn = Integer.parseInt(timeTokens[1]);
		int currentday = calendar.get(Calendar.DAY_OF_WEEK);
		long totalStartBreakDateInMillis = -1L;
		// Seconds within the current minute are dropped, so at 12:30:45 the value equals 12:30
		// exactly and the <= test still passes.
		int currentTimeInSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60;
		if (currentTimeInSeconds <= startBreakOffSetSeconds) {
			calendar.set(Calendar.DAY_OF_WEEK, currentday);
			calendar.set(Calendar.HOUR_OF_DAY, startShiftHr);
			calendar.set(Calendar.MINUTE, startShiftMn);
			// Zeroing seconds and milliseconds puts the result exactly on the minute.
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			Date timeForStartBreakNotificationPerSettings = calendar.getTime();
			totalStartBreakDateInMillis = timeForStartBreakNotificationPerSettings.getTime();
		}
		return totalStartBreakDateInMillis;
	}
	
	/**
	 * Like computeStartBreakToday, but once the stored time is reached it rolls to tomorrow
	 * instead of returning -1, so it always yields a concrete time. Example: with "12:30" stored,
	 * it gives today at 12:30 when run at 09:00 and tomorrow at 12:30 when run at 14:00.
	 */
	private long computeStartBreakTime() {
		Calendar calendar = Calendar.getInstance();
		boolean isWithinOperation = TimecardActionManager.getInstance().isWithinOperation();
		int timeCardStatus = TimecardActionManager.getInstance().getStatus();
		int startBreakOffSetSeconds = getOffsetSeconds(2);
		String startBreakStr = UserSettings.getStringOrDefault(getActionKey(2), padTwoDigits(12) + ":" + padTwoDigits(getLeadMinutes(2)));
		String[] timeTokens = StringUtil.splitByAnyChar(startBreakStr, ":");
		int startShiftHr = Integer.parseInt(timeTokens[0]);
		int startShiftMn = Integer.parseInt(timeTokens[1]);
		int currentday = calendar.get(Calendar.DAY_OF_WEEK);
		int currentTimeInSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60;
		// The comparison is strict: at 12:30 with "12:30" stored, the minute counts as reached and
		// tomorrow is chosen, whereas computeStartBreakToday still picks today.
		if (currentTimeInSeconds < startBreakOffSetSeconds) {
			calendar.set(Calendar.DAY_OF_WEEK, currentday);
		}
		else {
			// move to the next day
			calendar.add(Calendar.DATE, 1);
		}
		// Hour and minute are applied after any day change; Calendar.add on DATE carries over into
		// the next month or year.
		calendar.set(Calendar.HOUR_OF_DAY, startShiftHr);
		calendar.set(Calendar.MINUTE, startShiftMn);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		Date timeForStartBreakNotificationPerSettings = calendar.getTime();
		long totalStartBreakDateInMillis = timeForStartBreakNotificationPerSettings.getTime();
		return totalStartBreakDateInMillis;
	}
	
	/**
	 * Returns now plus the start-shift offset; with the default "00:05" the alarm is five minutes
	 * out. The timecard schedule is not consulted.
	 */
	private long computeStartShiftFromNow() {
		int StartShiftOffSetSeconds = getOffsetSeconds(1);
		Date timeForStartShiftNotificationPerSettings = new Date();
		long timeForStartShiftNotificationPerSettingsInMillis = timeForStartShiftNotificationPerSettings.getTime();
		long timeForUpcomingStartShiftActionInMillis = timeForStartShiftNotificationPerSettingsInMillis + StartShiftOffSetSeconds * 1000;
		return timeForUpcomingStartShiftActionInMillis;
	}
	
	/**
	 * Start-shift counterpart of computeEndShiftTime. A -1 from getTimeUntilNextStartShift passes
	 * straight through; otherwise the result is now plus the remaining time plus the start-shift
	 * offset, so 30 minutes remaining and "00:05" give 35 minutes from now.
	 */
	private long computeStartShiftTime() {
		long timeUntilStartShiftInMillis = TimecardActionManager.getInstance().getTimeUntilNextStartShift();
		if (timeUntilStartShiftInMillis == -1L) {
			return -1L;
		}
		int StartShiftOffSetSeconds = getOffsetSeconds(1);
		Date cureentTotalDate = new Date();
		long totalCurrentTimeInMillis = cureentTotalDate.getTime();
		long timeUntilStartShiftTotalTimeInMillis = totalCurrentTimeInMillis + timeUntilStartShiftInMillis;
		long timeUntilStartShiftTotalDateInMillis = timeUntilStartShiftTotalTimeInMillis + StartShiftOffSetSeconds * 1000;
		Date timeForStartShiftNotificationPerSettings = new Date(timeUntilStartShiftTotalDateInMillis);
		long totalStartBreakTimeInMillis = timeForStartShiftNotificationPerSettings.getTime();
		return totalStartBreakTimeInMillis;
	}
	
	/**
	 * Animates the view from its current height to 0 and only then hides it with GONE, so it
	 * shrinks visibly instead of vanishing. Its layout height stays 0 afterward, which matches
	 * expandView always animating up from 0.
	 */
	protected void collapseView(final View view) {
		ValueAnimator animation = animateHeight(view.getHeight(), 0, view);
		if (animation != null) {
			animation.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator animator) {

				}
				public void onAnimationEnd(Animator paramAnonymousAnimator) {
					view.setVisibility(View.GONE);
				}
				public void onAnimationRepeat(Animator paramAnonymousAnimator) {

				}
				public void onAnimationStart(Animator paramAnonymousAnimator) {

				}
			});
			animation.start();
		}
	}
	
	/**
	 * Default minutes for each action's "HH:MM" setting when nothing is stored: 5 for start shift
	 * and end shift, 30 for end break, 0 for start break, and 0 for unknown types. Callers join it
	 * to an hour of 00, or of 12 for the start-break time, so unset values read as "00:05",
	 * "00:30" or "12:00".
	 */
	public int getLeadMinutes(int actionType) {
		int leadMinutes = 0;
		if (actionType == 1) {
			leadMinutes = 5;
		}
		else if (actionType == 2) {
			leadMinutes = 0;
		}
		else if (actionType == 3) {
			leadMinutes = 30;
		}
		else if (actionType == 4) {
			leadMinutes = 5;
		}
		return leadMinutes;
	}
	
	/**
	 * Makes the view visible and animates its height from 0 to the stored submenu height, falling
	 * back to timerViewHeight when no height is stored. It becomes VISIBLE first so that each
	 * animation frame lays it out while it grows.
	 */
	protected void expandView(View view) {
		view.setVisibility(View.VISIBLE);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), UserSettings.getInt("notifications.timer.view.height", timerViewHeight));
		animateHeight(0, UserSettings.getInt("notifications.timer.view.height", timerViewHeight), view).start();
	}
	
	/**
	 * Parses the action's stored "HH:MM" into seconds; for example "01:30" gives 1*3600 + 30*60 =
	 * 5400. When nothing is stored, the default is 00 hours plus the lead minutes, so end break
	 * yields 1800. Integer.parseInt throws NumberFormatException if either part isn't an integer.
	 */
	public int getOffsetSeconds(int actionType) {
		String timeStr = UserSettings.getStringOrDefault(getActionKey(actionType), padTwoDigits(0) + ":" + padTwoDigits(getLeadMinutes(actionType)));
		String[] timeTokens = StringUtil.splitByAnyChar(timeStr, ":");
		int timerHr = Integer.parseInt(timeTokens[0]);
		int timerMn = Integer.parseInt(timeTokens[1]);
		int offsetSeconds = timerHr * 60 * 60 + timerMn * 60;
		return offsetSeconds;
	}
	
	/**
	 * Returns the "HH:MM" text a row shows and its time picker opens at. Unknown types get "00:00"
	 * without reading settings. Start break falls back to "12:00" when unset; the others fall back
	 * to "00:" plus their lead minutes, such as "00:30" for end break.
	 */
	public String getTimeText(int actionType) {
		if (StringUtil.isBlank(getActionKey(actionType))) {
			return padTwoDigits(0) + ":" + padTwoDigits(getLeadMinutes(actionType));
		}
		String timeStr = UserSettings.getStringOrDefault(getActionKey(actionType), padTwoDigits(0) + ":" + padTwoDigits(getLeadMinutes(actionType)));
		if (actionType == 2) {
			timeStr = UserSettings.getStringOrDefault(getActionKey(actionType), padTwoDigits(12) + ":" + padTwoDigits(getLeadMinutes(actionType)));
		}
		return timeStr;
	}
	
	/**
	 * Reads the "<action key>.enabled" flag. Unset flags default to on for start shift, end break
	 * and end shift, and to off for start break. Types without a key return false.
	 */
	public boolean isNotificationEnabled(int notificationType) {
		if (StringUtil.isBlank(getActionKey(notificationType))) {
			return false;
		}
		boolean defaultVal = false;
		if (notificationType == 1) {
			defaultVal = true;
		}
		else if (notificationType == 2) {
			defaultVal = false;
		}
		else if (notificationType == 3) {
			defaultVal = true;
		}
		else if (notificationType == 4) {
			defaultVal = true;
		}
		String notificationKey = getActionKey(notificationType) + ".enabled";
		log2.debug(TAG, "isNotificationEnabledForTimecardStatus for notificationType " + notificationKey + " Value : " + UserSettings.getBoolean(notificationKey, defaultVal));
		return UserSettings.getBoolean(notificationKey, defaultVal);
	}
	
	/**
	 * Maps action types 1 to 4 to their settings keys; any other value gives an empty string,
	 * which callers test with StringUtil.isBlank to reject unknown types.
	 */
	public String getActionKey(int notificationType) {
		String notificationKey = "";
		if (notificationType == 1) {
			notificationKey = "notifications.start.shift";
		}
		else if (notificationType == 2) {
			notificationKey = "notifications.start.break";
		}
		else if (notificationType == 3) {
			notificationKey = "notifications.end.break";
		}
		else if (notificationType == 4) {
			notificationKey = "notifications.end.shift";
		}
		return notificationKey;
	}
	
	/**
	 * Single entry point for refreshing one reminder. Each branch first cancels the existing
	 * notification and alarm, then possibly schedules a new one from current settings. Unknown
	 * types do nothing.
	 */
	public void scheduleForType(int type) {
		if (type == 1) {
			resetStartShift();
		}
		else if (type == 2) {
			resetStartBreak();
		}
		else if (type == 3) {
			// End break is cancelled unconditionally but re-armed only while TimecardActionManager
			// reports status 2, because its time is derived from getStartTime(2).
			rescheduleAlarm(3);
			if (TimecardActionManager.getInstance().getStatus() == 2) {
				scheduleEndBreak();
			}
		}
		else if (type == 4) {
			resetEndShift();
		}
	}
	
	/**
	 * Schedules the end-shift alarm (id 18) at computeEndShiftTime. It cancels instead when the
	 * reminder is disabled or no end shift is upcoming. The extras carry the id and the trigger
	 * time for NotificationAlarmReceiver.
	 */
	public void scheduleEndShift() {
		long EndShiftTimeInMillis = computeEndShiftTime();
		if (!isNotificationEnabled(4) || EndShiftTimeInMillis == -1L) {
			cancelAlarm(18, EndShiftTimeInMillis);
			return;
		}
		if (EndShiftTimeInMillis >= 0L) {
			log2.debug(TAG, "Scheduling End Shift Notification at " + new Date(EndShiftTimeInMillis) + "  to call EndShift Notification Alarm");
			Intent intent = new Intent(this.appContext, NotificationAlarmReceiver.class);
			Bundle extras = new Bundle();
            extras.putInt("notificationId", 18);
            extras.putLong("timeInMills", EndShiftTimeInMillis);
            intent.putExtras(extras);
			// Same flags and request code as cancelAlarm, so cancelAlarm can later match this
			// PendingIntent.
			int pendingIntentFlagImmutable = (android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pending = PendingIntent.getBroadcast(this.appContext, 18, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlagImmutable);
            // Cancelling the matching PendingIntent first clears any earlier registration before
            // the new one is set.
            alarmManager.cancel(pending);
      	  	// Phones use setAlarmClock, which fires at the exact time even in device idle modes.
      	  	// Tablets use set with RTC_WAKEUP, which Android may deliver late on API 19 and above.
      	  	if (!UiUtil.isTablet()) {
      			// The same PendingIntent also serves as the AlarmClockInfo show intent.
      			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(EndShiftTimeInMillis).getTime(), pending), pending);
      			
      			return;
      		}
		  	alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(EndShiftTimeInMillis).getTime(), pending);
		}
	}
	
	/**
	 * Refreshes all four reminders in a fixed order. Because each type cancels before it
	 * schedules, repeated calls leave at most one registration per alarm id.
	 */
	public void scheduleAll() {
		scheduleForType(1);
		scheduleForType(2);
		scheduleForType(3);
		scheduleForType(4);
	}
	
	/**
	 * Schedules the start-break alarm (id 16) at the next occurrence of the stored clock time.
	 * Only the enabled flag is checked, because computeStartBreakTime always returns a concrete
	 * time rather than -1.
	 */
	public void scheduleStartBreak() {
		long startBreakTimeInMillis = computeStartBreakTime();
		if (!isNotificationEnabled(2)) {
			cancelAlarm(16, startBreakTimeInMillis);
			return;
		}
		if (startBreakTimeInMillis >= 0L) {
			log2.debug(TAG, "Scheduling Start Break Notification at " + new Date(startBreakTimeInMillis) + "  to call Start Break Notification Alarm");
			Intent intent = new Intent(this.appContext, NotificationAlarmReceiver.class);
			Bundle extras = new Bundle();
            extras.putInt("notificationId", 16);
            extras.putLong("timeInMills", startBreakTimeInMillis);
            intent.putExtras(extras);
			int pendingIntentFlagImmutable = (android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pending = PendingIntent.getBroadcast(this.appContext, 16, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlagImmutable);
            alarmManager.cancel(pending);
      	  	if (!UiUtil.isTablet()) {
      	  		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(startBreakTimeInMillis).getTime(), pending), pending);
      			return;
      		}
		  	alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(startBreakTimeInMillis).getTime(), pending);
		}
	}
	
	/**
	 * Schedules the start-shift alarm (id 15) at computeStartShiftTime. It cancels instead when
	 * the reminder is disabled or no start shift is upcoming.
	 */
	public void scheduleStartShift() {
		long startShiftTimeInMillis = computeStartShiftTime();
		if (!isNotificationEnabled(1) || startShiftTimeInMillis == -1L) {
			cancelAlarm(15, startShiftTimeInMillis);
			return;
		}
		if (startShiftTimeInMillis >= 0L) {
			log2.debug(TAG, "Scheduling Start Shift Notification at " + new Date(startShiftTimeInMillis) + "  to call StartShift Notification ");
			Intent intent = new Intent(this.appContext, NotificationAlarmReceiver.class);
			Bundle extras = new Bundle();
            extras.putInt("notificationId", 15);
            extras.putLong("timeInMills", startShiftTimeInMillis);
            intent.putExtras(extras);
			int pendingIntentFlagImmutable = (android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pending = PendingIntent.getBroadcast(this.appContext, 15, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlagImmutable);
            alarmManager.cancel(pending);
      	  	if (!UiUtil.isTablet()) {
      	  		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(startShiftTimeInMillis).getTime(), pending), pending);
      			return;
      		}
		  	// Same registration as the other schedule methods, passing the millisecond value
		  	// directly.
		  	alarmManager.set(AlarmManager.RTC_WAKEUP, startShiftTimeInMillis, pending);
		}
	}
	
	/**
	 * Schedules the end-break alarm (id 17). A disabled reminder is cancelled. An enabled one
	 * whose time has already passed (-1) returns without touching any alarm already set, so
	 * callers such as scheduleForType cancel first.
	 */
	public void scheduleEndBreak() {
		long addOffSetTime = computeEndBreakTime();
		if (!isNotificationEnabled(3)) {
			cancelAlarm(17, addOffSetTime);
			return;
		}
		if (addOffSetTime >= 0L) {
			log2.debug(TAG, "Scheduling End Break Notification at " + new Date(addOffSetTime) + " to call End Break Notification Alarm");
			Intent intent = new Intent(this.appContext, NotificationAlarmReceiver.class);
			Bundle extras = new Bundle();
            extras.putInt("notificationId", 17);
            extras.putLong("timeInMills", addOffSetTime);
            intent.putExtras(extras);
			int pendingIntentFlagImmutable = (android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pending = PendingIntent.getBroadcast(this.appContext, 17, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlagImmutable);
            alarmManager.cancel(pending);
      	  	if (!UiUtil.isTablet()) {
      	  		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(addOffSetTime).getTime(), pending), pending);
      			return;
      		}
		  	alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(addOffSetTime).getTime(), pending);
		}
	}
	
	/**
	 * Schedules the end-shift alarm (id 18) at now plus the end-shift offset, and skips the day
	 * when its "mops.<day>" setting matches one of two ranges. The enabled check comes first, so a
	 * disabled reminder is cancelled even on skipped days.
	 */
	public void scheduleEndShiftFromNow() {
		long startShiftTimeInMillis = computeEndShiftFromNow();
		if (!isNotificationEnabled(4)) {
			cancelAlarm(18, startShiftTimeInMillis);
			return;
		}
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so the keys are "mops.1" to "mops.7". An
		// unset day reads as "0,0" and therefore schedules nothing.
		String todayMopsStr = UserSettings.getStringOrDefault("mops." + Calendar.getInstance().get(Calendar.DAY_OF_WEEK), "0,0");
		String[] parts = StringUtil.splitByAnyChar(todayMopsStr, ",");
		// nothing is scheduled when today's range is "0,1440" or "0,0"
		if ((parts[0].equalsIgnoreCase("0") && parts[1].equalsIgnoreCase("1440")) || (parts[0].equalsIgnoreCase("0") && parts[1].equalsIgnoreCase("0"))) {
			// Returning here leaves any alarm already registered for id 18 in place.
			return;
		} 
		if (startShiftTimeInMillis >= 0L) {
			log2.debug(TAG, "Scheduling Notification at " + new Date(startShiftTimeInMillis) + "  With Action : notifications.end.shift");
			Intent intent = new Intent(this.appContext, NotificationAlarmReceiver.class);
			Bundle extras = new Bundle();
            extras.putInt("notificationId", 18);
            extras.putLong("timeInMills", startShiftTimeInMillis);
            intent.putExtras(extras);
			int pendingIntentFlagImmutable = (android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pending = PendingIntent.getBroadcast(this.appContext, 18, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlagImmutable);
            alarmManager.cancel(pending);
      	  	if (!UiUtil.isTablet()) {
      	  		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(startShiftTimeInMillis).getTime(), pending), pending);
      			return;
      		}
		  	alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(startShiftTimeInMillis).getTime(), pending);
		}
	}
	
	/**
	 * Persists the enabled flag and immediately reschedules that type, so the alarm state follows
	 * the checkbox without waiting for a sync.
	 */
	public void setNotificationEnabled(int actionType, boolean isChecked) {
		if (StringUtil.isBlank(getActionKey(actionType))) {
			UserSettings.setBoolean(getActionKey(actionType) + ".enabled", true);
		}
		UserSettings.setBoolean(getActionKey(actionType) + ".enabled", isChecked);
		scheduleForType(actionType);
	}
	
	/**
	 * Maps an action type to its notification id (15 to 18) and dismisses that displayed
	 * notification through NotificationHelper. For start break it also schedules the end-break
	 * alarm. Unknown types cancel notification id 0.
	 */
	public void notifyTimecardStatusChanged(int actionType) {
		log2.debug(TAG, "setNotificationForEventWithStatus with timeCardStatus ID " + getActionKey(actionType));
		int alarmId = 0;
		if (actionType == 1) {
			alarmId = 15;
		}
		else if (actionType == 2) {
			alarmId = 16;
			// The end-break time is computed here from getStartTime(2) as it stands at this
			// moment.
			scheduleEndBreak();
		}
		else if (actionType == 3) {
			alarmId = 17;
		}
		else if (actionType == 4) {
			alarmId = 18;
		}
		NotificationHelper n1 = new NotificationHelper(NativeActivity.instance);
		n1.cancel(alarmId);
	}
	
	/**
	 * Schedules the start-break alarm (id 16) for today only. Once the stored time has passed,
	 * computeStartBreakToday gives -1 and nothing is scheduled or cancelled.
	 */
	public void scheduleStartBreakFromNow() {
		long startBreakTimeInMillis = computeStartBreakToday();
		if (!isNotificationEnabled(2)) {
			cancelAlarm(16, startBreakTimeInMillis);
			return;
		}
		if (startBreakTimeInMillis >= 0L) {
			log2.debug(TAG, "Scheduling Notification at " + new Date(startBreakTimeInMillis) + "  With Action : notifications.start.break");
			Intent intent = new Intent(this.appContext, NotificationAlarmReceiver.class);
			Bundle extras = new Bundle();
            extras.putInt("notificationId", 16);
            extras.putLong("timeInMills", startBreakTimeInMillis);
            intent.putExtras(extras);
			int pendingIntentFlagImmutable = (android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pending = PendingIntent.getBroadcast(this.appContext, 16, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlagImmutable);
            alarmManager.cancel(pending);
      	  	if (!UiUtil.isTablet()) {
      	  		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(startBreakTimeInMillis).getTime(), pending), pending);
      			return;
      		}
		  	alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(startBreakTimeInMillis).getTime(), pending);
		}
	}
	
	/**
	 * Start-shift counterpart of scheduleEndShiftFromNow: alarm id 15 at now plus the start-shift
	 * offset, with the same disabled-first check and the same "mops.<day>" skip.
	 */
	public void scheduleStartShiftFromNow() {
		long startShiftTimeInMillis = computeStartShiftFromNow();
		if (!isNotificationEnabled(1)) {
			cancelAlarm(15, startShiftTimeInMillis);
			return;
		}
		String todayMopsStr = UserSettings.getStringOrDefault("mops." + Calendar.getInstance().get(Calendar.DAY_OF_WEEK), "0,0");
		String[] parts = StringUtil.splitByAnyChar(todayMopsStr, ",");
		// nothing is scheduled when today's range is "0,1440" or "0,0"
		if ((parts[0].equalsIgnoreCase("0") && parts[1].equalsIgnoreCase("1440")) || (parts[0].equalsIgnoreCase("0") && parts[1].equalsIgnoreCase("0"))) {
			return;
		} 
		if (startShiftTimeInMillis >= 0L) {
			log2.debug(TAG, "Scheduling Notification at " + new Date(startShiftTimeInMillis) + "  With Action : notifications.start.shift");
			Intent intent = new Intent(this.appContext, NotificationAlarmReceiver.class);
			Bundle extras = new Bundle();
            extras.putInt("notificationId", 15);
            extras.putLong("timeInMills", startShiftTimeInMillis);
            intent.putExtras(extras);
			int pendingIntentFlagImmutable = (android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pending = PendingIntent.getBroadcast(this.appContext, 15, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlagImmutable);
            alarmManager.cancel(pending);
      	  	if (!UiUtil.isTablet()) {
      	  		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(startShiftTimeInMillis).getTime(), pending), pending);
      			return;
      		}
		  	alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(startShiftTimeInMillis).getTime(), pending);
		}
	}
	
	/**
	 * Stores an "HH:MM" string for the action and reschedules it, so the alarm uses the new time
	 * at once. The string is stored as given; getOffsetSeconds and getTimeText parse or display it
	 * later.
	 */
	public void setNotificationTime(int actionType, String timeString) {
		String valueToPersist = timeString;
		if (StringUtil.isBlank(getActionKey(actionType))) {
			valueToPersist = padTwoDigits(0) + ":" + padTwoDigits(getLeadMinutes(actionType));
		}
		UserSettings.setString(getActionKey(actionType), valueToPersist);
		scheduleForType(actionType);
	}
	
	/**
	 * Builds the settings screen: a page header above a scroll view whose rows exist only when
	 * "show.timecard" is on. In that case start-shift and end-shift rows are always built, and
	 * break rows only when setting "100074" is true. Building each row also writes its enabled
	 * flag and reschedules it, so opening the screen refreshes those alarms. The finished layout
	 * is wrapped in a FooterLayout.
	 */
	@Override
	public View createView(Context context) {
		viewContext = context;
		 // The inflater is created on the first call and reused by later ones.
		 if(inflater == null) {
             inflater = LayoutInflater.from(context);
         }
		LinearLayout mainLayout = new LinearLayout(context);
		// Orientation 1 is LinearLayout.VERTICAL, stacking the header above the scroll view.
		mainLayout.setOrientation(1);
		final String title = TextResources.getInstance().getText("notifications.title");
        PageHeader pageHeader = new PageHeader(context, title, true);
        mainLayout.addView(pageHeader);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(1);
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mainLayout.addView(scroll);
        scroll.addView(layout);

		if (UserSettings.getBoolean("show.timecard", false)) {
			TextView timeSheet = new TextView(context);
			timeSheet.setText(TextResources.getInstance().getText("timesheets.title"));
			timeSheet.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			timeSheet.setGravity(Gravity.CENTER_HORIZONTAL);
			timeSheet.setPadding(0, 15, 0, 15);
			timeSheet.setTypeface(null, Typeface.BOLD);
			layout.addView(timeSheet);
			// All picking flags start false, so updateTimeLabel does nothing until a picker button
			// is pressed.
			pickingStartShift = false;
			pickingStartBreak = false;
			pickingEndShift = false;
			pickingEndBreak = false;
			startShiftMenu = (LinearLayout)inflater.inflate(R.layout.notifications_menu, null);
			startShiftMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
			TextView timeLabel = (TextView)startShiftMenu.findViewById(R.id.notification_menu_item_label);
			timeLabel.setText("   " + TextResources.getInstance().getText("notifications.start.shift.title"));
			startShiftSubmenu = (LinearLayout)inflater.inflate(R.layout.notifications_submenu, null);
			startShiftSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
			startShiftTimeLabel = (TextView)startShiftSubmenu.findViewById(R.id.notification_timePickerlabel);
			TextView submenuLabel = (TextView)startShiftSubmenu.findViewById(R.id.notification_submenu_item_label);
			submenuLabel.setText(TextResources.getInstance().getText("notifications.start.shift.timer.subtitle"));
			Button pickTimeBtn = (Button)startShiftSubmenu.findViewById(R.id.notification_timePickerButton);
			// Each picker button records its type and sets exactly one picking flag before opening
			// the dialog, because onTimeSet and updateTimeLabel read those fields instead of a
			// captured row.
			pickTimeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View param1View) {
	                selectedType = 1;
	                pickingStartShift = true;
	                pickingStartBreak = false;
	                pickingEndShift = false;
	                pickingEndBreak = false;
	                String timeStr = getTimeText(selectedType);
	                String[] timeTokens = StringUtil.splitByAnyChar(timeStr, ":");
	                int timerHr = Integer.parseInt(timeTokens[0]);
					int timerMn = Integer.parseInt(timeTokens[1]);
	                Context holdContext = param1View.getContext();
					// The dialog opens at the stored time in 24-hour mode. On confirm the time is
					// persisted, which reschedules the alarm, and then the label is refreshed.
					TimePickerDialog mTimePicker = new TimePickerDialog(holdContext, new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker param2TimePicker, int param2Int1, int param2Int2) {
							pickedHour = param2Int1;
							pickedMinute = param2Int2;
							String timeString = NotificationSettingsController.padTwoDigits(pickedHour) + ":" + NotificationSettingsController.padTwoDigits(pickedMinute);
							setNotificationTime(selectedType, timeString);
							updateTimeLabel();
						}
					}, timerHr, timerMn, true);
					mTimePicker.setCustomTitle(createTimePickerTitle());
					mTimePicker.show();
	            }
			});
			CheckBox checkBox = (CheckBox)startShiftMenu.findViewById(R.id.notification_menu_item_checkBox);
			// The checkbox is set before its listener is attached, so this initial state does not
			// fire onCheckedChanged; setNotificationEnabled is called explicitly instead.
			checkBox.setChecked(UserSettings.getBoolean(getActionKey(1) + ".enabled", true));
			setNotificationEnabled(1, checkBox.isChecked());
			if (checkBox.isChecked()) {
	        	startShiftSubmenu.setVisibility(View.VISIBLE);
			}
			else {
				startShiftSubmenu.setVisibility(View.GONE);
			}
			// When the reminder is off, the stored or default time is written back so a concrete
			// value exists in settings. This also reschedules the type, which cancels its alarm
			// again.
			if (!isNotificationEnabled(1)) {
				setNotificationTime(1, UserSettings.getStringOrDefault(getActionKey(1), padTwoDigits(0) + ":" + padTwoDigits(getLeadMinutes(1))));
			}
			startShiftTimeLabel.setText(getTimeText(1));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton param1CompoundButton, boolean param1Boolean) {
					setNotificationEnabled(1, param1Boolean);
	                // Visibility is checked first so a submenu that is already expanded or
	                // collapsed is not animated again.
	                int currentVisibility = startShiftSubmenu.getVisibility();
	                if (param1Boolean) {
	                	if (currentVisibility == View.GONE) {
	                		expandView(startShiftSubmenu);
	                	}
	                }
	                else {
	                	if (currentVisibility == View.VISIBLE) {
	                		collapseView(startShiftSubmenu);
	                	}
	                }
	            }
			});
			// Only the start-shift submenu is measured, and its height is saved and reused as the
			// expanded height for every row.
			startShiftSubmenu.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        timerViewHeight = startShiftSubmenu.getMeasuredHeight();
	        UserSettings.setLong("notifications.timer.view.height", timerViewHeight);
	        layout.addView(startShiftMenu);
	        layout.addView(startShiftSubmenu);
	        // A one-pixel light gray divider separates the rows.
	        ImageView horizontalLine0 = new ImageView(context);
			ViewGroup.MarginLayoutParams marginParamsimage0 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			marginParamsimage0.setMargins(1, 1, 1, 1);
			horizontalLine0.setLayoutParams(marginParamsimage0);
			horizontalLine0.setBackgroundColor(Color.LTGRAY);
	        layout.addView(horizontalLine0);
			endShiftMenu = (LinearLayout)inflater.inflate(R.layout.notifications_menu, null);
			endShiftMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
			TextView endShiftViewLabel = (TextView)endShiftMenu.findViewById(R.id.notification_menu_item_label);
			endShiftViewLabel.setText("   " + TextResources.getInstance().getText("notifications.end.shift.title"));
			endShiftSubmenu = (LinearLayout)inflater.inflate(R.layout.notifications_submenu, null);
			endShiftSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
			endShiftTimeLabel = (TextView)endShiftSubmenu.findViewById(R.id.notification_timePickerlabel);
			submenuLabel = (TextView)endShiftSubmenu.findViewById(R.id.notification_submenu_item_label);
			submenuLabel.setText(TextResources.getInstance().getText("notifications.end.shift.timer.subtitle"));
			pickTimeBtn = (Button)endShiftSubmenu.findViewById(R.id.notification_timePickerButton);
			pickTimeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View param1View) {
	                selectedType = 4;
	                pickingStartShift = false;
	                pickingStartBreak = false;
	                pickingEndShift = true;
	                pickingEndBreak = false;
	                String timeStr = getTimeText(selectedType);
	                String[] timeTokens = StringUtil.splitByAnyChar(timeStr, ":");
	                int timerHr = Integer.parseInt(timeTokens[0]);
					int timerMn = Integer.parseInt(timeTokens[1]);
	                Context holdContext = param1View.getContext();
					TimePickerDialog mTimePicker = new TimePickerDialog(holdContext, new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker param2TimePicker, int param2Int1, int param2Int2) {
							pickedHour = param2Int1;
							pickedMinute = param2Int2;
							String timeString = NotificationSettingsController.padTwoDigits(pickedHour) + ":" + NotificationSettingsController.padTwoDigits(pickedMinute);
							setNotificationTime(selectedType, timeString);
							updateTimeLabel();
						}
					}, timerHr, timerMn, true);
					mTimePicker.setCustomTitle(createTimePickerTitle());
					mTimePicker.show();
	            }
			});
			CheckBox endShiftCheckBox = (CheckBox)endShiftMenu.findViewById(R.id.notification_menu_item_checkBox);
			endShiftCheckBox.setChecked(UserSettings.getBoolean(getActionKey(4) + ".enabled", true));
			setNotificationEnabled(4, endShiftCheckBox.isChecked());
			if (endShiftCheckBox.isChecked()) {
				endShiftSubmenu.setVisibility(View.VISIBLE);
			}
			else {
				endShiftSubmenu.setVisibility(View.GONE);
			}
			if (!isNotificationEnabled(4)) {
				setNotificationTime(4, UserSettings.getStringOrDefault(getActionKey(4), padTwoDigits(0) + ":" + padTwoDigits(getLeadMinutes(4))));
			}
			endShiftTimeLabel.setText(getTimeText(4));
			endShiftCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton param1CompoundButton, boolean param1Boolean) {
					setNotificationEnabled(4, param1Boolean);
					int currentVisibility = endShiftSubmenu.getVisibility();
	                if (param1Boolean) {
	                	if (currentVisibility == View.GONE) {
	                		expandView(endShiftSubmenu);
	                	}
	                }
	                else {
	                	if (currentVisibility == View.VISIBLE) {
	                		collapseView(endShiftSubmenu);
	                	}
	                }
	            }
			});
			layout.addView(endShiftMenu);
	        layout.addView(endShiftSubmenu);
	        
	        // Break rows are built only when setting "100074" is on; otherwise the break menu,
	        // submenu and label fields are not assigned here.
	        Boolean isEOTEnabled = UserSettings.getBoolean("100074", false);
			if (isEOTEnabled) {
				ImageView horizontalLine = new ImageView(context);
				ViewGroup.MarginLayoutParams marginParamsimage = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
				marginParamsimage.setMargins(1, 1, 1, 1);
				horizontalLine.setLayoutParams(marginParamsimage);
				horizontalLine.setBackgroundColor(Color.LTGRAY);
		        layout.addView(horizontalLine);
				startBreakMenu = (LinearLayout)inflater.inflate(R.layout.notifications_menu, null);
				startBreakMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
				TextView startBreakViewLabel = (TextView)startBreakMenu.findViewById(R.id.notification_menu_item_label);
				startBreakViewLabel.setText("   " + TextResources.getInstance().getText("notifications.start.break.title"));
				startBreakSubmenu = (LinearLayout)inflater.inflate(R.layout.notifications_submenu, null);
				startBreakSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
				startBreakTimeLabel = (TextView)startBreakSubmenu.findViewById(R.id.notification_timePickerlabel);
				submenuLabel = (TextView)startBreakSubmenu.findViewById(R.id.notification_submenu_item_label);
				submenuLabel.setText(TextResources.getInstance().getText("notifications.start.break.timer.subtitle"));
				pickTimeBtn = (Button)startBreakSubmenu.findViewById(R.id.notification_timePickerButton);
				pickTimeBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View param1View) {
		                selectedType = 2;
		                pickingStartShift = false;
		                pickingStartBreak = true;
		                pickingEndShift = false;
		                pickingEndBreak = false;
		                String timeStr = getTimeText(selectedType);
		                String[] timeTokens = StringUtil.splitByAnyChar(timeStr, ":");
		                int timerHr = Integer.parseInt(timeTokens[0]);
						int timerMn = Integer.parseInt(timeTokens[1]);
		                Context holdContext = param1View.getContext();
						TimePickerDialog mTimePicker = new TimePickerDialog(holdContext, new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker param2TimePicker, int param2Int1, int param2Int2) {
								pickedHour = param2Int1;
								pickedMinute = param2Int2;
								String timeString = NotificationSettingsController.padTwoDigits(pickedHour) + ":" + NotificationSettingsController.padTwoDigits(pickedMinute);
								setNotificationTime(selectedType, timeString);
								updateTimeLabel();
							}
						}, timerHr, timerMn, true);
						mTimePicker.show();
		            }
				});
				CheckBox startBreakCheckBox = (CheckBox)startBreakMenu.findViewById(R.id.notification_menu_item_checkBox);
				// Start break defaults to off here, matching the default in isNotificationEnabled.
				startBreakCheckBox.setChecked(UserSettings.getBoolean(getActionKey(2) + ".enabled", false));
				setNotificationEnabled(2, startBreakCheckBox.isChecked());
				if (startBreakCheckBox.isChecked()) {
					startBreakSubmenu.setVisibility(View.VISIBLE);
				}
				else {
					startBreakSubmenu.setVisibility(View.GONE);
				}
				if (!isNotificationEnabled(2)) {
					// Start break's fallback time is "12:00" rather than "00:" plus its lead
					// minutes.
					setNotificationTime(2, UserSettings.getStringOrDefault(getActionKey(2), padTwoDigits(12) + ":" + padTwoDigits(getLeadMinutes(2))));
				}
				startBreakTimeLabel.setText(getTimeText(2));
				startBreakCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton param1CompoundButton, boolean param1Boolean) {
						setNotificationEnabled(2, param1Boolean);
						int currentVisibility = startBreakSubmenu.getVisibility();
						if (param1Boolean) {
		                	if (currentVisibility == View.GONE) {
		                		expandView(startBreakSubmenu);
		                	}
		                }
		                else {
		                	if (currentVisibility == View.VISIBLE) {
		                		collapseView(startBreakSubmenu);
		                	}
		                }
		            }
				});
				layout.addView(startBreakMenu);
		        layout.addView(startBreakSubmenu);
		        ImageView horizontalLine00 = new ImageView(context);
				ViewGroup.MarginLayoutParams marginParamsimage00 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
				marginParamsimage00.setMargins(1, 1, 1, 1);
				horizontalLine00.setLayoutParams(marginParamsimage00);
				horizontalLine00.setBackgroundColor(Color.LTGRAY);
		        layout.addView(horizontalLine00);
				endBreakMenu = (LinearLayout)inflater.inflate(R.layout.notifications_menu, null);
				endBreakMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
				TextView endBreakViewLabel = (TextView)endBreakMenu.findViewById(R.id.notification_menu_item_label);
				endBreakViewLabel.setText("   " + TextResources.getInstance().getText("notifications.end.break.title"));
				endBreakSubmenu = (LinearLayout)inflater.inflate(R.layout.notifications_submenu, null);
				endBreakSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
				endBreakTimeLabel = (TextView)endBreakSubmenu.findViewById(R.id.notification_timePickerlabel);
				submenuLabel = (TextView)endBreakSubmenu.findViewById(R.id.notification_submenu_item_label);
				submenuLabel.setText(TextResources.getInstance().getText("notifications.end.break.timer.subtitle"));
				pickTimeBtn = (Button)endBreakSubmenu.findViewById(R.id.notification_timePickerButton);
				pickTimeBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View param1View) {
		                selectedType = 3;
		                pickingStartShift = false;
		                pickingStartBreak = false;
		                pickingEndShift = false;
		                pickingEndBreak = true;
		                String timeStr = getTimeText(selectedType);
		                String[] timeTokens = StringUtil.splitByAnyChar(timeStr, ":");
		                int timerHr = Integer.parseInt(timeTokens[0]);
						int timerMn = Integer.parseInt(timeTokens[1]);
		                Context holdContext = param1View.getContext();
						TimePickerDialog mTimePicker = new TimePickerDialog(holdContext, new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker param2TimePicker, int param2Int1, int param2Int2) {
								pickedHour = param2Int1;
								pickedMinute = param2Int2;
								String timeString = NotificationSettingsController.padTwoDigits(pickedHour) + ":" + NotificationSettingsController.padTwoDigits(pickedMinute);
								setNotificationTime(selectedType, timeString);
								updateTimeLabel();
							}
						}, timerHr, timerMn, true);
						mTimePicker.setCustomTitle(createTimePickerTitle());
						mTimePicker.show();
		            }
				});
				CheckBox endBreakCheckBox = (CheckBox)endBreakMenu.findViewById(R.id.notification_menu_item_checkBox);
				endBreakCheckBox.setChecked(UserSettings.getBoolean(getActionKey(3) + ".enabled", true));
				setNotificationEnabled(3, endBreakCheckBox.isChecked());
				if (endBreakCheckBox.isChecked()) {
					endBreakSubmenu.setVisibility(View.VISIBLE);
				}
				else {
					endBreakSubmenu.setVisibility(View.GONE);
				}
				if (!isNotificationEnabled(3)) {
					setNotificationTime(3, UserSettings.getStringOrDefault(getActionKey(3), padTwoDigits(0) + ":" + padTwoDigits(getLeadMinutes(3))));
				}
				endBreakTimeLabel.setText(getTimeText(3));
				endBreakCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton param1CompoundButton, boolean param1Boolean) {
						setNotificationEnabled(3, param1Boolean);
						int currentVisibility = endBreakSubmenu.getVisibility();
						if (param1Boolean) {
		                	if (currentVisibility == View.GONE) {
		                		expandView(endBreakSubmenu);
		                	}
		                }
		                else {
		                	if (currentVisibility == View.VISIBLE) {
		                		collapseView(endBreakSubmenu);
		                	}
		                }
		            }
				});
				layout.addView(endBreakMenu);
		        layout.addView(endBreakSubmenu);
			}
		}

        FooterLayout fl = new FooterLayout(context, mainLayout, null, null,  LayoutParams.WRAP_CONTENT);

        return fl;
	}
	
	/**
	 * Unregisters this controller from the GPS service's result listeners, pairing with onShow, so
	 * no further results reach onSyncResult while the screen is hidden.
	 */
	@Override
	public void onHide() {
		super.onHide();
		ServiceManager.getInstance().getGpsService().removeResultListener(this);
	}
	
	/**
	 * Builds a white 22sp title view for the time picker dialog. It uses viewContext, so
	 * createView must have run first.
	 */
	protected TextView createTimePickerTitle() {
		String title = TextResources.getInstance().getText("notifications.set.time.title");
        TextView titleTextView = new TextView(viewContext);
        titleTextView.setTag(Integer.valueOf(100));
        titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleTextView.setBackgroundColor(0);
        titleTextView.setGravity(Gravity.LEFT);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setPadding(UiUtil.scaleIntToPixels(10),UiUtil.scaleIntToPixels(5),UiUtil.scaleIntToPixels(0),UiUtil.scaleIntToPixels(0));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleTextView.setText(title);
        return titleTextView;
	}
	
	/**
	 * Refreshes the label of the row whose picker was used, chosen by the picking flag that its
	 * button set, using the hour and minute the dialog returned. The flags are checked in a fixed
	 * order, but each button sets only one of them.
	 */
	protected void updateTimeLabel() {
		if (pickingStartShift) {
			startShiftTimeLabel.setText(new StringBuilder().append(padTwoDigits(pickedHour)).append(":").append(padTwoDigits(pickedMinute)));
		} else if (pickingStartBreak) {
			startBreakTimeLabel.setText(new StringBuilder().append(padTwoDigits(pickedHour)).append(":").append(padTwoDigits(pickedMinute)));
		} else if (pickingEndBreak) {
			endBreakTimeLabel.setText(new StringBuilder().append(padTwoDigits(pickedHour)).append(":").append(padTwoDigits(pickedMinute)));
		} else if (pickingEndShift) {
			endShiftTimeLabel.setText(new StringBuilder().append(padTwoDigits(pickedHour)).append(":").append(padTwoDigits(pickedMinute)));
		}
	}
	
	/**
	 * Registers this controller with the GPS service for results while the screen is visible;
	 * onSyncResult then reschedules all reminders.
	 */
	@Override
	public void onShow() {
		super.onShow();
		ServiceManager.getInstance().getGpsService().addResultListener(this);
	}
	
	/**
	 * The result itself is not inspected; every callback reschedules all four reminders from
	 * current settings and timecard state.
	 */
	@Override
	public void onSyncResult(SyncTask.SyncResult result) {
		log2.debug( TAG, "onChange" ); //$NON-NLS-1$
		scheduleAll();
	}
}
