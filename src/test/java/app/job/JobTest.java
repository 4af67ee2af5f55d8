/*
 * Drives the jobs screen and the screens it opens, checking what the user sees and what is stored
 * or sent. Helpers log in and open the jobs list, tap list rows as a touch would, and feed a GPS
 * fix into GpsCollector by setting its private fields through reflection. Tests cover distance and
 * status display, sorting and search, the row menu and its intents, job actions in each view mode,
 * job creation and its cap, job pickers for invoices and trips, and locking. Settings are changed
 * through UserSettings between steps, and results are read from visible texts, the local database
 * and the server store held by bridge.
 */
package app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.di.ServiceManager;
import app.gps.GpsCollector;
import app.gps.GpsFix;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.ViewController;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;

/** The jobs screen and what it opens, from the home screen against the stand-in server. */
public class JobTest extends AppTestBase {

	/** Logs in and opens the jobs tile; waits until both synced jobs are listed. */
	protected void openJobs() throws Exception {
		loginToHome();
		// The tile label carries the job count, so 2 Jobs also means both synced jobs are in the
		// local database.
		waitFor("jobs tile", () -> visibleTexts().contains("2 Jobs"));
		click("2 Jobs");
		waitForScreen(JobsSplitScreen.class);
		waitFor("job rows", () -> visibleTexts().contains("JOB-1001") && visibleTexts().contains("JOB-1002"));
	}

	/** A fix as GpsCollector accepts one: it becomes the last fix and goes to the fix callback. */
	public static void deliverFix(double lat, double lon) throws Exception {
		// Accuracy is set to 5 so the fix is treated as usable; latitude and longitude are the
		// only position fields the screen needs.
		final GpsFix fix = new GpsFix(0, System.currentTimeMillis());
		fix.setObject("LATITUDE", Double.valueOf(lat));
		fix.setObject("LONGITUDE", Double.valueOf(lon));
		fix.setObject("HORIZONTAL_ACCURACY", Double.valueOf(5));
		GpsCollector gps = ServiceManager.getInstance().getGpsPollingService();
		java.lang.reflect.Field last = GpsCollector.class.getDeclaredField("lastFix");
		last.setAccessible(true);
		// Setting lastFix directly makes the fix available to later distance lookups even when no
		// callback is registered.
		last.set(gps, fix);
		java.lang.reflect.Field callback = GpsCollector.class.getDeclaredField("fixCallback");
		callback.setAccessible(true);
		final app.gps.FixListener listener = (app.gps.FixListener) callback.get(gps);
		if (listener != null) {
			// GpsCollector calls it from its own thread.
			Thread t = new Thread(() -> listener.onFix(fix));
			// Joining makes sure the callback has finished before the caller starts waiting on the
			// screen.
			t.start();
			t.join();
		}
	}

	/** Taps the list row showing the label, as the ListView does for a touch on it. */
	public static void clickRow(View root, String label) {
		View view = findByText(root, label);
		// Climbs to the direct child of the list, since that is the view getPositionForView can
		// place.
		while (!(view.getParent() instanceof AdapterView))
			view = (View) view.getParent();
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		// Runs what the click posted to the main looper before returning.
		ShadowLooper.idleMainLooper();
	}


	private View root() {
		return activity.getWindow().getDecorView();
	}

	/** The job reference numbers in the order the list shows them. */
	private List<String> jobOrder() {
		List<String> order = new ArrayList<String>();
		// Keeps only texts that start with JOB-, in the order visibleTexts reports them, which is
		// the on-screen order the sort tests compare.
		for (String text : visibleTexts())
			if (text.startsWith("JOB-"))
				order.add(text);
		return order;
	}

