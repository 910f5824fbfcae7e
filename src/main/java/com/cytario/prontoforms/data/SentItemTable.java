/*
 * Stores the sent-items list in a SQLCipher table and exposes it through content-provider style
 * operations chosen by URI. A UriMatcher recognises the collection URI, a single-item URI ending
 * in an identifier, and the tags URI. query joins each item to its sent_tags rows, and inserts,
 * updates and deletes notify observers of both the item and the tag URIs. saveSentItems streams a
 * downloaded JSON array into the table in one transaction. It updates existing rows or inserts new
 * ones and mirrors their tags through the shared TagsTable. deletePastSentItems then removes rows
 * not stamped with the current reconcile id.
 */
package com.cytario.prontoforms.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cytario.forms.manage.SentItemResponse;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;
import net.sqlcipher.database.SQLiteStatement;

import org.slf4j.event.Level;

public final class SentItemTable extends Table {
    // sentitem
    public static final String COLUMN_LOCAL_ITEM_POSITION = BaseColumns._ID;

    public static final String COLUMN_IDENTIFIER = "identifier";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_REFERENCE_NUMBER = "referenceNumber";
    public static final String COLUMN_CLIENT_ID = "clientId";
    public static final String COLUMN_ITERATION_ID = "iterationId";
    public static final String COLUMN_SENTBOX_STATE = "sentboxState";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_ERROR_MESSAGE = "errorMessage";

    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_UPLOADED = "uploaded";
    public static final String COLUMN_LAST_UPDATED = "lastUpdated";
    public static final String COLUMN_KEEP_DATA = "keepData";
    public static final String COLUMN_LOCAL_RECONCILE_ID = "localReconcileId";

    public static final String COLUMN_DOCUMENTS_JSON = "documents_json";

    public static final String COLUMN_LOCAL_DATA_ID = "localDataId";
    public static final String COLUMN_EDITABLE = "editable";

    /**
     * TABLENAME is declared further down, but it is a compile-time constant and is inlined.
     * localDataId is the only column that the batch insert and update statements below never
     * write.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + SentItemTable.TABLENAME + "(" +
                    COLUMN_IDENTIFIER + " TEXT PRIMARY KEY, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_CLIENT_ID + " TEXT, " +
                    COLUMN_REFERENCE_NUMBER + " TEXT, " +
                    COLUMN_ITERATION_ID + " TEXT, " +
                    COLUMN_STATE + " TEXT, " +
                    COLUMN_SENTBOX_STATE + " TEXT, " +
                    COLUMN_ERROR_MESSAGE + " TEXT, " +
                    COLUMN_CREATED + " INTEGER NOT NULL, " +
                    COLUMN_UPLOADED + " INTEGER NOT NULL, " +
                    COLUMN_LAST_UPDATED + " INTEGER NOT NULL, " +
                    COLUMN_KEEP_DATA + " INTEGER NOT NULL, " +
                    COLUMN_LOCAL_RECONCILE_ID + " INTEGER NOT NULL, " +
                    COLUMN_LOCAL_ITEM_POSITION + " INTEGER NOT NULL, " +
                    COLUMN_LOCAL_DATA_ID + " TEXT, " +
                    COLUMN_EDITABLE + " INTEGER NOT NULL, " +
                    COLUMN_DOCUMENTS_JSON + " TEXT " +
                    ");";

    public static void create(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Any version change drops the table and recreates it empty, discarding every stored sent
     * item; sent_tags is not touched here.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SentItemTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
        create(db);
    }

    public static final String TABLENAME = "sentitem";
    /**
     * CONTENT_NAME is declared on the next line but is a compile-time constant, so its value is
     * already inlined here.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/" + SentItemTable.CONTENT_NAME);
    public static final String CONTENT_NAME = "sent";

    public static final Uri CONTENT_TAGS_URI =
            Uri.parse("content://com.prontoforms.mobileforms.data.item/sent_tags");

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/sentitems";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/sentitem";
    /**
     * Codes that uriMatcher returns; query, getType, insert, update and delete switch on them.
     */
    public static final int SENTITEMS = 4;
    public static final int SENTITEM_ID = 5;
    public static final int TAGS = 6;

