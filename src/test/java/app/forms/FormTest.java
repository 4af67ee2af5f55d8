/*
 * Robolectric tests of the form workflow: filling and submitting ad-hoc forms, validation refusals
 * and warnings, queued sending, the email step, cascading lists from the server, and drafts with
 * their limit and swipe deletion. Each test logs in through AppTestBase, opens a form from the
 * Forms tile, types into fields by index and clicks buttons by their text. Results are read back
 * from the "event" elements the bridge store logged, whose _form attribute values() splits into
 * field values. Open dialogs are read through PageNavigator, and draft records are counted through
 * the polling service.
 */
package app.forms;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.di.ServiceManager;
import app.resources.TextResources;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class FormTest extends AppTestBase {

	/** A tap on the list item showing the label, as its list reports it. */
	protected void tap(String label) {
		// Climbs to the row that is a direct child of the AdapterView, then clicks that row with
		// its position and id as a real tap would.
		View view = findByText(activity.getWindow().getDecorView(), label);
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		// Runs the work the click posted to the main looper, so the next screen has started by the
		// time the method returns.
		ShadowLooper.idleMainLooper();
	}


	/** From home: the Forms tile (it counts the new ad-hoc forms). */
	protected void openFormList() throws Exception {
		// The tile's label includes the count, so this wait also checks that three ad-hoc forms
		// are offered.
		waitFor("forms tile", () -> visibleTexts().contains("3 Forms"));
		click("3 Forms");
		waitForScreen(FormListController.class);
	}

	/** From home: the Forms tile, then the ad-hoc form with this title. */
	protected FormController openForm(String title) throws Exception {
		loginToHome();
		openFormList();
		waitFor("forms", () -> visibleTexts().contains(title));
		tap(title);
		waitForScreen(FormController.class);
		waitFor("fields", () -> visibleTexts().contains("Submit"));
		return (FormController) topController();
	}

	/** The form events (MDM1013) the stand-in received, as it logged them. */
	protected List<Element> events() {
		// Logged events in document order, so index 0 is the first event sent; empty until one
		// arrives.
		List<Element> found = new ArrayList<Element>();
		NodeList all = bridge.getStore().getElementsByTagName("event");
		for (int i = 0; i < all.getLength(); i++) {
			found.add((Element) all.item(i));
		}
		return found;
	}

	/**
	 * Returns null unless PageNavigator has a dialog that is showing and a request behind it, so
	 * waiting for a non-null value waits for a dialog to be shown.
	 */
	protected String dialogMessage() {
		PageNavigator nav = PageNavigator.getInstance();
		return nav.dialog != null && nav.dialog.isShowing() && nav.dialogRequest != null ? nav.dialogRequest.getMessage() : null;
	}

	/** The logged event's form values (the WA element text: field id=value, separated by 0x7F), by field id. */
	protected static java.util.Map<String, String> values(Element event) {
		java.util.Map<String, String> values = new java.util.HashMap<String, String>();
		for (String pair : event.getAttribute("_form").split("\u007f")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return values;
	}

	@Test
	public void adHocFormFilledAndSubmittedAtOnce() throws Exception {
		openForm("Daily report");
		type(0, "All done");
		type(1, "4");
		type(2, "7.5");
		click("Submit");
		waitFor("event", () -> !events().isEmpty());
		Element event = events().get(0);
		// The WA.WATID attribute identifies which form template the event came from.
		assertEquals("510", event.getAttribute("WA.WATID"));
		java.util.Map<String, String> values = values(event);
		assertEquals("All done", values.get("5101"));
		assertEquals("4", values.get("5102"));
		// the calculated field: $5102$*$5103$
		assertEquals("30.00", values.get("5104"));
		assertEquals("0", values.get("5107"));
		waitForScreen(FormListController.class);
	}

	@Test
	public void requiredEmptyRefusedUndefinedWarns() throws Exception {
		openForm("Daily report");
		click("Submit");
		waitFor("refusal", () -> dialogMessage() != null);
		// The first refusal names the empty required field and keeps the user on the form after
		// OK.
		assertTrue(dialogMessage(), dialogMessage().contains("Summary") && dialogMessage().contains("required"));
		click("OK");
		assertTrue(topController() instanceof FormController);
		// Expenses per hour = $5105$/$5102$ with no hours: undefined, which only warns
		type(0, "All done");
		type(3, "12");
		click("Submit");
		waitFor("warning", () -> dialogMessage() != null);
		// An undefined calculation only warns; no event is sent until Yes is pressed.
		assertEquals(TextResources.getInstance().getText("forms.validation.incorrect.values.message"), dialogMessage());
		assertTrue(events().isEmpty());
		click("Yes");
		waitFor("event", () -> !events().isEmpty());
		// The undefined field is submitted with the localized undefined text as its value.
		assertEquals(TextResources.getInstance().getText("forms.validation.undefined.value"), values(events().get(0)).get("5112"));
	}

	@Test
	public void queuedFormSentLater() throws Exception {
		// events wait for a GPS stitch at most 2 s here
		Element wait = bridge.getStore().createElement("setting");
		// This is the same setting serverSetting writes, appended before login so the GPS wait is
		// capped at 2 s.
		wait.setAttribute("N", "device.gps.max.wait.time");
		wait.setAttribute("V", "2");
		wait.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(wait);
		openForm("Quick note");
		type(0, "Gate code 1234");
		click("Submit");
		// not sent at once: the list is back before the event goes out
		waitForScreen(FormListController.class);
		waitFor("event", () -> !events().isEmpty());
		assertEquals("511", events().get(0).getAttribute("WA.WATID"));
		assertEquals("Gate code 1234", values(events().get(0)).get("5111"));
	}

	@Test
	public void formEmailedBadAddressRefused() throws Exception {
		// Turns on the email step, so Submit opens the email screen instead of sending.
		serverSetting("show.form.email", "1");
		openForm("Incident report");
		type(0, "Ladder fell");
		click("Submit");
		waitForScreen(FormEmailController.class);
		type(0, "not-an-address");
		click(TextResources.getInstance().getText("email.form.send"));
		waitFor("refusal", () -> dialogMessage() != null);
		// The refusal quotes the bad address, and nothing is sent until a valid one is entered.
		assertTrue(dialogMessage(), dialogMessage().contains("not-an-address"));
		click("OK");
		assertTrue(events().isEmpty());
		type(0, "boss@example.com");
		click(TextResources.getInstance().getText("email.form.send"));
		waitFor("event", () -> !events().isEmpty());
		// The address goes out in the event under the EID key.
		assertEquals("boss@example.com", values(events().get(0)).get("EID"));
	}

	@Test
	public void cascadeListFromServer() throws Exception {
		openForm("Incident report");
		List<View> spinners = new ArrayList<View>();
		// The spinners are found in tree order, which the test takes to be region first, then
		// site.
		collect(activity.getWindow().getDecorView(), android.widget.Spinner.class, spinners);
		final android.widget.Spinner region = (android.widget.Spinner) spinners.get(0);
		final android.widget.Spinner site = (android.widget.Spinner) spinners.get(1);
		waitFor("regions", () -> items(region).contains("North") && items(region).contains("South"));
		// Passing false applies the selection without animation; the site list then reloads for
		// the chosen region only.
		region.setSelection(items(region).indexOf("North"), false);
		waitFor("sites of North", () -> items(site).contains("Water Tower") && !items(site).contains("Depot"));
		site.setSelection(items(site).indexOf("Water Tower"), false);
		// Lets the selection listener run so the chosen site is stored before Submit reads the
		// fields.
		ShadowLooper.idleMainLooper();
		type(0, "Ladder fell");
		click("Submit");
		waitFor("event", () -> !events().isEmpty());
		// The cascade field is sent as one value listing each level's label and choice.
		assertEquals("Region:North, Site:Water Tower", values(events().get(0)).get("5122"));
	}

	private static List<String> items(android.widget.Spinner spinner) {
		List<String> items = new ArrayList<String>();
		// The adapter is checked on every pass, since a spinner may have none until its list
		// arrives; that case gives an empty list.
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
			items.add(String.valueOf(spinner.getAdapter().getItem(i)));
		}
		return items;
	}

	/**
	 * Pre-order walk that adds every view that is an instance of the type, including subclasses,
	 * into the caller's list.
	 */
	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	protected void serverSetting(String name, String value) {
		Element setting = bridge.getStore().createElement("setting");
		setting.setAttribute("N", name);
		setting.setAttribute("V", value);
		setting.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(setting);
	}

	/** Saves the Daily report as a draft with this summary and opens the Saved tab. */
	protected DraftFormListController saveDraftAndList(String summary) throws Exception {
		// Saving returns to the form list, whose Saved tab label includes the draft count.
		openForm("Daily report");
		type(0, summary);
		click("Save");
		waitForScreen(FormListController.class);
		waitFor("saved count", () -> visibleTexts().contains("Saved(1)"));
		click("Saved(1)");
		waitForScreen(DraftFormListController.class);
		waitFor("draft row", () -> visibleTexts().contains("Daily report"));
		return (DraftFormListController) topController();
	}

	@Test
	public void draftResumedSavedAgainAndLimitKept() throws Exception {
		// A limit of one draft lets the test hit the limit with a second form.
		serverSetting("device.max.draftforms", "1");
		saveDraftAndList("Half done");
		tap("Daily report");
		waitForScreen(FormController.class);
		waitFor("resumed", () -> visibleTexts().contains("Half done"));
		type(0, "Nearly done");
		click("Save");
		waitFor("saved", () -> !(topController() instanceof FormController));
		// the resumed draft is updated, not added
		assertEquals(1, ServiceManager.getInstance().getPollingService().count(FormDraft.descriptor));
		waitForScreen(DraftFormListController.class);
		PageNavigator.getInstance().back();
		openFormList();
		tap("Quick note");
		waitForScreen(FormController.class);
		waitFor("fields", () -> visibleTexts().contains("Submit"));
		type(0, "Second");
		click("Save");
		waitFor("limit", () -> dialogMessage() != null);
		// The second draft is refused with the limit message, and Cancel keeps the user on the
		// unsaved form.
		assertEquals(TextResources.getInstance().getText("forms.alert.error.draftmaxlimit"), dialogMessage());
		click("Cancel");
		assertTrue(topController() instanceof FormController);
		assertEquals(1, ServiceManager.getInstance().getPollingService().count(FormDraft.descriptor));
	}

	@Test
	public void draftDeletedBySwipe() throws Exception {
		DraftFormListController drafts = saveDraftAndList("Half done");
		View row = findByText(drafts.listView, "Daily report");
		// Climbs to the row that is the list's direct child, so getTop and getHeight are in the
		// list's coordinates.
		while (row.getParent() != drafts.listView) {
			row = (View) row.getParent();
		}
		final View draftRow = row;
		waitFor("laid out", () -> draftRow.getHeight() > 0);
		// The gesture runs along the row's vertical middle, starting 10 px from the list's right
		// edge.
		float y = row.getTop() + row.getHeight() / 2f, right = drafts.listView.getWidth() - 10;
		long down = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action,
					action == MotionEvent.ACTION_DOWN ? right : right - 200, y, 0);
			drafts.listView.dispatchTouchEvent(event);
			event.recycle();
		}
		waitFor("delete button", () -> visibleTexts().contains("Delete"));
		click("Delete");
		waitFor("draft gone", () -> !visibleTexts().contains("Daily report"));
		// Deleting a draft removes its field records as well as the draft record.
		assertEquals(0, ServiceManager.getInstance().getPollingService().count(FormDraft.descriptor));
		assertEquals(0, ServiceManager.getInstance().getPollingService().count(FormDraftFields.descriptor));
	}
}
