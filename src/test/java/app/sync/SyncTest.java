/*
 * Checks the recurring sync after login. addToStore puts new records into the bridge's store,
 * stamped as changed after the previous sync. A forced connection then pulls them in, and find
 * reads the app's database by type and id. The test checks both the added records and the deletion
 * list the server sends with them.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.di.ServiceManager;
import app.job.Job;
import app.message.Message;
import app.util.DateUtil;
import com.brasatix.device.AppTestBase;

import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Element;

/** A sync (MDM2005 -> MDM57) as CommunicationService runs it once the user is logged in. */
public class SyncTest extends AppTestBase {

	/** Adds a record to the stand-in's store, changed a minute from now so the next sync sends it. */
	static Element addToStore(Object bridgeLock, Element parent, String tag, String... attrs) {
		// The element is built and attached while holding the lock the caller passes; the test
		// passes the bridge itself.
		synchronized (bridgeLock) {
			Element e = parent.getOwnerDocument().createElement(tag);
			// Attributes come in name/value pairs; a trailing name without a value is dropped,
			// because i + 1 must still be an index.
			for (int i = 0; i + 1 < attrs.length; i += 2) {
				e.setAttribute(attrs[i], attrs[i + 1]);
			}
			e.setAttribute("_mod", DateUtil.formatCompactGmt(new Date(System.currentTimeMillis() + 60000)));
			parent.appendChild(e);
			return e;
		}
	}

	private static Object find(persistence.ObjectType type, int id) {
		return ServiceManager.getInstance().getPollingService().findByKey(type, Integer.valueOf(id));
	}

	@Test
	public void syncPullsStoredRecordsAndAppliesDeletions() throws Exception {
		loginToHome();
		// The first sync brought the store's jobs and messages into the database.
		waitFor("jobs of the first sync", () -> find(Job.JOB_TABLE, 1001) != null && find(Job.JOB_TABLE, 1002) != null);
		assertNotNull(find(Message.TYPE, 3001));

		Element root = bridge.getStore().getDocumentElement();
		Element records = (Element) root.getElementsByTagName("sync").item(0);
		Element job = addToStore(bridge, records, "J", "D", "1003|JOB-1003|Fence repair|1|Normal|1735812000000||30", "A", "N",
				"EF", "0", "SOID", "11", "JDESC", "", "IP", "0", "FA", "0", "UCE", "0");
		addToStore(bridge, job, "AC", "ID", "206", "N", "Done", "AS", "", "SN", "1", "RP", "0", "RQ", "1", "TO", "3", "C", "0");
		addToStore(bridge, records, "M", "D", "3003|0|Dispatch|1735729200000|Update|Fence job added.");
		// A deleted entry at the root names the DJ list and id 1001, so the second sync must
		// remove that job while keeping 1002.
		addToStore(bridge, root, "deleted", "list", "DJ", "id", "1001");

		// The second sync is started directly; the wait below checks both the added job and the
		// deleted one.
		ServiceManager.getInstance().getGpsService().connectNow();
		waitFor("second sync applied", () -> find(Job.JOB_TABLE, 1003) != null && find(Job.JOB_TABLE, 1001) == null);
		assertNotNull(find(Job.JOB_TABLE, 1002));
		assertNotNull(find(Message.TYPE, 3003));
		// The name is the third field of the pipe-separated D value given to the new job.
		assertEquals("Fence repair", ((Job) find(Job.JOB_TABLE, 1003)).getString("NAME"));
	}
}
