package com.cytario.prontoforms.data;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public final class DBUtil {

    private static final int FALSE = 0;
    private static final int TRUE = 1;

    private static boolean _dependantLibsLoaded;

    private DBUtil() {
    }

    /**
     * The flag makes later calls do nothing, so only the first call in a process loads the native
     * libraries.
     */
    public static void loadDependantLibs(Context context) {

        if (!_dependantLibsLoaded) {
            SQLiteDatabase.loadLibs(context);
            _dependantLibsLoaded = true;
        }
    }

    /**
     * Reads only the cursor's current row, with every value as a string. If two columns share a
     * name, the later one overwrites the earlier in the map.
     */
    public static Map<String, String> mapRow(Cursor cs) {

        Map<String, String> map = new HashMap<>();

        for (int i = 0, l = cs.getColumnCount(); i < l; ++i) {
            map.put(cs.getColumnName(i), cs.getString(i));
        }

        return map;
    }

    public static void changeSecretKey(SQLiteDatabase db, String oldKey, String newKey) {

        // escape quotes, PRAGMA values cannot be bound as parameters
        db.execSQL("PRAGMA key = '" + String.valueOf(oldKey).replace("'", "''") + "'");
        db.execSQL("PRAGMA rekey = '" + String.valueOf(newKey).replace("'", "''") + "'");
    }

    /**
     * Any nonzero value counts as true, so both 1 and 2 give true.
     */
    public static boolean toBoolean(int val) {
        return val != 0;
    }

    public static int toInt(boolean val) {
        return val ? TRUE : FALSE;
    }
}
