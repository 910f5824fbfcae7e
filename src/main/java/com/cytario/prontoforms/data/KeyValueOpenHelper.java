/*
 * Keeps string key/value pairs in a SQLCipher table and answers reads from an in-memory map.
 * Callers get one process-wide instance from getInstance. Every public accessor first calls
 * ensureCacheLoaded, which copies all rows into the map on first use. Writes change the map at
 * once, then store the pair on a background AsyncTask.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cytario.prontoforms.utils.IOUtils;

import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class KeyValueOpenHelper extends DatabaseHelper {

    public static class Columns implements BaseColumns {
        public static final String KEY = "keyColumn";
        public static final String VALUE = "valueColumn";
    }

    /**
     * Double-checked locking: the outer null check keeps later calls lock-free, and the volatile
     * _instance lets other threads see a fully built helper. Only the application context is kept,
     * and DBUtil.loadDependantLibs runs once, before construction.
     */
    public static KeyValueOpenHelper getInstance(Context context) {
        if (_instance == null) {
            synchronized (KeyValueOpenHelper.class) {
                if (_instance == null) {
                    context = context.getApplicationContext();
                    DBUtil.loadDependantLibs(context);
                    _instance = new KeyValueOpenHelper(context);
                }
            }
        }
        return _instance;
    }

    // Database creation SQL statement
    private static final String CREATE_FORM_DEFINITIONS_TABLE = String.format(
            "CREATE TABLE %s (" +
                    "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "%s TEXT, " +
                    "%s TEXT " +
                    ");",
            KeyValueOpenHelper.TABLE_NAME,
            BaseColumns._ID,
            Columns.KEY,
            Columns.VALUE
    );

    public static final String DATABASE_NAME = "KeyValue";
    public static final int DATABASE_VERSION = 3;
    public static final String TABLE_NAME = "valuesTable";

    private static volatile KeyValueOpenHelper _instance;

    private HashMap<String, String> mCache;

    private KeyValueOpenHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_FORM_DEFINITIONS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public boolean containsKey(String attributeName) {
        ensureCacheLoaded();
        return mCache.containsKey(attributeName);
    }

    public String getValue(String key) {
        ensureCacheLoaded();
        return getValue(key, null);
    }

    /**
     * Returns defaultValue only when the key is absent; a key stored with a null value yields
     * null, not the default.
     */
    public String getValue(String key, String defaultValue) {
        ensureCacheLoaded();
        return mCache.containsKey(key) ? mCache.get(key) : defaultValue;
    }

    /**
     * Null or empty keys are ignored. The map changes before this returns, but the row is written
     * later on a background thread, so the table can briefly lag behind what reads report.
     */
    public void setValue(String key, String value) {
        ensureCacheLoaded();
        if (!TextUtils.isEmpty(key)) {
            mCache.put(key, value);
            persistValue(key, value);
        }
    }

    /**
     * Synchronized so that concurrent first calls load the table only once. Rows are gathered in a
     * local map that is assigned to mCache only after the cursor is read and closed. If two rows
     * share a key, the one read later wins.
     */
    private synchronized void ensureCacheLoaded() {
        if (mCache == null) {
            HashMap<String, String> cache = new HashMap<String, String>();
            SQLiteDatabase db = openReadable();
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String keyName = cursor.getString(cursor.getColumnIndex(Columns.KEY));
                String value = cursor.getString(cursor.getColumnIndex(Columns.VALUE));
                cache.put(keyName, value);
            }
            IOUtils.closeQuietly(cursor);
            mCache = cache;
        }
    }

    private void persistValue(final String key, final String value) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ContentValues values = new ContentValues();
                values.put(Columns.KEY, key);
                values.put(Columns.VALUE, value);
                String[] vqls = new String[]{key};
                SQLiteDatabase database = openWritable();
                // Updating first and inserting only when zero rows matched avoids adding a second
                // row for a key that already has one.
                int count = database.update(TABLE_NAME, values, Columns.KEY + "=?", vqls);
                if (count == 0) {
                    database.insert(TABLE_NAME, null, values);
                }
                return null;
            }
        }.execute();
    }
}