    /**
     * LEFT JOIN keeps items that have no tag rows. The join yields one row per item-tag pair,
     * which query collapses by grouping on the identifier.
     */
    public static final String JOIN_SENT_TAGS_TABLE = TABLENAME +
            " LEFT JOIN sent_tags" +
            " ON " + SentItemTable.getFullName(SentItemTable.COLUMN_IDENTIFIER) +
            " = " + SentTagsTable.getFullName("_form_id");

    /**
     * Selects the form ids that carry one tag, which is bound through the single ? placeholder.
     */
    public static final String SENT_TAGS_WHERE_TEMPLATE = String.format("SELECT %s FROM %s WHERE %s = ?",
            SentTagsTable.getFullName("_form_id"),
            "sent_tags",
            SentTagsTable.getFullName("_form_tag")
    );

    /**
     * Builds a filter for items that carry every one of tagCount tags, using one subquery per tag
     * joined by INTERSECT. The caller must pass exactly that many selection arguments. For
     * tagCount 3 the IN list holds three subqueries and two INTERSECTs; 0 or 1 still yields one
     * subquery with one placeholder.
     */
    public static String getSentTagsWhereClause(int tagCount) {
        StringBuilder statementBuilder = new StringBuilder();
        statementBuilder.append(SENT_TAGS_WHERE_TEMPLATE);
        for (int i = 1; i < tagCount; ++i) {
            statementBuilder.append(" INTERSECT ");
            statementBuilder.append(SENT_TAGS_WHERE_TEMPLATE);
        }
        return String.format(" %s IN (%s)", getFullName(COLUMN_IDENTIFIER), statementBuilder.toString());
    }

    /**
     * Qualifies a column with the table name, e.g. "name" becomes "sentitem.name", so references
     * stay unambiguous inside the join.
     */
    public static String getFullName(String columnName) {
        return String.format("%s.%s", TABLENAME, columnName);
    }

    /**
     * Sixteen columns in exactly the order insertItem binds them (1 to 16); localDataId is not
     * listed, so inserted rows leave it NULL.
     */
    private static final String INSERT_STATEMENT = String.format("INSERT INTO " + TABLENAME + " " +
                    "(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) VALUES " +
                    "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
            COLUMN_IDENTIFIER, COLUMN_NAME, COLUMN_CLIENT_ID, COLUMN_REFERENCE_NUMBER, COLUMN_ITERATION_ID,
            COLUMN_STATE, COLUMN_SENTBOX_STATE, COLUMN_ERROR_MESSAGE,
            COLUMN_CREATED, COLUMN_UPLOADED, COLUMN_LAST_UPDATED,
            COLUMN_KEEP_DATA, COLUMN_LOCAL_RECONCILE_ID,
            COLUMN_LOCAL_ITEM_POSITION, COLUMN_EDITABLE, COLUMN_DOCUMENTS_JSON
    );
    /**
     * Fifteen SET parameters, then the identifier as parameter 16, matching the binding order in
     * updateItemWithName.
     */
    private static final String UPDATE_STATEMENT_WITH_NAME = String.format("UPDATE " + TABLENAME +
                    " SET %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=? WHERE %s=?;",
            COLUMN_NAME, COLUMN_CLIENT_ID, COLUMN_REFERENCE_NUMBER,
            COLUMN_ITERATION_ID, COLUMN_STATE, COLUMN_SENTBOX_STATE, COLUMN_ERROR_MESSAGE,
            COLUMN_CREATED, COLUMN_UPLOADED,
            COLUMN_LAST_UPDATED, COLUMN_KEEP_DATA, COLUMN_LOCAL_RECONCILE_ID,
            COLUMN_LOCAL_ITEM_POSITION, COLUMN_EDITABLE, COLUMN_DOCUMENTS_JSON,
            COLUMN_IDENTIFIER
    );
    /**
     * Same as the statement above without the name column, so updateItem leaves a stored name as
     * it is; the identifier is parameter 15.
     */
    private static final String UPDATE_STATEMENT = String.format("UPDATE " + TABLENAME +
                    " SET %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=? WHERE %s=?;",
            COLUMN_CLIENT_ID, COLUMN_REFERENCE_NUMBER,
            COLUMN_ITERATION_ID, COLUMN_STATE, COLUMN_SENTBOX_STATE, COLUMN_ERROR_MESSAGE,
            COLUMN_CREATED, COLUMN_UPLOADED,
            COLUMN_LAST_UPDATED, COLUMN_KEEP_DATA, COLUMN_LOCAL_RECONCILE_ID,
            COLUMN_LOCAL_ITEM_POSITION, COLUMN_EDITABLE, COLUMN_DOCUMENTS_JSON,
            COLUMN_IDENTIFIER
    );

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private TagsTable mSentTagsTable;

