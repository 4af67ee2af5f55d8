/*
 * Starts the app as on a new device and records its first screen. It launches without an intent,
 * waits for the activation view, prints the visible texts, and draws the window's decor view into
 * a bitmap saved as a PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.brasatix.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.activation.ActivationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B -q test -Dtest=AppStart): the app started as on a new device
 * against the stand-in bridge server; prints the texts of its first screen and writes the window
 * to target/app-start.png. Its name keeps it out of the plain test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("Bridge stand-in: " + bridge.getUrl());
		launch(null);
		waitForScreen(ActivationView.class);
		System.out.println("Visible texts: " + visibleTexts());
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and drawing onto its Canvas renders the
		// window as shown.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The build.dir system property picks the output directory and defaults to target.
		File png = new File(System.getProperty("build.dir", "target"), "app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to " + png.getAbsolutePath());
	}
}
