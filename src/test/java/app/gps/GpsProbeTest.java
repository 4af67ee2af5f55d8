package app.gps;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.di.ServiceManager;
import com.brasatix.device.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.w3c.dom.Element;

public class GpsProbeTest extends AppTestBase {

	protected void serverSetting(String name, String value) {
		Element s = bridge.getStore().createElement("setting");
		s.setAttribute("N", name);
		s.setAttribute("V", value);
		s.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(s);
	}

	protected void serverConfig(String name, String value) {
		Element s = bridge.getStore().createElement("config");
		s.setAttribute("T", "1");
		s.setAttribute("N", name);
		s.setAttribute("V", value);
		bridge.getStore().getDocumentElement().appendChild(s);
	}

	@Test
	public void probe() throws Exception {
		serverSetting("gps.enabled", "1");
		serverSetting("device.gpspolling", "1");
		serverConfig("use.fused.api", "0");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = Shadows.shadowOf(lm);
		slm.setLocationEnabled(true);
		slm.setProviderEnabled("gps", true);
		loginToHome();
		waitFor("listener", () -> !slm.getLocationUpdateListeners("gps").isEmpty());
		Location loc = new Location("gps");
		loc.setLatitude(39.8);
		loc.setLongitude(-89.64);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		slm.simulateLocation(loc);
		waitFor("fix", () -> ServiceManager.getInstance().getGpsPollingService().getLastFix() != null);
		System.out.println("FIX " + ServiceManager.getInstance().getGpsPollingService().getLastFix());
		waitFor("upload", () -> bridge.getStore().getDocumentElement().getElementsByTagName("device").getLength() > 0 && !((Element) bridge.getStore().getDocumentElement().getElementsByTagName("device").item(0)).getAttribute("_fixes").isEmpty());
		System.out.println("saved " + GpsCollector.savedFixCount());
	}
}
