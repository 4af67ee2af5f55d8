/*
 * Puts a push-to-talk button in the header bar that launches an external app, whose package id is
 * read from device-type resources on each click. If the device has no launch intent for that
 * package, the button opens the app's Play Store details page instead. One instance is created
 * lazily and shared through getInstance.
 */
package app.home;

import app.resources.DeviceTypeResources;
import app.util.Logger;
import app.util.StringUtil;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.HeaderBar;
import com.brasatix.ffm.R;

public class PttAppBarItem implements HeaderBar.HeaderAction {
	private static PttAppBarItem instance;
	private String packageId;
	protected static final Logger LOG = Logger.getLogger("UIInfo");

	/**
	 * Created on the first call and reused after that. Nothing locks this check.
	 */
	public static PttAppBarItem getInstance() {
		if (instance == null) {
			instance = new PttAppBarItem();
		}
		return instance;
	}

	@Override
	public Drawable getBackground() {
		return null;
	}

	@Override
	public Drawable getIcon() {
		return NativeActivity.instance.getResources().getDrawable(R.drawable.icon_ptt);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void onClick(View view) {
		// The id is read again on every click, so a change in configuration takes effect at once.
		// A blank id makes the click do nothing.
		packageId = DeviceTypeResources.getInstance().getValue("ptt.app.package.id");
		if (!StringUtil.isBlank(packageId)) {
			LOG.info("PTTappBaritem", "PTT package id is " + packageId);
			PackageManager manager = NativeActivity.instance.getPackageManager();
			// This returns null when the package is not installed or has no launcher activity. The
			// null case sends the user to the store.
			Intent intent = manager.getLaunchIntentForPackage(packageId);
			if (intent != null) {
				NativeActivity.instance.startActivity(intent);
			} else {
				LOG.info("PTTappBaritem", "PTT app is not install on device : package : " + packageId);
				openPlayStore();
			}

		}
	}

	// Open playstore app to download app
	private void openPlayStore() {
		// The store link uses the packageId field that onClick set just before this call.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageId));
		NativeActivity.instance.startActivity(intent);

	}

}
