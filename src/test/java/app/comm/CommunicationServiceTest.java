/*
 * Drives the app's CommunicationService against the bridge's DOM store, which both receives what
 * the app sends and supplies what it downloads. The tests cover the persisted dispatch queue,
 * chunked media upload, the configuration download and two error replies that open dialogs. Each
 * test logs in through loginToHome, then either queues work on the service directly or edits the
 * store under the bridge's lock. It then polls with waitFor until the store, the database or the
 * shown dialog reflects the result. Two small helpers read the store and the dialog by walking the
 * DOM or the view tree.
 */
package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activation.LoginTask;
import app.config.DeviceSetting;
import app.di.ServiceManager;
import app.forms.MultiMediaMessage;
import app.sync.MultiMediaCommTask;
import app.sync.SubmitEventTask;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;
import persistence.PersistenceService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The send queues and the error replies, through CommunicationService as the app starts it. */
public class CommunicationServiceTest extends AppTestBase {

	/**
	 * Returns the CommunicationService, which ServiceManager hands out through getGpsService.
	 */
	private static CommunicationService comm() {
		return ServiceManager.getInstance().getGpsService();
	}

	/**
	 * Returns the PersistenceService that holds DispatchMessage rows, media records and device
	 * settings, which ServiceManager hands out through getPollingService.
	 */
	private static PersistenceService db() {
		return ServiceManager.getInstance().getPollingService();
	}

