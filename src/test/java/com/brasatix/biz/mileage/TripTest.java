/*
 * Exercises the mileage trip feature end to end under the app harness. Each test adds setting
 * elements to the bridge server's XML store and then logs in through AppTestBase. It drives the
 * trip screens by clicking labels, setting field text or feeding motion readings to
 * TripMotionDetectionService. It then checks three places: the trip events in the bridge store,
 * the last trip row in the local polling store, and the message of the dialog on screen. Helpers
 * add their settings before calling loginToHome, and list tests insert past trips after it.
 */
package com.brasatix.biz.mileage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.trip.TripSession;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TripTest extends AppTestBase {
	/**
	 * Captured when JUnit builds the test instance, before any test body can change the default
	 * locale.
	 */
	private final java.util.Locale locale = java.util.Locale.getDefault();

	/**
	 * Runs after each test so the German locale set in editedTripSendsOnlyChangedFields does not
	 * leak into later tests.
	 */
	@org.junit.After
	public void restoreLocale() {
		java.util.Locale.setDefault(locale);
	}

	/**
	 * Appends a setting record (N name, V value) under the store's root element; the same fixed
	 * _mod value is written on every record this helper adds.
	 */
	protected void serverSetting(String name, String value) {
		Element s = bridge.getStore().createElement("setting");
		s.setAttribute("N", name);
		s.setAttribute("V", value);
		s.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(s);
	}

	/** Trip events (50 start, 51 end) the stand-in received, in order. */
	protected List<Element> tripEvents() {
		// Scans every event element in the store in document order, so index 0 is the first event
		// received.
		List<Element> found = new ArrayList<Element>();
		NodeList list = bridge.getStore().getElementsByTagName("event");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			// The prefix test keeps IDs 50 and 51; any other event ID that begins with 5 would be
			// kept too.
			if (e.getAttribute("WA.WATID").startsWith("5")) {
				found.add(e);
			}
		}
		return found;
	}

	protected MileageTrip storedTrip() {
		// Returns null on an empty table, so callers asserting on the result get a
		// NullPointerException rather than a silent pass.
		SortableList trips = ServiceManager.getInstance().getPollingService().queryAll(MileageTrip.tripTable);
		return trips.size() == 0 ? null : (MileageTrip) trips.get(trips.size() - 1);
	}

	protected String dialogMessage() {
		PageNavigator nav = PageNavigator.getInstance();
		// Yields a message only when a dialog exists, is showing and has a request; otherwise it
		// returns null, so the literal.equals(dialogMessage()) checks in waitFor stay false
		// without their own null checks.
		return nav.dialog != null && nav.dialog.isShowing() && nav.dialogRequest != null ? nav.dialogRequest.getMessage() : null;
	}

	/** From home: Trips, the start screen. */
	protected TripController openTrips() throws Exception {
		serverSetting("mileage.enablecategories", "1");
		serverSetting("mileage.enablepurpose", "1");
		serverSetting("mileage.enableCommuterDistanceCalculations", "1");
		// Trip events wait for GPS stitching at most 2 s here.
		serverSetting("device.gps.max.wait.time", "2");
		loginToHome();
		// click fails at once when no visible view shows the label, so the tile text is awaited
		// first.
		waitFor("home tiles", () -> visibleTexts().contains("Trips"));
		click("Trips");
		waitForScreen(TripController.class);
		return (TripController) topController();
	}

	/** Starts a manual trip on the open start screen and waits for the end screen. */
	protected TripController startTrip(TripController start, String odometer, String notes) throws Exception {
		// Both spinners must be filled before Start; the categories come from the first sync, and
		// the test below asserts the chosen defaults Business and Customer visit.
		waitFor("categories", () -> start.categorySpinner.getCount() > 0 && start.purposeSpinner.getCount() > 0);
		start.startOdometerInput.setText(odometer);
		start.startNotesInput.setText(notes);
		start.vehicleIdInput.setText("Van 11");
		start.startButton.performClick();
		// Start and end are both TripController screens; the end screen is recognised by
		// endOdometerInput being present and shown.
		waitFor("end screen", () -> topController() instanceof TripController && ((TripController) topController()).endOdometerInput != null
				&& ((TripController) topController()).endOdometerInput.isShown());
		return (TripController) topController();
	}

	@Test
	public void manualTripStartsAndEndsWithReimbursement() throws Exception {
		TripController start = openTrips();
		TripController end = startTrip(start, "1200", "To the plant");
		waitFor("start event", () -> tripEvents().size() == 1);
		// The first event after Start must carry ID 50.
		assertEquals("50", tripEvents().get(0).getAttribute("WA.WATID"));
		assertTrue(TripSession.isTripStarted());
		MileageTrip trip = storedTrip();
		assertEquals("Business", trip.getCategoryName());
		assertEquals("Customer visit", trip.getPurposeName());
		assertEquals("Van 11", trip.getVehicleId());

		end.endOdometerInput.setText("1250");
		end.commuterDistanceInput.setText("10");
		// The expense field takes cents as typed: 500 shows 5.00.
		end.expenseInput.setText("500");
		click("End");
		waitFor("end event", () -> tripEvents().size() == 2);
		assertEquals("51", tripEvents().get(1).getAttribute("WA.WATID"));
		assertFalse(TripSession.isTripStarted());
		trip = storedTrip();
		// Miles driven is end minus start odometer: 1250 - 1200 = 50.
		assertEquals(50.0, trip.getMilesDriven(), 1e-6);
		// 5 + (50 - 10) x 0.56
		assertEquals(27.4, trip.getReimbursement(), 1e-6);
	}

	@Test
	public void endRulesRefuseLowOdometerAndLongCommute() throws Exception {
		TripController end = startTrip(openTrips(), "1200", "");
		// 1100 is below the start reading 1200, so the trip must be refused.
		end.endOdometerInput.setText("1100");
		click("End");
		waitFor("odometer error", () -> "End odometer cannot be less than the start odometer.".equals(dialogMessage()));
		PageNavigator.getInstance().dialog.dismiss();
		end.endOdometerInput.setText("1230");
		// The trip is now 1230 - 1200 = 30, so a commute of 40 exceeds it and must be refused.
		end.commuterDistanceInput.setText("40");
		click("End");
		waitFor("commute error", () -> "Commuter distance cannot be more than the trip distance.".equals(dialogMessage()));
		assertTrue(TripSession.isTripStarted());
		// Neither refusal ended the trip: it is still running and miles driven keeps its unset
		// value of -1.
		assertEquals(-1.0, storedTrip().getMilesDriven(), 1e-6);
	}

	@Test
	public void startScreenDraftIsKeptAcrossLeaving() throws Exception {
		TripController start = openTrips();
		// The user touches the field and types, then leaves with back.
		long now = android.os.SystemClock.uptimeMillis();
		start.startOdometerInput.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		start.startOdometerInput.setText("1300");
		start.startNotesInput.setText("Depot run");
		// Leaves through the controller's own back handling rather than a click.
		start.onBack();
		waitFor("home", () -> visibleTexts().contains("Trips"));
		click("Trips");
		// Both typed values must be visible again on the reopened start screen.
		waitFor("draft restored", () -> topController() instanceof TripController && visibleTexts().contains("1300")
				&& visibleTexts().contains("Depot run"));
	}

	protected static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the runtime class itself; a field
		// inherited from a superclass throws NoSuchFieldException.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The stand-in's stored trip (TRP) records. */
	protected Element serverTrip() {
		NodeList list = bridge.getStore().getElementsByTagName("TRP");
		// Returns the last TRP element in document order, or null when the store holds none.
		return list.getLength() == 0 ? null : (Element) list.item(list.getLength() - 1);
	}

	/**
	 * Robolectric's own Filter shadow calls the listener inside filter(); a device's Filter posts the
	 * results to the main looper, after the list screen has built its view. This one does that.
	 */
	@org.robolectric.annotation.Implements(android.widget.Filter.class)
	public static class PostedFilter {
		/**
		 * Robolectric injects the Filter instance being shadowed here.
		 */
		@org.robolectric.annotation.RealObject
		android.widget.Filter real;

		@org.robolectric.annotation.Implementation
		protected void filter(CharSequence constraint, android.widget.Filter.FilterListener listener) throws Exception {
			Class<?> resultType = Class.forName("android.widget.Filter$FilterResults");
			// performFiltering runs synchronously on the caller's thread, as in the real Filter's
			// worker step.
			Object results = org.robolectric.util.ReflectionHelpers.callInstanceMethod(real,
					"performFiltering", org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint));
			// Publishing and the listener callback wait on the main looper; waitFor idles that
			// looper, so they run during the next wait.
			new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
				org.robolectric.util.ReflectionHelpers.callInstanceMethod(real, "publishResults",
						org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint),
						org.robolectric.util.ReflectionHelpers.ClassParameter.from(resultType, results));
				if (listener != null) {
					// The count field of the results object is read by reflection and unboxed for
					// the listener.
					listener.onFilterComplete((Integer) org.robolectric.util.ReflectionHelpers.getField(results, "count"));
				}
			});
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = PostedFilter.class)
	public void editedTripSendsOnlyChangedFields() throws Exception {
		// A device language whose decimal separator is a comma.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		serverSetting("show.edit.trip", "1");
		TripController end = startTrip(openTrips(), "1200", "To the plant");
		end.endOdometerInput.setText("1250");
		click("End");
		// Under the German locale the server must still receive 1250.0 with a dot as the decimal
		// separator.
		waitFor("trip stored on server", () -> serverTrip() != null && "1250.0".equals(serverTrip().getAttribute("EO")));
		// A value changed on the server since: an edit that resent unchanged fields would overwrite it.
		serverTrip().setAttribute("SO", "1199");
		waitFor("home tiles", () -> visibleTexts().contains("Trips"));
		click("Trips");
		waitFor("trip list tab", () -> visibleTexts().contains("Trip List"));
		click("Trip List");
		waitForScreen(TripListController.class);
		waitFor("trip row", () -> ((TripListController) topController()).listView.getCount() == 1);
		TripListController list = (TripListController) topController();
		list.listView.performItemClick(list.listView.getChildAt(0), 0, 0);
		waitForScreen(app.trip.TripDetailsScreen.class);
		// The details screen shows the distance as 50.0 followed by the distance unit.
		waitFor("details", () -> visibleTexts().contains("50.0" + TripController.getDistanceUnit()));
		click("Edit");
		waitForScreen(app.trip.TripEditForm.class);
		app.trip.TripEditForm form = (app.trip.TripEditForm) topController();
		((android.widget.EditText) field(form, "endOdometerInput")).setText("1260");
		((android.widget.EditText) field(form, "notesInput")).setText("To the plant and back");
		// An emptied expense field counts as no expense.
		((android.widget.EditText) field(form, "additionalExpenseInput")).setText("");
		((android.widget.Button) field(form, "submitButton")).performClick();
		// Waits for the new end odometer to reach the server, then checks that notes changed while
		// SO kept the server's 1199.
		waitFor("edit on server", () -> "1260.0".equals(serverTrip().getAttribute("EO")));
		assertEquals("To the plant and back", serverTrip().getAttribute("TN"));
		assertEquals("1199", serverTrip().getAttribute("SO"));
		// The local start odometer is still 1200, so 1260 - 1200 = 60.
		assertEquals(60.0, storedTrip().getMilesDriven(), 1e-6);
		assertEquals(2, storedTrip().getEditSource());
	}

	/** Delivers an activity recognition result to the service, as Play services does through its pending intent. */
	protected void detected(int type, int confidence) {
		// Wraps one detected activity with the wall-clock time and elapsed realtime, the two times
		// the result constructor takes.
		com.google.android.gms.location.ActivityRecognitionResult result = new com.google.android.gms.location.ActivityRecognitionResult(
				new com.google.android.gms.location.DetectedActivity(type, confidence), System.currentTimeMillis(),
				android.os.SystemClock.elapsedRealtime());
		android.content.Intent intent = new android.content.Intent();
		com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer.serializeToIntentExtra(result, intent,
				"com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
		// Calls onHandleIntent directly on a fresh service instance, so the reading is handled
		// synchronously on the test thread.
		new TripMotionDetectionService().onHandleIntent(intent);
	}

	/** Home with drive detection switched on, on a phone that has Google Play services. */
	protected void loginWithDriveDetection() throws Exception {
		// Registers a package under the Play services package name with the shadow package
		// manager, so the app finds Play services installed.
		android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new android.content.pm.ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		serverSetting("auto.drive.detection.setting", "1");
		serverSetting("mileage.enablecategories", "1");
		loginToHome();
		// The default category is read when a trip starts, so the first sync's categories are awaited.
		waitFor("categories", () -> ServiceManager.getInstance().getPollingService().queryAll(app.trip.TripCategory.schema).size() > 0);
		// Drive detection must be on before any readings are fed.
		assertTrue(TripMotionDetectionService.isAutoDetectEnabled());
	}

	@Test
	public void drivingStartsAnAutoTripAndWalkingAsksToEndIt() throws Exception {
		loginWithDriveDetection();
		// A vehicle reading at confidence 90 must not start a trip.
		detected(com.google.android.gms.location.DetectedActivity.IN_VEHICLE, 90);
		assertFalse(TripSession.isTripStarted());
		// A vehicle reading at confidence 96 does start one.
		detected(com.google.android.gms.location.DetectedActivity.IN_VEHICLE, 96);
		waitFor("auto trip", () -> TripSession.isTripStarted() && storedTrip() != null);
		assertEquals(MileageTrip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue(), storedTrip().getEventSource());
		assertEquals("Business", storedTrip().getCategoryName());
		// A confident on-foot reading must prompt to end the drive.
		detected(com.google.android.gms.location.DetectedActivity.ON_FOOT, 97);
		waitFor("end prompt", () -> "It looks like your drive has ended. End the trip?".equals(dialogMessage()));
		// Confirming the prompt leads to the end screen rather than ending the trip at once.
		PageNavigator.getInstance().dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("end screen", () -> topController() instanceof TripController && ((TripController) topController()).endOdometerInput != null
				&& ((TripController) topController()).endOdometerInput.isShown());
	}

	@Test
	public void standingStillTwoMinutesAsksAndIgnoreSkipsTheTrip() throws Exception {
		loginWithDriveDetection();
		detected(com.google.android.gms.location.DetectedActivity.IN_VEHICLE, 99);
		waitFor("auto trip", () -> TripSession.isTripStarted() && storedTrip() != null);
		// A still reading arms endTimer instead of prompting at once.
		detected(com.google.android.gms.location.DetectedActivity.STILL, 96);
		waitFor("end timer", () -> TripMotionDetectionService.endTimer != null);
		assertFalse("It looks like your drive has ended. End the trip?".equals(dialogMessage()));
		// Advances the main looper clock by 121 seconds, just past two minutes, so the delayed end
		// prompt runs.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(121, java.util.concurrent.TimeUnit.SECONDS);
		waitFor("end prompt", () -> "It looks like your drive has ended. End the trip?".equals(dialogMessage()));
		// Ignoring the prompt must drop the trip: it is no longer started, and neither a start nor
		// an end event was sent.
		PageNavigator.getInstance().dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("trip skipped", () -> !TripSession.isTripStarted());
		assertTrue(tripEvents().isEmpty());
	}

	/** A trip this device recorded earlier: started hoursAgo hours ago, an hour long. */
	protected void pastTrip(int hoursAgo, double start, double end, MileageTrip.EventSource source) {
		// The long literal makes the multiplication long; with int arithmetic it would overflow
		// for values above 596 hours.
		java.util.Date started = new java.util.Date(System.currentTimeMillis() - hoursAgo * 3600000L);
		MileageTrip trip = new MileageTrip(started, start, -1, null, 0.5, -1, null, -1, "", "", "", source.getValue());
		trip.setEndTime(new java.util.Date(started.getTime() + 3600000L));
		trip.setEndOdometer(end);
		// Inserted straight into the polling store, without any screen or server event.
		ServiceManager.getInstance().getPollingService().insertRecord(trip);
	}

	protected List<Double> listedEndOdometers(TripListController list) {
		List<Double> found = new ArrayList<Double>();
		for (int i = 0; i < list.listView.getCount(); i++) {
			found.add(((MileageTrip) list.listView.getItemAtPosition(i)).getEndOdometer());
		}
		return found;
	}

	@Test
	@org.robolectric.annotation.Config(shadows = PostedFilter.class)
	public void tripListShowsNewestFirstUpToMaxAndFilters() throws Exception {
		serverSetting("mileage.maxtripsondevice", "3");
		loginToHome();
		pastTrip(72, 100, 110, MileageTrip.EventSource.EVENT_SOURCE_MANUAL);
		pastTrip(24, 300, 350, MileageTrip.EventSource.EVENT_SOURCE_MANUAL);
		pastTrip(48, 200, 230, MileageTrip.EventSource.EVENT_SOURCE_AUTO_DETECT);
		pastTrip(96, 50, 60, MileageTrip.EventSource.EVENT_SOURCE_AUTO_DETECT);
		click("Trips");
		waitFor("trip list tab", () -> visibleTexts().contains("Trip List"));
		click("Trip List");
		waitForScreen(TripListController.class);
		TripListController list = (TripListController) topController();
		// Trips are 24h (end 350), 48h (230), 72h (110) and 96h (60) old; with the maximum of 3,
		// newest first gives 350, 230, 110 and the 96h trip is left out.
		waitFor("newest three", () -> listedEndOdometers(list).equals(java.util.Arrays.asList(350.0, 230.0, 110.0)));
		click("Auto");
		// Only the 48h auto trip remains, because the 96h auto trip was already cut by the
		// maximum.
		waitFor("auto trips", () -> listedEndOdometers(list).equals(java.util.Arrays.asList(230.0)));
		click("Manual");
		waitFor("manual trips", () -> listedEndOdometers(list).equals(java.util.Arrays.asList(350.0, 110.0)));
		click("All");
		// All restores the three trips kept under the maximum.
		waitFor("all trips", () -> listedEndOdometers(list).size() == 3);
	}
}
