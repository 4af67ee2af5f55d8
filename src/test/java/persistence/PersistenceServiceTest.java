/*
 * Exercises the PersistenceService that AppTestBase starts, using only its public calls. It covers
 * table checks, keyed insert, replace and delete, and change notifications with and without a
 * thread scope. It also covers Condition filtering by numeric operator code and the schema upgrade
 * that runs on start. Every test reaches the service through db(), so all of them work on the one
 * database the base class opened. The upgrade test stops the service, rewrites the stored version
 * with the platform SQLite API and starts the service again to drive that path.
 */
package persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.activation.UserSetting;
import app.config.DeviceSetting;
import app.di.ServiceManager;
import app.gps.GpsFix;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The local database as the app joins it: AppTestBase sets SqlCipherPersistenceProvider as the
 * polling config and starts the PersistenceService, as BackgroundService.initModules does.
 */
public class PersistenceServiceTest extends AppTestBase {

	/**
	 * The service comes from the ServiceManager singleton that AppTestBase filled, so every call
	 * here works on the same open database.
	 */
	private PersistenceService db() {
		return ServiceManager.getInstance().getPollingService();
	}

	/**
	 * Builds an unsaved GpsFix row with only the four columns the condition test filters on; the
	 * time is given in milliseconds and stored as a Date.
	 */
	private static Record fix(long time, int status, double latitude, String message) {
		Record fix = GpsFix.schema.createEntity();
		fix.setObject("TIME_STAMP", new Date(time));
		fix.setInt("STATUS_CODE", status);
		fix.setDouble("LATITUDE", latitude);
		fix.setObject("STATUS_MESSAGE", message);
		return fix;
	}

	@Test
	public void opensCreatesSavesFindsAndDeletes() {
		PersistenceService db = db();
		assertTrue(db.isActive());
		// TABLES is walked as raw keys, hence the cast; every table the driver declares must exist
		// and be valid after start.
		for (Object name : PersistenceDriver.TABLES.keySet()) {
			assertTrue("table " + name, db.isTableValid((String) name));
		}
		// A one-element array so the lambda can count notifications.
		final int[] changes = { 0 };
		db.setListener(() -> changes[0]++);

		db.insertRecord(new DeviceSetting("comm.freq.idle.period", "30"));
		db.insertRecord(new DeviceSetting("device.poi", "1"));
		// Saving under a stored key replaces the row.
		db.insertRecord(new DeviceSetting("device.poi", "0"));
		// Three inserts give three notifications, so the replacing insert notifies too.
		assertEquals(3, changes[0]);
		// Two rows, not three, because the second "device.poi" replaced the first.
		assertEquals(2, db.count(DeviceSetting.SCHEMA));
		assertEquals("0", db.findByKey(DeviceSetting.SCHEMA, "device.poi").getString("VALUE"));
		// Operator 1 is equality: only "comm.freq.idle.period" holds "30".
		assertEquals(1, db.queryAll(DeviceSetting.SCHEMA, new Condition("VALUE", 1, "30")).size());

		// put(type, key) and update(record) delete the row.
		db.deleteByKey(DeviceSetting.SCHEMA, "device.poi");
		assertNull(db.findByKey(DeviceSetting.SCHEMA, "device.poi"));
		// Deletion goes by the record's key alone: the value "ignored" differs from the stored
		// "30" and the row still goes, as the zero count below shows.
		db.delete(new DeviceSetting("comm.freq.idle.period", "ignored"));
		assertEquals(0, db.count(DeviceSetting.SCHEMA));

		// Inside a thread scope the listener hears of the writes once, when the scope ends.
		changes[0] = 0;
		// From this call until endThreadScope the test expects the writes to raise no
		// notification, and then exactly one.
		db.setThreadFlag(false);
		db.insertRecord(new DeviceSetting("a", "1"));
		db.insertRecord(new DeviceSetting("b", "2"));
		assertEquals(0, changes[0]);
		db.endThreadScope();
		assertEquals(1, changes[0]);

		// A clear that keeps the settings empties every other table.
		UserSettings.saveSetting(new UserSetting("kept", "1"));
		// The UserSetting saved just before must survive, while the DeviceSetting rows "a" and "b"
		// must be gone.
		db.clear(false, false);
		assertEquals(0, db.count(DeviceSetting.SCHEMA));
		assertNotNull(db.findByKey(UserSetting.DESCRIPTOR, "kept"));
	}