    public SentItemTable(ItemDatabaseHelper helper, TagsTable sentTagsTable) {
        super(helper);

        uriMatcher.addURI("com.prontoforms.mobileforms.data.item", CONTENT_NAME, SENTITEMS);
        uriMatcher.addURI("com.prontoforms.mobileforms.data.item", "sent_tags", TAGS);
        uriMatcher.addURI("com.prontoforms.mobileforms.data.item", CONTENT_NAME + "/*", SENTITEM_ID);

        mSentTagsTable = sentTagsTable;
    }

    @Override
    public boolean matches(Uri uri) {
        return this.uriMatcher.match(uri) != UriMatcher.NO_MATCH;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor;
        // The tags URI skips the join and ignores the caller's projection, selection and sort,
        // returning the cursor from queryTags.
        if (this.uriMatcher.match(uri) == TAGS) {
            cursor = mSentTagsTable.queryTags();
        } else {
            // Using SQLiteQueryBuilder instead of query() method
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(JOIN_SENT_TAGS_TABLE);

            int uriType = this.uriMatcher.match(uri);
            switch (uriType) {
                case SENTITEM_ID:
                    // The identifier is quoted with sqlEscapeString before being inlined, so an
                    // apostrophe in it stays part of the value.
                    queryBuilder.appendWhere(COLUMN_IDENTIFIER + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                    break;
                default:
                    break;
            }

            SQLiteDatabase database = openWritable();
            // Projects every sentitem column plus SentTagsTable.GROUP_CONCAT and groups by
            // identifier, giving one row per item however many tag rows it joins.
            cursor = queryBuilder.query(database,
                    new String[]{SentItemTable.getFullName("*"), SentTagsTable.GROUP_CONCAT},
                    selection,
                    selectionArgs,
                    getFullName(COLUMN_IDENTIFIER),
                    null,
                    sortOrder);
        }
        // make sure that potential listeners are getting notified
        if (cursor != null) {
            // Registering the request URI lets observers of this cursor hear the notifyChange
            // calls that insert, update, delete and saveSentItems make.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the single-item pattern maps to the item type; the collection, tags and unmatched
        // URIs all report the directory type.
        int uriType = this.uriMatcher.match(uri);
        switch (uriType) {
            case SENTITEM_ID:
                return SentItemTable.CONTENT_ITEM_TYPE;
            default:
                return SentItemTable.CONTENT_TYPE;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase database = openWritable();
        int uriType = this.uriMatcher.match(uri);
        // Only the collection URI accepts inserts. The returned URI appends the identifier taken
        // from values, e.g. .../sent with "abc" gives .../sent/abc, and it is built from values
        // alone, whatever insert returned.
        if (uriType == SENTITEMS) {
            database.insert(TABLENAME, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            notifyChange(CONTENT_TAGS_URI);
            Uri returnUri = Uri.withAppendedPath(uri, values.getAsString(COLUMN_IDENTIFIER));
            return returnUri;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        final SQLiteDatabase database = openWritable();
        int uriType = this.uriMatcher.match(uri);
        switch (uriType) {
            case SentItemTable.SENTITEM_ID:
                String id = uri.getLastPathSegment();
                // With no caller selection the row is chosen by identifier alone. Otherwise the
                // escaped identifier test is joined to the caller's selection with AND, and
                // selectionArgs fill only the caller's placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete(TABLENAME,
                            COLUMN_IDENTIFIER + "=" + DatabaseUtils.sqlEscapeString(id)
                            , null);
                } else {
                    rowsDeleted = database.delete(TABLENAME,
                            COLUMN_IDENTIFIER + "=" + DatabaseUtils.sqlEscapeString(id)
                                    + " AND " + selection,
                            selectionArgs);
                }
                break;
            // The caller's selection is applied as given; a null selection deletes every item row,
            // and sent_tags rows are not touched here.
            case SentItemTable.SENTITEMS:
                rowsDeleted = database.delete(TABLENAME,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        notifyChange(CONTENT_TAGS_URI);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int rowsUpdated = 0;
        final SQLiteDatabase database = openWritable();
        int uriType = this.uriMatcher.match(uri);
        switch (uriType) {
            case SentItemTable.SENTITEM_ID:
                String id = uri.getLastPathSegment();
                // Same identifier-plus-selection rule as in delete.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update(TABLENAME,
                            values,
                            COLUMN_IDENTIFIER + "=" + DatabaseUtils.sqlEscapeString(id),
                            null);
                } else {
                    rowsUpdated = database.update(TABLENAME,
                            values,
                            COLUMN_IDENTIFIER + "=" + DatabaseUtils.sqlEscapeString(id)
                                    + " AND "
                                    + selection,
                            selectionArgs);
                }
                break;
            case SentItemTable.SENTITEMS:
                rowsUpdated = database.update(TABLENAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        notifyChange(CONTENT_TAGS_URI);
        return rowsUpdated;
    }

    /**
     * Clears items and their tags in one transaction, so a failure leaves both tables as they
     * were. Notifications go out only after endTransaction has returned.
     */
    public void deleteAllRows() {
        SQLiteDatabase database = openWritable();
        try {
            database.beginTransaction();
            database.delete(TABLENAME, null, null);
            mSentTagsTable.deleteAllRows(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        notifyChange(CONTENT_URI);
        notifyChange(SentItemTable.CONTENT_TAGS_URI);
    }

    /**
     * Returns one less than the smallest stored position, so the result is below every existing
     * one. With positions 0 to 9 from the last download it returns -1, and once that row is saved
     * the next call returns -2. A MIN aggregate yields a row even on an empty table.
     */
    public long createNewPosition() {
        String[] projection = {"min(" + COLUMN_LOCAL_ITEM_POSITION + ")"};

        SQLiteDatabase database = openReadable();
        Cursor cursor = database.query(TABLENAME,
                projection,
                null,
                null,
                null,
                null,
                null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0) - 1;
                }
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        // Reached only when no cursor or no row comes back; nextInt(1000) gives 0 to 999, so the
        // result falls between -1000 and -1.
        return new Random().nextInt(1000) - 1000;
    }

    /**
     * Reads the array one element at a time with JsonReader instead of loading the whole body.
     * Each item is stamped with the current reconcile id and its zero-based array index as its
     * position. If parsing or a statement throws, endTransaction runs without
     * setTransactionSuccessful, so this call's changes roll back. The exception then propagates,
     * and deletePastSentItems does not run.
     */
    public void saveSentItems(InputStream inputStream) throws IOException {
        JsonParser jsonParser = new JsonParser();
        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));

        int reconcileId = UserSettings.getInstance().getReconcileId();
        int position = 0;
        long status;

        SQLiteDatabase database = openWritable();
        database.beginTransaction();

        // Compiled once and rebound for each element; the finally block closes all three before
        // the transaction ends.
        SQLiteStatement insertStatement = database.compileStatement(INSERT_STATEMENT);
        SQLiteStatement updateStatementWithName = database.compileStatement(UPDATE_STATEMENT_WITH_NAME);
        SQLiteStatement updateStatement = database.compileStatement(UPDATE_STATEMENT);
        try {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {

                JsonElement jsonElement = jsonParser.parse(jsonReader);
                SentItemResponse item = JsonUtils.fromJson(jsonElement, SentItemResponse.class);
                item.setReconcileId(reconcileId);
                item.setPosition(position++);

                // A nonempty name overwrites the stored one. An empty or missing name uses the
                // statement that leaves the stored name unchanged.
                boolean hasName = !TextUtils.isEmpty(item.getName());
                status = hasName
                        ? updateItemWithName(updateStatementWithName, item)
                        : updateItem(updateStatement, item);
                // executeUpdateDelete counts matched rows, so 0 means no row has this identifier
                // yet: the item is inserted and its tags added. Otherwise its tags are updated.
                // Both go through the same database, so they share the transaction.
                if (status == 0) {
                    insertItem(insertStatement, item);
                    mSentTagsTable.insert(database, item.getIdentifier(), item.getTags());
                } else {
                    mSentTagsTable.update(database, item.getIdentifier(), item.getTags());
                }
            }
            jsonReader.endArray();
            database.setTransactionSuccessful();

            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
            notifyChange(SentItemTable.CONTENT_TAGS_URI);
        } finally {
            insertStatement.close();
            updateStatementWithName.close();
            updateStatement.close();
            database.endTransaction();
        }
        // Runs after the transaction ends. Rows from this download now hold the current reconcile
        // id and so survive the sweep.
        deletePastSentItems();
    }

    /**
     * Selects rows whose reconcile id differs from the current one and collects their identifiers.
     * It deletes them with a single IN condition and then removes their tag rows. The query and
     * the delete are issued against CONTENT_URI through the content resolver rather than on the
     * database directly.
     */
    private void deletePastSentItems() {
        int reconcileId = UserSettings.getInstance().getReconcileId();

        String[] projection = new String[]{
                COLUMN_IDENTIFIER,
                COLUMN_CLIENT_ID,
                COLUMN_LOCAL_DATA_ID,
        };

        String selection = COLUMN_LOCAL_RECONCILE_ID + " != ?";
        String[] selectionArgs = new String[]{
                String.valueOf(reconcileId)
        };

        ArrayList<String> identifiers = new ArrayList<String>();
        Cursor cursor = getContext().getContentResolver().query(
                CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );
        if (cursor == null) {
            IOUtils.closeQuietly(cursor);
            return;
        }

        try {
            int colIdentifier = cursor.getColumnIndex(COLUMN_IDENTIFIER);
            cursor.getColumnIndex(COLUMN_CLIENT_ID);
            cursor.getColumnIndex(COLUMN_LOCAL_DATA_ID);
            while (cursor.moveToNext()) {
                String identifier = cursor.getString(colIdentifier);
                identifiers.add(identifier);
            }

            if (!identifiers.isEmpty()) {
                int expected = identifiers.size();
                ArrayList<String> quotedIdentifiers = new ArrayList<String>(expected);
                for (String identifier : identifiers) {
                    quotedIdentifiers.add(DatabaseUtils.sqlEscapeString(identifier));
                }
                // Each identifier is quoted and joined with commas, e.g. a and b's give identifier
                // IN ('a','b''s'), so no selection arguments are needed.
                String toDeleteWhere = SentItemTable.COLUMN_IDENTIFIER + " IN " +
                        "(" + StringUtil.join(quotedIdentifiers, ",") + ")";
                int deleted = getContext().getContentResolver().delete(
                        CONTENT_URI,
                        toDeleteWhere,
                        null
                );
                // Tags are removed directly on the database for the whole identifier list, whether
                // or not every item row was deleted.
                mSentTagsTable.delete(openWritable(), identifiers);
                notifyChange(SentItemTable.CONTENT_TAGS_URI);

                // A mismatch between rows selected and rows deleted is only logged; nothing is
                // retried or thrown.
                if (expected != deleted) {
                    LogUtils.log(
                            SentItemTable.class,
                            Level.INFO,
                            "Failed to delete sent items! Deleted " + deleted + " of " + expected
                    );
                }
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    /**
     * Binding indexes follow the column order of INSERT_STATEMENT, and clearBindings drops values
     * left from the previous element. Booleans are stored through DBUtil.toInt and the documents
     * list as a JSON string. Nullable strings go through bindOptionalString, while the identifier
     * uses bindString directly.
     */
    private void insertItem(SQLiteStatement statement, SentItemResponse item) {
        statement.clearBindings();
        statement.bindString(1, item.getIdentifier());
        bindOptionalString(statement, 2, item.getName());
        bindOptionalString(statement, 3, item.getClientId());
        bindOptionalString(statement, 4, item.getReferenceNumber());
        bindOptionalString(statement, 5, item.getIterationId());
        bindOptionalString(statement, 6, item.getState());
        bindOptionalString(statement, 7, item.getSentboxState());
        bindOptionalString(statement, 8, item.getErrorMessage());
        statement.bindLong(9, item.getCreatedTime());
        statement.bindLong(10, item.getUploadedTime());
        statement.bindLong(11, item.getLastUpdatedTime());
        statement.bindLong(12, DBUtil.toInt(item.keepData()));
        statement.bindLong(13, item.getReconcileId());
        statement.bindLong(14, item.getPosition());
        statement.bindLong(15, DBUtil.toInt(item.isEditable()));
        bindOptionalString(statement, 16, JsonUtils.toJson(item.getDocuments()));
        statement.execute();
    }

    /**
     * Called only when the item has a nonempty name, so the name is bound directly. Indexes 1 to
     * 15 are the SET values and 16 is the identifier. The returned count is what saveSentItems
     * compares with zero.
     */
    private long updateItemWithName(SQLiteStatement statement, SentItemResponse item) {
        statement.clearBindings();
        statement.bindString(1, item.getName());
        bindOptionalString(statement, 2, item.getClientId());
        bindOptionalString(statement, 3, item.getReferenceNumber());
        bindOptionalString(statement, 4, item.getIterationId());
        bindOptionalString(statement, 5, item.getState());
        bindOptionalString(statement, 6, item.getSentboxState());
        bindOptionalString(statement, 7, item.getErrorMessage());
        statement.bindLong(8, item.getCreatedTime());
        statement.bindLong(9, item.getUploadedTime());
        statement.bindLong(10, item.getLastUpdatedTime());
        statement.bindLong(11, DBUtil.toInt(item.keepData()));
        statement.bindLong(12, item.getReconcileId());
        statement.bindLong(13, item.getPosition());
        statement.bindLong(14, DBUtil.toInt(item.isEditable()));
        bindOptionalString(statement, 15, JsonUtils.toJson(item.getDocuments()));
        statement.bindString(16, item.getIdentifier());
        return statement.executeUpdateDelete();
    }

    /**
     * The same bindings as updateItemWithName, shifted down by one because the name is absent; the
     * identifier is parameter 15.
     */
    private long updateItem(SQLiteStatement statement, SentItemResponse item) {
        statement.clearBindings();
        bindOptionalString(statement, 1, item.getClientId());
        bindOptionalString(statement, 2, item.getReferenceNumber());
        bindOptionalString(statement, 3, item.getIterationId());
        bindOptionalString(statement, 4, item.getState());
        bindOptionalString(statement, 5, item.getSentboxState());
        bindOptionalString(statement, 6, item.getErrorMessage());
        statement.bindLong(7, item.getCreatedTime());
        statement.bindLong(8, item.getUploadedTime());
        statement.bindLong(9, item.getLastUpdatedTime());
        statement.bindLong(10, DBUtil.toInt(item.keepData()));
        statement.bindLong(11, item.getReconcileId());
        statement.bindLong(12, item.getPosition());
        statement.bindLong(13, DBUtil.toInt(item.isEditable()));
        bindOptionalString(statement, 14, JsonUtils.toJson(item.getDocuments()));
        statement.bindString(15, item.getIdentifier());
        return statement.executeUpdateDelete();
    }

    /**
     * Null becomes SQL NULL through bindNull; any other value is bound as text.
     */
    private void bindOptionalString(SQLiteStatement statement, int position, String value) {
        if (value == null) {
            statement.bindNull(position);
        } else {
            statement.bindString(position, value);
        }
    }

    private void putOptionalString(ContentValues statement, String key, String value) {
        if (value == null) {
            statement.putNull(key);
        } else {
            statement.put(key, value);
        }
    }
}
