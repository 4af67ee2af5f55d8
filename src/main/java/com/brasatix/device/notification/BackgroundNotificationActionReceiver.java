/*
 * Turns taps on notification action buttons into app behaviour. onReceive stores the broadcast's
 * Context in a static field and starts NativeActivity if no instance exists. It then posts
 * runDelayedAction, which calls handleAction after 3000 ms, or at once when the activity already
 * exists. handleAction maps the action id to pendingAction and sends it to the trip, job-close,
 * session, GPS consent, mileage or timecard path, and each path ends by cancelling a notification.
 * Timecard actions run as a TimecardActionTask whose FormCallback opens forms, reports failures,
 * saves the timecard and may raise a logout dialog. Every static method relies on the context and
 * pendingAction fields, so onReceive has to run before them.
 */
package com.brasatix.device.notification;

import app.util.FlurryUtil;
import app.util.StringUtil;
import app.util.UserSettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.ConfirmDialog;

import app.activation.AuthTask;

import app.collect.SortableList;

import app.timecard.TimecardAction;
import app.timecard.TimecardActionManager;
import app.timecard.TimecardActionTask;
import app.timecard.TimesheetController;

import app.comm.CommunicationService;

import java.util.Date;

import persistence.Condition;

import app.controller.NotificationSettingsController;

import app.sync.SubmitEventTask;

import app.gps.GpsCollector;
import app.gps.GpsCollector.ConsentState;
import app.gps.GpsCollector.EventId;

import app.notifications.NotificationHelper;

import app.forms.AbstractFormComponent;
import app.forms.Form;
import app.forms.FormController;

import app.resources.TextResources;

import app.job.Job;
import app.job.JobsSplitScreen;

import app.task.BaseTask;

import app.trip.TripSession;

import app.di.ServiceManager;

/**
 * 
 * Android actions performed when user performs some action using timesheet related notification options.
 * This Broadcast Receiver receives broadcast from the notification user action. Processes those action and performs the actions.
 * 
 */
public class BackgroundNotificationActionReceiver extends BroadcastReceiver {

	/**
	 * Assigned only in onReceive, so it is null until the first broadcast arrives. Every Intent
	 * launch and notification posted here uses it.
	 */
	private static Context context;
	/**
	 * Holds the mapped action for the current notification.
	 */
	private static int pendingAction = 0;

	/**
	 * Gives FormCallback access to the Context stored by the last onReceive.
	 */
	static Context getContext() {
		return context;
	}

	/**
	 * Reads the value set by the most recent handleAction; it is 0 when that id had no mapping.
	 */
	static int getPendingAction() {
		return pendingAction;
	}

	/**
	 * FormCallback.setStatus passes its key here as the message text, shown under the title looked
	 * up for "info.title".
	 */
	static void showInfoDialog(String key, String msg) {
		showMessageDialog(key, msg);
	}

	static void showLogoutDialog() {
		showLogoutTask();
	}

	/**
	 * Only the title key is looked up in TextResources; msg is shown as given. Both the OK button
	 * and a touch outside the dialog dismiss it.
	 */
	private static void showMessageDialog(String key, String msg) {
		DialogInterface.OnClickListener clickListener = (dialog, id) -> dismissDialog(dialog, id);
		ConfirmDialog dialog = new ConfirmDialog(TextResources.getInstance().getText(key), msg, "confirm.ok",
				clickListener);
		dialog.setFullWidth(true);
		dialog.setDismissOnTouchOutside(true);
		PageNavigator.getInstance().showDialog(dialog);
	}

