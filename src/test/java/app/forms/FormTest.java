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

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class FormTest extends AppTestBase {

	/** A tap on the list item showing the label, as its list reports it. */
	protected void tap(String label) {
		View view = findText(activity.getWindow().getDecorView(), label);
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}

	protected static View findText(View view, String label) {
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** From home: the Forms tile, then the ad-hoc form with this title. */
	protected FormController openForm(String title) throws Exception {
		loginToHome();
		waitFor("forms tile", () -> visibleTexts().contains("2 Forms"));
		click("2 Forms");
		waitForScreen(FormListController.class);
		waitFor("forms", () -> visibleTexts().contains(title));
		tap(title);
		waitForScreen(FormController.class);
		waitFor("fields", () -> visibleTexts().contains("Submit"));
		return (FormController) topController();
	}

	/** The form events (MDM1013) the stand-in received, as it logged them. */
	protected List<Element> events() {
		List<Element> found = new ArrayList<Element>();
		NodeList all = bridge.getStore().getElementsByTagName("event");
		for (int i = 0; i < all.getLength(); i++) {
			found.add((Element) all.item(i));
		}
		return found;
	}

	protected String dialogMessage() {
		PageNavigator nav = PageNavigator.getInstance();
		return nav.dialog != null && nav.dialog.isShowing() && nav.dialogRequest != null ? nav.dialogRequest.getMessage() : null;
	}

	@Test
	public void adHocFormFilledAndSubmittedAtOnce() throws Exception {
		openForm("Daily report");
		type(0, "All done");
		type(1, "4");
		type(2, "7.5");
		click("Submit");
		waitFor("event", () -> !events().isEmpty());
		for (Element e : events()) {
			System.out.println("EVENT " + dump(e));
		}
		System.out.println("AFTER " + topController() + visibleTexts());
	}

	@Test
	public void requiredEmptyRefusedUndefinedWarns() throws Exception {
		openForm("Daily report");
		click("Submit");
		waitFor("refusal", () -> dialogMessage() != null);
		System.out.println("REFUSED " + dialogMessage());
		click("OK");
		type(0, "All done");
		type(1, "4");
		click("Submit");
		waitFor("warning", () -> dialogMessage() != null);
		System.out.println("WARN " + dialogMessage());
	}

	@Test
	public void queuedFormSent() throws Exception {
		openForm("Quick note");
		type(0, "Gate code 1234");
		click("Submit");
		waitFor("event", () -> !events().isEmpty());
		for (Element e : events()) {
			System.out.println("QEVENT " + dump(e));
		}
	}

	@Test
	public void draftProbe() throws Exception {
		openForm("Daily report");
		type(0, "Half done");
		click("Save");
		waitFor("x", () -> dialogMessage() != null || topController() instanceof FormListController);
		System.out.println("SAVED " + topController() + visibleTexts() + dialogMessage());
	}

	private static String dump(Element e) {
		StringBuilder b = new StringBuilder(e.getTagName());
		org.w3c.dom.NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			b.append(' ').append(map.item(i).getNodeName()).append('=').append(map.item(i).getNodeValue());
		}
		return b.toString();
	}
}
