package com.brasatix.device;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.activation.UserSetting;
import app.di.ServiceManager;
import app.util.FileLogger;
import app.util.Logger;
import app.util.UserSettings;
import bridge.BridgeServer;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.ViewController;
import persistence.SqlCipherPersistenceProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would under Robolectric: the stand-in bridge server on a free port, the
 * setting device.bootp.bridgeurl pointing at it, NativeActivity launched and the BackgroundService it
 * starts run with the intent it sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected BridgeServer bridge;
	protected ActivityController<NativeActivity> activityController;
	protected NativeActivity activity;

	@Before
	public void startBridge() throws Exception {
		resetSingletons();
		if (Boolean.getBoolean("app.log")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		bridge = BridgeServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		if (!Logger.isProviderSet()) {
			Logger.setProvider(new FileLogger());
		}
		ServiceManager.getInstance().setPollingConfig(new SqlCipherPersistenceProvider(app));
		ServiceManager.getInstance().startService(ServiceManager.getInstance().getPollingService());
		UserSettings.saveSetting(new UserSetting("device.bootp.bridgeurl", bridge.getUrl()));
		// A device always has a sticky battery status.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
	}

	@After
	public void stopBridge() {
		System.setSecurityManager(null);
		// The app's service threads end with the test, so none of them reaches the next one.
		app.collect.SortableList services = ServiceManager.getInstance().getServices();
		for (int i = services.size() - 1; i >= 0; i--) {
			try {
				((app.di.Service) services.get(i)).stop();
			} catch (Exception e) {
				// already stopped
			}
		}
		if (bridge != null) {
			bridge.stop();
		}
	}

	/** Set once the app called System.exit while refuseExit was in force. */
	protected static volatile boolean exited;

	/**
	 * The app ends its process with System.exit (BackgroundService.shutdownApp), which would end the
	 * test JVM: from here to the end of the test that call is refused, after the app's own clean-up
	 * has run, and noted in exited.
	 */
	protected static void refuseExit() {
		exited = false;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exited = true;
				throw new SecurityException("exit " + status);
			}
		});
	}

	/** Launches NativeActivity and the service it starts, then runs the app until the wait ends. */
	protected NativeActivity launch(Intent intent) {
		activityController = intent == null ? Robolectric.buildActivity(NativeActivity.class)
				: Robolectric.buildActivity(NativeActivity.class, intent);
		activity = activityController.setup().get();
		// The launched activity is the top of the running task, as the system reports it.
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		Shadows.shadowOf((android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
		return activity;
	}

	/** Idles the main looper while the app's threads work, until the condition holds. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Frames (layout passes) and delayed posts run as the clock moves on.
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Timed out waiting for " + what + "; screen: " + topController() + " texts: " + visibleTexts()
				+ (Boolean.getBoolean("app.log") ? "\nviews:\n" + dump(activity.getWindow().getDecorView(), "") : ""));
	}

	protected void waitForScreen(final Class<? extends ViewController> type) throws Exception {
		waitFor(type.getSimpleName(), () -> type.isInstance(topController()));
	}

	protected ViewController topController() {
		return PageNavigator.getInstance().getTopController();
	}

	/** Launches the app and sends the activation for the number. */
	protected void activate(String phone) throws Exception {
		launch(null);
		waitForScreen(app.activation.ActivationView.class);
		type(0, phone);
		click("Activate");
	}

	/** Activates with a phone number the stand-in knows, logs in with its PIN and waits for home. */
	protected void loginToHome() throws Exception {
		activate("5551230001");
		// The activation reply names the user, who is then logged in without asking for the PIN.
		waitFor("home screen", () -> topController() instanceof app.home.HomeController
				|| topController() instanceof app.home.HomeListController);
	}

	/** Types into the n-th visible EditText. */
	protected void type(int n, String text) {
		List<View> fields = new ArrayList<View>();
		find(activity.getWindow().getDecorView(), android.widget.EditText.class, fields);
		((android.widget.EditText) fields.get(n)).setText(text);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the visible view showing the label (or its nearest clickable parent). */
	protected void click(String label) {
		View view = findByText(activity.getWindow().getDecorView(), label);
		if (view == null && PageNavigator.getInstance().dialog != null) {
			view = findByText(PageNavigator.getInstance().dialog.getWindow().getDecorView(), label);
		}
		if (view == null) {
			fail("No view shows " + label + "; texts: " + visibleTexts());
		}
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The visible view showing the label, or null. */
	protected static View findByText(View view, String label) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void find(View view, Class<?> type, List<View> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				find(group.getChildAt(i), type, found);
			}
		}
	}

	/** The texts of the visible TextViews in the window, in order. */
	protected List<String> visibleTexts() {
		List<String> texts = new ArrayList<String>();
		if (activity != null) {
			collect(activity.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static String dump(View view, String indent) {
		StringBuilder out = new StringBuilder(indent + view.getClass().getSimpleName() + " vis=" + view.getVisibility()
				+ " " + view.getWidth() + "x" + view.getHeight()
				+ (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "") + "\n");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(dump(((ViewGroup) view).getChildAt(i), indent + "  "));
			}
		}
		return out.toString();
	}

	/** The app keeps its state in static singletons: each test starts from none. */
	private static void resetSingletons() throws Exception {
		for (Class<?> type : new Class<?>[] { ServiceManager.class, NativeActivity.class, BackgroundService.class,
				ApplicationController.class, PageNavigator.class,
				app.resources.DeviceProperties.class, app.timecard.TimecardActionManager.class,
				com.brasatix.biz.mileage.TripMotionDetectionService.class, app.home.SyncAppBarItem.class,
				app.home.GpsAppBarItem.class, app.home.PttAppBarItem.class, app.fleet.PairingToast.class }) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// So is the wait providers' wake lock.
		Field wakeLock = app.di.AlarmWaitProvider.class.getDeclaredField("wakeLock");
		wakeLock.setAccessible(true);
		wakeLock.set(null, null);
		UserSettings.clearSettings();
	}
}
