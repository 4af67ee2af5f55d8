/*
 * Header bar action whose icon follows the GPS collector's state and whose tap asks for a reading
 * now. One shared instance is created lazily and registered with the navigator by the home screen,
 * and the navigator asks it for its icon.
 */
package app.home;

import app.di.Service;
import app.di.ServiceManager;
import app.gps.GpsCollector;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.UserSettings;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.HeaderBar;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

import java.util.HashMap;

/**
 * Header action showing the GPS collector's state: off, searching, with a fix, or in error. A
 * tap asks for a fix now and shows the collector's status.
 */
public class GpsAppBarItem implements HeaderBar.HeaderAction {

	protected static final Logger LOG = Logger.getLogger("UIInfo");

	private static GpsAppBarItem instance;

	private GpsAppBarItem() {
	}

	public static GpsAppBarItem getInstance() {
		// Created on first use and reused afterwards; the private constructor makes this the only
		// way to get one.
		if (instance == null) {
			instance = new GpsAppBarItem();
		}
		return instance;
	}

	@Override
	public boolean isEnabled() {
		// The same setting decides whether GPS status changes are reported to the UI.
		return UserSettings.getBoolean("show.gps.status", true);
	}

	@Override
	public Drawable getIcon() {
		GpsCollector gps = ServiceManager.getInstance().getGpsPollingService();
		int icon;
		// The checks run in order. A missing, disabled or inactive collector shows off whatever
		// its status, and an error status takes precedence over a stored last position.
		if (gps == null || !gps.isGpsEnabled() || !gps.isActive()) {
			icon = R.drawable.gps_off;
		} else if (gps.getStatus() == Service.STATUS_ERROR_IDLE || gps.getStatus() == Service.STATUS_ERROR_WORKING) {
			icon = R.drawable.gps_error;
		} else if (gps.getLastFix() != null) {
			icon = R.drawable.gps_on;
		} else {
			icon = R.drawable.gps_searching;
		}
		// A new drawable is loaded from resources on every call.
		return NativeActivity.instance.getResources().getDrawable(icon);
	}

	@Override
	public Drawable getBackground() {
		return null;
	}

	@Override
	public void onClick(View view) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("From", PageNavigator.getInstance().getTopTag());
		FlurryUtil.logEvent("GPS.Pressed", params);
		GpsCollector gps = ServiceManager.getInstance().getGpsPollingService();
		if (gps == null) {
			// With no collector the tap is still logged, but no toast appears.
			return;
		}
		if (gps.isGetGpsEnabled()) {
			// A reading is forced only when fetching is allowed; the status toast is shown either
			// way.
			gps.forceGpsCollection();
		}
		LOG.debug("GpsAppBarItem", "GPS status " + gps.getStatusText() + ": " + gps.getStatusMessage());
		Toast.makeText(NativeActivity.instance, gps.getStatusText() + " - " + gps.getStatusMessage(),
				Toast.LENGTH_SHORT).show();
		// Redraws the header, so getIcon runs again and picks up the collector's new state.
		PageNavigator.getInstance().refreshMenu();
	}
}
