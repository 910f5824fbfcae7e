/*
 * Stores form-definition metadata in the SQLCipher `items` table and serves it through URI-routed
 * provider queries and through typed helper methods. Writes go through makeContentValues, which
 * flattens a FormDefinitionMetadata into columns: nested dispatch metadata and coordinates get
 * presence flags, and the dependency array is serialized. Reads come back through parse, which
 * rebuilds the object by column name and splits joined tag names. Queries that need tags left-join
 * form_tags and group by form id, so each form yields one row. Each write ends with notifyChange,
 * so cursors registered in query(Uri) are told to reload.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.forms.manage.models.datarecords.Coordinates;
import com.cytario.forms.manage.models.items.DispatchMetadata;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Relies on Table for openReadable, openWritable, getContext and notifyChange(Uri). The URI-based
 * insert, delete and update do no work, so every write goes through the typed methods below.
 */
public class ItemsTable extends Table {

    public static final String TABLE_NAME = "items";
    /**
     * These URIs line up with the paths registered in MATCHER: the base path maps to FORMS, and
     * the three sub-paths map to FORMS_FORM_DEFINITIONS, TAGS and DATA_SOURCES.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/items");
    public static final Uri CONTENT_ITEMS_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/items/form_definitions");
    public static final Uri CONTENT_TAGS_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/items/form_tags");
    public static final Uri CONTENT_DATA_SOURCES_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/items/data_sources");

    /**
     * Alias given to COUNT(*) in queryItemsCount, so callers read each per-type total from a
     * column with this name.
     */
    public static final String COUNT = "_count";

    /**
     * Match codes returned by MATCHER and switched on in query(Uri). FORM is registered but has no
     * case there, so such URIs get a null cursor.
     */
    public static final int FORMS = 0;
    public static final int FORMS_FORM_DEFINITIONS = 1;
    public static final int FORM = 2;
    public static final int TAGS = 3;
    public static final int DATA_SOURCES = 4;

    private static final UriMatcher MATCHER;
    /**
     * FROM clause shared by the tag-aware queries. It is built in the static block because it
     * needs FormTagsTable.getFullName.
     */
    private static final String JOIN_FORM_TAGS_TABLE;
    /**
     * Subquery with one placeholder that selects the form ids carrying a given tag.
     * getFormTagsWhereClause repeats it once per tag.
     */
    public static final String FORM_TAGS_WHERE_TEMPLATE;
    /**
     * Used only by query(Uri) to answer TAGS URIs.
     */
    private TagsTable mFormTagsTable;

    /**
     * Qualifies a column with the table name, so `_form_id` becomes `items._form_id`. Both items
     * and form_tags have a `_form_id` column, so joined queries need the qualified form to avoid
     * ambiguity.
     */
    public static String getFullName(String column) {
        return TABLE_NAME + "." + column;
    }

    /**
     * Builds a filter that keeps only forms carrying every requested tag: each tag gets its own
     * subquery, and INTERSECT keeps the ids common to all of them. For tagsCount 3 the result is
     * `items._form_id IN (S INTERSECT S INTERSECT S)` with three `?` placeholders, so the caller
     * must bind exactly three tag values. A count of 0 or 1 still produces one subquery with one
     * placeholder. The result starts with a space, so it can be appended straight after other SQL.
     */
    public static String getFormTagsWhereClause(int tagsCount) {
        StringBuilder whereClauseBuilder = new StringBuilder(FORM_TAGS_WHERE_TEMPLATE);
        for (int i = 1; i < tagsCount; i++) {
            whereClauseBuilder.append(" INTERSECT ").append(FORM_TAGS_WHERE_TEMPLATE);
        }
        return String.format(" %s IN (%s)", getFullName(Columns.FORM_ID), whereClauseBuilder.toString());
    }

