/*
 * Stores lists of objects as JSON strings, one row per item, in a table whose name is given at
 * construction, with each row tagged by a parent id. update replaces all rows of one parent, and
 * list reads them back in _id order, deserialized to the requested class. Every method works on a
 * database the caller passes in and opens no transaction itself.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;

import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ChildTable<T> {

    private final String mTableName;

    public ChildTable(String tableName) {
        mTableName = tableName;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s TEXT, " +
                        "%s BLOB " +
                        ");",
                mTableName,
                Columns.ID,
                Columns.PARENT_ID,
                Columns.JSON));
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
    }

    /**
     * Rows are ordered by the autoincrement _id, so items come back in the order update inserted
     * them. For example, updating with [a, b, c] inserts three rows with increasing ids, and list
     * returns a, b, c. An unknown parentId gives an empty list.
     */
    public <T> List<T> list(SQLiteDatabase db, String parentId, Class<T> objClass) {

        List<T> outcome = new ArrayList<T>();
        Cursor cs = null;

        try {
            cs = db.query(mTableName, new String[]{Columns.ID, Columns.JSON},
                    Columns.PARENT_ID + " = ?", new String[]{parentId}, null, null, Columns.ID, null);

            while (cs.moveToNext()) {
                String json = CursorUtils.getString(cs, Columns.JSON);
                T obj = JsonUtils.fromJson(json, objClass);
                outcome.add(obj);
            }
        } finally {
            IOUtils.closeQuietly(cs);
        }

        return outcome;
    }

    /**
     * Deletes every existing row for the parent first, so the call replaces the list instead of
     * appending to it, and an empty list just clears it. Callers who need the delete and the
     * inserts applied together must wrap the call in their own transaction.
     */
    public void update(SQLiteDatabase db, String parentId, List<T> items) {

        deleteByParentId(db, parentId);

        for (T item : items) {

            ContentValues cv = makeContentValues(parentId, JsonUtils.toJson(item));
            db.insert(mTableName, null, cv);
        }
    }

    /**
     * Returns the number of rows removed, which is 0 when the parent had none.
     */
    public int deleteByParentId(SQLiteDatabase db, String parentId) {
        return db.delete(mTableName, Columns.PARENT_ID + " = ?", new String[]{parentId});
    }

    public void deleteAll(SQLiteDatabase db) {
        db.delete(mTableName, null, null);
    }

    private static ContentValues makeContentValues(String parentId, String json) {

        ContentValues cv = new ContentValues();
        cv.put(Columns.PARENT_ID, parentId);
        cv.put(Columns.JSON, json);
        return cv;
    }

    public static class Columns {

        public static final String ID = "_id";
        public static final String PARENT_ID = "_parent_id";
        public static final String JSON = "_json";
    }
}
