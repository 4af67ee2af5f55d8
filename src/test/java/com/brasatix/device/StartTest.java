/*
 * Smoke tests for first launch: a plain launch reaches activation, and the shared login helper
 * reaches home, with the visible texts printed.
 */
package com.brasatix.device;

import app.activation.ActivationView;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void launchShowsActivationScreen() throws Exception {
		launch(null);
		waitForScreen(ActivationView.class);
		System.out.println(visibleTexts());
	}

	@Test
	public void activationAndLoginReachHome() throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().size() > 3);
		System.out.println(visibleTexts());
	}
}
