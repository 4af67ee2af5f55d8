/*
 * Stores typed records in an encrypted SQLite database through SQLCipher. Each ObjectType maps to
 * a table whose columns follow the type's Column list. One switch on the column type code drives
 * writing (insert, saveAll), reading (readRecord, queryRaw) and declaring columns
 * (buildCreateTable). prepareUpgrade must run before the query and write methods, since they use
 * the database it opens: it loads the native libraries, moves a legacy unencrypted file into an
 * encrypted one, opens the database through DatabaseHelper, whose onCreate or onUpgrade builds or
 * migrates the tables, and then re-saves form draft fields. Reads walk a cursor, build each Record
 * with readRecord and apply any Condition filter in Java rather than in SQL.
 */
package persistence;

import app.activation.UserSetting;
import app.collect.SortableList;
import app.comm.DispatchMessage;
import app.comm.GpsStitchData;
import app.forms.CascadeListDraftData;
import app.forms.FormDraft;
import app.forms.FormDraftFields;
import app.forms.MultiMediaMessage;
import app.gps.GpsFix;
import app.job.DeviceJobMetaData;
import app.timecard.TimecardHistory;
import app.trip.TripMetaData;
import app.util.ByteArrayDataInput;
import app.util.ByteArrayDataOutput;
import app.util.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.ffm.R;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SqlCipherPersistenceProvider extends PersistenceDriver {
	private static final Logger log = Logger.getLogger("Persistence");

	private Context context;
	/**
	 * Both handles are set by prepareUpgrade and closed by finishUpgrade, which also sets database
	 * back to null.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Holds the schema version seen by onUpgrade so that resaveDraftForms can act on it after the
	 * database is open; -1 means no upgrade ran, and resaveDraftForms puts it back to -1.
	 */
	private static int upgradeOldVersion = -1;
	
	public SqlCipherPersistenceProvider(Context context) {
		this.context = context;
	}

	static Logger getLog() {
		return log;
	}

	/**
	 * Called from DatabaseHelper.onUpgrade, which is static and has no provider instance to write
	 * to.
	 */
	static void setUpgradeOldVersion(int oldVersion){
		upgradeOldVersion =oldVersion;
	}

	
	/**
	 * Copies the legacy database into a new encrypted file and moves it into the new database's
	 * place. The copy is built in the cache directory first, so a failure part way never leaves a
	 * half-written file under the new name.
	 */
	private void encryptLegacyDatabase(Context c) throws IOException {
		File originalFile = c.getDatabasePath("xora");//Old DB
		File newDBFile = c.getDatabasePath("streetsmart");//New DB
	
		log.info("AndroidSQLPersistenceProvider", "Encrypting DB... newDBFile.exists(): " + newDBFile.exists()+ " originalFile.exists(): " + originalFile.exists());

		// Runs only when the new file is absent and the old one exists, so after one successful
		// move every later call does nothing.
		if (!newDBFile.exists() && originalFile.exists()) {
			File newFile = File.createTempFile("sqlcipherutils", "tmp", c.getCacheDir());
			SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "",	null, SQLiteDatabase.OPEN_READWRITE);
			// The temp file is attached under the key resource, and sqlcipher_export then copies
			// the legacy schema and data into it before it is detached.
			db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newFile.getAbsolutePath(),c.getString(R.string.xdbk)));
			db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
			db.rawExecSQL("DETACH DATABASE encrypted;");

			// The version is read before closing and written onto the encrypted copy.
			// DatabaseHelper then compares that number with its own and calls onUpgrade, not
			// onCreate, for the migrated data.
			int version = db.getVersion();
			db.close();

			db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(),c.getString(R.string.xdbk), null, SQLiteDatabase.OPEN_READWRITE);
			db.setVersion(version);
			db.close();

			// The old file is deleted only after the rename succeeds. If the rename fails, the old
			// file stays in place under its name.
			if (!newFile.renameTo(newDBFile)) {
				throw new IOException("Could not move encrypted database into place");
			}
			originalFile.delete();

			log.info("AndroidSQLPersistenceProvider", "DB Encrypted... ");
		}
	}

	@Override
	void clearStore(boolean clearAll) {
		// When clearAll is false, UserSetting keeps its rows and every other table is
		// emptied.
		for (ObjectType type : (Collection<ObjectType>) TABLES.values()) {
			String tableName = type.name;

			if (!clearAll && UserSetting.DESCRIPTOR.name.equals(tableName)) {
				// This table is only emptied when everything is cleared.
			} else{
				database.delete(tableName, null, null);
			}
		}
	}

	@Override
	int count(ObjectType type, Condition filter, int options) {
		// Counts in Java, not with SQL count, because the Condition can only be checked against a
		// built Record; every row of the table is read.
		int count = 0;

		String tableName = type.name;
		Cursor cursor = database.query(tableName, null, null, null, null, null, null);

		try {
			while (cursor.moveToNext()) {
				Record record = readRecord(type, cursor, options);
				if (filter == null || filter.matches(record)) {
					count++;
				}
			}
		} finally {
			cursor.close();
		}

		return count;
	}
	
	@Override
	void deleteByKey(ObjectType type, Object key) {
		String tableName = type.name;
		String where = type.keyColumn.name + "=?";

		// Guards the string concatenation so the message is only built when that log level is on.
		if (log.isLevelEnabled(2)) {
			log.debug("AndroidSQLPersistenceProvider", "Deleting " + key + " from " + tableName
					+ " with " + where);
		}
		// The key is bound as its toString() text against the type's key column.
		database.delete(tableName, where, new String[] { key.toString() });
	}

	@Override
	void delete(Record record) {
		String tableName = record.type.name;
		String where = record.type.keyColumn.name + "=?";

		if (log.isLevelEnabled(2)) {
			log.debug("AndroidSQLPersistenceProvider", "Deleting CO from " + tableName
					+ " with " + where);
		}

		// The row is found by the record's own primary key, so its other fields play no part.
		database.delete(tableName, where, new String[] { record.getPrimaryKey() });
	}

	@Override
	void deleteAll(ObjectType type) {
		if (log.isLevelEnabled(2)) {
			log.debug("AndroidSQLPersistenceProvider", "Deleting all from " + type.name);
		}

		database.delete(type.name, null, null);
	}
	
	@Override
	boolean hasTable(String table) {

		database.execSQL(table);
		return true;
	}
	
	@Override
	SortableList queryFiltered(ObjectType type, String selection,
			Condition filter, int options) {
		SortableList records = new SortableList();

		// selection is a raw WHERE clause with no bound arguments; the Condition filter then
		// narrows the rows further in Java.
		Cursor cursor = database.query(type.name, null, selection, null, null, null,
				null);
		try {
			while (cursor.moveToNext()) {				
				Record record = readRecord(type, cursor, options);
				if (filter == null || filter.matches(record)) {					
					records.add(record);
				}
			}
		} finally {
			cursor.close();
		}

		return  records;
	}

	@Override
	SortableList queryPaged(ObjectType type, Condition filter,
			int pageSize, int options) {
		// Defaults to descending order on the key column.
		return queryPagedSorted(type, filter, pageSize, options, "desc");
	}

	@Override
	SortableList queryPagedSorted(ObjectType type, Condition filter, int pageSize,
			int options, String sortOrder) {
		SortableList records = new SortableList();

		String tableName = type.name;
		String sortColumn = type.keyColumn.name;

		String sortOption = sortColumn + " " + sortOrder;

		Cursor cursor = database.query(tableName, null, null, null, null, null,
				sortOption);
		try {
			// pageSize counts matches, not rows read, and 0 means no limit. For example, with
			// pageSize 10 over 30 rows of which 5 match, every row is read and 5 records come
			// back.
			while (cursor.moveToNext() && (records.size() < pageSize || pageSize==0)) {
				Record record = readRecord(type, cursor, options);

				if (filter == null || filter.matches(record)) {
					records.add(record);
				}
			}
		} finally {
			cursor.close();
		}

		return records;
	}
	
	@Override
	SortableList queryPagedSortedBy(ObjectType type, Condition filter,
			int pageSize, int options, String sortBy, String sortOrder) {
		SortableList records = new SortableList();

		// sortBy and sortOrder are put straight into the ORDER BY text, so they must be valid SQL.
		String sortOption = sortBy + " " + sortOrder;
		Cursor cursor = database.query(type.name, null, null, null, null, null,
				sortOption);
		try {
			while (cursor.moveToNext() && (records.size() < pageSize || pageSize==0)) {
				Record record = readRecord(type, cursor, options);

				if (filter == null || filter.matches(record)) {
					records.add(record);
				}
			}
		} finally {
			cursor.close();
		}

		return records;
	}

	@Override
	SortableList queryByKey(ObjectType type, String filter) {
		SortableList records = new SortableList();

		// filter is a complete SQL statement here; each result row goes through readRecord with no
		// Condition applied.
		Cursor cursor = database.rawQuery(filter, null);
		try {
			while (cursor.moveToNext()) {
				Record record = readRecord(type, cursor, 24);
				records.add(record);
			}
		} finally {
			cursor.close();
		}

		return records;
	}

	@Override
	boolean isValidKey(String validKeyString) {
		String query = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
		// Returns true when sqlite_master lists a table of that exact name.
		return DatabaseUtils.longForQuery(database, query, new String[] { validKeyString }) != 0L;
	}
	
	@Override
	Record find(ObjectType type, Object key, int options) {
		String tableName = type.name;
		String where = type.keyColumn.name + "=?";

		if (log.isLevelEnabled(2)) {
			log.debug("AndroidSQLPersistenceProvider", "Reading from " + tableName + " with " + where);
		}
		
		Cursor cursor = database.query(tableName, null, where, new String[] { key.toString() },null, null, null);

		try {
			// Only the first matching row is read; with no match the method returns null.
			boolean found = cursor.moveToFirst();

			if (!found) {
				return null;
			}

			Record co = readRecord(type, cursor, options);

			return co;
		} finally {
			cursor.close();
		}
	}
	
	@Override
	void saveAll(ObjectType type, SortableList cos) {
		try
		{
			// Every row is inserted inside one transaction; the finally block ends it, and the
			// rows are kept only if setTransactionSuccessful was reached.
			database.beginTransaction();
			
			String tableName	= type.name;
			
			// InsertHelper takes its column indexes from the table, so each Column is looked up by
			// name, not by its position in the list.
			DatabaseUtils.InsertHelper helper	= new DatabaseUtils.InsertHelper(database, tableName);
			Column[] columns	= type.getColumns();

			for (int j=0; j<cos.size(); j++)
			{
				// Each record starts a fresh insert; a column whose type code matches no case
				// below gets no value bound for that row.
				helper.prepareForInsert();

				Record co	= (Record)cos.get(j);
				for(int i= 0; i<columns.length; i++)
				{
					Column column	= columns[i];
					int index		= helper.getColumnIndex(column.name);
				
					switch (column.type)
					{
						case 2:{
							int val	= co.getInt(column.name);
							helper.bind(index, val);
							break;
						}
						case 6:{
							boolean val	= co.getBoolean(column.name);
							helper.bind(index, val);
							break;
						}
						case 4:{
							float val	= co.getFloat(column.name);
							helper.bind(index, val);
							break;
						}
						case 3:{
							double val	= co.getDouble(column.name);
							helper.bind(index, val);
							break;
						}
						case 7:{
							String val	= co.getString(column.name);
							helper.bind(index, val);
							break;
						}
						case 1:{
							long val	= co.getLong(column.name);
							helper.bind(index, val);
							break;
						}
						// Dates are stored as epoch milliseconds, and a null Date becomes SQL NULL
						// instead of zero.
						case 5:{
							Date date	= co.getDate(column.name);
							if (date == null) {
								helper.bindNull(index);
							} else {
								helper.bind(index, date.getTime());
							}
							break;
						}
						case 8:
						case 9:
						case 10:
						case 11:{
							// Types 8 to 11 are serialized by Record.writeValue into one byte
							// array and stored as a blob; readRecord reverses this with
							// Record.readValue.
							ByteArrayDataOutput output	= new ByteArrayDataOutput();
							Record.writeValue(co.getObject(column.name), output);
							
							helper.bind(index, output.toByteArray2());
							
							break;
						}
					}
				 	
				}
					
				// The helper is closed only when the loop finishes; an exception skips both the
				// close and setTransactionSuccessful.
				helper.execute();
			}
			
			helper.close();
			database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			log.errorWithThrowable("AndroidSQLPersistenceProvider", "Error in saving bulk data", e);
			
			// The cause is logged here, and the exception thrown carries only a message.
			throw new PersistenceException("Error in saving bulk data");
		}
		finally
		{
			database.endTransaction();
		}
	}

	
	@Override
	int insert(Record record) {
		ContentValues values = new ContentValues();
		try {
			Column[] columns = record.type.getColumns();

			// Build up a content values object

			for (Column c : columns) {
				switch (c.type) {
				case 2:
					values.put(c.name, Integer.valueOf(record.getInt(c.name)));
					break;
				case 6:
					values.put(c.name, Boolean.valueOf(record.getBoolean(c.name)));
					break;
				case 4:
					values.put(c.name, Float.valueOf(record.getFloat(c.name)));
					break;
				case 3:
					values.put(c.name, Double.valueOf(record.getDouble(c.name)));
					break;
				case 7:
					values.put(c.name, record.getString(c.name));
					break;
				// A null Date is put as null, matching what saveAll binds.
				case 5:
					Date date = record.getDate(c.name);
					values.put(c.name, date == null ? null : Long.valueOf(date.getTime()));
					break;
				case 1:
					values.put(c.name, Long.valueOf(record.getLong(c.name)));
					break;
				// Blob columns use the same writeValue encoding as saveAll, so rows written by
				// either method read back the same way.
				case 8:
				case 9:
				case 10:
				case 11:
					ByteArrayDataOutput output = new ByteArrayDataOutput();

					Object value = record.getObject(c.name);
					Record.writeValue(value, output);

					values.put(c.name, output.toByteArray2());
					break;
				}

			}
		} catch (IOException e) {
			throw new PersistenceException("Error saving data!", e);
		}

		// Check for existence

		String tableName = record.type.name;
		String where = record.type.keyColumn.name + "=?";

		net.sqlcipher.Cursor cursor = null;

		try {
			// Works as an upsert: a lookup by primary key decides between update and insert.
			cursor = database.query(tableName, null, where,
					new String[] { record.getPrimaryKey() }, null, null, null);
			boolean exists = cursor.moveToFirst();

			if (exists) {
				if (log.isLevelEnabled(2)) {
					log.debug("AndroidSQLPersistenceProvider", "Updating CO from " + tableName
							+ " with " + where + " and values " + values);
				}

				database.update(tableName, values, where,
						new String[] { record.getPrimaryKey() });
				// Returns 2 when an existing row was updated and 1 when a new row was inserted.
				return 2;
			} else {
				if (log.isLevelEnabled(2)) {
					log.debug("AndroidSQLPersistenceProvider", "Inserting CO into " + tableName
							+ " with values " + values);
				}

				database.insert(tableName, null, values);
				return 1;

			}
		} catch (Exception e) {
			throw new PersistenceException("Error Fetching data!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	SortableList queryRaw(String sql, byte type) {
		SortableList results = new SortableList();

		net.sqlcipher.Cursor cursor = database.rawQuery(sql, null);

		try {
			while (cursor.moveToNext()) {

				Object value = null;

				// Only column 0 of each row is read, and a row whose first column is NULL is
				// skipped.
				if (cursor.isNull(0)) {
					continue;
				}

				// type is the caller's code for column 0 and uses the same numbering as
				// Column.type; an unknown code skips the row through the default branch.
				switch (type) {
				case 2:
					value = cursor.getInt(0);
					break;
				case 6:
					value = new Boolean(cursor.getInt(0) != 0);
					break;
				case 4:
					value = cursor.getFloat(0);
					break;
				case 3:
					value = cursor.getDouble(0);
					break;
				case 7:
					value = cursor.getString(0);
					break;
				case 1:
					value = cursor.getLong(0);
					break;
				case 5:
					// Turns stored epoch milliseconds back into a Date, the reverse of how dates
					// are written.
					value = new Date(cursor.getLong(0));
					break;
				case 8:
				case 9:
				case 10:
				case 11:
					byte[] blob = cursor.getBlob(0);
					ByteArrayDataInput input = new ByteArrayDataInput(blob);

					Object buffer = Record.readValue(input, 24);
					value = buffer;
					break;
				default:
					continue;
				}

				// Don't add a null value to the set.
				results.add(value);
			}

		} catch (Exception e) {
			throw new PersistenceException("Error reading from database", e);
		} finally {
			cursor.close();
		}

		return results;
	}

	@Override
	public void prepareUpgrade() {
		// The SQLCipher native libraries must be loaded before any database call, including the
		// legacy encryption below.
		SQLiteDatabase.loadLibs(context);

		try {
			// Runs before the helper opens the database, so the helper finds the migrated
			// encrypted file in place.
			encryptLegacyDatabase(context);
		} catch (IOException e) {
			log.errorWithThrowable("AndroidSQLPersistenceProvider", "Error encrypting database", e);
			throw new PersistenceException("Error encrypting database", e);
		}

		dbHelper = new DatabaseHelper(context);
		// Opening the database runs onCreate or onUpgrade when needed; onUpgrade sets
		// upgradeOldVersion, which the next step reads.
		database = dbHelper.getWritableDatabase(context.getString(R.string.xdbk));

		// Must come after the database is open, since it reads and writes through it.
		resaveDraftForms();
	}

	@Override
	public void finishUpgrade() {
		if (dbHelper != null) {
			dbHelper.close();
		}

		if (database != null) {
			database.close();
		}

		database = null;
	}

	protected Record readRecord(ObjectType type, Cursor cursor, int options) {
		Record record = type.createEntity();

		try {
			// The columns come from getColumnsFor(options), and each is read at the same cursor
			// index. The cursor's column order must therefore match that list; the queries here
			// select all columns.
			Column[] columns = type.getColumnsFor(options);

			for (int index=0; index<columns.length; index++) {
				Column column	= columns[index];

				// A NULL cell leaves the field unset on the new Record instead of storing a
				// default.
				if (cursor.isNull(index)) {
					continue;
				}

				switch (column.type) {
					case 5:{
						Date date	= new Date(cursor.getLong(index));
						
						record.setObject(column.name, date);
						
						break;
					}
					case 3:{
						double val	= cursor.getDouble(index);
						
						record.setDouble(column.name, val);
						
						break;
					}
					case 4:{
						// Floats are read as doubles and narrowed; ints are read as longs and
						// narrowed with intValue, so stored values outside the int range wrap.
						float val	= Double.valueOf(cursor.getDouble(index)).floatValue();
						
						record.setFloat(column.name, val);
						
						break;
					}
					case 2:{
						int val	= Long.valueOf(cursor.getLong(index)).intValue();
						
						record.setInt(column.name, val);
						
						break;
					}
					case 6:{
						// Any non-zero integer reads back as true.
						boolean val	= cursor.getInt(index)!=0;
						
						record.setBoolean(column.name, val);
						
						break;
					}
					case 1:{
						long val	= cursor.getLong(index);
						
						record.setLong(column.name,val);
						
						break;
					}
					case 7:{
						String val	= cursor.getString(index);
						
						record.setObject(column.name, val);
						
						break;
					}
					case 8:
					case 9:
					case 10:
					case 11:{
						byte[] blob	= cursor.getBlob(index);
						ByteArrayDataInput input	= new ByteArrayDataInput(blob);
						
						// options is passed on to Record.readValue so nested values are decoded
						// under the same options.
						Object buffer	= Record.readValue(input, options);
						
						record.setObject(column.name, buffer);
						
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new PersistenceException("Error reading from database", e);
		}
		return record;
	}

	/**
	 * Opens the database under the file name "streetsmart" at schema version 24, building tables
	 * from the TABLES registry.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, "streetsmart", null, 24);
		}

		private String buildCreateTable(ObjectType type)
		{
			StringBuilder builder	= new StringBuilder();
			
			// Builds the create statement from the Column list. For example, a key column id of
			// type 7 and a column n of type 2 give "create table if not exists T (id TEXT PRIMARY
			// KEY, n NUMERIC);".
			builder.append("create table if not exists ").append(type.name).append(" (");

			Column[] columns	= type.getColumns();
			for(Column column : columns)
			{
				builder.append(column.name);
				
				// Blob types 8 to 11 match no case here, so those columns are declared with no
				// type name.
				switch (column.type)
				{
					case 2:
					case 1:{
							builder.append(" NUMERIC");
							
							break;
					}
					case 4:
					case 3:{
							builder.append(" REAL");
						
							break;
					}
					case 6:
					case 5:{
							builder.append(" INTEGER");
						
							break;
					}
					case 7:{
							builder.append(" TEXT");
						
							break;
						}
				}
				
				// The key column is found by reference, and only that one is marked PRIMARY KEY.
				if (column==type.keyColumn)
				{
					builder.append(" PRIMARY KEY");
				}

				// Separators go after every column except the last, found by reference against the
				// final array entry.
				if (column!=columns[columns.length-1])
				{
					builder.append(", ");
				}
			}

			builder.append(");");
			log.debug("AndroidSQLPersistenceProvider", "About to execute query : " + builder.toString());
			
			return builder.toString();
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
			// Creates one table for each registered ObjectType; "if not exists" lets the same
			// statement be run again in onUpgrade.
			for(ObjectType type : (Collection<ObjectType>) TABLES.values())
			{
				String q	= buildCreateTable(type);
				database.execSQL(q);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
			// Records the old version before any tables change, so resaveDraftForms can act on it
			// once the database is open.
			SqlCipherPersistenceProvider.setUpgradeOldVersion(oldVersion);

			log.info("AndroidSQLPersistenceProvider", "Upgrading DB " + "oldVersion = " + oldVersion +", newVersion = " + newVersion);

			for (ObjectType type : (Collection<ObjectType>) TABLES.values()) {
				String tableName = type.name;

				// Listed tables keep their data. The GPS table is kept only from version 8 up. The
				// trip table is kept only when upgrading from 10 or 11 and it holds rows. Every
				// other table is dropped. For example, from version 9 GPS data stays and the trip
				// table is dropped; from 12 the trip table is also dropped.
				if (DispatchMessage.descriptor.name.equals(tableName)
						|| UserSetting.DESCRIPTOR.name.equals(tableName)
						|| DeviceJobMetaData.DESCRIPTOR.name.equals(tableName)
						|| MultiMediaMessage.descriptor.name.equals(tableName)
						|| GpsStitchData.descriptor.name.equals(tableName) 
						|| TimecardHistory.TABLE.name.equals(tableName)
						|| TripMetaData.schema.name.equals(tableName) 
						|| FormDraft.descriptor.name.equals(tableName) 
						|| FormDraftFields.descriptor.name.equals(tableName) 
						|| CascadeListDraftData.descriptor.name.equals(tableName)) {
					
					// These 10 tables are never dropped on upgrade.
					log.debug("AndroidSQLPersistenceProvider", "GOt the table continuing  : " + tableName);
				} else if (GpsFix.schema.name.equals(tableName) && oldVersion >= 8) {
					// The GPS table is kept when upgrading from version 8 or later.
				} else if (MileageTrip.tripTable.name.equals(tableName)
						&& oldVersion >= 10 && oldVersion < 12	) {

					//Checking if Trip Table Exists.
					Cursor cursor = database.query(MileageTrip.tripTable.name, null, null, null,
							null, null, MileageTrip.tripTable.keyColumn.name);
					// The cursor is only used to check for rows; an empty trip table is dropped.
					if (cursor.getCount() > 0) {
						// Continue if this table contains any data.
						log.debug("AndroidSQLPersistenceProvider", "Trip Table has data. Continuing  : " + tableName);
					} else {
						log.debug("AndroidSQLPersistenceProvider", "Deleting table : " + tableName);
						database.execSQL("drop table if exists " + tableName + ";");
					}
				}	else {
					log.debug("AndroidSQLPersistenceProvider", "Deleting table : " + tableName);
					database.execSQL("drop table if exists " + tableName + ";");
				}
				  
			}

			// Clears the sync timestamps and stored version entries in UserSetting, so later syncs
			// start from nothing and the version rows below are not duplicated.
			ObjectType type	= UserSetting.DESCRIPTOR;

			String tableName	= type.name;
			String where		= type.keyColumn.name + "=?";
			
			String[] KEY_NAMES	= 
			{ 
				"lastFormSyncDatetime", 
				"lastJobSyncDatetime", 
				"lastJobTypeSyncDatetime",
				"lastMessageSyncDatetime",
				"lastPreferenceSyncDatetime", 
				"lastSyncDatetime", 
				"vehicleSyncDateTime", 
				"XORA_DB_VERSION",
				"XORA_DB_VERSION_OLD"
			};
			
			for (String key : KEY_NAMES)
			{
				database.delete(tableName, where, new String[]{key});
			}
			
			for (ObjectType type2 : (Collection<ObjectType>) TABLES.values())
			{
				// Recreates the dropped tables empty; the kept tables are left as they are because
				// of "if not exists".
				database.execSQL(buildCreateTable(type2));
			}

			ContentValues cv	= new ContentValues();
			
			// Writes the new and old schema versions as KEY and VALUE rows of the UserSetting
			// table.
			cv.put("KEY", "XORA_DB_VERSION");
			cv.put("VALUE", newVersion);
			
			database.insert(type.name, null, cv);
	
			cv	= new ContentValues();
			
			cv.put("KEY", "XORA_DB_VERSION_OLD");
			cv.put("VALUE", oldVersion);
			
			database.insert(type.name, null, cv);
		}
	}

	// Re-saves the form draft fields after an upgrade from version 20 or later.
	public void resaveDraftForms() {
		// Acts only after an upgrade from version 20 or later; any other case, including no
		// upgrade at all, returns at once.
		if(upgradeOldVersion == -1 || upgradeOldVersion < 20){
			return;
		}

		FormDraftFields fdf;
		// pageSize 0 reads every form draft fields row, newest key first.
		SortableList formDraftList=queryPaged(FormDraftFields.descriptor, null, 0,upgradeOldVersion);
		if(formDraftList !=null){
			for(int i=0; i < formDraftList.size(); ++i){
				fdf = (FormDraftFields)formDraftList.get(i);
				if(fdf !=null){	
					// insert finds the existing row by key and updates it, so each draft is
					// written back in full through the current column mapping.
					insert(fdf);
					System.out.println("DraftForm : Form ID is  "+fdf.get("ID"));
				}
			}
		}
		// Reset so a second call does nothing until another upgrade sets the version again.
		upgradeOldVersion =-1;

	}
}
