/*
 * Logs in with the plain GPS provider selected and checks that switching the device's location
 * mode off makes the app report a GPS-disabled device event to the bridge server. Device
 * properties and Robolectric's location shadows are set first. Settings are then seeded as XML
 * elements in the bridge server's store, and the app receives them with its login sync. The test
 * waits for the app's mode-change receiver before turning location off, because a change made
 * earlier would reach no receiver. deviceEventReceived then polls the store for the event's id.
 */
package com.brasatix.biz.mileage;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import app.resources.DeviceProperties;
import com.brasatix.device.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Turning the device's location mode off while the platform GPS provider runs. */
public class LocationModeTest extends AppTestBase {

	/** A device event with the id the stand-in received (MDM2041). */
	protected boolean deviceEventReceived(String eventId) {
		// Scans every deviceEvent element in the store. The id may sit on the element itself or on
		// any descendant, so both are checked, and the first match ends the scan.
		NodeList list = bridge.getStore().getElementsByTagName("deviceEvent");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			NodeList parts = e.getElementsByTagName("*");
			if (eventId.equals(e.getAttribute("EID"))) {
				return true;
			}
			for (int j = 0; j < parts.getLength(); j++) {
				if (eventId.equals(((Element) parts.item(j)).getAttribute("EID"))) {
					return true;
				}
			}
		}
		// False while no matching event is stored; waitFor keeps calling this until it turns true
		// or the wait times out.
		return false;
	}

	protected boolean modeReceiverRegistered() {
		// True once some receiver registered with the application has MODE_CHANGED_ACTION in its
		// filter. A broadcast only reaches receivers registered when it is sent, so the mode is
		// flipped only after this holds.
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction(LocationManager.MODE_CHANGED_ACTION)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void locationModeOffSendsDeviceEvent() throws Exception {
		// A value of 0 keeps the app off the fused API, so it uses the platform gps provider
		// enabled below; the properties are reloaded after saving so DeviceProperties holds the
		// value before login.
		DeviceProperties.saveProperty("use.fused.api", "0");
		DeviceProperties.getInstance().loadProperties();
		// Fine location permission, location mode and the gps provider are all on at the start;
		// location mode is later switched off through the same shadow.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager locations = Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setLocationEnabled(true);
		locations.setProviderEnabled("gps", true);
		// GPS polling on, today's hours of operation all day (device events are sent on duty), and
		// events wait for GPS stitching at most 2 s.
		String today = "mops." + java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK);
		// The key for today is mops. followed by Calendar.DAY_OF_WEEK (1 for Sunday to 7 for
		// Saturday), so the test holds on whatever day it runs. Each pair becomes a setting
		// element under the store's root, with the name in N, the value in V and a fixed _mod
		// stamp.
		for (String[] setting : new String[][] { { "gps.enabled", "1" }, { "device.gpspolling", "1" }, { today, "0,1440" }, { "device.gps.max.wait.time", "2" } }) {
			Element s = bridge.getStore().createElement("setting");
			s.setAttribute("N", setting[0]);
			s.setAttribute("V", setting[1]);
			s.setAttribute("_mod", "20200101000000000");
			bridge.getStore().getDocumentElement().appendChild(s);
		}
		loginToHome();
		// Without this wait the mode change below could fire before the app listens for it, and no
		// event would ever be sent.
		waitFor("location mode receiver", this::modeReceiverRegistered);
		locations.setLocationEnabled(false);
		// The id is compared as the decimal string of GPS_DISABLED, the form the EID attribute is
		// matched in.
		waitFor("GPS disabled device event", () -> deviceEventReceived(String.valueOf(util.DeviceEventType.GPS_DISABLED)));
	}
}
