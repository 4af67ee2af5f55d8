/*
 * Checks how CommTask replies are parsed and how queued tasks survive serialization. read feeds a
 * reply string to a task's readBody as if it came off the connection. failure runs a
 * DownloadConfigTask, which expects MDM2018, over a bad reply and returns the IOException it
 * raises. The second test round-trips tasks through serialize and PersistableCommTask.create and
 * checks the restored body.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.comm.DispatchMessage;
import app.config.DeviceSetting;
import app.di.ServiceManager;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/** The reply rules every CommTask applies (parseResponse) and the restore of queued tasks. */
public class CommTaskTest extends AppTestBase {

	private static void read(CommTask task, String reply) throws IOException {
		// The replies here hold only ASCII, so US-ASCII bytes carry them unchanged.
		task.readBody(new ByteArrayInputStream(reply.getBytes(StandardCharsets.US_ASCII)));
	}

	/** The exception the reply raises in a config download (expects MDM2018). */
	private static IOException failure(String reply) {
		try {
			read(new DownloadConfigTask((short) 1), reply);
		} catch (IOException e) {
			return e;
		}
		// fail throws an AssertionError, so the null return below is never reached.
		fail("no error for " + reply);
		return null;
	}

	@Test
	public void repliesOtherThanTheExpectedTagBecomeErrors() throws Exception {
		read(new DownloadConfigTask((short) 1), "<?xml version='1.0'?>\n<ETMDMP V='2.0.1'><MDM2018 S='1' DTM='20250101000000000'>"
				+ "<P N='comm.freq.idle.period' V='45'/></MDM2018></ETMDMP>");
		// A good MDM2018 stores each P element's V under its N as a device setting, and its DTM
		// becomes the settings sync time.
		assertEquals("45", ServiceManager.getInstance().getPollingService().findByKey(DeviceSetting.SCHEMA, "comm.freq.idle.period").getString("VALUE"));
		assertEquals("20250101000000000", UserSettings.getString("device.settings.sync.time"));

		ErrorResponseException e = (ErrorResponseException) failure(
				"<ETMDMP V='2.0.1'><MDM51 N='deactivation.title' ERR='This device is not active' ERRCODE='1'/></ETMDMP>");
		// The reply's tag becomes the response type, ERRCODE becomes the error code and ERR
		// becomes the description.
		assertEquals("MDM51", e.getResponseType());
		assertEquals("1", e.getErrorCode());
		assertEquals("This device is not active", e.getDescription());
		// Without an error code (or an empty one) the code is -1; a title alone is an error too.
		assertEquals("-1", ((ErrorResponseException) failure("<ETMDMP><MDM2 ERR='Refused'/></ETMDMP>")).getErrorCode());
		assertEquals("-1", ((ErrorResponseException) failure("<ETMDMP><MDM2 N='t' ERRCODE=''/></ETMDMP>")).getErrorCode());
		assertEquals("MDM0", ((ErrorResponseException) failure("<ETMDMP><MDM0 N='Unknown request'/></ETMDMP>")).getResponseType());
		// Another reply type without ERR or N is unexpected.
		e = (ErrorResponseException) failure("<ETMDMP><MDM57 DTM='1'/></ETMDMP>");
		assertEquals("MDM57", e.getResponseType());
		// The message names the tag the task was waiting for.
		assertTrue(e.getDescription(), e.getDescription().contains("Expecting: MDM2018"));

		// No element at all, or none named ETMDMP, is no reply.
		assertEquals("Received empty response message", failure("").getMessage());
		assertEquals("Received invalid message", failure("<HTML><BODY/></HTML>").getMessage());
	}

	@Test
	public void queuedTasksAreRestoredAsTheirKind() throws Exception {
		// Started without logging in, the app stops at activation, which is enough for tasks to be
		// built.
		launch(null);
		waitForScreen(app.activation.ActivationView.class);
		PersistableCommTask[] queued = { new SubmitEventTask(new Date(), 40, null), new DownloadConfigTask((short) 2) };
		// Each body fragment belongs to the task at the same index: 40 for the event task and 2
		// for the config task.
		String[] bodies = { "WATID='40'", "T='2'" };
		for (int i = 0; i < queued.length; i++) {
			DispatchMessage stored = queued[i].serialize();
			PersistableCommTask restored = PersistableCommTask.create(stored);
			// create must pick the same subclass from the stored message, not just a generic task.
			assertEquals(queued[i].getClass(), restored.getClass());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			restored.writeBody(out);
			assertTrue(out.toString(), out.toString().contains(bodies[i]));
		}
		assertEquals(app.trip.EditTripTask.class, PersistableCommTask.create(new app.trip.EditTripTask("Edit trip", null).serialize()).getClass());
	}
}
