/*
 * Stores a single JSON string in the _json column of a one-record table, using the query and
 * insertOrUpdate that SingleRecordTable supplies. getJsonContent returns the first row's JSON, or
 * null when the table is empty.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cytario.prontoforms.utils.IOUtils;

public abstract class SingleRecordJsonTable extends SingleRecordTable {

    public static class Columns {
        public static final String JSON = "_json";
    }

    public SingleRecordJsonTable(ItemDatabaseHelper helper, String tableName) {
        super(helper, tableName);
    }

    public String getJsonContent() {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = query();
            if (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(Columns.JSON));
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns whatever insertOrUpdate reports for the stored value.
     */
    public boolean insertOrUpdateJsonContent(String json) {
        ContentValues values = new ContentValues();
        values.put(Columns.JSON, json);
        return insertOrUpdate(values);
    }
}
