/*
 * Keeps metadata for uploaded data records in an SQLite table, passes each record's JSON body to
 * writeToFile and readFromFile keyed by table name and record id, and keeps the record's tags in a
 * separate outbox tags table. Reads go through query(Uri, ...), which dispatches on the URI, or
 * through the typed lookup methods. Writes go through insertOrUpdateContent, which runs the row,
 * content and tag writes in one transaction. After inserts and deletes, a cached outbox count in
 * ItemsCountStore is refreshed, and every mutation notifies both content URIs. Upgrades from
 * before VERSION_3 rebuild the table by copying rows out of a renamed temporary table.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.ItemsCountStore;
import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.slf4j.event.Level;

public class UploadDRsTable extends Table {
    public static final String TABLE_NAME = "upload_drs";
    public static final Uri CONTENT_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/upload_drs");
    /**
     * Match codes registered with sMatcher; query(Uri, ...) switches on them, so each code must
     * stay distinct from UriMatcher.NO_MATCH and from the other code.
     */
    private static final int UPLOADED_DRS = 0;
    public static final Uri CONTENT_TAGS_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/upload_drs/outbox_tags");
    private static final int TAGS = 1;
    private static final UriMatcher sMatcher;
    /**
     * Holds the cached outbox count; updateCount recomputes it and deleteAllRows sets it to zero.
     */
    private ItemsCountStore mItemsCountStore;
    /**
     * A subquery selecting the ids of records that carry one given tag, with a single ?
     * placeholder for that tag.
     */
    public static final String OUTBOX_TAGS_WHERE_TEMPLATE;
    private TagsTable mOutboxTagsTable;
    /**
     * The LEFT JOIN keeps uploads that have no tags, giving them null tag columns instead of
     * dropping them from queryUploads.
     */
    private static final String JOIN_OUTBOX_TAGS_TABLE;
    private static final String CREATE_TABLE;

    static {
        sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sMatcher.addURI("com.prontoforms.mobileforms.data.item",
                TABLE_NAME, UPLOADED_DRS);

        sMatcher.addURI("com.prontoforms.mobileforms.data.item",
                TABLE_NAME + "/" + "outbox_tags", TAGS);

        JOIN_OUTBOX_TAGS_TABLE = TABLE_NAME + " LEFT JOIN " +
                "outbox_tags" + " ON " +
                getFullName(Columns.DATA_RECORD_ID) + " = " +
                OutboxTagsTable.getFullName("_form_id");

        // The template selects the tags table's _form_id, which the join treats as the data record
        // id.
        OUTBOX_TAGS_WHERE_TEMPLATE = String.format("SELECT %s FROM %s WHERE %s = ?",
                OutboxTagsTable.getFullName("_form_id"),
                "outbox_tags",
                OutboxTagsTable.getFullName("_form_tag"));

        // The placeholders are filled in order, so the column list and the type list must stay
        // aligned: the seven identifier and name columns are TEXT, and the timestamp and declined
        // columns are INTEGER.
        CREATE_TABLE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER );",
                TABLE_NAME,
                UploadDRsTable.Columns._ID,
                UploadDRsTable.Columns.DATA_RECORD_ID,
                UploadDRsTable.Columns.UNIQUE_UPLOAD_ID,
                UploadDRsTable.Columns.CLIENT_UNIQUE_ID,
                UploadDRsTable.Columns.PROTOCOL_VERSION,
                UploadDRsTable.Columns.DISPATCHED_ID,
                UploadDRsTable.Columns.FORM_ID,
                UploadDRsTable.Columns.NAME,
                UploadDRsTable.Columns.TIMESTAMP,
                UploadDRsTable.Columns.DECLINED);
    }

    public static String getFullName(String name) {
        return TABLE_NAME + "." + name;
    }

    /**
     * Chains one subquery per tag with INTERSECT, so only records carrying every tag survive; for
     * tagsCount 3 the result holds three subqueries joined by two INTERSECTs and needs three
     * selection arguments. For tagsCount 0 or 1 the loop never runs and one subquery with one
     * placeholder remains.
     */
    public static String getOutboxTagsWhereClause(int tagsCount) {
        StringBuilder whereBuilder = new StringBuilder(OUTBOX_TAGS_WHERE_TEMPLATE);
        for (int i = 1; i < tagsCount; i++) {
            whereBuilder.append(" INTERSECT ");
            whereBuilder.append(OUTBOX_TAGS_WHERE_TEMPLATE);
        }
        return String.format(" %s IN (%s)", getFullName(Columns.DATA_RECORD_ID), whereBuilder.toString());
    }

    public static class Columns implements BaseColumns {
        public static final String DATA_RECORD_ID = "_data_record_id";
        public static final String UNIQUE_UPLOAD_ID = "_unique_upload_id";
        public static final String CLIENT_UNIQUE_ID = "_client_unique_id";
        public static final String PROTOCOL_VERSION = "_protocol_version";
        public static final String DISPATCHED_ID = "_dispatched_id";
        public static final String FORM_ID = "_form_id";
        public static final String NAME = "_name";
        public static final String TIMESTAMP = "_timestamp";
        public static final String DECLINED = "_declined";
    }

    public UploadDRsTable(ItemDatabaseHelper itemDatabaseHelper, TagsTable outboxTagsTable) {
        super(itemDatabaseHelper);
        mOutboxTagsTable = outboxTagsTable;
        mItemsCountStore = new ItemsCountStore(getContext());
    }

    /**
     * Recomputes only when no outbox count has been stored yet, so repeated calls don't re-query
     * the table.
     */
    public void initItemsCount() {
        if (!mItemsCountStore.countExists(ItemsCountStore.ItemType.OUTBOX)) {
            updateCount();
        }
    }

    @Override
    public boolean matches(Uri uri) {
        return sMatcher.match(uri) != UriMatcher.NO_MATCH;
    }

    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    /**
     * Renames the old table, creates the current schema, copies every row across, then drops the
     * old table. If any step throws, the failure is rethrown as a RuntimeException and the
     * temporary table is not dropped.
     */
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion) {
        if (oldVersion < ItemDatabaseHelper.VERSION_3) {
            String tempTable = TABLE_NAME + "_temp";
            String alterTableStatement = "ALTER TABLE " + TABLE_NAME +
                    " RENAME TO " + tempTable;
            try {
                sqLiteDatabase.execSQL(alterTableStatement);
                onCreate(sqLiteDatabase);

                Cursor cursor = null;

                try {
                    cursor = sqLiteDatabase.query(tempTable, null, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        DataRecordMetadata drMetadata = parse(cursor);
                        String uniqueUploadId = CursorUtils.getString(cursor, Columns.UNIQUE_UPLOAD_ID);
                        // The old schema held the record body in a _json column; insert moves it
                        // into writeToFile storage and adds the tags.
                        String json = CursorUtils.getString(cursor, "_json");
                        insert(sqLiteDatabase, uniqueUploadId, drMetadata, json);
                    }
                } finally {
                    IOUtils.closeQuietly(cursor);
                }
                sqLiteDatabase.execSQL("DROP TABLE " + tempTable);
            } catch (Exception e) {
                throw new RuntimeException("UploadDRs table upgrade failed", e);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;

        // Unmatched URIs return null before a notification URI is set.
        switch (sMatcher.match(uri)) {
            case UPLOADED_DRS:
                c = queryUploads(selection, selectionArgs, sortOrder);
                break;
            case TAGS:
                c = mOutboxTagsTable.queryTags();
                break;
            default:
                return null;
        }

        if (c != null) {
            // Registers the cursor on the requested URI so that notifyChange() on either content
            // URI makes observers re-query.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /**
     * All four generic provider operations throw; writes go through the typed methods below
     * instead.
     */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    /**
     * Recounts only when at least one row was removed, but deletes the record's tags and notifies
     * observers even when no row matched.
     */
    public void delete(String dataRecordId) {
        SQLiteDatabase db = openWritable();

        int rowsAffected = db.delete(TABLE_NAME, Columns.DATA_RECORD_ID + " = ?", new String[]{dataRecordId});

        if (rowsAffected > 0) {
            updateCount();
        }

        mOutboxTagsTable.delete(db, dataRecordId);
        notifyChange();
    }

    /**
     * The row delete and the tags delete run in one transaction. The count is set to zero directly
     * rather than re-queried, and stays untouched if the table was already empty.
     */
    public void deleteAllRows() {
        SQLiteDatabase db = openWritable();
        try {
            db.beginTransaction();
            int rowsAffected = db.delete(TABLE_NAME, null, null);

            if (rowsAffected > 0) {
                setCount(0);
            }

            mOutboxTagsTable.deleteAllRows(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange();
    }

    /**
     * Returns every row ordered by _id; the caller must close the cursor.
     */
    public Cursor query() {
        SQLiteDatabase db = openReadable();
        return db.query(TABLE_NAME, null, null, null, null, null, Columns._ID);
    }

    public Cursor query(String dataRecordId) {
        SQLiteDatabase db = openReadable();
        return db.query(TABLE_NAME, null, Columns.DATA_RECORD_ID + " = ?", new String[]{dataRecordId}, null, null, null, null);
    }

    /**
     * The join yields one row per tag, so an upload tagged a and b appears twice. Grouping on the
     * data record id collapses these into one row, and the GROUP_CONCAT column from
     * OutboxTagsTable aggregates the group's tags. Without a sort order, rows come back in _id
     * order.
     */
    public Cursor queryUploads(String selection, String[] selectionArgs, String sortOrder) {
        String order = sortOrder == null ? Columns._ID : sortOrder;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(JOIN_OUTBOX_TAGS_TABLE);

        return qb.query(openReadable(), new String[]{TABLE_NAME + ".*", OutboxTagsTable.GROUP_CONCAT}, selection, selectionArgs, TABLE_NAME + "." + Columns.DATA_RECORD_ID, null, order, null);
    }

    /**
     * Returns null when reading the content fails; the failure is only logged.
     */
    public String getDataRecordContent(String dataRecordId) {
        String data = null;
        try {
            data = readFromFile(openReadable(), UploadDRsTable.TABLE_NAME, dataRecordId);
        } catch (IOException e) {
            LogUtils.log(UploadDRsTable.class, Level.ERROR, "Failed to load upload data record content with ID: " + dataRecordId);
        }
        return data;
    }

    public DataRecord getDataRecord(DataRecordMetadata metadata) {
        DataRecordModel dataRecordModel = getUploadModel(metadata.getId());
        return new DataRecord(metadata, dataRecordModel);
    }

    /**
     * Returns null when the read throws IOException; errors raised by JsonUtils.fromJson are not
     * caught here.
     */
    public DataRecordModel getUploadModel(String dataRecordId) {
        String data = null;
        try {
            data = readFromFile(openReadable(), UploadDRsTable.TABLE_NAME, dataRecordId);
            return JsonUtils.fromJson(data, DataRecordModel.class);
        } catch (IOException e) {
            LogUtils.log(UploadDRsTable.class, Level.ERROR, "Failed to load upload data record content with ID: " + dataRecordId);
        }
        return null;
    }

    /**
     * Only the first matching row is parsed; with no match, null is returned.
     */
    public DataRecordMetadata getDataRecordMetadata(String dataRecord) {
        DataRecordMetadata drMetadata = null;
        Cursor cursor = null;

        try {
            cursor = query(dataRecord);

            if (cursor.moveToNext()) {
                drMetadata = parse(cursor);
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return drMetadata;
    }

    /**
     * Looks the record up by its client unique id instead of its data record id; only the first
     * match is used, and null is returned when none exists.
     */
    public DataRecordMetadata getDataRecordMetadataByClientId(String clientUniqueId) {
        DataRecordMetadata formMetadata = null;
        Cursor cursor = null;

        try {
            cursor = queryFormByClientDataRecordId(clientUniqueId);

            if (cursor.moveToNext()) {
                formMetadata = parse(cursor);
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return formMetadata;
    }

    private Cursor queryFormByClientDataRecordId(String clientUniqueId) {
        SQLiteDatabase db = getHelper().openReadable();
        return db.query(UploadDRsTable.TABLE_NAME, null,
                UploadDRsTable.Columns.CLIENT_UNIQUE_ID + " = ?", new String[]{clientUniqueId}, null, null, null);
    }

    /**
     * A missing protocol version is rejected before anything is written. The existence check on
     * the unique upload id picks update or insert, and an IOException from the content write is
     * rethrown unchecked before any notification is sent.
     */
    public void insertOrUpdateContent(String uniqueUploadId, DataRecordMetadata oldFormMetadata, String content) {
        if (oldFormMetadata.getProtocolVersion() == null) {
            throw new IllegalArgumentException("Upload must have a set protocol version to save!");
        }

        try {
            if (exists(uniqueUploadId)) {
                update(openWritable(), uniqueUploadId, oldFormMetadata, content);
            } else {
                insert(openWritable(), uniqueUploadId, oldFormMetadata, content);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        notifyChange();
    }

    /**
     * If writeToFile or the tags insert throws, endTransaction runs without
     * setTransactionSuccessful, so the row and tag inserts are rolled back. The count is
     * recomputed only when db.insert did not return -1, which signals failure.
     */
    private void insert(SQLiteDatabase db, String uniqueUploadId, DataRecordMetadata drMetadata, String jsonDataRecord) throws IOException {
        db.beginTransaction();
        try {
            String drId = drMetadata.getId();

            long insertedId = db.insert(UploadDRsTable.TABLE_NAME, null, makeContentValues(uniqueUploadId, drMetadata));

            if (insertedId != -1) {
                updateCount();
            }

            writeToFile(db, UploadDRsTable.TABLE_NAME, drId, jsonDataRecord);
            mOutboxTagsTable.insert(db, drMetadata.getId(), drMetadata.getTags());

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rows are matched by unique upload id, not data record id. The count is not refreshed because
     * an update leaves the number of rows unchanged.
     */
    private void update(SQLiteDatabase db, String uniqueUploadId, DataRecordMetadata drMetadata, String jsonDataRecord) throws IOException {
        db.beginTransaction();
        try {
            String drId = drMetadata.getId();

            db.update(UploadDRsTable.TABLE_NAME, makeContentValues(uniqueUploadId, drMetadata), Columns.UNIQUE_UPLOAD_ID + " = ?", new String[]{uniqueUploadId});
            writeToFile(db, UploadDRsTable.TABLE_NAME, drId, jsonDataRecord);
            mOutboxTagsTable.update(db, drMetadata.getId(), drMetadata.getTags());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The count comes from the grouped queryUploads cursor, so it is the number of distinct data
     * record ids, not the number of joined tag rows.
     */
    private void updateCount() {
        Cursor cursor = null;

        try {
            cursor = queryUploads(null, null, null);
            setCount(cursor.getCount());
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    private void setCount(int count) {
        mItemsCountStore.setCount(ItemsCountStore.ItemType.OUTBOX, count);
    }

    /**
     * Both URIs are notified because uploads and their tag list change together.
     */
    protected void notifyChange() {
        notifyChange(CONTENT_URI);
        notifyChange(CONTENT_TAGS_URI);
    }

    /**
     * Existence is keyed on the unique upload id, which is the same key update() matches on.
     */
    public boolean exists(String uniqueUploadId) {
        SQLiteDatabase db = openReadable();

        Cursor cursor = db.query(UploadDRsTable.TABLE_NAME, null, Columns.UNIQUE_UPLOAD_ID + " = ?",
                new String[]{uniqueUploadId}, null, null, null, null);

        try {
            return cursor.getCount() > 0;
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    /**
     * The first parameter is stored as the unique upload id. The declined flag is stored as an
     * integer through DBUtil.toInt.
     */
    private static ContentValues makeContentValues(String publicationLog, DataRecordMetadata drMetadata) {
        ContentValues cv = new ContentValues();
        cv.put(Columns.UNIQUE_UPLOAD_ID, publicationLog);
        cv.put(Columns.DATA_RECORD_ID, drMetadata.getId());
        cv.put(Columns.CLIENT_UNIQUE_ID, drMetadata.getClientUniqueId());
        cv.put(Columns.PROTOCOL_VERSION, drMetadata.getProtocolVersion());
        cv.put(Columns.DISPATCHED_ID, drMetadata.getDispatchedId());
        cv.put(Columns.FORM_ID, drMetadata.getFormId());
        cv.put(Columns.NAME, drMetadata.getName());
        cv.put(Columns.TIMESTAMP, drMetadata.getTimestamp());
        cv.put(Columns.DECLINED, DBUtil.toInt(drMetadata.isDeclined()));
        return cv;
    }

    /**
     * Every record is built with the UPLOAD format. Dispatched id, declined flag and protocol
     * version are applied through setters after construction.
     */
    public static DataRecordMetadata parse(Cursor cursor) {
        String dataRecordId = CursorUtils.getString(cursor, Columns.DATA_RECORD_ID);
        String clientUniqueId = CursorUtils.getString(cursor, Columns.CLIENT_UNIQUE_ID);
        String protocolVersion = CursorUtils.getString(cursor, Columns.PROTOCOL_VERSION);
        String dispatchedId = CursorUtils.getString(cursor, Columns.DISPATCHED_ID);
        String formId = CursorUtils.getString(cursor, Columns.FORM_ID);
        String name = CursorUtils.getString(cursor, Columns.NAME);
        long timestamp = CursorUtils.getLong(cursor, Columns.TIMESTAMP);
        boolean declined = CursorUtils.getBoolean(cursor, Columns.DECLINED);

        DataRecordMetadata metadata = new DataRecordMetadata(dataRecordId, clientUniqueId, DataRecordMetadata.DataRecordFormat.UPLOAD, formId, name, timestamp);
        metadata.setDispatchedId(dispatchedId);
        metadata.setDeclined(declined);
        metadata.setProtocolVersion(protocolVersion);
        // Tags are only present when the cursor comes from the outbox tags join
        if (CursorUtils.containsColumn(cursor, "_tags") && !CursorUtils.isNull(cursor, "_tags")) {
            // Splits the joined text on commas, so "a,b" becomes the list [a, b].
            metadata.setTags(Arrays.asList(CursorUtils.getString(cursor, "_tags").split(",")));
        }

        return metadata;
    }
}
