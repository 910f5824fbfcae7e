package com.cytario.prontoforms.utils;

import android.database.Cursor;

/**
 * Reads the current row of a cursor by column name. A column the cursor does not have throws
 * IllegalArgumentException.
 */
public final class CursorUtils {

    private CursorUtils() {
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    public static byte[] getBlob(Cursor cursor, String column) {
        return cursor.getBlob(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Any non-zero value is true; NULL reads as 0, so false.
     */
    public static boolean getBoolean(Cursor cursor, String column) {
        return getInt(cursor, column) != 0;
    }

    public static boolean isNull(Cursor cursor, String column) {
        return cursor.isNull(cursor.getColumnIndexOrThrow(column));
    }

    public static boolean containsColumn(Cursor cursor, String column) {
        return cursor.getColumnIndex(column) != -1;
    }
}
