/*
 * Robolectric tests of GPS collection with the platform location provider instead of Play
 * services: fixes accepted or rejected by accuracy, upload and acknowledgement, reasons a cycle is
 * blocked, the tracking-consent prompt with its reset alarm, and the stitching of a fix onto an
 * event record. loginWithGps prepares the device properties, permissions and provider before
 * login, then registers a listener that records each code and message the collector reports. Tests
 * feed locations through ShadowLocationManager and wait on those codes, on the collector's state
 * or on what the bridge store logged. The device-properties singleton is cleared after each test
 * because the login path changes it.
 */
package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.activation.UserSetting;
import app.comm.GpsStitchData;
import app.di.ServiceManager;
import app.resources.DeviceProperties;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GpsTest extends AppTestBase {

	/**
	 * Assigned by loginWithGps, so deliverLocation must only be called after it.
	 */
	protected ShadowLocationManager locations;
	/** Codes the collector reported to its listeners, in order. */
	protected final List<Integer> codes = new ArrayList<Integer>();
	/**
	 * Filled alongside codes under the lock on codes, so the same index in both lists belongs to
	 * one report.
	 */
	protected final List<String> reasons = new ArrayList<String>();

	/** A user setting the server sends with the activation reply. */
	protected void serverSetting(String name, String value) {
		// Must be appended before login, as the settings are read with the activation reply.
		Element s = bridge.getStore().createElement("setting");
		s.setAttribute("N", name);
		s.setAttribute("V", value);
		s.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(s);
	}

	/** What the stand-in logged of the given kind (event, deviceEvent, ...). */
	protected List<Element> received(String kind) {
		// Elements of the given tag in document order, empty when none were logged.
		List<Element> found = new ArrayList<Element>();
		NodeList list = bridge.getStore().getElementsByTagName(kind);
		for (int i = 0; i < list.getLength(); i++) {
			found.add((Element) list.item(i));
		}
		return found;
	}

	/** Logs in on a device without Play services, whose platform GPS is on and the app may use. */
	protected GpsCollector loginWithGps() throws Exception {
		// Saved and then reloaded so the collector chooses the platform LocationManager; this has
		// to happen before login, when the collector is created.
		DeviceProperties.saveProperty("use.fused.api", "0");
		DeviceProperties.getInstance().loadProperties();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locations = Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// Both location services and the gps provider are turned on, else the collector would not
		// request updates from it.
		locations.setLocationEnabled(true);
		locations.setProviderEnabled("gps", true);
		// Events wait for stitching at most 2 s here.
		serverSetting("device.gps.max.wait.time", "2");
		loginToHome();
		GpsCollector collector = ServiceManager.getInstance().getGpsPollingService();
		// Registered after login, so only reports made from this point on are recorded; the lock
		// is needed because the collector may call back off the test thread.
		collector.addListener((code, message, pending) -> {
			synchronized (codes) {
				codes.add(code);
				reasons.add(message);
			}
		});
		return collector;
	}

	/** Delivers a location to the platform provider once the app listens for one. */
	protected void deliverLocation(double lat, double lon, float accuracy) throws Exception {
		// Waits until the app has registered a gps listener, since a simulated location sent
		// earlier would reach no one.
		waitFor("a location request", () -> !locations.getLocationUpdateListeners("gps").isEmpty());
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(accuracy);
		// Stamped with the current time so the fix is not treated as stale.
		loc.setTime(System.currentTimeMillis());
		locations.simulateLocation(loc);
	}

	/**
	 * Reads under the same lock the listener writes under.
	 */
	protected boolean told(int code) {
		synchronized (codes) {
			return codes.contains(code);
		}
	}

	@After
	public void forgetDeviceProperties() throws Exception {
		// Clears the singleton so the next test reloads properties instead of reusing the
		// use.fused.api value saved here.
		java.lang.reflect.Field f = DeviceProperties.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void collectionCycleSavesFixAndUploadsIt() throws Exception {
		serverSetting("gps.enabled", "1");
		serverSetting("device.gpspolling", "1");
		GpsCollector collector = loginWithGps();
		deliverLocation(39.8, -89.64, 10);
		// Code 0 is reported when the fix is accepted, and the last fix holds the delivered
		// latitude.
		waitFor("fix accepted", () -> collector.getLastFix() != null && told(0));
		assertEquals(39.8, collector.getLastFix().getLatitude(), 1e-6);
		// The first valid fix is uploaded at once (MDM2014) and deleted once the server acknowledged it.
		waitFor("upload", () -> received("device").size() > 0 && "1".equals(received("device").get(0).getAttribute("_fixes"))
				&& GpsCollector.savedFixCount() == 0);
		// The uploaded device record carries the latitude as text.
		assertEquals("39.8", received("device").get(0).getAttribute("_lat"));
	}

	@Test
	public void inaccurateFixIsRejectedAndKeptAsApprox() throws Exception {
		serverSetting("gps.enabled", "1");
		serverSetting("device.gpspolling", "1");
		GpsCollector collector = loginWithGps();
		// An accuracy of 120 makes the collector reject the fix with code 116.
		deliverLocation(39.8, -89.64, 120);
		waitFor("fix rejected", () -> told(116));
		assertNull(collector.getLastFix());
		// The rejected fix is still kept, with its accuracy, while the last accepted fix stays
		// null.
		assertEquals(120, collector.getRejectedFix().getHorizontalAccuracy(), 1e-6);
	}

	@Test
	public void blockedCollectionReportsItsReason() throws Exception {
		serverSetting("gps.enabled", "1");
		serverSetting("device.gpspolling", "1");
		GpsCollector collector = loginWithGps();
		deliverLocation(39.8, -89.64, 10);
		waitFor("first fix", () -> told(0));
		// GPS turned off: the cycle is skipped with its reason.
		UserSettings.saveSetting(new UserSetting("gps.enabled", "0"));
		// Each requestCollection starts a cycle that checks the current settings and reports why
		// it was skipped.
		collector.requestCollection();
		waitFor("disabled", () -> reasons.contains("gps.disabled"));
		UserSettings.saveSetting(new UserSetting("gps.enabled", "1"));
		UserSettings.saveSetting(new UserSetting("device.gpspolling", "0"));
		collector.requestCollection();
		waitFor("polling off", () -> reasons.contains("gps.polling.disabled"));
		// Outside the hours of operation with tracking consent configured and not given: blocked (117).
		UserSettings.saveSetting(new UserSetting("device.gpspolling", "1"));
		UserSettings.saveSetting(new UserSetting("location.track.consent", "1"));
		// Consent is refused directly on the collector, so no prompt is involved.
		collector.setConsent(GpsCollector.ConsentState.CONSENT_NO);
		collector.requestCollection();
		waitFor("consent block", () -> told(117));
		assertEquals("gps.blocked", collector.getBlockReason());
		// Within the hours of operation consent is not needed.
		UserSettings.saveSetting(new UserSetting("mops." + java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK), "0,1440"));
		// The block reason is worked out on each call, so it changes as soon as today's
		// hours-of-operation setting is saved, with no new cycle.
		assertNull(collector.getBlockReason());
	}

	@Test
	public void consentPromptYesSendsEventNoSchedulesReset() throws Exception {
		serverSetting("gps.enabled", "1");
		serverSetting("device.gpspolling", "1");
		serverSetting("location.track.consent", "1");
		GpsCollector collector = loginWithGps();
		// With the consent setting on, login brings up the consent prompt as a PageNavigator
		// dialog.
		waitFor("consent prompt", () -> PageNavigator.getInstance().dialog != null && PageNavigator.getInstance().dialog.isShowing());
		click("Yes");
		waitFor("consent event", () -> received("event").size() > 0);
		Element event = received("event").get(0);
		assertEquals("46", event.getAttribute("WA.WATID"));
		assertEquals("1", event.getAttribute("WA.TCV"));
		// Yes sends the consent event with WA.TCV "1" and marks consent as granted.
		assertTrue(collector.isConsentGranted());

		// Asked again (end of hours) and declined: the refusal is sent and a reset alarm is set.
		collector.setProviderEvent(GpsCollector.EventId.HOO_END_REQUEST_EVENT_ID.getEventId(), true);
		// The provider event is set first so the fresh request shows the end-of-hours prompt text.
		collector.setConsent(GpsCollector.ConsentState.CONSENT_REQUESTED);
		waitFor("second prompt", () -> visibleDialogTexts().contains("Hours of Operation Ended"));
		click("No");
		waitFor("refusal event", () -> received("event").size() > 1);
		assertEquals("0", received("event").get(1).getAttribute("WA.TCV"));
		// No sends WA.TCV "0", marks consent as denied and schedules an alarm whose intent carries
		// actionId 103.
		assertTrue(collector.isConsentDenied());
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm reset = null;
		// If several alarms carry that action, the last one in the list is kept.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (a.operation != null && Shadows.shadowOf(a.operation).getSavedIntent().getIntExtra("actionId", 0) == 103) {
				reset = a;
			}
		}
		assertNotNull("reset alarm", reset);
		// The alarm fires: consent is asked afresh.
		RuntimeEnvironment.getApplication().sendBroadcast(Shadows.shadowOf(reset.operation).getSavedIntent());
		// Broadcasting the alarm's saved intent acts as the alarm firing, and the collector
		// returns to not having asked for consent.
		waitFor("consent reset", () -> collector.consent == GpsCollector.ConsentState.CONSENT_NOT_REQUESTED);
	}

	@Test
	public void stitchingPutsFixOnEventRecord() throws Exception {
		serverSetting("gps.enabled", "1");
		serverSetting("device.gpspolling", "1");
		GpsCollector collector = loginWithGps();
		deliverLocation(39.8, -89.64, 10);
		waitFor("first fix", () -> collector.getLastFix() != null);
		// A new stitch record for the current time, which the stitch service fills with the
		// collector's last fix once woken.
		GpsStitchData data = new GpsStitchData(false, new Date());
		ServiceManager.getInstance().getPollingService().insertRecord(data);
		ServiceManager.getInstance().getGpsStitchService().wakeUp();
		waitFor("stitched", () -> {
			app.collect.SortableList all = ServiceManager.getInstance().getPollingService().queryAll(GpsStitchData.descriptor);
			// Waits until exactly one record exists and reports itself ready to send.
			return all.size() == 1 && ((GpsStitchData) all.get(0)).isReadyToSend();
		});
		GpsStitchData stitched = (GpsStitchData) ServiceManager.getInstance().getPollingService().queryAll(GpsStitchData.descriptor).get(0);
		assertNotNull(stitched.getEventGps());
		// The stitched position may differ a little from the delivered one, hence the 0.02
		// tolerance.
		assertEquals(39.8, stitched.getEventGps().getLatitude(), 0.02);
	}

	/**
	 * Texts of the showing PageNavigator dialog, or an empty list when no dialog is up.
	 */
	protected List<String> visibleDialogTexts() {
		List<String> texts = new ArrayList<String>();
		android.app.Dialog d = PageNavigator.getInstance().dialog;
		if (d != null && d.isShowing()) {
			collect(d.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/**
	 * Pre-order walk that gathers every non-empty TextView text, so labels and buttons both count.
	 */
	private static void collect(android.view.View view, List<String> texts) {
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
			texts.add(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
