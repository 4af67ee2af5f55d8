// Stand-in for SQLCipher's net.sqlcipher.Cursor: SQLCipher's native library cannot load under
// Robolectric, so the stand-in's cursors are android.database.sqlite cursors seen through this type.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