	@Test
	public void conditionsFilterStoredRecordsByAllOperators() {
		PersistenceService db = db();
		db.insertRecord(fix(1000, 9, 1.5, "10"));
		db.insertRecord(fix(2000, 10, 2.5, "9"));
		db.insertRecord(fix(3000, 11, 3.5, "b"));
		ObjectType t = GpsFix.schema;

		// With codes 9, 10 and 11 checked against 10, the expected counts make operators 1 to 6
		// equal (1), not equal (2), greater (1), greater or equal (2), less (1) and less or equal
		// (2).
		assertEquals(1, db.queryAll(t, new Condition("STATUS_CODE", 1, Integer.valueOf(10))).size());
		assertEquals(2, db.count(t, new Condition("STATUS_CODE", 2, Integer.valueOf(10))));
		assertEquals(1, db.count(t, new Condition("STATUS_CODE", 3, Integer.valueOf(10))));
		assertEquals(2, db.count(t, new Condition("STATUS_CODE", 4, Integer.valueOf(10))));
		assertEquals(1, db.count(t, new Condition("STATUS_CODE", 5, Integer.valueOf(10))));
		assertEquals(2, db.count(t, new Condition("STATUS_CODE", 6, Integer.valueOf(10))));
		// A double on either side compares as double, a string as text ("10" < "9").
		assertEquals(2, db.count(t, new Condition("LATITUDE", 3, Double.valueOf(2.0))));
		// Latitudes 1.5, 2.5 and 3.5: above 2.0 gives two, and below the Integer 2 gives only 1.5,
		// so the int is compared as a double.
		assertEquals(1, db.count(t, new Condition("LATITUDE", 5, Integer.valueOf(2))));
		// As text, "9" and "b" both sort after "10", which gives two.
		assertEquals(2, db.count(t, new Condition("STATUS_MESSAGE", 3, "10")));
		app.collect.SortableList below = db.queryAll(t, new Condition("STATUS_MESSAGE", 5, "9"));
		assertEquals(1, below.size());
		assertEquals("10", ((Record) below.get(0)).getString("STATUS_MESSAGE"));

		// and (7) / or (8) over nested conditions.
		Condition lowOrHigh = new Condition(new Condition("STATUS_CODE", 5, Integer.valueOf(10)), 8,
				new Condition("STATUS_CODE", 3, Integer.valueOf(10)));
		// Codes below 10 or above 10 match 9 and 11.
		assertEquals(2, db.count(t, lowOrHigh));
		// Of those two, only the record with message "b" (code 11) passes the and.
		assertEquals(1, db.count(t, new Condition(lowOrHigh, 7, new Condition("STATUS_MESSAGE", 1, "b"))));
		// No record has code 9 and code 11 at once.
		assertEquals(0, db.count(t, new Condition(new Condition("STATUS_CODE", 1, Integer.valueOf(9)), 7,
				new Condition("STATUS_CODE", 1, Integer.valueOf(11)))));

		// A key the record lacks equals nothing and differs from everything; unknown operators never match.
		Record setting = new UserSetting("k", "v");
		assertFalse(new Condition("MISSING_KEY", 1, "v").matches(setting));
		assertTrue(new Condition("MISSING_KEY", 2, "v").matches(setting));
		// A null argument matches no stored value, even under equality.
		assertFalse(new Condition("VALUE", 1, null).matches(setting));
		// Codes 9 and 0 lie outside 1 to 8 and match nothing.
		assertFalse(new Condition("VALUE", 9, "v").matches(setting));
		assertFalse(new Condition("VALUE", 0, "v").matches(setting));
	}

	@Test
	public void upgradeKeepsTheKeptTablesAndDropsTheRest() {
		Context context = RuntimeEnvironment.getApplication();
		PersistenceService db = db();
		// Runs the upgrade from a version at or above 8 and then from one below it; the rows are
		// inserted again on each pass because the previous upgrade dropped some of them.
		for (int oldVersion : new int[] { 20, 5 }) {
			db.insertRecord(new UserSetting("kept.setting", "1"));
			db.insertRecord(new UserSetting("lastJobSyncDatetime", "20200101000000000"));
			db.insertRecord(new DeviceSetting("dropped", "1"));
			db.insertRecord(fix(1000, 0, 1.0, "fix"));
			// The service is stopped before the file is opened directly. Flags 0 opens it
			// read-write, and setVersion lowers the stored schema version, so start() finds an
			// older database and upgrades it.
			db.stop();
			SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("streetsmart").getPath(), null, 0);
			raw.setVersion(oldVersion);
			raw.close();
			db.start();

			assertEquals("1", db.findByKey(UserSetting.DESCRIPTOR, "kept.setting").getString("VALUE"));
			// Sync times are dropped so the next sync is a full one.
			assertNull(db.findByKey(UserSetting.DESCRIPTOR, "lastJobSyncDatetime"));
			assertEquals(0, db.count(DeviceSetting.SCHEMA));
			// The dropped table is created again empty, not left missing.
			assertTrue(db.isTableValid(DeviceSetting.SCHEMA.name));
			// The GPS table is kept from version 8 on.
			assertEquals(oldVersion >= 8 ? 1 : 0, db.count(GpsFix.schema));
			// The upgrade stores the version it came from, and the current version 24, as user
			// settings.
			assertEquals(oldVersion, db.findByKey(UserSetting.DESCRIPTOR, "XORA_DB_VERSION_OLD").getInt("VALUE"));
			assertEquals(24, db.findByKey(UserSetting.DESCRIPTOR, "XORA_DB_VERSION").getInt("VALUE"));
			// Clears the kept fix so that the next pass counts only its own row.
			db.deleteAll(GpsFix.schema);
		}
	}
}
