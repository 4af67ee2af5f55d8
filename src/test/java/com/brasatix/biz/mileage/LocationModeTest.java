package com.brasatix.biz.mileage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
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
		return false;
	}

	protected boolean modeReceiverRegistered() {
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction(LocationManager.MODE_CHANGED_ACTION)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void locationModeOffSendsDeviceEvent() throws Exception {
		DeviceProperties.saveProperty("use.fused.api", "0");
		DeviceProperties.getInstance().loadProperties();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager locations = Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setLocationEnabled(true);
		locations.setProviderEnabled("gps", true);
		loginToHome();
		waitFor("location mode receiver", this::modeReceiverRegistered);
		locations.setLocationEnabled(false);
		// The system tells registered receivers that the location mode changed.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
		waitFor("GPS disabled device event", () -> deviceEventReceived(String.valueOf(util.DeviceEventType.GPS_DISABLED)));
	}
}
