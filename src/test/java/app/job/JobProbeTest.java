package app.job;

import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;
import org.junit.Test;

public class JobProbeTest extends AppTestBase {
	/** Taps the list row showing the label, as the ListView does for a touch on it. */
	protected void clickRow(String label) {
		android.view.View view = find(activity.getWindow().getDecorView(), label);
		while (!(view.getParent() instanceof android.widget.AdapterView))
			view = (android.view.View) view.getParent();
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	private static android.view.View find(android.view.View view, String label) {
		if (view instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) view).getText()))
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void probe() throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("2 Jobs"));
		click("2 Jobs");
		waitForScreen(JobsSplitScreen.class);
		waitFor("jobs", () -> visibleTexts().contains("JOB-1001"));
		System.out.println("JOBS " + visibleTexts());
		clickRow("JOB-1001");
		waitFor("menu", () -> visibleTexts().contains("Summary"));
		System.out.println("MENU " + visibleTexts());
		click("Summary");
		waitFor("summary", () -> !(topController() instanceof JobsSplitScreen));
		waitFor("x", () -> visibleTexts().size() > 4);
		System.out.println("SUMMARY " + topController() + visibleTexts());
		PageNavigator.getInstance().back();
		waitForScreen(JobsSplitScreen.class);
		System.out.println("BACK " + visibleTexts());
		click("Actions");
		waitFor("actions", () -> !(topController() instanceof JobsSplitScreen));
		waitFor("x", () -> visibleTexts().size() > 4);
		System.out.println("ACTIONS " + topController() + visibleTexts());
		click("En route");
		waitFor("event", () -> bridge.getStore().getElementsByTagName("event").getLength() > 0);
		waitFor("x", () -> visibleTexts().contains("JOB-1002"));
		System.out.println("AFTER " + topController() + visibleTexts());
		org.w3c.dom.Element ev = (org.w3c.dom.Element) bridge.getStore().getElementsByTagName("event").item(0);
		for (int i = 0; i < ev.getAttributes().getLength(); i++) System.out.println("EV " + ev.getAttributes().item(i));
	}
}