	/** The store's elements of a tag (under the bridge's lock: its thread edits the same DOM). */
	private List<Element> stored(String tag, String attr, String value) {
		List<Element> found = new ArrayList<Element>();
		synchronized (bridge) {
			NodeList nodes = bridge.getStore().getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				// A null attr keeps every element of the tag. Otherwise value must be non-null,
				// since equals is called on it. An element without attr yields "" from
				// getAttribute, so it never matches a non-empty value.
				if (attr == null || value.equals(e.getAttribute(attr))) {
					found.add(e);
				}
			}
		}
		return found;
	}

	/** The texts of the dialog PageNavigator shows, empty when there is none. */
	private static List<String> dialogTexts() {
		List<String> texts = new ArrayList<String>();
		// dialog is null before any dialog has been shown. A reference to a dismissed dialog is
		// skipped because isShowing is false.
		if (PageNavigator.getInstance().dialog != null && PageNavigator.getInstance().dialog.isShowing()) {
			collect(PageNavigator.getInstance().dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/**
	 * Depth-first walk that adds each non-empty TextView text in child order. Buttons count too,
	 * because they extend TextView.
	 */
	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void queuedEventIsSentOnceAndSurvivesRestart() throws Exception {
		loginToHome();
		// Waits for the login's own queued messages to drain, so the counts below see only the two
		// events.
		waitFor("start-up messages sent", () -> db().count(DispatchMessage.descriptor) == 0);
		// Once the services wait again, the device may sleep.
		waitFor("wake lock released", () -> !org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
		final CommunicationService comm = comm();
		// Stopping first means the events can be stored only as queue rows and cannot reach the
		// store before the restart.
		comm.stop();
		waitFor("communication stopped", () -> !comm.isActive());

		comm.queueTask(new SubmitEventTask(new Date(), 40, null));
		comm.queueTask(new SubmitEventTask(new Date(), 41, null));
		assertEquals(2, db().count(DispatchMessage.descriptor));
		assertEquals(0, stored("event", "WA.WATID", "40").size());

		// A restart reads the queue back from the database; the app's start-up sync sends it.
		comm.start();
		comm.connectNow();
		// Waits for the later event, 41, and for an empty table, so both events have gone out.
		waitFor("events sent after restart", () -> stored("event", "WA.WATID", "41").size() == 1
				&& db().count(DispatchMessage.descriptor) == 0);
		// In the order they were queued.
		List<Element> events = stored("event", null, null);
		// stored keeps document order, so when 41 is last, the element just before it must be 40.
		assertEquals("40", events.get(events.size() - 2).getAttribute("WA.WATID"));
		// Forces one more pass after the recorded time and waits for a newer time with an empty
		// queue. The counts of one each then show that neither event was sent twice.
		final long sent = comm.getLastProcessedTime();
		comm.connectNow();
		waitFor("another pass", () -> comm.getLastProcessedTime() > sent && comm.getMessageQueueSize() == 0);
		assertEquals(1, stored("event", "WA.WATID", "40").size());
		assertEquals(1, stored("event", "WA.WATID", "41").size());
	}

	@Test
	public void mediaFileGoesUpInChunks() throws Exception {
		loginToHome();
		// Setting the chunk size to 1 gives the 1023-byte chunks that the comment below relies on,
		// so 2500 bytes split into 3 packets.
		UserSettings.setString("device.max.media.chunk.size", "1");
		File file = new File(activity.getFilesDir(), "photo.jpg");
		byte[] bytes = new byte[2500];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		MultiMediaMessage media = new MultiMediaMessage(file.getAbsolutePath(), new Date());
		assertEquals(3, media.getPacketCount());
		media.setBoolean("READY_TO_SEND", true);
		// The row is stored before the task is added, so the later wait for zero MultiMediaMessage
		// rows shows that the upload removed it.
		db().insertRecord(media);
		comm().addMediaTask(MultiMediaCommTask.create(media));

		// The media element can exist before every chunk has arrived; only the complete attribute
		// marks the end.
		waitFor("all chunks received", () -> !stored("media", null, null).isEmpty()
				&& stored("media", null, null).get(0).hasAttribute("complete"));
		Element received = stored("media", null, null).get(0);
		assertEquals("3", received.getAttribute("TC"));
		assertEquals("3", received.getAttribute("received"));
		// Each chunk carries its part of the file in base64: 1023 + 1023 + 454 bytes.
		assertEquals(String.valueOf(1364 + 1364 + 608), received.getAttribute("bytes"));
		// Both the database row and the file on disk must be gone once the upload has finished.
		waitFor("sent media removed", () -> db().count(MultiMediaMessage.descriptor) == 0 && !file.exists());
		assertEquals(0, comm().getMultimediaQueueSize());
	}

	@Test
	public void configDownloadStoresSettings() throws Exception {
		// A new process holds no device properties yet (the singleton outlives a test).
		java.lang.reflect.Field loaded = app.resources.DeviceProperties.class.getDeclaredField("instance");
		loaded.setAccessible(true);
		loaded.set(null, null);
		// The element is added before login, so it is already in the store when start-up downloads
		// settings. The lookups below find it by the name in N with the value in V.
		synchronized (bridge) {
			Element config = bridge.getStore().createElement("config");
			config.setAttribute("T", "1");
			config.setAttribute("N", "comm.test.setting");
			config.setAttribute("V", "42");
			bridge.getStore().getDocumentElement().appendChild(config);
		}
		loginToHome();
		waitFor("device settings stored", () -> db().findByKey(DeviceSetting.SCHEMA, "comm.test.setting") != null);
		assertEquals("42", db().findByKey(DeviceSetting.SCHEMA, "comm.test.setting").getString("VALUE"));
		// This key is not added by the test, so the download stored more than the one entry
		// appended above.
		assertEquals("30", db().findByKey(DeviceSetting.SCHEMA, "comm.freq.idle.period").getString("VALUE"));
		assertNotNull(UserSettings.getString("device.settings.sync.time"));
	}

	@Test
	public void deactivatedReplyReachesItsHandler() throws Exception {
		loginToHome();
		// The lock keeps the bridge's thread from reading the device element while it is being
		// changed.
		synchronized (bridge) {
			((Element) bridge.getStore().getElementsByTagName("device").item(0)).setAttribute("_deactivated", "1");
		}
		comm().connectNow();
		waitFor("deactivation dialog", () -> dialogTexts().contains("This device has been deactivated."));
		// No message stays queued after the deactivated reply.
		assertEquals(0, comm().getMessageQueueSize());
	}

	@Test
	public void refusedLoginReachesItsHandler() throws Exception {
		loginToHome();
		// Queues a login that the reply refuses, so the handler for a refused login runs.
		comm().queueTask(new LoginTask("9999", false));
		waitFor("forced login dialog", () -> dialogTexts().contains("Please log in again."));
		// The session user is cleared, so the next start asks for a PIN.
		assertFalse(ApplicationController.getInstance().getSession().isActive());
		assertEquals(0, comm().getMessageQueueSize());
	}
}
