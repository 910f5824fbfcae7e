package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.forms.manage.models.datarecords.Page;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.slf4j.event.Level;

/**
 * The data record models are written to files; the table itself only keeps their IDs.
 */
public class DispatchedDRsTable extends Table {

    /**
     * Each row holds only the autoincrement _ID and the record's ID. The record's JSON is kept in
     * a file keyed by that ID under this table's files directory.
     */
    public static final String TABLE_NAME = "dispatched_drs";
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.prontoforms.mobileforms.data.item/" + TABLE_NAME);

    /**
     * This is the only code registered with MATCHER, so query(Uri, ...) returns null for any other
     * URI.
     */
    public static final int DISPATCHED_DRS = 0;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME, DISPATCHED_DRS);
    }

    private static final String CREATE_TABLE = String
            .format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT );", TABLE_NAME,
                    DispatchedDRsTable.Columns._ID, DispatchedDRsTable.Columns.DATA_RECORD_ID);

    public DispatchedDRsTable(ItemDatabaseHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public boolean matches(Uri uri) {
        return MATCHER.match(uri) != MATCHER.NO_MATCH;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only the table's collection URI is served. The cursor watches the URI it was queried
        // with, so changes posted by notifyChange(CONTENT_URI) refresh cursors opened through
        // CONTENT_URI.
        int match = MATCHER.match(uri);
        Cursor c = null;
        switch (match) {
            case DISPATCHED_DRS:
                c = query();
                break;
            default:
                break;
        }

        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Before version 3, each record's JSON sat in a "_json" column and its pages sat in the
     * "dispatched_drs_pages" child table. This step merges the pages back into each record and
     * writes the result to a file. A row that fails is logged and skipped, so that record is lost
     * but the upgrade goes on. A failure in the rename, create or drop steps is rethrown as a
     * RuntimeException.
     */
    public void onUpgrade(SQLiteDatabase db, int fromVersion) {
        if (fromVersion < ItemDatabaseHelper.VERSION_3) {
            try {
                String tempTableName = TABLE_NAME + "_temp";
                // The old table is renamed first so onCreate can build the new schema under the
                // original name while the old rows stay readable.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + tempTableName);
                onCreate(db);
                ChildTable<Page> pages = new ChildTable<Page>(
                        "dispatched_drs_pages");
                Cursor cursor = null;
                try {
                    cursor = db.query(tempTableName, null, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        try {
                            DataRecordModel drModel = JsonUtils
                                    .fromJson(CursorUtils.getString(cursor, "_json"),
                                            DataRecordModel.class);
                            // Pages are looked up by the identifier inside the JSON. The new row,
                            // however, is keyed by the old DATA_RECORD_ID column.
                            List<Page> drPages = pages
                                    .list(db, drModel.getIdentifier(), Page.class);
                            drModel.setPages(drPages);
                            String drJson = JsonUtils.toJson(drModel);
                            String drId = CursorUtils.getString(cursor,
                                    DispatchedDRsTable.Columns.DATA_RECORD_ID);
                            writeToFile(db, TABLE_NAME, drId, drJson);
                            db.insert(TABLE_NAME, null, makeContentValues(drId));
                        } catch (Exception ex) {
                            LogUtils.log(DispatchedDRsTable.class,
                                    Level.ERROR,
                                    "Failed to upgrade a dispatched data record",
                                    ex);
                        }
                    }
                } finally {
                    IOUtils.closeQuietly(cursor);
                }
                // The cursor on the temp table has already been closed in the finally above. Both
                // old tables are dropped only after every row has been tried.
                db.execSQL("DROP TABLE " + tempTableName);
                db.execSQL("DROP TABLE " + "dispatched_drs_pages");
            } catch (Exception ex) {
                throw new RuntimeException("DispatchedDRs table upgrade failed", ex);
            }
        }
    }

    /**
     * Returns cursor to all rows
     *
     * @return Cursor to all records in this table.
     */
    public Cursor query() {
        // Ordered by _ID, which gives insertion order.
        Cursor result = openReadable()
                .query(TABLE_NAME, null, null, null, null, null, Columns._ID);
        return result;
    }

    /**
     * Returns a Cursor with all the Data Records in the table that have the given ID.
     *
     * @param drID The ID of the Data Records to load.
     * @return A Cursor with Dispatched Data Records matching the given ID.
     */
    public Cursor query(String drID) {
        SQLiteDatabase db = openReadable();
        return db.query(TABLE_NAME, null, Columns.DATA_RECORD_ID + " = ?", new String[]{drID}, null,
                null, null, null);
    }

    /**
     * Returns the Dispatched Data Record Model with the given ID.
     *
     * @param drID The ID of the data record to load.
     * @return DataRecordModel of the data record with the given ID.
     */
    public DataRecordModel getDataRecordsModel(String drID) {
        SQLiteDatabase db = openReadable();
        try {
            // An IOException is logged and turned into null, so callers must handle a null model.
            String dataRecordsJson = readFromFile(db, TABLE_NAME, drID);
            return JsonUtils.fromJson(dataRecordsJson, DataRecordModel.class);
        } catch (IOException ex) {
            Level level = Level.ERROR;
            String message = "Failed to load dispatched data record model with ID: " + drID;
            LogUtils.log(DispatchedDRsTable.class, level, message);
            return null;
        }
    }

    /**
     * Inserts a DataRecord into the dispatched table.
     *
     * @param criteriasID The ID of the data record to insert.
     * @param criteriasJson The JSON representation of the data record to insert.
     */
    private void insert(String criteriasID, String criteriasJson) throws IOException {
        insert(openWritable(), criteriasID, criteriasJson);
        // Observers are notified only after the transaction has ended.
        notifyChange(CONTENT_URI);
    }

    /**
     * This is static and takes the database as a parameter.
     */
    private static void insert(SQLiteDatabase db, String criteriasID, String criteriasJson)
            throws IOException {
        // The row insert and the file write share one transaction. If writeToFile throws,
        // setTransactionSuccessful is skipped and the row insert is rolled back.
        db.beginTransaction();

        try {
            db.insert(TABLE_NAME, null, makeContentValues(criteriasID));
            writeToFile(db, TABLE_NAME, criteriasID, criteriasJson);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates a Dispatched Data Record in the database.
     *
     * @param drID The ID of the Data Records to update.
     * @param drJSON The JSON representation of the Data Records to update.
     */
    private void update(String drID, String drJSON) throws IOException {
        update(openWritable(), drID, drJSON);
        notifyChange(CONTENT_URI);
    }

    /**
     * Only the file is rewritten, because the row holds nothing but the ID.
     */
    private static void update(SQLiteDatabase db, String drID, String drJSON) throws IOException {
        writeToFile(db, TABLE_NAME, drID, drJSON);
    }

    /**
     * Inserts or updates the dispatched data record in the database.
     *
     * @param formID The ID of the Data Records to update.
     * @param formJSON The JSON representation of the Data Records to update.
     */
    public void insertOrUpdate(String formID, String formJSON) throws IOException {
        // An existing ID only has its file rewritten; a new ID gets a row and a file.
        if (exists(formID)) {
            update(formID, formJSON);
        } else {
            insert(formID, formJSON);
        }
    }

    public void delete(String criteriasID) {
        SQLiteDatabase db = openWritable();
        db.beginTransaction();

        try {
            // Every row with this ID is removed. The return value of File.delete is ignored, so a
            // missing file does not stop the delete.
            db.delete(TABLE_NAME, Columns.DATA_RECORD_ID + " = ?", new String[]{criteriasID});

            File file = getFile(db, TABLE_NAME, criteriasID);
            file.delete();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        notifyChange(CONTENT_URI);
    }

    /**
     * Deletes all the rows from the database.
     */
    public void deleteAllRows() {
        SQLiteDatabase db = openWritable();
        db.beginTransaction();

        try {
            db.delete(TABLE_NAME, null, null);

            File dir = getFilesDirectory(openReadable(), TABLE_NAME);
            // The files directory for this table is emptied inside the same transaction as the row
            // delete.
            FileUtils.deleteDirectory(dir, false);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        notifyChange(CONTENT_URI);
    }

    private boolean exists(String formID) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = query(formID);
            // Any count above zero counts as present, including duplicate rows for the same ID.
            result = cursor.getCount() > 0;
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return result;
    }

    private static ContentValues makeContentValues(String formID) {
        ContentValues cv = new ContentValues();
        cv.put(Columns.DATA_RECORD_ID, formID);
        return cv;
    }

    public static class Columns implements BaseColumns {
        public static final String DATA_RECORD_ID = "_data_record_id";
    }

}
