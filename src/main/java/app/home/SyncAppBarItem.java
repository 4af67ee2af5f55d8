/*
 * Drives the header-bar sync button and its icon, which is held in static fields shared through
 * one lazily created instance. A click logs an analytics event and beeps, then checks the
 * communication service. If the network is up, the icon becomes a looping animation and the
 * offline flag is cleared. The button then either pauses a busy top page controller, or starts a
 * repeating "Still working..." toast and asks the service to connect now. If the network is down,
 * the button marks itself offline, which swaps the icon for an error drawable, and shows a toast.
 * reset() returns the icon to a still idle frame and cancels the timer and the toast.
 */
package app.home;

import app.comm.CommunicationService;
import app.di.ServiceManager;
import app.resources.TextResources;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.UiUtil;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.HeaderBar;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class SyncAppBarItem implements HeaderBar.HeaderAction {

	/**
	 * The icon shown when online. onClick replaces it with the looping animation and reset() with
	 * the idle one.
	 */
	private static AnimationDrawable syncAnimation;
	/**
	 * At most one task is scheduled at a time, because startTimer cancels the previous task first.
	 */
	private static TimerTask resetTimer;
	private static Toast toast;
	protected static final Logger LOG = Logger.getLogger("NetworkIO");
	/**
	 * While this is true, getIcon returns the error drawable instead of the animation.
	 */
	private static boolean offline;
	
	private static SyncAppBarItem instance;
	
	private SyncAppBarItem(){
		
	}
	
	/**
	 * Static bridge that lets the inner timer task reach the private toast method.
	 */
	static void showToast(SyncAppBarItem item ,String message,View view) {
		item.showToastMessage(message, view);
	}

	
	static AnimationDrawable getSyncAnimation() {
		return syncAnimation;
	}

	static Toast getToast() {
		return toast;
	}

	static void setToast(Toast toast2) {
		toast = toast2;
	}

	public static SyncAppBarItem getInstance() {
		if(instance == null){
			instance = new SyncAppBarItem();
		}
		return instance;
	}
		
	/**
	 * Six frames of 100 ms each, set to loop, so one full turn of the icon takes 600 ms.
	 */
	private AnimationDrawable createSyncAnimation() {
		AnimationDrawable synchronizeAnimation = new AnimationDrawable();
		synchronizeAnimation.setVisible(false, false);
		synchronizeAnimation.addFrame(NativeActivity.instance
				.getResources().getDrawable(R.drawable.sync_0), 100);
		synchronizeAnimation.addFrame(NativeActivity.instance
				.getResources().getDrawable(R.drawable.sync_1), 100);
		synchronizeAnimation.addFrame(NativeActivity.instance
				.getResources().getDrawable(R.drawable.sync_2), 100);
		synchronizeAnimation.addFrame(NativeActivity.instance
				.getResources().getDrawable(R.drawable.sync_3), 100);
		synchronizeAnimation.addFrame(NativeActivity.instance
				.getResources().getDrawable(R.drawable.sync_4), 100);
		synchronizeAnimation.addFrame(NativeActivity.instance
				.getResources().getDrawable(R.drawable.sync_5), 100);
		synchronizeAnimation.setOneShot(false);
		return synchronizeAnimation;
	}

	/**
	 * One frame, played once: a still icon that shows the first sync frame.
	 */
	private AnimationDrawable createIdleAnimation() {
		AnimationDrawable synchronizeAnimation = new AnimationDrawable();
		synchronizeAnimation.setVisible(false, false);
		synchronizeAnimation.addFrame(NativeActivity.instance
				.getResources().getDrawable(R.drawable.sync_0), 100);
		synchronizeAnimation.setOneShot(true);
		return synchronizeAnimation;
	}

	/**
	 * getRunningTasks(1) returns only the top task. The app counts as in foreground when that
	 * task's top activity has this package name, compared without case.
	 */
	private boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskList = am.getRunningTasks(1);

		return (taskList.get(0).topActivity
				.getPackageName().equalsIgnoreCase(context.getPackageName()));

	}
	
	private void showToastMessage(final String text, final View anchor) {

		// Timer threads call this method too, so a Looper is prepared on the calling thread if it
		// has none. The toast itself is built on the UI thread.
		if(Looper.myLooper()==null){
			Looper.prepare();
		}
		ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable() {
			public void run() {
				// The toast is shown only once the application controller reports that it has
				// started.
				if (ApplicationController.isStarted()) {
					toast = Toast.makeText(NativeActivity.instance, text,
							Toast.LENGTH_LONG);
					// The toast is pinned to the top, 4 scaled pixels below the anchor's bottom
					// edge.
					toast.setGravity(Gravity.TOP, 0, anchor.getBottom() + UiUtil.scaleIntToPixels(4));
					toast.show();
				}
			}
		});
	}

	/**
	 * Runs on the shared application timer. Exceptions are caught and logged, because an uncaught
	 * exception in a TimerTask ends the Timer's thread.
	 */
	class SyncTimerTask extends TimerTask {

		View anchor;
		public SyncTimerTask(View view) {
			anchor = view;			
		}

		public void run() {
			try {
				showToast(SyncAppBarItem.this,"Still working...", anchor);
			} catch (Exception e) {
				LOG.errorWithThrowable("SyncAppBarItem",
						"Error is displaying toast..", e);
			}
		}

	}

	/**
	 * The first run comes after 30000 ms and then every 30000 ms: toasts at 30 s, 60 s, 90 s and
	 * so on, until reset() or another click cancels it.
	 */
	private void startTimer(final View anchor) {
		cancelTimer();
		resetTimer = new SyncTimerTask(anchor);
		ApplicationController.getInstance().getTimer()
				.schedule(resetTimer, 30000, 30000);
	}
	
	private void cancelTimer(){
		if(resetTimer!=null){
			resetTimer.cancel();
			resetTimer = null;
		}
	}

	public Drawable getBackground() {
		return null;
	}

	/**
	 * The idle animation is created on demand, so an icon exists before any sync has run.
	 */
	public Drawable getIcon() {
		if(syncAnimation==null){
			syncAnimation = createIdleAnimation();
		}		
		if(!offline){
			return syncAnimation;
		}
		return NativeActivity.instance
				.getResources().getDrawable(R.drawable.comm_icon_error);
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * stop() runs on the calling thread. Invalidation and hiding are posted to the UI thread.
	 */
	public void reset(){
		try {
            if (syncAnimation != null)
            {
            	syncAnimation.stop();
            	
                ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable() {

                    public void run()
                    {
                    	syncAnimation.invalidateSelf();
                    	syncAnimation.setVisible(false, false);
                    }
                });
            }
            // A fresh idle animation replaces the running one, so the next getIcon returns the
            // still frame.
            syncAnimation = createIdleAnimation();
            cancelTimer();
            if(toast!=null){
				toast.cancel();
				toast = null;
			}
		} catch (Exception e) {
			LOG.errorWithThrowable("SyncAppBarItem",
					"Error in resetting the sync animation.", e);
		}
	}
	
	/**
	 * The menu refresh is skipped only when an activity exists and another app is on top. With no
	 * activity instance, the refresh still runs.
	 */
	public void setOffline(boolean set){
		  if(offline!=set){
			  offline = set;
		  }
		  if(NativeActivity.instance!=null && !isAppInForeground(NativeActivity.instance)){
			  return;
		  }
		  PageNavigator.getInstance().refreshMenu();
	  }

	public void onClick(View view) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("From", PageNavigator.getInstance().getTopTag());
		FlurryUtil.logEvent("Sync.Pressed", params);
		ServiceManager.getInstance().getStateProvider().beep(-2);
		CommunicationService cService = ServiceManager.getInstance().getGpsService();
		if (cService!=null && cService.isNetworkAvailable()) {
			// The animation is assigned before setOffline(false) refreshes the menu, and it starts
			// after that.
			syncAnimation = createSyncAnimation();
			setOffline(false);
			syncAnimation.start();
			// A busy top controller is paused instead. In that case no timer starts and connectNow
			// is not called.
			if (PageNavigator.getInstance().getTopController() != null
					&& PageNavigator.getInstance().getTopController()
							.isBusy()) {
				PageNavigator.getInstance().getTopController().onPause();
			} else {
				startTimer(view);
				cService.connectNow();
			}
		} else {
			String message;
			setOffline(true);
			// A missing service gets a fixed message. Otherwise the error is recorded with the
			// service and the localized "no.network.error" text is shown.
			if(cService ==null){
				message = "Service is not initialised. Please try later..";
			}else {
				ServiceManager.getInstance().getGpsService().recordError(new Exception("Device is not connected to any Network..."));
				message = TextResources.getInstance().getText(
				"no.network.error");
		    }
            showToastMessage(message, view);		
		}
	}
}