	@Test
	public void jobsScreenSortsSearchesAndShowsDistanceAndStatus() throws Exception {
		openJobs();
		// No fix yet: no distance; both jobs are new, with the status icon of that state.
		assertTrue(visibleTexts().contains("N/A"));
		assertEquals(2, java.util.Collections.frequency(visibleTexts(), "New"));
		View row = findByText(root(), "JOB-1001");
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		// A drawable on the status view of the JOB-1001 row shows the icon for its state is set.
		assertNotNull(((ImageView) row.findViewById(41)).getDrawable());

		// A fix near the North Plant gives JOB-1001 (which has coordinates) a distance in miles.
		deliverFix(39.80, -89.65);
		waitFor("distance", () -> visibleTexts().contains("0.3 mi"));
		// With the km setting on the same miles are converted to km (0.32 mi is 0.5 km, not 0.2).
		UserSettings.setBoolean("distance", true);
		// The fix is delivered again so the distance is recomputed with the km setting in force.
		deliverFix(39.80, -89.65);
		waitFor("distance in km", () -> visibleTexts().contains("0.5 km"));

		// Sorting by name, then again the other way; the choice is saved and restored by a new list.
		click("Name");
		List<String> first = jobOrder();
		click("Name");
		// The second tap on the same column reverses the order, so the reversed new list must
		// equal the first one.
		waitFor("reversed order", () -> { List<String> o = jobOrder(); java.util.Collections.reverse(o); return o.equals(first); });
		assertEquals(0, UserSettings.getInt("Jobs.sort.option", -1));
		click("Schedule");
		assertEquals(2, UserSettings.getInt("Jobs.sort.option", -1));
		// A fresh list controller reads the saved option 2 and selects the schedule sort.
		assertEquals("jobs.sort.schedule", new JobListController().selected.getLabel());

		// The search box narrows the list; a search without matches says so.
		type(0, "pump");
		waitFor("search result", () -> jobOrder().equals(java.util.Arrays.asList("JOB-1001")));
		type(0, "no such job");
		waitFor("no jobs found", () -> visibleTexts().contains("No jobs found") && jobOrder().isEmpty());
		// Clearing the search restores the full list.
		type(0, "");
		waitFor("all jobs again", () -> jobOrder().size() == 2);
	}

	@Test
	public void rowMenuOpensSummaryAndActionsAndAnActionIsPerformed() throws Exception {
		openJobs();
		clickRow(root(), "JOB-1001");
		waitFor("row menu", () -> visibleTexts().containsAll(java.util.Arrays.asList("Summary", "Actions", "Navigation", "Call")));
		// Opening a new job marks it viewed.
		assertTrue(visibleTexts().contains("Viewed"));
		// Navigation hands the job's address to the maps app; Call dials the contact.
		click("Navigation");
		// The address parts are joined with + into a geo query for the maps app.
		assertEquals("geo:0,0?q=12%20Mill%20Road+Springfield+IL+62701+US",
				org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		click("Call");
		// The wait drains started intents one by one until the dial intent for the contact number
		// appears.
		waitFor("call placed", () -> {
			android.content.Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && "tel:5557770101".equals(next.getDataString());
		});

		click("Summary");
		waitForScreen(JobSummaryController.class);
		waitFor("summary", () -> visibleTexts().contains("Seal leaks at the inlet") && visibleTexts().contains("North Plant"));
		// Back from the summary returns to the split jobs screen.
		PageNavigator.getInstance().back();
		waitForScreen(JobsSplitScreen.class);

		click("Actions");
		waitForScreen(JobActionsListScreen.class);
		// Only the first required action is open; the ones after it wait for it.
		waitFor("actions", () -> visibleTexts().containsAll(java.util.Arrays.asList("En route", "On site", "Complete")));
		// Three actions are listed, and the two after the first required one show as locked.
		assertEquals(2, java.util.Collections.frequency(visibleTexts(), "Job locked"));
		clickRow(root(), "En route");
		// Done: the next action opens, the action is stored completed and its MDM1013 is queued
		// (it goes out once the GPS stitch for the event is made).
		waitFor("next action open", () -> java.util.Collections.frequency(visibleTexts(), "Job locked") == 1);
		Job job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, Integer.valueOf(1001));
		// 201 is the execution id of the En route action on JOB-1001, as the lock test also
		// assumes.
		JobAction done = job.findExecution(201);
		assertTrue(done.isCompleted());
		// Either the event has already reached the server store or it is still waiting in the GPS
		// service queue.
		waitFor("MDM1013 sent or queued", () -> ServiceManager.getInstance().getGpsService().getMessageQueueSize() > 0
				|| bridge.getStore().getElementsByTagName("event").getLength() > 0);
	}

