/*
 * Routes every query, type lookup, insert, update and delete to the first Table whose matches(uri)
 * accepts the URI. The item database's exposed tables are searched first, then the single
 * data-record table. Query results are tied to their URI so that observers learn of later changes.
 */
package com.cytario.prontoforms.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cytario.prontoforms.data.v4_0.DataRecordOpenHelper;

public class ItemContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.prontoforms.mobileforms.data.item";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = get(uri).query(uri, projection, selection, selectionArgs, sortOrder);
        // Registers the cursor with the content resolver so that a notifyChange on this URI marks
        // the cursor's data as stale.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return get(uri).getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return get(uri).insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return get(uri).delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return get(uri).update(uri, values, selection, selectionArgs);
    }

    /**
     * The first matching table wins, so the order of getAllTables() decides overlaps. An unmatched
     * URI throws IllegalArgumentException, which makes every CRUD call fail for it.
     */
    private Table get(Uri uri) {
        for (Table table : ItemDatabaseHelper.getInstance(getContext()).getAllTables()) {
            if (table.matches(uri)) {
                return table;
            }
        }

        // The data-record table is only a fallback and is checked after all item tables.
        Table table = DataRecordOpenHelper.getInstance(getContext()).getTable();

        if (table.matches(uri)) {
            return table;
        }

        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
}
