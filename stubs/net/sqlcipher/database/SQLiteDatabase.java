// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: SQLCipher's native library cannot
// load under Robolectric, so every call hands on to android.database.sqlite.SQLiteDatabase (which
// Robolectric runs for real). The passphrase is accepted but nothing is encrypted. rawExecSQL
// understands the two SQLCipher-only forms the app uses: "ATTACH DATABASE ... KEY '...'" (the key is
// dropped) and "SELECT sqlcipher_export('name')" (copies the main database's tables into the
// attached one).
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^\\s*(ATTACH\\s+DATABASE\\s+'[^']*'\\s+AS\\s+\\w+)\\s+KEY\\s+'[^']*'\\s*;?\\s*$");
    private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$");

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; the platform SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    /**
     * Takes the platform CursorFactory type, not SQLCipher's own SQLiteDatabase.CursorFactory, and
     * passes the password to nothing.
     */
    public static SQLiteDatabase openDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    public android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
        return db;
    }

    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        // Only a KEY given as one single-quoted literal at the end is stripped, so ATTACH DATABASE
        // 'b.db' AS enc KEY 'pw' runs as ATTACH DATABASE 'b.db' AS enc. Other key forms SQLCipher
        // accepts, such as x'...' blobs, reach platform SQLite unchanged.
        if (attach.matches()) {
            db.execSQL(attach.group(1));
        } else if (export.matches()) {
            exportTo(export.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    /** Creates each table of the main database in the attached one and copies its rows. */
    private void exportTo(String schema) {
        // Reads tables only, so indexes, views and triggers are not exported, unlike SQLCipher's
        // sqlcipher_export, which copies them too.
        List<String[]> tables = new ArrayList<String[]>();
        android.database.Cursor c = db.rawQuery(
                "SELECT name, sql FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'", null);
        try {
            while (c.moveToNext()) {
                tables.add(new String[] { c.getString(0), c.getString(1) });
            }
        } finally {
            c.close();
        }
        for (String[] table : tables) {
            String create = table[1].replaceFirst("(?i)^\\s*CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?",
                    "CREATE TABLE IF NOT EXISTS " + schema + ".");
            db.execSQL(create);
            db.execSQL("INSERT INTO " + schema + ".\"" + table[0] + "\" SELECT * FROM main.\"" + table[0] + "\"");
        }
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return new PlatformCursor(db.rawQuery(sql, selectionArgs));
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy) {
        return new PlatformCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    /** A platform cursor seen as SQLCipher's cursor type. */
    private static class PlatformCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        PlatformCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
