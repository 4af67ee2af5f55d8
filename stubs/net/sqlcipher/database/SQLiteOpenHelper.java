// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: the same create/upgrade
// contract, handed on to android.database.sqlite.SQLiteOpenHelper over the same database file; the
// password given to getWritableDatabase is accepted but nothing is encrypted (see SQLiteDatabase).
package net.sqlcipher.database;

import android.content.Context;

/**
 * getWritableDatabase wraps Android's unencrypted database anew on each call and ignores the
 * password, which SQLCipher would use as the file's key, rejecting a wrong one.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(helper.getWritableDatabase());
    }

    public void close() {
        helper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
