// Part of the SQLCipher stand-in (not a SQLCipher class): wraps a cursor from android.database.sqlite
// so it can be returned as a net.sqlcipher.Cursor.
package net.sqlcipher;

import android.database.CursorWrapper;

public final class CursorAdapter extends CursorWrapper implements Cursor {

    private CursorAdapter(android.database.Cursor cursor) {
        super(cursor);
    }

    /** Returns null for null, the cursor itself if it already is a net.sqlcipher.Cursor. */
    public static Cursor wrap(android.database.Cursor cursor) {
        if (cursor == null || cursor instanceof Cursor) {
            return (Cursor) cursor;
        }
        return new CursorAdapter(cursor);
    }
}
