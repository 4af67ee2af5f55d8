package app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Options screens (modes 1, 3 and 2, the advanced passcode) and the device services they and
 * other screens use, from the home screen against the stand-in bridge server.
 */
public class OptionsTest extends AppTestBase {

	/** Home, then the Settings tile. */
	private void openOptions() throws Exception {
		loginToHome();
		click("Settings");
		waitForScreen(OptionsController.class);
	}

	private void waitForText(final String text) throws Exception {
		waitFor(text, () -> visibleTexts().contains(text) || dialogShows(text));
	}

	private static boolean dialogShows(String text) {
		android.app.Dialog dialog = PageNavigator.getInstance().dialog;
		if (dialog == null || !dialog.isShowing()) {
			return false;
		}
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** Types into the first EditText of the dialog on screen. */
	private static void typeInDialog(String text) {
		EditText field = findEditText(PageNavigator.getInstance().dialog.getWindow().getDecorView());
		field.setText(text);
		ShadowLooper.idleMainLooper();
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the row of the list on screen whose view shows the label (rows off screen too). */
	protected void clickItem(String label) {
		android.widget.ListView list = findList(activity.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			java.util.ArrayList<View> found = new java.util.ArrayList<View>();
			row.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		org.junit.Assert.fail("No row shows " + label);
	}

	private static android.widget.ListView findList(View view) {
		if (view instanceof android.widget.ListView && view.getVisibility() == View.VISIBLE) {
			return (android.widget.ListView) view;
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Advanced, then the passcode. */
	private void openAdvanced(String code) throws Exception {
		clickItem("Advanced");
		waitForText("Enter the passcode");
		typeInDialog(code);
		click("Submit");
	}

	@Test
	public void optionsMainMenu() throws Exception {
		openOptions();
		System.out.println("MODE1 " + visibleTexts());
		clickItem("Summary");
		waitForScreen(SummaryController.class);
		System.out.println("SUMMARY " + visibleTexts());
	}

	@Test
	public void advancedPasscodeOpensModes3And2() throws Exception {
		UserSettings.saveSetting(new app.activation.UserSetting("device.options.code", "2468"));
		UserSettings.saveSetting(new app.activation.UserSetting("device.options.advanced", "1"));
		openOptions();
		final Object options = topController();
		openAdvanced("1111");
		System.out.println("WRONG " + visibleTexts() + " " + dialogShows("Enter the passcode"));
		assertTrue(topController() == options);
		PageNavigator.getInstance().dismissDialog();
		openAdvanced("2468");
		waitFor("mode 3", () -> topController() != options);
		System.out.println("MODE3 " + visibleTexts());
		clickItem("More Options");
		waitFor("mode 2", () -> visibleTexts().contains("Services"));
		System.out.println("MODE2 " + visibleTexts());
		clickItem("Services");
		waitForScreen(ServicesListController.class);
		System.out.println("SERVICES " + visibleTexts());
	}
}
