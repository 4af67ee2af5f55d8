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

	protected void serverSetting(String name, String value) {
		Element s = bridge.getStore().createElement("setting");
		s.setAttribute("N", name);
		s.setAttribute("V", value);
		s.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(s);
	}

	/** Trip events (50 start, 51 end) the stand-in received, in order. */
	protected List<Element> tripEvents() {
		List<Element> found = new ArrayList<Element>();
		NodeList list = bridge.getStore().getElementsByTagName("event");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			if (e.getAttribute("WA.WATID").startsWith("5")) {
				found.add(e);
			}
		}
		return found;
	}

	protected MileageTrip storedTrip() {
		SortableList trips = ServiceManager.getInstance().getPollingService().queryAll(MileageTrip.tripTable);
		return trips.size() == 0 ? null : (MileageTrip) trips.get(trips.size() - 1);
	}

	protected String dialogMessage() {
		PageNavigator nav = PageNavigator.getInstance();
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
		waitFor("home tiles", () -> visibleTexts().contains("Trips"));
		click("Trips");
		waitForScreen(TripController.class);
		return (TripController) topController();
	}

	/** Starts a manual trip on the open start screen and waits for the end screen. */
	protected TripController startTrip(TripController start, String odometer, String notes) throws Exception {
		waitFor("categories", () -> start.categorySpinner.getCount() > 0 && start.purposeSpinner.getCount() > 0);
		start.startOdometerInput.setText(odometer);
		start.startNotesInput.setText(notes);
		start.vehicleIdInput.setText("Van 11");
		start.startButton.performClick();
		waitFor("end screen", () -> topController() instanceof TripController && ((TripController) topController()).endOdometerInput != null
				&& ((TripController) topController()).endOdometerInput.isShown());
		return (TripController) topController();
	}

	@Test
	public void manualTripStartsAndEndsWithReimbursement() throws Exception {
		TripController start = openTrips();
		TripController end = startTrip(start, "1200", "To the plant");
		waitFor("start event", () -> tripEvents().size() == 1);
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
		assertEquals(50.0, trip.getMilesDriven(), 1e-6);
		// 5 + (50 - 10) x 0.56
		assertEquals(27.4, trip.getReimbursement(), 1e-6);
	}

	@Test
	public void endRulesRefuseLowOdometerAndLongCommute() throws Exception {
		TripController end = startTrip(openTrips(), "1200", "");
		end.endOdometerInput.setText("1100");
		click("End");
		waitFor("odometer error", () -> "End odometer cannot be less than the start odometer.".equals(dialogMessage()));
		PageNavigator.getInstance().dialog.dismiss();
		end.endOdometerInput.setText("1230");
		end.commuterDistanceInput.setText("40");
		click("End");
		waitFor("commute error", () -> "Commuter distance cannot be more than the trip distance.".equals(dialogMessage()));
		assertTrue(TripSession.isTripStarted());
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
		start.onBack();
		waitFor("home", () -> visibleTexts().contains("Trips"));
		click("Trips");
		waitFor("draft restored", () -> topController() instanceof TripController && visibleTexts().contains("1300")
				&& visibleTexts().contains("Depot run"));
	}
}
