/*
 * UI tests of the supervisor's worker list, driven through AppTestBase's login, click and waitFor
 * helpers on a Robolectric activity. openWorkers brings the list up from the home screen. The
 * helpers then read the adapter order, the message of the dialog on screen and each worker's
 * stored status. Worker 102 is Sam Roe and 103 is Alex Moss, and the tests expect status ids 1 for
 * on shift, 2 for on break and 4 for off shift.
 */
package supervisor.workerlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.di.ServiceManager;
import app.resources.TextResources;
import app.timecard.ManagedWorker;
import app.timecard.TimesheetController;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class WorkerListTest extends AppTestBase {

	/** The actions are kept in a static singleton, which a new app process starts without. */
	@Before
	public void forgetActions() throws Exception {
		// Sets the static field named "instance" to null by reflection before each test; renaming
		// that field makes every test here fail with NoSuchFieldException.
		java.lang.reflect.Field instance = app.timecard.TimecardActionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected WorkerListController openWorkers() throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("Supervisor"));
		click("Supervisor");
		// Waiting for a worker's name as well as the controller makes sure the adapter has rows
		// before names() reads it.
		waitFor("workers", () -> topController() instanceof WorkerListController && visibleTexts().contains("Sam Roe"));
		return (WorkerListController) topController();
	}

	/** The workers' names in list order. */
	protected List<String> names(WorkerListController list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.adapter.getCount(); i++) {
			names.add(list.adapter.getItem(i).getDisplayName());
		}
		return names;
	}

	protected String dialogMessage() {
		PageNavigator nav = PageNavigator.getInstance();
		// Gives null unless a dialog exists, is showing and has a request, so waitFor conditions
		// can poll it at any time.
		return nav.dialog != null && nav.dialog.isShowing() && nav.dialogRequest != null ? nav.dialogRequest.getMessage() : null;
	}

	protected int status(int workerId) {
		// Reads the status from the stored ManagedWorker row by id rather than from the screen; a
		// missing row throws NullPointerException.
		return ((ManagedWorker) ServiceManager.getInstance().getPollingService().findByKey(ManagedWorker.SCHEMA, workerId)).getStatusId();
	}

	@Test
	public void sortByNameOrStatusAndRemembered() throws Exception {
		WorkerListController list = openWorkers();
		assertEquals("[Alex Moss, Sam Roe]", names(list).toString());
		click("Status");
		// With this data, sorting by status puts Sam Roe first, while sorting by name is
		// alphabetical.
		waitFor("by status", () -> "[Sam Roe, Alex Moss]".equals(names(list).toString()));
		click("Name");
		waitFor("by name", () -> "[Alex Moss, Sam Roe]".equals(names(list).toString()));
		// A second tap on the same option turns the order round.
		click("Name");
		waitFor("by name, descending", () -> "[Sam Roe, Alex Moss]".equals(names(list).toString()));
		click("Status");
		waitFor("by status", () -> "[Sam Roe, Alex Moss]".equals(names(list).toString()));
		// The choice is kept: the list opened again starts sorted by status.
		PageNavigator.getInstance().back();
		waitFor("home", () -> visibleTexts().contains("Supervisor"));
		click("Supervisor");
		// Requiring a different controller instance proves a new list was built, so its order must
		// come from the remembered choice.
		waitFor("reopened", () -> topController() instanceof WorkerListController && topController() != list);
		WorkerListController again = (WorkerListController) topController();
		assertEquals("[Sam Roe, Alex Moss]", names(again).toString());
	}

	@Test
	public void startAndEndAllActOnlyOnWorkersInTheRightStatus() throws Exception {
		openWorkers();
		// Nobody is on a break, so nobody's break can end.
		click("End Break");
		// The expected text is the resource string itself, so the check does not depend on its
		// wording.
		waitFor("no worker", () -> TextResources.getInstance().getText("supervisor.alert.nosuitableworkers").equals(dialogMessage()));
		click("OK");
		// Only Alex is off shift.
		click("Start Shift");
		// The confirmation numbers the workers it will act on, and only Alex appears, as entry 1.
		waitFor("confirmation", () -> dialogMessage() != null && dialogMessage().contains("1) Alex Moss"));
		assertTrue(!dialogMessage().contains("Sam Roe"));
		click("OK");
		waitFor("Alex on shift", () -> status(103) == 1);
		// Sam was already on shift and stays so.
		assertEquals(1, status(102));
		// Now both are on shift, and both are listed for ending it.
		click("End Shift");
		// An entry numbered "2) " means both workers are listed.
		waitFor("confirmation", () -> dialogMessage() != null && dialogMessage().contains("2) "));
		click("OK");
		waitFor("both off shift", () -> status(102) == 4 && status(103) == 4);
	}

	@Test
	public void managedWorkersTimesheetActsForThatWorker() throws Exception {
		openWorkers();
		View row = findByText(activity.getWindow().getDecorView(), "Sam Roe");
		// Walks up from the TextView holding the name to the direct child of the AdapterView, the
		// row that getPositionForView and performItemClick expect.
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> listView = (AdapterView<?>) row.getParent();
		int position = listView.getPositionForView(row);
		listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
		// Runs the work the click posted to the main looper before polling.
		ShadowLooper.idleMainLooper();
		waitFor("worker's timesheet", () -> topController() instanceof TimesheetController && visibleTexts().contains("Start Break"));
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Sam Roe"));
		click("Start Break");
		waitFor("Sam on break", () -> status(102) == 2 && visibleTexts().contains("End Break"));
		// The supervisor's own status is not touched.
		assertEquals(4, app.timecard.TimecardActionManager.getInstance().getStatus());
	}

}
