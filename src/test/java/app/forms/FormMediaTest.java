package app.forms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import android.view.View;
import android.widget.AdapterView;

import com.brasatix.device.AppTestBase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FormMediaTest extends AppTestBase {

	/** From home: Forms, then the ad-hoc form with this title (as FormTest does it). */
	protected FormController openForm(String title) throws Exception {
		loginToHome();
		waitFor("forms tile", () -> visibleTexts().contains("3 Forms"));
		click("3 Forms");
		waitFor("forms", () -> visibleTexts().contains(title));
		View view = FormTest.findText(activity.getWindow().getDecorView(), title);
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		waitForScreen(FormController.class);
		waitFor("fields", () -> visibleTexts().contains("Submit"));
		return (FormController) topController();
	}


	/** A device with a touchscreen and a camera, the camera permission granted. */
	@Before
	public void device() {
		org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
	}

	/** Answers the camera intent the app started as the camera app would: a JPEG in the file it named. */
	protected File answerCamera(int width, int height) throws Exception {
		ShadowActivity shadow = Shadows.shadowOf(activity);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertNotNull("no camera intent", started);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(102, started.requestCode);
		Uri uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? activity.getExternalFilesDir(null) : activity.getFilesDir();
		File file = new File(dir, uri.getLastPathSegment());
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		java.util.Random noise = new java.util.Random(7);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				picture.setPixel(x, y, 0xff000000 | noise.nextInt(0xffffff));
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		return file;
	}

	protected java.util.List<Element> medias() {
		java.util.List<Element> found = new java.util.ArrayList<Element>();
		NodeList all = bridge.getStore().getElementsByTagName("media");
		for (int i = 0; i < all.getLength(); i++) {
			found.add((Element) all.item(i));
		}
		return found;
	}

	protected void serverSetting(String name, String value) {
		Element setting = bridge.getStore().createElement("setting");
		setting.setAttribute("N", name);
		setting.setAttribute("V", value);
		setting.setAttribute("_mod", "20200101000000000");
		bridge.getStore().getDocumentElement().appendChild(setting);
	}

	@Test
	public void photoTakenAndUploadedInChunks() throws Exception {
		// chunks of 1 KB
		serverSetting("device.max.media.chunk.size", "1");
		FormController form = openForm("Daily report");
		click(app.resources.TextResources.getInstance().getText("media.cam.desc.text"));
		File photo = answerCamera(400, 300);
		waitFor("notes view", () -> visibleTexts().contains(app.resources.TextResources.getInstance().getText("media.preview.draw")));
		click("OK");
		waitFor("form back", () -> visibleTexts().contains("Submit"));
		assertTrue(visibleTexts().contains(" 1 "));
		long size = photo.length();
		assertTrue("scaled photo " + size, size > 2048);
		type(0, "All done");
		type(1, "4");
		click("Submit");
		waitFor("event", () -> bridge.getStore().getElementsByTagName("event").getLength() > 0);
		waitFor("media complete", () -> medias().size() == 1 && medias().get(0).hasAttribute("complete"));
		Element media = medias().get(0);
		// 1 KB rounded down to a multiple of 3, so only the last chunk's Base64 is padded
		long chunks = (size + 1022) / 1023;
		assertEquals(String.valueOf(chunks), media.getAttribute("TC"));
		assertEquals(String.valueOf(chunks), media.getAttribute("received"));
		// each chunk Base64-encoded on its own
		assertEquals((chunks - 1) * 1364 + (size - (chunks - 1) * 1023 + 2) / 3 * 4, Long.parseLong(media.getAttribute("bytes")));
	}
}