	/**
	 * Resets pendingAction, then maps the id. For example, 15→1, 16→2, 17→3, 18→4 and 24→4, while
	 * 20, 23, 26, 28–30 and 32–35 keep their own value. An unlisted id such as 19, 22, 27 or 31
	 * leaves 0, and the method then does nothing.
	 */
	public static void handleAction(int notificationId) {
		
		pendingAction = 0;
		
		// Map the notification action id to the action to perform
		if (notificationId == 15) {
			pendingAction = 1;
		} else if (notificationId == 16) {
			pendingAction = 2;
		} else if (notificationId == 17) {
			pendingAction = 3;
		} else if (notificationId == 18) {
			pendingAction = 4;
		} else if (notificationId == 20) {
			pendingAction = 20;
		} else if (notificationId == 21) {
			// With the close-jobs setting on and a job timer running, 21 leads to the job-close
			// prompt below; otherwise it falls back to timecard action 4.
			if (UserSettings.getBoolean("device.close.open.jobs", false) && Job.hasRunningTimer()) {
				pendingAction = 21;
			}else{
				pendingAction = 4;
			}
		} else if (notificationId == 23) {
			pendingAction = 23;
		} else if (notificationId == 24) {
			pendingAction = 4;
		} else if (notificationId == 26) {
			pendingAction = 26;
		} else if (notificationId == 28) {
			pendingAction = 28;
		} else if (notificationId == 29) {
			pendingAction = 29;
		} else if (notificationId == 30) {
			pendingAction = 30;
		} else if (notificationId == 32) {
			pendingAction = 32;
		} else if (notificationId == 33) {
			pendingAction = 33;
		} else if (notificationId == 34) {
			pendingAction = 34;
		} else if (notificationId == 35) {
			pendingAction = 35;
		}

		if (pendingAction != 0) {

			// Id 20 comes from the trip prompt that handleTimecardAction posts as notification 19,
			// so that notification is cancelled here.
			if (pendingAction == 20) {
				showMileageTrip(false);
				new NotificationHelper(NativeActivity.instance);
				NotificationHelper.cancel(19);
			} else if (pendingAction == 21 && UserSettings.getBoolean("device.close.open.jobs", false) && Job.hasRunningTimer()) {
					NotificationHelper notification = new NotificationHelper(context);
					String title = TextResources.getInstance().getText("job.close.title");
					String message = TextResources.getInstance().getText("timecards.endshift.jobs.alert");
					String button1 = TextResources.getInstance().getText("confirm.yes");
					String button2 = TextResources.getInstance().getText("confirm.no");
					notification.notifyWithTwoActions(22, 23, 24, title,
							message, button1, button2, (new Date()).getTime(), null);	
					new NotificationHelper(NativeActivity.instance);
					NotificationHelper.cancel(19);
			}else if (pendingAction == 26) {
				// Id 26 only restarts the session expiry timers and clears its own notification.
				NativeActivity.instance.resetSessionExpiryTimers();
				new NotificationHelper(NativeActivity.instance);
				NotificationHelper.cancel(26);
			} else if (pendingAction == 23) {

				// Id 23 is "yes" on job prompt 22. "No" sends 24, which maps to action 4 and ends
				// in handleTimecardAction.
				returnToApp();
			} else if (pendingAction == 32
					|| pendingAction == 33
					|| pendingAction == 34
					|| pendingAction == 35) {
				handleConsentAction(notificationId);
			} else if(pendingAction == 28
					|| pendingAction == 29
					|| pendingAction == 30){
				handleMileageAction(notificationId);
			} else {
				// Reached only with pendingAction 1 to 4, including 21 and 24 remapped to 4.
				handleTimecardAction(notificationId);
			}

		}
	}

