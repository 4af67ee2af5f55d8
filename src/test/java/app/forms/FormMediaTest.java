/*
 * Runs the form media paths end to end. A photo comes from a simulated camera, and the paths cover
 * signing, drawing with undo and redo, previewing and deleting, and picking from a stub gallery
 * provider. Each path ends by submitting the form and checking the media element that reaches the
 * bridge's store. A test may first add a setting to the store, then opens the ad-hoc form from
 * home, answers any started activity by hand and polls with waitFor. The @Before method empties
 * FileProvider's root cache and sets up camera support. The @After method clears static view
 * references so that a test does not inherit earlier screens.
 */
package app.forms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import android.view.View;
import android.widget.AdapterView;

import com.brasatix.device.AppTestBase;

import app.di.ServiceManager;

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
		// Climbs from the text view to the row that is a direct child of the AdapterView.
		// getPositionForView and performItemClick need that row, not a view nested inside it.
		View view = findByText(activity.getWindow().getDecorView(), title);
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		// performItemClick calls the list's item listener as a tap would, passing the row's id
		// from the adapter.
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		waitForScreen(FormController.class);
		// Submit appears once the fields are built, so callers receive a controller whose fields
		// are shown.
		waitFor("fields", () -> visibleTexts().contains("Submit"));
		return (FormController) topController();
	}


	/** The media screens keep the view to return to in statics: none for a later test. */
	@org.junit.After
	public void forgetViews() throws Exception {
		// Every class is tried with every name. A field a class lacks raises NoSuchFieldException,
		// which is skipped.
		for (Class<?> type : new Class<?>[] { com.brasatix.device.ui.MediaUtils.class, com.brasatix.device.ui.ImageField.class }) {
			for (String name : new String[] { "currentView", "lastView" }) {
				try {
					java.lang.reflect.Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					// The fields are static, so the target object passed to set is null.
					field.set(null, null);
				} catch (NoSuchFieldException e) {
					// not kept by this class
				}
			}
		}
	}

	/** A device with a touchscreen and a camera, the camera permission granted. */
	@Before
	public void device() throws Exception {
		// FileProvider caches its roots by authority; each test has new app directories
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		// The shadow package manager reports both features, and the shadow application holds the
		// CAMERA permission, before any test opens a form.
		org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
	}

	/** Answers the camera intent the app started as the camera app would: a JPEG in the file it named. */
	protected File answerCamera(int width, int height) throws Exception {
		ShadowActivity shadow = Shadows.shadowOf(activity);
		// Takes the next started-for-result intent off the shadow's queue. If the app started
		// none, the result is null and the assertion fails.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertNotNull("no camera intent", started);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(102, started.requestCode);
		Uri uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Resolves the file the same way the app names it: the external files directory when
		// storage is mounted, else the internal one, with the URI's last path segment as the name.
		File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? activity.getExternalFilesDir(null) : activity.getFilesDir();
		File file = new File(dir, uri.getLastPathSegment());
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The fixed seed gives the same pixels on every run. Random colours compress poorly, which
		// keeps the JPEG large enough for the size > 2048 check in the chunk test.
		java.util.Random noise = new java.util.Random(7);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// 0xff000000 sets full alpha, and nextInt(0xffffff) supplies the colour bits.
				picture.setPixel(x, y, 0xff000000 | noise.nextInt(0xffffff));
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Delivers RESULT_OK with the original intent, so the activity's result handler sees the
		// request it started, as after a real capture.
		shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		return file;
	}

	protected java.util.List<Element> medias() {
		java.util.List<Element> found = new java.util.ArrayList<Element>();
		// Copies the live NodeList into a list so callers can use size and get.
		NodeList all = bridge.getStore().getElementsByTagName("media");
		for (int i = 0; i < all.getLength(); i++) {
			found.add((Element) all.item(i));
		}
		return found;
	}

	protected void serverSetting(String name, String value) {
		// Appends a setting named in N with its value in V, plus the _mod attribute, to the
		// store's root. Callers run it before openForm so that the login sync finds it.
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
		// The badge text " 1 ", with its spaces, marks one attached medium.
		assertTrue(visibleTexts().contains(" 1 "));
		long size = photo.length();
		// The size is measured after the app has processed the photo; more than 2048 bytes means
		// at least three 1023-byte chunks.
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

	@Test
	public void photoOverTheSizeLimitKeepsItsShape() throws Exception {
		// 1 KB: every photo is scaled down to a standard width, or kept when it is below all of them.
		serverSetting("device.max.media.size", "1");
		openForm("Daily report");
		click(app.resources.TextResources.getInstance().getText("media.cam.desc.text"));
		File photo = answerCamera(400, 300);
		waitFor("notes view", () -> visibleTexts().contains(app.resources.TextResources.getInstance().getText("media.preview.draw")));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds fills outWidth and outHeight from the file's header without building
		// a bitmap.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
		// The 400 by 300 photo stays exactly as captured despite the 1 KB limit.
		assertEquals(400, bounds.outWidth);
		assertEquals(300, bounds.outHeight);
	}

	/**
	 * Depth-first search by simple class name. It returns the first match in child order, or null
	 * when nothing matches.
	 */
	private static View findType(View view, String simpleName) {
		if (view.getClass().getSimpleName().equals(simpleName)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = findType(((android.view.ViewGroup) view).getChildAt(i), simpleName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A stroke across the view, as a finger would draw it. */
	protected static void stroke(View view) {
		// The three events share one down time and are 10 ms apart. The points run from near the
		// top left, through the centre, to near the top right, so they stay inside any view wider
		// and taller than the 20 pixels the callers wait for.
		long down = android.os.SystemClock.uptimeMillis();
		float[][] points = { { 10, 10 }, { view.getWidth() / 2f, view.getHeight() / 2f }, { view.getWidth() - 10, 20 } };
		int[] actions = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down + i * 10, actions[i], points[i][0], points[i][1], 0);
			view.dispatchTouchEvent(event);
			// recycle hands each event back to the pool once it has been dispatched.
			event.recycle();
		}
	}

	@Test
	public void signedAndUploaded() throws Exception {
		openForm("Daily report");
		click(app.resources.TextResources.getInstance().getText("media.sig.desc.text"));
		waitFor("signature screen", () -> findType(activity.getWindow().getDecorView(), "SignatureView") != null);
		View pad = findType(activity.getWindow().getDecorView(), "SignatureView");
		// The pad may exist before layout has run. At zero size, the stroke's points would fall
		// outside it.
		waitFor("pad laid out", () -> pad.getWidth() > 20 && pad.getHeight() > 20);
		View save = findByText(activity.getWindow().getDecorView(), "Save");
		// nothing to save before a stroke
		assertTrue(!save.isEnabled());
		stroke(pad);
		assertTrue(save.isEnabled());
		click("Save");
		waitFor("form back", () -> visibleTexts().contains("Submit") && visibleTexts().contains(" 1 "));
		type(0, "Signed off");
		type(1, "4");
		click("Submit");
		waitFor("media complete", () -> medias().size() == 1 && medias().get(0).hasAttribute("complete"));
		// The signature is sent with the png media type, whereas the gallery test expects jpg.
		assertEquals("png", medias().get(0).getAttribute("MT"));
	}

	@Test
	public void photoPreviewedAndDeleted() throws Exception {
		openForm("Daily report");
		click(app.resources.TextResources.getInstance().getText("media.cam.desc.text"));
		File photo = answerCamera(64, 48);
		waitFor("notes view", () -> visibleTexts().contains("Draw"));
		click("OK");
		waitFor("badge", () -> visibleTexts().contains(" 1 "));
		// The form is kept upright; the preview may turn, and leaving it restores that.
		activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		click(" 1 ");
		waitFor("preview", () -> visibleTexts().contains("1 of 1") && visibleTexts().contains("Delete"));
		click("Delete");
		waitFor("form back without the photo", () -> visibleTexts().contains("Submit") && !visibleTexts().contains(" 1 "));
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// Deleting in the preview also removes the captured file from disk.
		assertTrue(!photo.exists());
		type(0, "No photo");
		type(1, "4");
		click("Submit");
		waitFor("event", () -> bridge.getStore().getElementsByTagName("event").getLength() > 0);
		// No MultiMediaMessage row is left to upload, and no media element reaches the store.
		assertEquals(0, ServiceManager.getInstance().getPollingService().count(MultiMediaMessage.descriptor));
		assertTrue(medias().isEmpty());
	}

	@Test
	public void photoDrawnOnWithUndoRedo() throws Exception {
		openForm("Daily report");
		click(app.resources.TextResources.getInstance().getText("media.cam.desc.text"));
		File photo = answerCamera(64, 48);
		waitFor("notes view", () -> visibleTexts().contains("Draw"));
		// The bytes are read before drawing and compared after Apply, to show that the drawing was
		// written back into the same file.
		byte[] before = java.nio.file.Files.readAllBytes(photo.toPath());
		click("Draw");
		waitFor("drawing screen", () -> findType(activity.getWindow().getDecorView(), "DrawingView") != null);
		View pad = findType(activity.getWindow().getDecorView(), "DrawingView");
		waitFor("pad laid out", () -> pad.getWidth() > 20 && pad.getHeight() > 20);
		stroke(pad);
		// The undo and redo buttons are static fields of DrawingDialog. After one stroke, only
		// undo is enabled.
		assertTrue(com.brasatix.device.ui.DrawingDialog.undoButton.isEnabled());
		assertTrue(!com.brasatix.device.ui.DrawingDialog.redoButton.isEnabled());
		// undo takes the stroke away, redo brings it back
		com.brasatix.device.ui.DrawingDialog.undoButton.performClick();
		assertTrue(!com.brasatix.device.ui.DrawingDialog.undoButton.isEnabled());
		assertTrue(com.brasatix.device.ui.DrawingDialog.redoButton.isEnabled());
		com.brasatix.device.ui.DrawingDialog.redoButton.performClick();
		assertTrue(com.brasatix.device.ui.DrawingDialog.undoButton.isEnabled());
		assertTrue(!com.brasatix.device.ui.DrawingDialog.redoButton.isEnabled());
		// Clicking Apply saves the drawing and closes the drawing screen, as the next wait checks.
		com.brasatix.device.ui.DrawingDialog.applyTextView.performClick();
		waitFor("drawing closed", () -> findType(activity.getWindow().getDecorView(), "DrawingView") == null);
		assertTrue(!java.util.Arrays.equals(before, java.nio.file.Files.readAllBytes(photo.toPath())));
		click("OK");
		waitFor("form back", () -> visibleTexts().contains("Submit") && visibleTexts().contains(" 1 "));
	}

	/** The device's media store: the pictures already in the gallery (_id, _display_name, _data). */
	public static class Gallery extends android.content.ContentProvider {
		/**
		 * Static, so a test can fill the rows before Robolectric creates the provider. Each row
		 * holds _id, _display_name and _data, in that order.
		 */
		static final java.util.List<Object[]> rows = new java.util.ArrayList<Object[]>();

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			for (Object[] row : rows) {
				// Only a null selection or an exact id filter is understood, with spaces removed.
				// For example, "_id = 7" becomes "_id=7" and matches the row whose id is 7.
				if (selection == null || selection.replace(" ", "").equals("_id=" + row[0])) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						// Each projected column is looked up by its position in the fixed order,
						// so a projection may name only these three columns.
						values[i] = row[java.util.Arrays.asList("_id", "_display_name", "_data").indexOf(projection[i])];
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		/**
		 * The provider is query-only: insert, update and delete change nothing and return null or
		 * 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void photoPickedFromGallery() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// rows is static and outlives a test, so it is emptied before this test's single picture
		// is added.
		Gallery.rows.clear();
		Gallery.rows.add(new Object[] { 7, "beach.jpg", picture.getAbsolutePath() });
		// Registers Gallery under the authority "media", the one MediaStore content URIs use, so
		// the app's gallery queries reach it.
		org.robolectric.Robolectric.setupContentProvider(Gallery.class, "media");
		// With this setting, the capture button offers a choice of source, which the dialog
		// checked below shows.
		serverSetting("device.use.gallery", "1");
		openForm("Daily report");
		click(app.resources.TextResources.getInstance().getText("media.cam.desc.text"));
		android.app.AlertDialog choice = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		assertNotNull("no choice of source", choice);
		waitFor("choice shown", () -> choice.isShowing() && choice.getListView() != null);
		assertEquals("Gallery", String.valueOf(choice.getListView().getAdapter().getItem(1)));
		// Position 1 is the Gallery entry asserted just above; the view argument is null.
		choice.getListView().performItemClick(null, 1, 1);
		waitFor("gallery", () -> findType(activity.getWindow().getDecorView(), "GridView") != null
				&& ((android.view.ViewGroup) findType(activity.getWindow().getDecorView(), "GridView")).getChildCount() == 1);
		android.view.ViewGroup grid = (android.view.ViewGroup) findType(activity.getWindow().getDecorView(), "GridView");
		View thumb = grid.getChildAt(0);
		// Descends through first children until it reaches a view with a click listener, which is
		// the part of the thumbnail that selects it.
		while (!thumb.hasOnClickListeners()) {
			thumb = ((android.view.ViewGroup) thumb).getChildAt(0);
		}
		thumb.performClick();
		click("Select");
		// the picked pictures are previewed
		waitFor("preview", () -> visibleTexts().contains("1 of 1"));
		click("OK");
		waitFor("form back", () -> visibleTexts().contains("Submit") && visibleTexts().contains(" 1 "));
		type(0, "From the gallery");
		type(1, "4");
		click("Submit");
		waitFor("media complete", () -> medias().size() == 1 && medias().get(0).hasAttribute("complete"));
		assertEquals("jpg", medias().get(0).getAttribute("MT"));
		// the gallery's own picture stays; the form sent a copy
		assertTrue(picture.exists());
	}
}
