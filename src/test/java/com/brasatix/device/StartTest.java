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
}