    static {
        MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME, FORMS);
        MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME + "/" + "form_definitions", FORMS_FORM_DEFINITIONS);
        MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME + "/" + "form_tags", TAGS);
        MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME + "/" + "data_sources", DATA_SOURCES);
        MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME + "/*", FORM);

        // The LEFT JOIN keeps forms that have no tag rows. A form with several tags produces one
        // row per tag until the callers' GROUP BY on form id collapses them.
        JOIN_FORM_TAGS_TABLE = TABLE_NAME
                + " LEFT JOIN " + "form_tags"
                + " ON " + getFullName(Columns.FORM_ID) + " = " + FormTagsTable.getFullName("_form_id");

        // Each copy of this subquery binds one tag value. It reads form_tags on its own, so it
        // does not depend on the outer join.
        FORM_TAGS_WHERE_TEMPLATE =
                String.format("SELECT %s FROM %s WHERE %s = ?",
                        FormTagsTable.getFullName("_form_id"),
                        "form_tags",
                        FormTagsTable.getFullName("_form_tag")
                );
    }

    /**
     * Column order and types here must stay in step with the argument list below. There are 25
     * `%s` placeholders after the table name, one per column. A new column needs a placeholder, an
     * argument, an onUpgrade step for existing installs, and matching lines in makeContentValues
     * and parse.
     */
    private static final String CREATE_ITEMS_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s INTEGER, " +
                            "%s INTEGER, " +
                            "%s INTEGER, " +
                            "%s INTEGER, " +
                            "%s BLOB, " +
                            "%s INTEGER, " + // dispatch metadata columns
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s INTEGER, " +
                            "%s INTEGER, " +
                            "%s DOUBLE, " +  //dispatch coordinates columns
                            "%s DOUBLE, " +
                            "%s DOUBLE, " +
                            "%s INTEGER, " + // edit requested indicator
                            "%s INTEGER, " + // update available indicator
                            "%s INTEGER, " + // size
                            "%s INTEGER " +  // disable data record storage
                    ");",
                    TABLE_NAME,
                    Columns._ID,
                    Columns.FORM_ID,
                    Columns.NAME,
                    Columns.TYPE,
                    Columns.STATE,
                    Columns.VISIBILITY,
                    Columns.DESCRIPTION,
                    Columns.CONTENT_TYPE,
                    Columns.TIMESTAMP,
                    Columns.REMOVED,
                    Columns.DELETABLE,
                    Columns.TOP_LEVEL,
                    Columns.DEPENDENCIES,
                    Columns.HAS_DISPATCH_METADATA,
                    Columns.DISPATCH_METADATA_NOTES,
                    Columns.DISPATCH_METADATA_PRIORITY,
                    Columns.DISPATCH_METADATA_DUE_DATE,
                    Columns.HAS_DISPATCH_METADATA_COORDINATES,
                    Columns.DISPATCH_METADATA_COORDINATES_LONGITUDE,
                    Columns.DISPATCH_METADATA_COORDINATES_LATITUDE,
                    Columns.DISPATCH_METADATA_COORDINATES_ALTITUDE,
                    Columns.EDIT_REQUESTED,
                    Columns.PENDING_UPDATE_AVAILABLE,
                    Columns.SIZE,
                    Columns.DISABLE_DATA_RECORD_STORAGE);

    /**
     * The tags table is held only to answer TAGS URIs in query(Uri).
     */
    public ItemsTable(ItemDatabaseHelper databaseHelper, TagsTable formTagsTable) {
        super(databaseHelper);
        mFormTagsTable = formTagsTable;
    }

    @Override
    public boolean matches(Uri uri) {
        // True for any URI whose path the matcher knows, FORM included, even though query returns
        // null for FORM.
        return MATCHER.match(uri) != UriMatcher.NO_MATCH;
    }

    public void onCreate(SQLiteDatabase db) {
        // Creates the full current schema in one statement, so a fresh install never needs
        // onUpgrade's ALTER steps.
        db.execSQL(CREATE_ITEMS_TABLE);
    }

    /**
     * Applies each missed schema step in turn. The checks are separate ifs rather than else-ifs,
     * so an install below VERSION_5 runs all four blocks, while one at VERSION_9 runs only the
     * last. SQLite rejects ADD COLUMN for a name that already exists, so a block must not run
     * against a table that already has its columns.
     */
    public void onUpgrade(SQLiteDatabase db, int fromVersion) {
        if (fromVersion < ItemDatabaseHelper.VERSION_5) {

            // The VERSION_5 columns have no DEFAULT, so rows that existed before the upgrade hold
            // NULL in them until they are rewritten.
            String alterTableSqlTemplate = "ALTER TABLE " + ItemsTable.TABLE_NAME + " ADD COLUMN %s %s";

            // Columns to store dispatch metadata
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.HAS_DISPATCH_METADATA, "INTEGER"));
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.DISPATCH_METADATA_NOTES, "TEXT"));
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.DISPATCH_METADATA_PRIORITY, "TEXT"));
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.DISPATCH_METADATA_DUE_DATE, "INTEGER"));
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.HAS_DISPATCH_METADATA_COORDINATES, "INTEGER"));
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.DISPATCH_METADATA_COORDINATES_LONGITUDE, "DOUBLE"));
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.DISPATCH_METADATA_COORDINATES_LATITUDE, "DOUBLE"));
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.DISPATCH_METADATA_COORDINATES_ALTITUDE, "DOUBLE"));

            // Edit request indicator
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.EDIT_REQUESTED, "INTEGER"));
        }

        if (fromVersion < ItemDatabaseHelper.VERSION_6) {
            // Update available indicator, defaults to false
            String alterTableSqlTemplate = "ALTER TABLE " + ItemsTable.TABLE_NAME + " ADD COLUMN %s %s";
            // DEFAULT 0 fills the new column for rows already present, so
            // queryPendingUpdateAvailableItems does not select those rows.
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.PENDING_UPDATE_AVAILABLE, "INTEGER DEFAULT 0"));
        }
        if (fromVersion < ItemDatabaseHelper.VERSION_9) {
            // Size column, defaults to 0
            String alterTableSqlTemplate = "ALTER TABLE " + ItemsTable.TABLE_NAME + " ADD COLUMN %s %s";
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.SIZE, "INTEGER DEFAULT 0"));
        }
        // As in the VERSION_6 and VERSION_9 steps, existing rows receive 0 through the column
        // default.
        if (fromVersion < ItemDatabaseHelper.VERSION_10) {
            // Disable Data Record Storage
            String alterTableSqlTemplate = "ALTER TABLE " + ItemsTable.TABLE_NAME + " ADD COLUMN %s %s";
            db.execSQL(String.format(alterTableSqlTemplate.toString(), ItemsTable.Columns.DISABLE_DATA_RECORD_STORAGE, "INTEGER DEFAULT 0"));
        }
    }

    /**
     * Writes nothing and returns null; inserts go through insert(FormDefinitionMetadata).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // do nothing
        return null;
    }

    /**
     * Deletes nothing and reports zero rows; deletions go through delete(String) and
     * deleteAllRows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // do nothing
        return 0;
    }

    /**
     * Updates nothing and reports zero rows; changes go through update(FormDefinitionMetadata) and
     * the setter methods.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // do nothing
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Routes by match code. No branch uses the projection. selection and selectionArgs reach only
     * the data-source and form-definition queries, sortOrder reaches only the latter, and TAGS
     * ignores all of them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case TAGS:
                cursor = mFormTagsTable.queryTags();
                break;
            case DATA_SOURCES:
                cursor = queryDataSources(selection, selectionArgs);
                break;
            case FORMS:
            case FORMS_FORM_DEFINITIONS:
                cursor = queryFormDefinitions(selection, selectionArgs, sortOrder);
                break;
            // FORM and unmatched URIs return here, before any notification URI is set.
            default:
                return null;
        }

        if (cursor != null) {
            // Registers the request URI, so a later notifyChange on that URI makes observers of
            // this cursor reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Reads every column of every row without the tag join. Cursors from here have no `_tags`
     * column, so parse leaves tags unset.
     */
    public Cursor query() {
        return openReadable().query(TABLE_NAME, null, null, null, null, null, null);
    }

    /**
     * Fetches one form together with the FormTagsTable.GROUP_CONCAT expression. The join yields
     * one row per tag, and GROUP BY on form id folds them into one row. Because of that grouping,
     * several stored rows sharing a form id also come back as one.
     */
    public Cursor query(String formId) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(JOIN_FORM_TAGS_TABLE);
        String[] projection = new String[]{getFullName("*"), FormTagsTable.GROUP_CONCAT};
        String selection = getFullName(Columns.FORM_ID) + " = ?";
        String[] selectionArgs = new String[]{formId};
        String groupBy = getFullName(Columns.FORM_ID);
        Cursor queryResults = queryBuilder.query(openReadable(), projection, selection, selectionArgs, groupBy, null, null, null);

        return queryResults;
    }

    public Cursor queryPendingUpdateAvailableItems() {
        // Compares against the text `1`. The INTEGER column's affinity makes SQLite compare it as
        // the number 1, so rows whose flag is stored as 1 match.
        String selection = Columns.PENDING_UPDATE_AVAILABLE + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(1)};
        Cursor queryResults = openReadable().query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null);

        return queryResults;
    }

    /**
     * Adds four fixed filters after any caller filter: type FormDefinition, not removed,
     * visibility not Dispatch, and state not Archived. Caller placeholders come first, so the
     * fixed values fill the last four slots of the argument array. Example: selection `_name = ?`
     * with args ["A"] becomes `_name = ? AND _type = ? AND _removed = ? AND _visibility != ? AND
     * _state != ?` with ["A", "FormDefinition", "0", "Dispatch", "Archived"].
     */
    public Cursor queryFormDefinitions(String selection, String[] selectionArgs, String sortOrder) {
        if (selection != null) {
            // The caller's text is joined without parentheses, so an OR inside it groups more
            // loosely than the ANDs appended here.
            selection += " AND ";
        } else {
            selection = "";
        }
        selection += Columns.TYPE + " = ?";
        selection += " AND " + Columns.REMOVED + " = ?";
        selection += " AND " + Columns.VISIBILITY + " != ?";
        selection += " AND " + Columns.STATE + " != ?";


        if (selectionArgs != null) {
            // Copies the caller's values to the front, leaving four empty slots at the end for the
            // fixed filter values.
            String[] newSelectionArgs = new String[selectionArgs.length + 4];
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
            selectionArgs = newSelectionArgs;
        } else {
            selectionArgs = new String[4];
        }
        selectionArgs[selectionArgs.length - 4] = "FormDefinition";
        selectionArgs[selectionArgs.length - 3] = "0";   //not removed
        selectionArgs[selectionArgs.length - 2] = "Dispatch";
        selectionArgs[selectionArgs.length - 1] = "Archived";


        // Uses the same tag join and grouping as query(String), so each matching form yields one
        // row, and the supplied sortOrder orders those grouped rows.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(JOIN_FORM_TAGS_TABLE);
        String[] projection = new String[]{getFullName("*"), FormTagsTable.GROUP_CONCAT};
        String groupBy = getFullName(Columns.FORM_ID);
        Cursor queryResults = queryBuilder.query(openReadable(), projection, selection, selectionArgs, groupBy, null, sortOrder, null);
        return queryResults;
    }

    /**
     * Runs the caller's filter exactly as given. It applies none of the fixed type, removal,
     * visibility or state conditions and has no tag join.
     */
    public Cursor queryFilteredFormDefinitions(String selection, String[] selectionArgs, String sortOrder) {
        Cursor queryResults = openReadable().query(TABLE_NAME, null, selection, selectionArgs, null, null, sortOrder, null);
        return queryResults;
    }

    public Cursor queryItemsCount() {
        // Groups all rows by type, yielding one row per distinct type with its row count under
        // `_count`. Removed rows are counted too.
        String[] projection = new String[]{ItemsTable.Columns.TYPE, "COUNT(*) as " + COUNT};
        return openReadable().query(TABLE_NAME, projection, null, null, ItemsTable.Columns.TYPE, null, null);
    };

    /**
     * Follows the same pattern as queryFormDefinitions, but for Source items. It appends `_type =
     * ?` and `_top_level != ?` and binds them to Source and 0 in the last two slots, with an empty
     * args array handled like null. Example: no selection and no args gives `_type = ? AND
     * _top_level != ?` with ["Source", "0"].
     */
    public Cursor queryDataSources(String selection, String[] selectionArgs) {
        if (selection == null) {
            selection = "";
        } else {
            selection += " AND ";
        }
        selection += ItemsTable.Columns.TYPE + " = ?";
        selection += " AND " + ItemsTable.Columns.TOP_LEVEL + " != ?";

        if (selectionArgs != null && selectionArgs.length != 0) {
            // Arrays.copyOf pads the copy with two nulls, which are filled just below.
            selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length+2);
        } else {
            selectionArgs = new String[2];
        }
        selectionArgs[selectionArgs.length - 2] = "Source";
        selectionArgs[selectionArgs.length - 1] = "0"; //only top level items here

        return openReadable().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
    };

    /**
     * Finds forms linked to one data source through form_data_source_link, excluding Archived
     * state, Dispatch visibility and removed rows. The arguments follow the order of the
     * selection: the data-source id first, then Archived, Dispatch and 0. There is no tag join
     * here, so parse leaves tags unset for these rows.
     */
    public Cursor queryFormItemsByDataSourceId(String dataSourceId) {

        StringBuilder tables = new StringBuilder();
        tables.append(String.format("%s LEFT JOIN %s ON %s=%s", TABLE_NAME, "form_data_source_link",
                getFullName(Columns.FORM_ID), FormDataSourceLinkTable.getFullName("form_id")));
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tables.toString());
        String selection = "data_source_id" + " = ? AND " + ItemsTable.Columns.STATE + " != ?"
                + " AND " + ItemsTable.Columns.VISIBILITY + " != ?" + " AND " + ItemsTable.Columns.REMOVED + " = ?";
        String[] selectionArgs = {dataSourceId, "Archived", "Dispatch", "0"};
        return queryBuilder.query(openWritable(), null, selection, selectionArgs, null, null, null);
    }

    /**
     * Inserts without checking for an existing row with this form id. FORM_ID is not unique in the
     * schema, so calling this twice stores two rows; insertOrUpdate does the existence check.
     */
    public void insert(FormDefinitionMetadata formDefinitionMetadata) {
        ContentValues values = makeContentValues(formDefinitionMetadata);
        openWritable().insert(TABLE_NAME, null, values);
        notifyChange();
    }

    /**
     * Overwrites the columns set by makeContentValues in every row with this form id. A form id
     * with no rows updates nothing, and nothing is reported.
     */
    public void update(FormDefinitionMetadata formDefinitionMetadata) {
        ContentValues values = makeContentValues(formDefinitionMetadata);
        String whereClause = ItemsTable.Columns.FORM_ID + " = ?";
        String[] selectionArgs = {formDefinitionMetadata.getId()};
        openWritable().update(TABLE_NAME, values, whereClause, selectionArgs);
        notifyChange();
    }

    /**
     * Picks update or insert by first running the tag-joined lookup through exists. The check and
     * the write are separate statements.
     */
    public void insertOrUpdate(FormDefinitionMetadata formDefinitionMetadata) {
        if (exists(formDefinitionMetadata)) {
            update(formDefinitionMetadata);
        } else {
            insert(formDefinitionMetadata);
        }
    }

    /**
     * Removes every row with this form id from the items table only; form_tags is not touched
     * here.
     */
    public void delete(String formId) {
        String whereClause = ItemsTable.Columns.FORM_ID + " = ?";
        String[] selectionArgs = {formId};
        openWritable().delete(TABLE_NAME, whereClause, selectionArgs);
        notifyChange();
    }

    /**
     * Empties the table but keeps its schema; observers are still notified.
     */
    public void deleteAllRows() {
        openWritable().delete(TABLE_NAME, null, null);
        notifyChange();
    }

    /**
     * Changes only the removed flag. A removed row stays in the table, but queryFormDefinitions
     * and queryFormItemsByDataSourceId filter it out by requiring `_removed` = 0.
     */
    public void setRemoved(String formId, boolean removed) {
        ContentValues values = new ContentValues();
        values.put(Columns.REMOVED, removed);
        String whereClause = ItemsTable.Columns.FORM_ID + " = ?";
        String[] selectionArgs = {formId};
        openWritable().update(TABLE_NAME, values, whereClause, selectionArgs);
        notifyChange();
    }

    /**
     * Sets the flag read by queryPendingUpdateAvailableItems on every row with this form id.
     */
    public void setPendingUpdateAvailable(String formId, boolean pendingUpdateAvailable) {
        ContentValues values = new ContentValues();
        values.put(Columns.PENDING_UPDATE_AVAILABLE, DBUtil.toInt(pendingUpdateAvailable));
        String whereClause = ItemsTable.Columns.FORM_ID + " = ?";
        String[] selectionArgs = {formId};
        openWritable().update(TABLE_NAME, values, whereClause, selectionArgs);
        notifyChange();
    }

    /**
     * Returns the first row of the tag-joined lookup, or null when the form id is unknown. The
     * cursor is closed in finally, even if parse throws.
     */
    public FormDefinitionMetadata getItem(String formId) {
        Cursor c = null;
        try {
            c = query(formId);
            // A fresh cursor sits before the first row, so moveToNext lands on row one.
            if (c.moveToNext()) {
                return parse(c);
            } else {
                return null;
            }
        } finally {
            IOUtils.closeQuietly(c);
        }
    }

    /**
     * Rebuilds the metadata from the cursor's current row by column name, so it accepts cursors
     * from any of the queries above, whatever their column order. Tags are set only when a
     * non-null `_tags` column is present, and they are split on commas, so a tag name that
     * contains a comma comes back as two tags.
     */
    public static FormDefinitionMetadata parse(final Cursor c) {
        FormDefinitionMetadata metadata = new FormDefinitionMetadata(CursorUtils.getString(c, Columns.FORM_ID));
        metadata.setName(CursorUtils.getString(c, Columns.NAME));
        metadata.setType(CursorUtils.getString(c, Columns.TYPE));
        metadata.setState(CursorUtils.getString(c, Columns.STATE));
        metadata.setVisibility(CursorUtils.getString(c, Columns.VISIBILITY));
        metadata.setDescription(CursorUtils.getString(c, Columns.DESCRIPTION));
        metadata.setContentType(CursorUtils.getString(c, Columns.CONTENT_TYPE));
        metadata.setTimestamp(CursorUtils.getString(c, Columns.TIMESTAMP));
        metadata.setRemoved(CursorUtils.getBoolean(c, Columns.REMOVED));
        metadata.setDeletable(CursorUtils.getBoolean(c, Columns.DELETABLE));
        metadata.setTopLevel(CursorUtils.getBoolean(c, Columns.TOP_LEVEL));
        // Dependencies are stored as a Java-serialized blob written by convertToByteArray. An
        // unreadable blob yields null through convertFromByteArray.
        String[] dependencies = convertFromByteArray(CursorUtils.getBlob(c, Columns.DEPENDENCIES));
        metadata.setDependencies(dependencies);
        DispatchMetadata dispatchMetadata = parseDispatchMetadata(c);
        metadata.setDispatchMetadata(dispatchMetadata);
        metadata.setEditRequested(CursorUtils.getBoolean(c, Columns.EDIT_REQUESTED));
        metadata.setPendingUpdateAvailable(DBUtil.toBoolean(CursorUtils.getInt(c, Columns.PENDING_UPDATE_AVAILABLE)));
        if (CursorUtils.containsColumn(c, "_tags") && !CursorUtils.isNull(c, "_tags")) {
            metadata.setTags(Arrays.asList(CursorUtils.getString(c, "_tags").split(",")));
        }
        metadata.setSize(CursorUtils.getLong(c, Columns.SIZE));
        metadata.setDisableDataRecordStorage(CursorUtils.getBoolean(c, Columns.DISABLE_DATA_RECORD_STORAGE));

        return metadata;
    }

    /**
     * Returns null when the presence flag is false, ignoring any notes, priority or due date left
     * in the row by earlier writes. A stored due date of 0 is read back as null.
     */
    private static DispatchMetadata parseDispatchMetadata(final Cursor c) {

        boolean hasDispatchMetadata = CursorUtils.getBoolean(c, ItemsTable.Columns.HAS_DISPATCH_METADATA);
        if (!hasDispatchMetadata) {
            return null;
        }

        DispatchMetadata dispatchMetadata = new DispatchMetadata();
        dispatchMetadata.setNotes(CursorUtils.getString(c, ItemsTable.Columns.DISPATCH_METADATA_NOTES));
        dispatchMetadata.setPriority(CursorUtils.getString(c, ItemsTable.Columns.DISPATCH_METADATA_PRIORITY));
        long dueDate = CursorUtils.getLong(c, ItemsTable.Columns.DISPATCH_METADATA_DUE_DATE);
                dispatchMetadata.setDueDate(dueDate == 0 ? null : dueDate);
        dispatchMetadata.setCoordinates(parseCoordinates(c));

        return dispatchMetadata;
    }

    /**
     * Same flag rule as for dispatch metadata: when the coordinates flag is false, the three
     * stored doubles are ignored and null is returned.
     */
    private static Coordinates parseCoordinates(final Cursor c) {
        boolean dispatchMetadataHasCoordinates = CursorUtils.getBoolean(c, ItemsTable.Columns.HAS_DISPATCH_METADATA_COORDINATES);
        if (!dispatchMetadataHasCoordinates) {
            return null;
        }

        Coordinates coordinates = new Coordinates();
        coordinates.setLongitude(CursorUtils.getDouble(c, ItemsTable.Columns.DISPATCH_METADATA_COORDINATES_LONGITUDE));
        coordinates.setLatitude(CursorUtils.getDouble(c, ItemsTable.Columns.DISPATCH_METADATA_COORDINATES_LATITUDE));
        coordinates.setAltitude(CursorUtils.getDouble(c, ItemsTable.Columns.DISPATCH_METADATA_COORDINATES_ALTITUDE));

        return coordinates;
    }

    /**
     * Runs query(String), treats one or more rows as a match, and closes the cursor before
     * returning.
     */
    private boolean exists(FormDefinitionMetadata item) {
        Cursor c = query(item.getId());
        boolean exists = c.getCount() > 0;
        IOUtils.closeQuietly(c);
        return exists;
    }

    /**
     * Mirror of parse: each field that parse reads is written to its column here. Booleans go
     * through DBUtil.toInt, dependencies are serialized, and nested dispatch columns are added
     * only when they apply.
     */
    private static ContentValues makeContentValues(FormDefinitionMetadata metadata) {
        ContentValues values = new ContentValues();
        values.put(Columns.FORM_ID, metadata.getId());
        values.put(Columns.NAME, metadata.getName());
        values.put(Columns.TYPE, metadata.getType());
        values.put(Columns.STATE, metadata.getState());
        values.put(Columns.VISIBILITY, metadata.getVisibility());
        values.put(Columns.DESCRIPTION, metadata.getDescription());
        values.put(Columns.CONTENT_TYPE, metadata.getContentType());
        values.put(Columns.TIMESTAMP, metadata.getTimestamp());
        values.put(Columns.REMOVED, DBUtil.toInt(metadata.isRemoved()));
        values.put(Columns.DELETABLE, DBUtil.toInt(metadata.isDeletable()));
        values.put(Columns.TOP_LEVEL, DBUtil.toInt(metadata.isTopLevel()));
        values.put(Columns.DEPENDENCIES, convertToByteArray(metadata.getDependencies()));
        // When dispatch metadata is null, only the presence flag is written. On update, the old
        // notes, priority, date and coordinates therefore stay in the row, and parse hides them
        // because the flag is false.
        populateContentValues(values, metadata.getDispatchMetadata());
        values.put(Columns.EDIT_REQUESTED, DBUtil.toInt(metadata.isEditRequested()));
        values.put(Columns.PENDING_UPDATE_AVAILABLE, DBUtil.toInt(metadata.isPendingUpdateAvailable()));
        values.put(Columns.SIZE, metadata.getSize());
        values.put(Columns.DISABLE_DATA_RECORD_STORAGE, metadata.getDisableDataRecordStorage());

        return values;
    }

    private static void populateContentValues(final ContentValues values, final DispatchMetadata dispatchMetadata) {
        if (dispatchMetadata == null) {
            values.put(Columns.HAS_DISPATCH_METADATA, DBUtil.toInt(false));
        } else {
            values.put(Columns.HAS_DISPATCH_METADATA, DBUtil.toInt(true));
            values.put(Columns.DISPATCH_METADATA_NOTES, dispatchMetadata.getNotes());
            values.put(Columns.DISPATCH_METADATA_PRIORITY, dispatchMetadata.getPriority());
            values.put(Columns.DISPATCH_METADATA_DUE_DATE, dispatchMetadata.getDueDate());
            // Hands off to the Coordinates overload, which writes its own presence flag and values
            // in the same way.
            populateContentValues(values, dispatchMetadata.getCoordinates());
        }
    }

    private static void populateContentValues(final ContentValues values, final Coordinates coordinates) {
        if (coordinates == null) {
            values.put(Columns.HAS_DISPATCH_METADATA_COORDINATES, DBUtil.toInt(false));
        } else {
            values.put(Columns.HAS_DISPATCH_METADATA_COORDINATES, DBUtil.toInt(true));
            values.put(Columns.DISPATCH_METADATA_COORDINATES_LONGITUDE, coordinates.getLongitude());
            values.put(Columns.DISPATCH_METADATA_COORDINATES_LATITUDE, coordinates.getLatitude());
            values.put(Columns.DISPATCH_METADATA_COORDINATES_ALTITUDE, coordinates.getAltitude());
        }
    }

    /**
     * Serializes with Java object streams, so the whole object graph must be Serializable.
     * Otherwise writeObject throws an IOException subclass, which is logged and turned into a null
     * return. A null argument is written as a serialized null reference, which
     * convertFromByteArray reads back as null.
     */
    public static byte[] convertToByteArray(Object obj) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            return baos.toByteArray();
        } catch (IOException e) {
            Log.e(Constants.TAG, "Failed to convert to byte array", e);
            return null;
        }
    }

    /**
     * Deserializes a blob produced by convertToByteArray. The cast to T is unchecked and erased,
     * so a type mismatch is not caught here; it surfaces as a ClassCastException where the caller
     * assigns the result. A null array, corrupt bytes and a missing class are all caught, logged
     * and returned as null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convertFromByteArray(byte[] byteArray) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (T) ois.readObject();
        } catch (Exception e) {
            Log.e(Constants.TAG, "Failed to convert from byte array", e);
            return null;
        }
    }

    /**
     * Signals the base, form-definitions and tags URIs after each write, so cursors registered on
     * them in query(Uri) reload. The tags URI goes through the inherited helper.
     */
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(CONTENT_ITEMS_URI, null);
        notifyChange(CONTENT_TAGS_URI);
    }

    /**
     * Column names, each prefixed with an underscore. _ID comes from BaseColumns and is the
     * autoincrement key, while FORM_ID is the key that every by-id method matches on.
     */
    public static class Columns implements BaseColumns {
        public static final String FORM_ID = "_form_id";
        public static final String NAME = "_name";
        public static final String TYPE = "_type";
        public static final String STATE = "_state";
        public static final String VISIBILITY = "_visibility";
        public static final String DESCRIPTION = "_description";
        public static final String CONTENT_TYPE = "_content_type";
        public static final String TIMESTAMP = "_timestamp";
        public static final String REMOVED = "_removed";
        public static final String DELETABLE = "_deletable";
        public static final String TOP_LEVEL = "_top_level";
        public static final String DEPENDENCIES = "_dependencies";
        // Dispatch metadata columns
        public static final String HAS_DISPATCH_METADATA = "_has_dispatch_metadata";
        public static final String DISPATCH_METADATA_NOTES= "_dispatch_metadata_notes";
        public static final String DISPATCH_METADATA_PRIORITY = "_dispatch_metadata_priority";
        public static final String DISPATCH_METADATA_DUE_DATE = "_dispatch_metadata_due_date";
        /**
         * A separate coordinates flag lets dispatch metadata be stored without a location.
         */
        public static final String HAS_DISPATCH_METADATA_COORDINATES = "_has_dispatch_metadata_coordinates";
        public static final String DISPATCH_METADATA_COORDINATES_LONGITUDE = "_dispatch_metadata_coordinates_longitude";
        public static final String DISPATCH_METADATA_COORDINATES_LATITUDE = "_dispatch_metadata_coordinates_latitude";
        public static final String DISPATCH_METADATA_COORDINATES_ALTITUDE = "_dispatch_metadata_coordinates_altitude";
        // Edit request indicator
        public static final String EDIT_REQUESTED = "_edit_requested";
        // Update available indicator, defaults to false
        public static final String PENDING_UPDATE_AVAILABLE = "_pending_update_available";
        // Size column
        public static final String SIZE = "_size";
        // Disable Data Record Storage
        public static final String DISABLE_DATA_RECORD_STORAGE = "_disable_data_record_storage";
    }
}
