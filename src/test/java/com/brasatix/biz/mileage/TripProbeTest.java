package com.brasatix.biz.mileage;

import com.brasatix.device.AppTestBase;
import org.junit.Test;

public class TripProbeTest extends AppTestBase {
	@Test
	public void probe() throws Exception {
		loginToHome();
		waitFor("tiles", () -> visibleTexts().contains("Trips"));
		click("Trips");
		waitFor("trip screen", () -> topController() instanceof TripController);
		System.out.println("TRIP " + visibleTexts());
	}
}
