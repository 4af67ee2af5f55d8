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
import app.util.Logger2;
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
		bridge = BridgeServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		if (!Logger2.isProviderSet()) {
			Logger2.setProvider(new FileLogger());
		}
		ServiceManager.getInstance().setPollingConfig(new SqlCipherPersistenceProvider(app));
		ServiceManager.getInstance().startService(ServiceManager.getInstance().getPollingService());
		UserSettings.saveSetting(new UserSetting("device.bootp.bridgeurl", bridge.getUrl()));
		// A device always has a sticky battery status.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
	}

	@After
	public void stopBridge() {
		if (bridge != null) {
			bridge.stop();
		}
	}

	/** Launches NativeActivity and the service it starts, then runs the app until the wait ends. */
	protected NativeActivity launch(Intent intent) {
		activityController = intent == null ? Robolectric.buildActivity(NativeActivity.class)
				: Robolectric.buildActivity(NativeActivity.class, intent);
		activity = activityController.setup().get();
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
		return activity;
	}

	/** Idles the main looper while the app's threads work, until the condition holds. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Timed out waiting for " + what + "; screen: " + topController() + " texts: " + visibleTexts());
	}

	protected void waitForScreen(final Class<? extends ViewController> type) throws Exception {
		waitFor(type.getSimpleName(), () -> type.isInstance(topController()));
	}

	protected ViewController topController() {
		return PageNavigator.getInstance().getTopController();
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

	/** The app keeps its state in static singletons: each test starts from none. */
	private static void resetSingletons() throws Exception {
		for (Class<?> type : new Class<?>[] { ServiceManager.class, NativeActivity.class, BackgroundService.class,
				ApplicationController.class, PageNavigator.class }) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		UserSettings.clearSettings();
	}
}
