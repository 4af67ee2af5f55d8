// Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils: longForQuery and InsertHelper, handing on
// to android.database.DatabaseUtils over the platform database the stand-in SQLiteDatabase wraps.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        return android.database.DatabaseUtils.longForQuery(db.getPlatformDatabase(), query, selectionArgs);
    }

    /** Prepared-statement insert helper for one table. */
    @SuppressWarnings("deprecation")
    public static class InsertHelper {
        /**
         * Every call goes to the platform InsertHelper on the unencrypted platform database,
         * whereas SQLCipher's InsertHelper compiles its statements on its own encrypted
         * connection.
         */
        private final android.database.DatabaseUtils.InsertHelper helper;

        public InsertHelper(SQLiteDatabase db, String tableName) {
            helper = new android.database.DatabaseUtils.InsertHelper(db.getPlatformDatabase(), tableName);
        }

        public void prepareForInsert() {
            helper.prepareForInsert();
        }

        public int getColumnIndex(String key) {
            return helper.getColumnIndex(key);
        }

        public void bind(int index, int value) {
            helper.bind(index, value);
        }

        public void bind(int index, long value) {
            helper.bind(index, value);
        }

        public void bind(int index, float value) {
            helper.bind(index, value);
        }

        public void bind(int index, double value) {
            helper.bind(index, value);
        }

        public void bind(int index, boolean value) {
            helper.bind(index, value);
        }

        public void bind(int index, String value) {
            helper.bind(index, value);
        }

        public void bind(int index, byte[] value) {
            helper.bind(index, value);
        }

        public void bindNull(int index) {
            helper.bindNull(index);
        }

        public long execute() {
            return helper.execute();
        }

        public void close() {
            helper.close();
        }
    }
}
