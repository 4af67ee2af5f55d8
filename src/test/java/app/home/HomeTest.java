/*
 * Drives the home screen through the shared test base: it logs in, waits for the tile texts the
 * first sync produces, then acts on tiles, header buttons and keys. Server-side data is changed by
 * writing records into the XML store held by bridge, each stamped with a modification time, so the
 * next sync picks them up. Header buttons are found by walking the view tree and comparing
 * drawables with the action's icon. Each test checks a visible effect: tile counts, list
 * numbering, a stored tile order or the intent that starts another app.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import app.job.JobsSplitScreen;
import app.resources.DeviceTypeResources;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.HeaderBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.w3c.dom.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class HomeTest extends AppTestBase {

	/** Adds a record to the stand-in's store, changed now (so the next sync sends it). */
	protected Element addToStore(String parent, String tag, String... attrs) {
		// A null parent appends to the document element; otherwise only the first element with
		// that tag name is used.
		Element root = bridge.getStore().getDocumentElement();
		Element at = root;
		if (parent != null) {
			at = (Element) root.getElementsByTagName(parent).item(0);
		}
		Element e = bridge.getStore().createElement(tag);
		// Attributes come as name/value pairs; with an odd count the last name has no value and
		// the i + 1 bound skips it.
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			e.setAttribute(attrs[i], attrs[i + 1]);
		}
		// The 17-digit GMT stamp keeps the same width for every time, so stamps compare in time
		// order as plain strings.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		e.setAttribute("_mod", f.format(new Date()));
		at.appendChild(e);
		return e;
	}

	/** Clicks the header button that shows the action's icon. */
	protected void clickHeader(HeaderBar.HeaderAction action) {
		Drawable icon = action.getIcon();
		List<View> buttons = new ArrayList<View>();
		collect(activity.findViewById(5001), buttons);
		for (View b : buttons) {
			Drawable shown = ((ImageButton) b).getDrawable();
			// Two Drawable objects loaded from the same resource can differ as instances but share
			// one constant state, so either match counts as the action's button.
			if (shown == icon || shown.getConstantState() == icon.getConstantState()) {
				b.performClick();
				return;
			}
		}
		// Reached when no visible image button shows the icon, for example when the action is not
		// in the header at all.
		throw new AssertionError("no header button for " + action);
	}

	private static void collect(View view, List<View> found) {
		// Only the button's own visibility is checked; a visible button inside a hidden group is
		// still collected.
		if (view instanceof ImageButton && view.getVisibility() == View.VISIBLE) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	private static List<String> labels(HomeController home) {
		List<String> keys = new ArrayList<String>();
		// The labels come from the controller's visible items, so the result follows the order it
		// loaded from the settings.
		for (HomeController.MenuItem2 item : home.visibleItems) {
			keys.add(item.labelKey);
		}
		return keys;
	}

	@Test
	public void gridCountsRecordsAndKeepsReorder() throws Exception {
		loginToHome();
		waitFor("tiles with counts", () -> visibleTexts().containsAll(java.util.Arrays.asList("Timesheets", "Vehicles",
				"2 Jobs", "2 Messages", "2 Locations", "Exit")));
		// Long press and drag the first tile onto the second, then let go.
		RecyclerView page = (RecyclerView) ((ViewGroup) activity.findViewById(5002)).getChildAt(0).findViewById(0);
		HomeAdapter adapter = (HomeAdapter) page.getAdapter();
		RecyclerView.ViewHolder first = page.findViewHolderForAdapterPosition(0);
		// onMove swaps positions 0 and 1; clearView ends the drag, which is the point at which the
		// new order is written.
		adapter.itemTouchCallback.onMove(page, first, page.findViewHolderForAdapterPosition(1));
		adapter.itemTouchCallback.clearView(page, first);
		// The order is stored: a later start reads it back from the database.
		UserSettings.clearSettings();
		UserSettings.loadSettings();
		List<String> order = labels(new HomeController());
		// Timesheets was first before the swap, so after it vehicle is first, timesheets second
		// and jobs stays third.
		assertEquals("vehicle.title", order.get(0));
		assertEquals("timesheets.title", order.get(1));
		assertEquals("jobs.title", order.get(2));
	}

	@Test
	public void listWithoutTouchOpensByNumberKey() throws Exception {
		// Switching the touchscreen feature off before login makes home build the numbered list
		// controller in place of the grid.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		loginToHome();
		assertTrue(topController() instanceof HomeListController);
		waitFor("numbered list", () -> visibleTexts().containsAll(java.util.Arrays.asList("1.", "Timesheets", "2.", "Jobs")));
		// The list has no vehicle tile; key 2 opens the second entry.
		assertFalse(visibleTexts().contains("Vehicles"));
		// Key 2 picks the second entry, Jobs, so the jobs screen must open.
		activity.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
		waitForScreen(JobsSplitScreen.class);
	}

	@Test
	public void syncButtonFetchesNewRecordsAndSettings() throws Exception {
		loginToHome();
		waitFor("tiles", () -> visibleTexts().contains("2 Messages") && visibleTexts().contains("Trips"));
		// A new M record under sync raises the message count from 2 to 3 once fetched; the
		// show.trip setting of 0 hides the Trips tile.
		addToStore("sync", "M", "D", "3003|0|Dispatch|1735732800000|Parts|The seal kit is at the depot.");
		addToStore(null, "setting", "N", "show.trip", "V", "0");
		clickHeader(SyncAppBarItem.getInstance());
		waitFor("new message counted, trips hidden",
				() -> visibleTexts().contains("3 Messages") && !visibleTexts().contains("Trips"));
	}

	@Test
	public void pttButtonOpensThePttAppOrItsStorePage() throws Exception {
		// Written before login so the first sync already carries the setting that shows the
		// push-to-talk header button.
		addToStore(null, "setting", "N", "show.device.ptt", "V", "1");
		loginToHome();
		waitFor("tiles", () -> visibleTexts().contains("Exit"));
		java.lang.reflect.Field entries = DeviceTypeResources.class.getDeclaredField("entries");
		entries.setAccessible(true);
		// Called before reading the static table so that it exists when the package id is put into
		// it.
		DeviceTypeResources.getInstance();
		((java.util.Hashtable<String, String>) entries.get(null)).put("ptt.app.package.id", "com.example.ptt");
		// Not installed: its store page opens.
		clickHeader(PttAppBarItem.getInstance());
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		// Nothing resolves the package yet, so the button opens the store details page for that
		// package id.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.ptt", started.getDataString());
		// Installed: the app itself starts.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.ptt");
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.example.ptt";
		info.activityInfo.name = "com.example.ptt.Main";
		// Registering a launcher activity for the package makes it look installed, so the next
		// click starts it directly.
		Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, info);
		clickHeader(PttAppBarItem.getInstance());
		started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.ptt", started.getComponent().getPackageName());
	}
}