	@Test
	public void actionsOpenInEachViewMode() throws Exception {
		openJobs();
		Job job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, Integer.valueOf(1002));
		// View mode 2 opens the flip screen and view mode 3 the flipper; the list screen is what
		// the other tests use.
		UserSettings.setLong("device.jobaction.viewmode", 2);
		// Opens the actions directly, without the row menu, so only the view mode decides which
		// screen appears.
		JobActionController.openJobActions(job, false, null);
		waitForScreen(JobActionsFlipScreen.class);
		waitFor("flip screen", () -> visibleTexts().contains("Start"));
		PageNavigator.getInstance().back();
		UserSettings.setLong("device.jobaction.viewmode", 3);
		JobActionController.openJobActions(job, false, null);
		waitForScreen(JobActionFlipper.class);
		waitFor("flipper", () -> visibleTexts().contains("Start"));
	}

	@Test
	public void createJobQueuesMdm2012AndTheCapDisablesIt() throws Exception {
		openJobs();
		// The add button on the jobs screen opens the create form.
		activity.findViewById(R.id.img_btn_add).performClick();
		waitForScreen(CreateJobController.class);
		waitFor("create form", () -> visibleTexts().contains("Create job"));
		// Field 0 on the create form takes the job name.
		type(0, "Fix gate");
		click("Create job");
		waitForScreen(JobsSplitScreen.class);
		waitFor("new job listed", () -> visibleTexts().contains("Fix gate"));
		waitFor("MDM2012 reached the server", () -> {
			for (int i = 0; i < bridge.getStore().getElementsByTagName("J").getLength(); i++)
				if (((Element) bridge.getStore().getElementsByTagName("J").item(i)).getAttribute("D").contains("|Fix gate|"))
					return true;
			return false;
		});

		// With the cap on and the jobs at MaxJobs, the add button is off.
		UserSettings.setBoolean("device.mjc", true);
		// Two synced jobs plus the created one make three, which equals MaxJobs 3, so no more can
		// be added.
		UserSettings.setLong("MaxJobs", 3);
		// Refresh rebuilds the screen so the add button reads the new cap settings.
		PageNavigator.getInstance().refresh();
		waitFor("add button off", () -> !activity.findViewById(R.id.img_btn_add).isEnabled());
		// With MaxJobs 4 one more job fits, so the button turns back on.
		UserSettings.setLong("MaxJobs", 4);
		PageNavigator.getInstance().refresh();
		waitFor("add button on", () -> activity.findViewById(R.id.img_btn_add).isEnabled());
	}

	/** Opens the job list as the invoice or trip screen does to pick a job. */
	private void openPicker(com.brasatix.device.ui.BaseViewController.Origin origin) throws Exception {
		// The origin passed to the split screen decides what a picked row does and hides the add
		// button.
		PageNavigator.getInstance().push(new JobsSplitScreen(origin));
		waitFor("jobs to pick", () -> topController() instanceof JobsSplitScreen && visibleTexts().contains("JOB-1002"));
	}

	@Test
	public void pickersLinkTheChosenJobToAnInvoiceOrATrip() throws Exception {
		loginToHome();
		waitFor("jobs tile", () -> visibleTexts().contains("2 Jobs"));
		final ViewController home = topController();
		openPicker(com.brasatix.device.ui.BaseViewController.Origin.ISFROM_INVOICE);
		// A picker creates no jobs.
		assertEquals(View.GONE, activity.findViewById(R.id.img_btn_add).getVisibility());
		clickRow(root(), "JOB-1002");
		// Picking a row closes the picker and returns to the screen that was on top before it.
		waitFor("picker closed", () -> topController() == home);
		// The invoice picker stores the chosen job id in the invoice.trip.job.id setting.
		assertEquals(1002, UserSettings.getInt("invoice.trip.job.id", -1));
		// JOB-1001 is on an invoice already (IP=1): it cannot be picked, the link stays.
		openPicker(com.brasatix.device.ui.BaseViewController.Origin.ISFROM_INVOICE);
		clickRow(root(), "JOB-1001");
		// The refusal shows a dialog and the picker stays open.
		waitFor("refusal", () -> PageNavigator.getInstance().dialog != null && PageNavigator.getInstance().dialog.isShowing());
		click("OK");
		// The earlier link to 1002 is kept after the refusal.
		assertEquals(1002, UserSettings.getInt("invoice.trip.job.id", -1));
		PageNavigator.getInstance().back();
		waitFor("picker closed", () -> topController() == home);

		// From a trip, the chosen job is stored for the trip screen.
		openPicker(com.brasatix.device.ui.BaseViewController.Origin.ISFROM_TRIPS);
		clickRow(root(), "JOB-1002");
		waitFor("picker closed", () -> topController() == home);
		// The trip picker uses its own setting, mileage.trip.job.id.
		assertEquals(1002, UserSettings.getInt("mileage.trip.job.id", -1));
	}

	/** Opens the actions of a job from its row menu. */
	private void openActions(String ref) throws Exception {
		clickRow(root(), ref);
		waitFor("row menu", () -> visibleTexts().contains("Actions"));
		click("Actions");
		// Waiting for the actions screen makes sure the list is built before rows are tapped.
		waitForScreen(JobActionsListScreen.class);
	}

	@Test
	public void lockingRefusesOtherJobsAndFollowUpsCallOpenAndDelete() throws Exception {
		openJobs();
		// With locking on, only the locking job can be worked.
		UserSettings.setBoolean("job.allowlocking", true);
		// With locking on, only the job whose id is in LockingJobId can have actions done; 1001 is
		// not that job.
		UserSettings.setLong("LockingJobId", 1002);
		openActions("JOB-1001");
		waitFor("actions", () -> visibleTexts().contains("En route"));
		clickRow(root(), "En route");
		waitFor("locked message", () -> PageNavigator.getInstance().dialog != null && PageNavigator.getInstance().dialog.isShowing());
		// Dismissing the dialog directly leaves the actions screen open for the check below.
		PageNavigator.getInstance().dialog.dismiss();
		Job job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, Integer.valueOf(1001));
		// The refused action is not marked completed in the database.
		assertFalse(job.findExecution(201).isCompleted());

		// The locking job's actions run: a WEB follow-up opens the page, a DELETE follow-up purges the job.
		UserSettings.setBoolean("job.allowlocking", false);
		PageNavigator.getInstance().back();
		waitForScreen(JobsSplitScreen.class);
		openActions("JOB-1002");
		waitFor("actions", () -> visibleTexts().contains("Start"));
		clickRow(root(), "Start");
		waitFor("web page opened", () -> {
			// peekNextStartedActivity leaves the intent queued, so repeated checks during the wait
			// all see it.
			android.content.Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return next != null && "http://example.com/job/1002".equals(next.getDataString());
		});
		// The web follow-up may have moved off the actions screen, so the actions are reopened
		// before Done is tapped.
		if (!(topController() instanceof JobActionsListScreen)) {
			openActions("JOB-1002");
		}
		// After Start, no action on the job is locked and Done is listed.
		waitFor("done open", () -> java.util.Collections.frequency(visibleTexts(), "Job locked") == 0 && visibleTexts().contains("Done"));
		clickRow(root(), "Done");
		// The DELETE follow-up removes the job from the database, which the wait checks by its id.
		waitFor("job purged", () -> ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, Integer.valueOf(1002)) == null);
		waitForScreen(JobsSplitScreen.class);
		// The list is rebuilt without the purged job, leaving JOB-1001 alone.
		waitFor("list without it", () -> jobOrder().equals(java.util.Arrays.asList("JOB-1001")));
	}

}