	/**
	 * Pushes the jobs screen, then brings NativeActivity forward. FLAG_ACTIVITY_NEW_TASK is
	 * required because the stored context is a receiver context, not an Activity. The window flags
	 * let the page show over the lock screen and turn the display on.
	 */
	public static void returnToApp() {
		PageNavigator.getInstance().push(new JobsSplitScreen());
				Intent intent = new Intent(context, NativeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				
				Window w = NativeActivity.instance.getWindow();
				w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		new NotificationHelper(NativeActivity.instance);
		NotificationHelper.cancel(22);
	}

	/**
	 * Ids 34 and 35 answer yes or no for the OOH start event, and 32 and 33 do the same for the
	 * HOO end event. "Yes" records consent and queues the event with true. "No" records refusal,
	 * requests a collection, queues the event with false, starts the providers and switches the
	 * collector's mode to that event.
	 */
	public static void handleConsentAction(int notificationId) {

		GpsCollector pollingService = ServiceManager.getInstance().getGpsPollingService();
		CommunicationService gpsService = null;
		SubmitEventTask task = null;
		if (notificationId == 34) {
			FlurryUtil.logEvent("tracking.consent.yes");
			pollingService.setConsent(ConsentState.CONSENT_YES);
			gpsService = ServiceManager.getInstance().getGpsService();
			task = new SubmitEventTask("OOH consent task", new Date(),
					EventId.OOH_START_REQUEST_EVENT_ID.getEventId(), true);
			gpsService.queueTask(task);
		} else if (notificationId == 35) {
			FlurryUtil.logEvent("tracking.consent.no");
			pollingService.setConsent(ConsentState.CONSENT_NO);
			GpsCollector gpsCollector = pollingService;
			gpsCollector.requestCollection();

			gpsService = ServiceManager.getInstance().getGpsService();
			task = new SubmitEventTask("OOH consent task", new Date(),
					EventId.OOH_START_REQUEST_EVENT_ID.getEventId(), false);
			gpsService.queueTask(task);

			gpsCollector.notifyProvidersStart();
			gpsCollector.setMode(EventId.OOH_START_REQUEST_EVENT_ID.getEventId());

		} else if (notificationId == 32) {
			FlurryUtil.logEvent("tracking.consent.yes");
			pollingService.setConsent(ConsentState.CONSENT_YES);
			gpsService = ServiceManager.getInstance().getGpsService();
			task = new SubmitEventTask("OOH consent task", new Date(),
					EventId.HOO_END_REQUEST_EVENT_ID.getEventId(), true);
			gpsService.queueTask(task);
		} else if (notificationId == 33) {
			FlurryUtil.logEvent("tracking.consent.no");
			pollingService.setConsent(ConsentState.CONSENT_NO);
			GpsCollector gpsCollector = pollingService;
			gpsCollector.requestCollection();

			gpsService = ServiceManager.getInstance().getGpsService();
			task = new SubmitEventTask("OOH consent task", new Date(),
					EventId.HOO_END_REQUEST_EVENT_ID.getEventId(), false);
			gpsService.queueTask(task);

			gpsCollector.notifyProvidersStart();
			gpsCollector.setMode(EventId.HOO_END_REQUEST_EVENT_ID.getEventId());

		}
		// The navigator's dialog is dismissed directly, so a dialog must be showing when this
		// runs; the consent notification, id 31, is removed as well.
		PageNavigator.getInstance().dialog.dismiss();
		PageNavigator.getInstance().dialogRequest = null;
		NotificationHelper.cancel(31);
	}
	
	/**
	 * Id 28 opens the trip from the home origin, 29 only logs that the trip continues, and 30 logs
	 * and ends the auto-detected trip. Notification 27 is cleared in every case.
	 */
	public static void handleMileageAction(int notificationId) {

		if (notificationId == 28) {
			showMileageTrip(true);
		} else if (notificationId == 29) {
			FlurryUtil.logEvent("mileage.continue.trip");
		} else if (notificationId == 30) {
			FlurryUtil.logEvent("mileage.skip.trip");
			endMileageTrip();
		}
		new NotificationHelper(NativeActivity.instance);
		NotificationHelper.cancel(27);
	}
	
	/**
	 * Looks up the TimecardAction for pendingAction, so handleAction must have set that field
	 * first.
	 */
	public static void handleTimecardAction(int notificationId) {

		NativeActivity.instance.resetSessionExpiryTimers();
		TimecardAction action = TimecardActionManager.getInstance().getAction(pendingAction);
		Log.d("XORA/BackgroundNotificationActionReceiver",
				"notificationId " + notificationId + ": timecardAction " + action + ": timecardAction.getFormId() :"
						+ action.getFormId());
		TimecardAction timecardAction = TimecardActionManager.getInstance().getAction(pendingAction);
		int loginMode = AuthTask.getLoginMode();
		if(timecardAction.getFormId()!=0){
			// popToIfPresent pops the stack when it finds the timesheet. Because it is evaluated
			// first, the login check runs only when no timesheet was on the stack; in either of
			// these cases the activity is relaunched with the notification id instead of pushing a
			// new timesheet.
			if(PageNavigator.getInstance().popToIfPresent(TimesheetController.class) || (!ApplicationController.getInstance().getSession().isLoggedIn() && loginMode!=2)){
				Intent intent = new Intent(context, NativeActivity.class);
				intent.setAction("NOTIFY_START_APP");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("INVOCATION_TYPE", "APP_START_TYPE_LOCAL_START");
				if (!StringUtil.isBlank(String.valueOf(notificationId))) {
					intent.putExtra("NOTIFICATION_ID", notificationId);
				}
				Log.d("XORA/BackgroundNotificationActionReceiver",
						"Starting the activity from Timesheet Notification Action Receiver ...");
				context.startActivity(intent);
			}else{
				PageNavigator.getInstance().push(new TimesheetController());
			}
		}
		// Id 18 maps to action 4. With the close-trip setting on and a trip running, this posts
		// trip prompt 19 with buttons 20 and 21, and the job prompt waits. Example: 18 posts
		// prompt 19; tapping 21 with a job timer running posts prompt 22; tapping 24 there maps to
		// 4 and runs the action, since 24 is not 18.
		if (notificationId == 18 && UserSettings.getBoolean("device.close.open.trip", false)
				&& timecardAction.getId() == 4 && TripSession.isTripStarted()){
			
			NotificationHelper notification = new NotificationHelper(context);
			String title = TextResources.getInstance().getText("trip.end.title");
			String message = TextResources.getInstance().getText("timecards.endshift.trip.alert");
			String button1 = TextResources.getInstance().getText("confirm.yes");
			String button2 = TextResources.getInstance().getText("confirm.no");
			notification.notifyWithTwoActions(19, 20, 21, title,
					message, button1, button2, (new Date()).getTime(), null);
			
		}else if (notificationId == 18 && UserSettings.getBoolean("device.close.open.jobs", false)
				&& timecardAction.getId() == 4 && Job.hasRunningTimer()){
			
			NotificationHelper notification = new NotificationHelper(context);
			String title = TextResources.getInstance().getText("job.close.title");
			String message = TextResources.getInstance().getText("timecards.endshift.jobs.alert");
			String button1 = TextResources.getInstance().getText("confirm.yes");
			String button2 = TextResources.getInstance().getText("confirm.no");
			notification.notifyWithTwoActions(22, 23, 24, title,
					message, button1, button2, (new Date()).getTime(), null);

		} else {

			// An action with no form runs at once with the app sent to the background. An action
			// with a form runs only when the user is logged in or loginMode is 2.
			if (timecardAction.getFormId() == 0) {

				NativeActivity.instance.moveTaskToBack(true);
				TimecardActionTask task = new TimecardActionTask(timecardAction, new FormCallback(timecardAction));
				ServiceManager.getInstance().getUiProvider().submit(task);

			} else if(ApplicationController.getInstance().getSession().isLoggedIn() || loginMode==2) {

				TimecardActionTask task = new TimecardActionTask(timecardAction, new FormCallback(timecardAction));
				ServiceManager.getInstance().getUiProvider().submit(task);
			}
			NotificationHelper.cancel(19);
			NotificationHelper.cancel(27);
		}
		// Ids 20 and 21 belong to notification 19, and 23 and 24 to notification 22; any other id
		// is cancelled as it stands.
		if (notificationId == 20
				|| notificationId == 21) {
			new NotificationHelper(NativeActivity.instance);
			NotificationHelper.cancel(19);
		} else if (notificationId == 23
				|| notificationId == 24) {
			new NotificationHelper(NativeActivity.instance);
			NotificationHelper.cancel(22);
		} else {
			new NotificationHelper(NativeActivity.instance);
			NotificationHelper.cancel(notificationId);
		}
	}

	/**
	 * Looks for trips whose END_TIME matches Condition.MISSING. If one exists and TripController
	 * is already stacked, it pops to it. Otherwise it opens the first match with an origin of home
	 * or timesheet, chosen by isFromHome. With no match it opens an empty TripController.
	 */
	public static void showMileageTrip(boolean isFromHome){
		
		
		SortableList tripsList = ServiceManager.getInstance().getPollingService()
				.queryAll(MileageTrip.tripTable, new Condition(
						"END_TIME",
						1,
						Condition.MISSING));
		
		if (tripsList.size() > 0) {
			if (PageNavigator.getInstance().popToIfPresent(TripController.class)) {

				bringAppToFront();
				return;

			} else {
				if(isFromHome)
					PageNavigator.getInstance().push(new TripController(((MileageTrip) tripsList.get(0)).getClientId(),BaseViewController.Origin.ISFROM_HOME));
				else
					PageNavigator.getInstance().push(new TripController(((MileageTrip) tripsList.get(0)).getClientId(),BaseViewController.Origin.ISFROM_TIMESHEET));
				
			}	
		} else {
			PageNavigator.getInstance().push(new TripController());
		}
		bringAppToFront();
	}
	
	/**
	 * Receives the outcome of one TimecardActionTask and keeps the action it was built for.
	 */
	protected static class FormCallback implements TimecardActionTask.TimecardActionListener {

		TimecardAction task;

		public FormCallback(TimecardAction task) {
			this.task = task;
		}

		/**
		 * Opens the existing form component in a FormController, then brings the activity forward
		 * over the lock screen.
		 */
		@Override
		public void onExisting(Form form, AbstractFormComponent existing) {

			Log.d("XORA/BackgroundNotificationActionReceiver", "onFormRequired");
			PageNavigator.getInstance().push(new FormController(form, task.getName(), null, existing, true, false));
			Intent intent = new Intent(getContext(), NativeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			Window w = NativeActivity.instance.getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		private static void dismissDialog(DialogInterface dialog, int id) {
			dialog.dismiss();
		}

		/**
		 * Returns one page in the navigator.
		 */
		@Override
		public void onPrepared(Form form) {
			PageNavigator.getInstance().back();
		}

		/**
		 * Shows the server error text in a scrollable dialog with the error icon; OK dismisses it.
		 */
		@Override
		public void onFailure() {
			DialogInterface.OnClickListener clickListener = (dialog, id) -> dismissDialog(dialog, id);
			ConfirmDialog dialog = new ConfirmDialog("error.title",
					TextResources.getInstance().getText("error.serverError.message"), "confirm.ok",
					clickListener);
			dialog.setScrollable(true);
			dialog.setErrorIcon();
			PageNavigator.getInstance().showDialog(dialog);
		}

		/**
		 * Shows the status key as the message text of an info dialog.
		 */
		@Override
		public void setStatus(String key) {
			showInfoDialog("info.title", key);
		}

		@Override
		public void onComplete() {
			// Saves this callback's own action, even when a newer notification has changed
			// pendingAction meanwhile.
			TimecardActionManager.getInstance().saveTimeCard(task.getId(), new Date());
			// After saving, reports the new status to NotificationSettingsController and refreshes
			// the current page. It then asks for logout when the manager says this action forces
			// one.
			new NotificationSettingsController(NativeActivity.instance).notifyTimecardStatusChanged(task.getId());
			PageNavigator.getInstance().refresh();
			if (TimecardActionManager.getInstance().shouldForceLogout(task)) {
				showLogoutDialog();
			}
		}

	}

	private static void dismissDialog(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	/**
	 * The "yes" choice of the logout dialog exits the app with the shift-end shutdown type.
	 */
	private static void confirmShiftEnd(DialogInterface dialog, int id) {

		ApplicationController.getInstance().exit(false, "APP_SHUT_DOWN_TYPE_SHIFT_END");

	}

	private static void cancelLogout(DialogInterface dialog, int id) {

		dialog.dismiss();
	}

	/**
	 * Does the same as the launch in returnToApp, and also keeps the soft keyboard hidden.
	 */
	private static void bringAppToFront() {

		Intent intent = new Intent(context, NativeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		Window w = NativeActivity.instance.getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	/**
	 * Brings the activity forward first. The dialog is then shown from a BaseTask submitted to the
	 * UI provider, not on the calling thread.
	 */
	private static void showLogoutTask() {

		Intent intent = new Intent(context, NativeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		Window w = NativeActivity.instance.getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		DialogInterface.OnClickListener yes = (dialog, id) -> confirmShiftEnd(dialog, id);
		DialogInterface.OnClickListener no = (dialog, id) -> cancelLogout(dialog, id);

		final ConfirmDialog dialog = new ConfirmDialog("logout.title",
				TextResources.getInstance().getText("logout.endshift.message"), "confirm.yes",
				"confirm.no", yes, no);

		ServiceManager.getInstance().getUiProvider().submit(new BaseTask("Logout Task") {
			@Override
			public void execute() {
				PageNavigator.getInstance().showDialog(dialog);
			}

		});
	}
	
	public static void endMileageTrip(){
		
		Condition timeCondition = new Condition("END_TIME", 1,Condition.MISSING);
		Condition eventSourceCondition = new Condition("EVENT_SOURCE", 1,MileageTrip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue());
		// Joins the missing-END_TIME condition with the auto-detect EVENT_SOURCE condition, so
		// only auto-detected trips match.
		Condition combinedCondition=new Condition(timeCondition,7,eventSourceCondition);
		
		SortableList tripsList = ServiceManager.getInstance().getPollingService().queryAll(
				MileageTrip.tripTable,combinedCondition);
		if(tripsList.size()>0)
			TripSession.endTrip((MileageTrip)tripsList.get(0));
		// If a trip screen is stacked, it is popped to and left, and a fresh TripController
		// replaces it.
		if (PageNavigator.getInstance().popToIfPresent(TripController.class)) {
			PageNavigator.getInstance().back();
			PageNavigator.getInstance().push(new TripController()); 

		}
	}

	/**
	 * Called only from onReceive when no NativeActivity exists, with the id passed as a string
	 * extra.
	 */
	private void startAppFromNotification(final Context context, String notificationId) {

		Intent intent = new Intent(context, NativeActivity.class);
		intent.setAction("NOTIFY_START_APP");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("INVOCATION_TYPE", "APP_START_TYPE_LOCAL_START");

		if (!StringUtil.isBlank(notificationId)) {
			intent.putExtra("NOTIFICATION_ID", notificationId);
		}
		android.util.Log.d("XORA/BackgroundNotificationActionReceiver",
				"Starting the activity from Notification Action Receiver ...");
		context.startActivity(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		android.util.Log.d("XORA/BackgroundNotificationActionReceiver", "====== Wake-up broadcast received for Notification Action");
		
		BackgroundNotificationActionReceiver.context = context;
				
		Bundle actionData =  intent.getExtras();
		// The int under the "action" extra drives every branch of handleAction.
		int notificationId = actionData.getInt("action");

		// A one-element array lets the posted lambda read and clear the flag; a plain local would
		// have to stay effectively final.
		boolean[] isAppStartedFromNotification = {false};
		
		android.util.Log.d("XORA/BackgroundNotificationActionReceiver", "check NativeActivity.CURRENT - if received NULL : "+(NativeActivity.instance==null)); 
		if (NativeActivity.instance == null) {
			
			isAppStartedFromNotification[0] = true;
			startAppFromNotification(context, String.valueOf(notificationId));
		}


		// The delay is chosen from NativeActivity.instance as read after startAppFromNotification,
		// giving a newly started activity 3000 ms to appear. The Handler posts to the thread
		// running onReceive.
		new Handler().postDelayed(() -> runDelayedAction(isAppStartedFromNotification, notificationId),
				NativeActivity.instance == null ? 3000 : 0);

	}

	/**
	 * If the activity still does not exist when the delay ends, the action is dropped.
	 */
	private static void runDelayedAction(boolean[] isAppStartedFromNotification, int notificationId) {

		Activity activity = NativeActivity.instance;
		if (activity != null) {
			// Lock-screen window flags are added only on a cold start, and the flag is cleared so
			// they are not applied twice.
			if (isAppStartedFromNotification[0]) {

				isAppStartedFromNotification[0] = false;

				Window w = activity.getWindow();
				w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}
			handleAction(notificationId);
		}
	}
}
