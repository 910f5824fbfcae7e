/*
 * Stores data-record metadata as rows of one table in a SQLCipher database and keeps each record's
 * model body as a JSON file, written and read through the base class's file helpers. A record is
 * keyed by its id together with its format (OPEN, DRAFT, DISPATCHED, DITTO). OPEN copies add a
 * snapshot-version suffix to their file name, so one record can hold several working snapshots.
 * Typed save, replace and delete methods keep the row, its file, the open copy and the tag rows in
 * step inside one transaction. After a change they refresh the inbox and draft counts in
 * ItemsCountStore and notify every content URI. The URI-based query entry point picks one of five
 * cursors through a UriMatcher, and onUpgrade carries older databases forward step by step.
 */
package com.cytario.prontoforms.data.v4_0;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.ItemsCountStore;
import com.cytario.forms.manage.models.datarecords.Coordinates;
import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.forms.manage.models.datarecords.Page;
import com.cytario.forms.manage.models.items.DispatchMetadata;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.data.ChildTable;
import com.cytario.prontoforms.data.DBUtil;
import com.cytario.prontoforms.data.DatabaseHelper;
import com.cytario.prontoforms.data.DraftLoadException;
import com.cytario.prontoforms.data.DraftTagsTable;
import com.cytario.prontoforms.data.InboxTagsTable;
import com.cytario.prontoforms.data.Table;
import com.cytario.prontoforms.data.TagsTable;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.slf4j.event.Level;

/**
 * CREATE TABLE datarecords (
 *   _id INTEGER PRIMARY KEY AUTOINCREMENT,
 *   _data_record_id TEXT,
 *   _client_unique_id TEXT,
 *   _protocol_version TEXT,
 *   _dispatched_id TEXT,
 *   _form_id TEXT,
 *   _name TEXT,
 *   _timestamp INTEGER,
 *   _deletable INTEGER,
 *   _declined INTEGER,
 *   _data_record_format TEXT,
 *   _locked_down INTEGER,
 *   _has_dispatch_metadata INTEGER,
 *   _dispatch_metadata_notes TEXT,
 *   _dispatch_metadata_priority TEXT,
 *   _dispatch_metadata_due_date INTEGER,
 *   _has_dispatch_metadata_coordinates INTEGER,
 *   _dispatch_metadata_coordinates_longitude DOUBLE,
 *   _dispatch_metadata_coordinates_latitude DOUBLE,
 *   _dispatch_metadata_coordinates_altitude DOUBLE,
 *   _edit_requested INTEGER,
 *   _client_version_name TEXT,
 *   _in_memory INTEGER,
 *   _snapshot_version INTEGER
 * );
 */
public class DataRecordsTable extends Table {

	/**
	 * Column name constants, used both in SQL strings and in cursor lookups; _ID comes from
	 * BaseColumns.
	 */
	public static class Columns implements BaseColumns {
		public static final String DATA_RECORD_ID = "_data_record_id";
		public static final String CLIENT_UNIQUE_ID = "_client_unique_id";
		public static final String PROTOCOL_VERSION = "_protocol_version";
		public static final String DISPATCHED_ID = "_dispatched_id";
		public static final String FORM_ID = "_form_id";
		public static final String NAME = "_name";
		public static final String TIMESTAMP = "_timestamp";
		public static final String DELETABLE = "_deletable";
		public static final String DECLINED = "_declined";
		public static final String DATA_RECORD_FORMAT = "_data_record_format";
		public static final String LOCKED_DOWN = "_locked_down";
		public static final String HAS_DISPATCH_METADATA = "_has_dispatch_metadata";
		public static final String DISPATCH_METADATA_NOTES = "_dispatch_metadata_notes";
		public static final String DISPATCH_METADATA_PRIORITY = "_dispatch_metadata_priority";
		public static final String DISPATCH_METADATA_DUE_DATE = "_dispatch_metadata_due_date";
		public static final String HAS_DISPATCH_METADATA_COORDINATES = "_has_dispatch_metadata_coordinates";
		public static final String DISPATCH_METADATA_COORDINATES_LONGITUDE = "_dispatch_metadata_coordinates_longitude";
		public static final String DISPATCH_METADATA_COORDINATES_LATITUDE = "_dispatch_metadata_coordinates_latitude";
		public static final String DISPATCH_METADATA_COORDINATES_ALTITUDE = "_dispatch_metadata_coordinates_altitude";
		public static final String EDIT_REQUESTED = "_edit_requested";
		public static final String CLIENT_VERSION_NAME = "_client_version_name";
        /**
         * Written from isInMemory() as a Boolean, not through DBUtil.toInt like the other flags.
         */
        public static final String IN_MEMORY = "_in_memory";
		/**
		 * Counter that picks the open-draft file name "<id>-open-<n>"; replaceDraftModel and
		 * deleteOpenDataRecord step it back by one.
		 */
		public static final String SNAPSHOT_VERSION = "_snapshot_version";
	}

	public static final String TABLE_NAME = "datarecords";
	/**
	 * Placeholders are filled strictly in order: the table name, then 24 column names, each next
	 * to its type. Adding a column means adding both a "%s TYPE" and its argument at the same
	 * position, plus an onUpgrade step so existing databases get it too.
	 */
	private static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
	  "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
	  "%s TEXT, " +
	  "%s TEXT, " +
	  "%s TEXT, " +
	  "%s TEXT, " +
	  "%s TEXT, " +
	  "%s TEXT, " +
	  "%s INTEGER, " +
	  "%s INTEGER, " +
	  "%s INTEGER, " +
	  "%s TEXT, " +
	  "%s INTEGER, " +
	  "%s INTEGER, " +
	  "%s TEXT, " +
	  "%s TEXT, " +
	  "%s INTEGER, " +
	  "%s INTEGER, " +
	  "%s DOUBLE, " +
	  "%s DOUBLE, " +
	  "%s DOUBLE, " +
	  "%s INTEGER, " +
	  "%s TEXT, " +
	  "%s INTEGER, " +
	  "%s INTEGER " +
	  ");",
	  TABLE_NAME,
	  Columns._ID,
	  Columns.DATA_RECORD_ID,
	  Columns.CLIENT_UNIQUE_ID,
	  Columns.PROTOCOL_VERSION,
	  Columns.DISPATCHED_ID,
	  Columns.FORM_ID,
	  Columns.NAME,
	  Columns.TIMESTAMP,
	  Columns.DELETABLE,
	  Columns.DECLINED,
	  Columns.DATA_RECORD_FORMAT,
	  Columns.LOCKED_DOWN,
	  Columns.HAS_DISPATCH_METADATA,
	  Columns.DISPATCH_METADATA_NOTES,
	  Columns.DISPATCH_METADATA_PRIORITY,
	  Columns.DISPATCH_METADATA_DUE_DATE,
	  Columns.HAS_DISPATCH_METADATA_COORDINATES,
	  Columns.DISPATCH_METADATA_COORDINATES_LONGITUDE,
	  Columns.DISPATCH_METADATA_COORDINATES_LATITUDE,
	  Columns.DISPATCH_METADATA_COORDINATES_ALTITUDE,
	  Columns.EDIT_REQUESTED,
	  Columns.CLIENT_VERSION_NAME,
	  Columns.IN_MEMORY,
	  Columns.SNAPSHOT_VERSION);
	/**
	 * Qualifies a column as "datarecords.<column>". The joined tag tables have a _form_id column
	 * of their own, so joined queries must use qualified names to stay unambiguous.
	 */
	public static String getFullName(String column) {
		return TABLE_NAME + "." + column;
	}

	/**
	 * notifyChange signals all five of these after each typed mutation, and query() registers the
	 * requested one as the cursor's notification URI.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/datarecords");
	public static final Uri CONTENT_INBOX_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/datarecords/inbox");
	public static final Uri CONTENT_DRAFTS_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/datarecords/drafts");
	public static final Uri CONTENT_INBOX_TAGS_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/datarecords/inbox_tags");
	public static final Uri CONTENT_DRAFTS_TAGS_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/datarecords/draft_tags");

	/**
	 * Codes returned by MATCHER and switched on in query().
	 */
	public static final int DATA_RECORDS = 0;
	public static final int DATA_RECORDS_INBOX = 1;
	public static final int DATA_RECORDS_DRAFTS = 2;
	public static final int INBOX_TAGS = 3;
	public static final int DRAFT_TAGS = 4;

	/**
	 * Anything outside the five registered paths yields NO_MATCH, so matches() returns false and
	 * query() returns null.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME, DATA_RECORDS);
		MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME + "/inbox", DATA_RECORDS_INBOX);
		MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME + "/drafts", DATA_RECORDS_DRAFTS);
		MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME + "/inbox_tags", INBOX_TAGS);
		MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME + "/draft_tags", DRAFT_TAGS);
	}

	/**
	 * A LEFT JOIN keeps records that have no tags. A record with several tags gives several joined
	 * rows, which queryDrafts collapses by grouping on the record id.
	 */
	private static final String JOIN_DRAFT_TAGS_TABLE = TABLE_NAME + " LEFT JOIN " +
			"draft_tags" + " ON " + getFullName(Columns.DATA_RECORD_ID) + " = " +
			DraftTagsTable.getFullName("_form_id");

	private static final String JOIN_INBOX_TAGS_TABLE = TABLE_NAME + " LEFT JOIN " +
			"inbox_tags" + " ON " + getFullName(Columns.DATA_RECORD_ID) + " = " +
			InboxTagsTable.getFullName("_form_id");

	/**
	 * Selects the record ids that carry one tag, bound through the single "?".
	 */
	public static final String DRAFT_TAGS_WHERE_TEMPLATE =
			String.format("SELECT %s FROM %s WHERE %s = ?",
					DraftTagsTable.getFullName("_form_id"),
					"draft_tags",
					DraftTagsTable.getFullName("_form_tag"));

	public static final String INBOX_TAGS_WHERE_TEMPLATE =
			String.format("SELECT %s FROM %s WHERE %s = ?",
					InboxTagsTable.getFullName("_form_id"),
					"inbox_tags",
					InboxTagsTable.getFullName("_form_tag"));

	/**
	 * Builds "datarecords._data_record_id IN (T INTERSECT T ...)" from tagCount copies of the
	 * template, so a record matches only if it has every requested tag. The caller must bind one
	 * argument per tag. Example: tagCount 3 gives three templates and three "?" placeholders. A
	 * tagCount of 0 or 1 still gives one template with one placeholder.
	 */
	public static String getDraftTagsWhereClause(int tagCount) {
		StringBuilder result = new StringBuilder(DRAFT_TAGS_WHERE_TEMPLATE);
		for (int i = 1; i < tagCount; i++) {
			result.append("INTERSECT ").append(DRAFT_TAGS_WHERE_TEMPLATE);
		}

		return String.format(" %s IN (%s)",
				getFullName(DataRecordsTable.Columns.DATA_RECORD_ID),
				result.toString());
	}

	/**
	 * Inbox counterpart of getDraftTagsWhereClause. It follows the same INTERSECT scheme over the
	 * inbox tag table and needs one bound argument per tag.
	 */
	public static String getInboxTagsWhereClause(int tagCount) {
		StringBuilder result = new StringBuilder(INBOX_TAGS_WHERE_TEMPLATE);
		for (int i = 1; i < tagCount; i++) {
			result.append(" INTERSECT ").append(INBOX_TAGS_WHERE_TEMPLATE);
		}

		return String.format(" %s IN (%s)",
				getFullName(DataRecordsTable.Columns.DATA_RECORD_ID),
				result.toString());
	}

	/**
	 * Holds the stored inbox and draft counts. It is built from getContext() when the instance is
	 * constructed.
	 */
	private ItemsCountStore mItemsCountStore = new ItemsCountStore(getContext());

	/**
	 * Tag rows belong to inbox tags when the record is dispatched and to draft tags otherwise.
	 * Both the delete and insert paths choose the table by metadata.isDispatched().
	 */
	private TagsTable mInboxTagsTable;
    private TagsTable mDraftTagsTable;

    public DataRecordsTable(DatabaseHelper helper, 
    		TagsTable draftTagsTable, TagsTable inboxTagsTable) {
        super(helper);

        mDraftTagsTable = draftTagsTable;
        mInboxTagsTable = inboxTagsTable;
    }

	/**
	 * Initializes the Inbox and Drafts item counts if they are not stored yet.
	 */
	public void initItemsCount() {
		// A count is computed from a full query only when none is stored yet. After that it is
		// kept current by updateCount and deleteAllRows.
		if (!mItemsCountStore.countExists(ItemsCountStore.ItemType.INBOX))
			updateInboxCount();

		if (!mItemsCountStore.countExists(ItemsCountStore.ItemType.DRAFT))
			updateDraftCount();
	}

	@Override
	public boolean matches(Uri uri) {
		// True only for the five registered paths.
		return MATCHER.match(uri) != UriMatcher.NO_MATCH;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// URI-based deletes change nothing here and report zero rows; records are removed through
		// delete(DataRecordMetadata) instead.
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

	/**
	 * Creates the full current schema, so a freshly created database never runs the onUpgrade
	 * steps.
	 */
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	/**
	 * Each step is guarded by oldVersion < VERSION_n and the steps run in ascending order. A
	 * database from the oldest version runs every step, and each step assumes the ones before it
	 * have already run.
	 */
	public void onUpgrade(SQLiteDatabase database, int oldVersion) {
		if (oldVersion < DataRecordOpenHelper.VERSION_2)
			database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", TABLE_NAME, Columns.LOCKED_DOWN));

		// Rebuilds the table. The old table is renamed to "_temp" and the version-3 schema is
		// created. Each old row's JSON body (the "_json" column) and its pages from the old child
		// table are rebuilt into a model and written back through insert, so the body ends up in a
		// file. Both old tables are then dropped. Any exception is rethrown wrapped in a
		// RuntimeException.
		if (oldVersion < DataRecordOpenHelper.VERSION_3) {
            try {
                final String oldDataRecords = TABLE_NAME + "_temp";
                final String oldPages = "datarecords_pages";

                database.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + oldDataRecords);
                UpgradeHelper.V3.onCreate(database);

                // Old pages are read from this child table by the owning record's id.
                ChildTable<Page> pagesTable = new ChildTable<>(oldPages);

                Cursor cursor = null;
                try {
                    cursor = database.query(oldDataRecords, null, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        DataRecordMetadata metadata = UpgradeHelper.V3.parse(cursor);
                        String json = CursorUtils.getString(cursor, "_json");

                        DataRecordModel dataRecord = JsonUtils.fromJson(json, DataRecordModel.class);
                        // Pages are attached by the metadata id read from the old row.
                        dataRecord.setPages(pagesTable.list(database, metadata.getId(), Page.class));

                        // Goes through the current row-and-file insert but with version-3 content
                        // values, because later columns do not exist yet.
                        UpgradeHelper.V3.insert(this, database, metadata, dataRecord);
                    }
                } finally {
                    IOUtils.closeQuietly(cursor);
                }

                database.execSQL("DROP TABLE " + oldDataRecords);
                database.execSQL("DROP TABLE " + oldPages);
            } catch (Exception e) {
                throw new RuntimeException("DataRecords table upgrade failed", e);
            }
		}
		
		// _notes is added here but is not part of the version-5 schema, and copyRows does not
		// carry it, so the next step drops it.
		if (oldVersion < DataRecordOpenHelper.VERSION_4) {
			database.execSQL("ALTER TABLE datarecords ADD COLUMN _notes TEXT");
			database.execSQL("ALTER TABLE datarecords ADD COLUMN _edit_requested INTEGER");
		}

		// Runs in a transaction: rename, create the version-5 schema with the dispatch-metadata
		// columns, copy rows, drop the old table. If any step throws, setTransactionSuccessful is
		// skipped and endTransaction rolls the whole step back.
		if (oldVersion < DataRecordOpenHelper.VERSION_5) {
			database.beginTransaction();
			try {
				final String oldDataRecords = TABLE_NAME + "_temp";
				database.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + oldDataRecords);

				UpgradeHelper.V5.onCreate(database);
				UpgradeHelper.V5.copyRows(database, oldDataRecords);

				database.execSQL("DROP TABLE " + oldDataRecords);
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				throw new RuntimeException("DataRecords table upgrade failed", ex);
			} finally {
				database.endTransaction();
			}
		}

		// Older rows get NULL here.
		if (oldVersion < DataRecordOpenHelper.VERSION_7) {
			database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_NAME, Columns.CLIENT_VERSION_NAME));
		}

        // Older rows get NULL here.
        if (oldVersion < DataRecordOpenHelper.VERSION_8) {
            database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", TABLE_NAME, Columns.IN_MEMORY));
        }

		// The DEFAULT 0 makes every existing row read as snapshot 0. Each OPEN record's file
		// "<id>-open" is then renamed to "<id>-open-0", the name getOpenDraftFileId(id, 0)
		// produces. Finally, DRAFT rows that have a dispatched id are reformatted as DISPATCHED.
		if (oldVersion < DataRecordOpenHelper.VERSION_9) {
			database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_NAME, Columns.SNAPSHOT_VERSION));

			android.database.Cursor openDrafts = database.query(
					TABLE_NAME,
					null,
					Columns.DATA_RECORD_FORMAT + " = ?",
					new String[] { DataRecordMetadata.DataRecordFormat.OPEN.name() },
					null, null, null, null);

			// Open draft files get the snapshot version suffix
			try {
			// Runs once per OPEN row; the boolean returned by renameTo is ignored.
			while (openDrafts.moveToNext()) {
				File oldFile = getFile(
					database,
					TABLE_NAME,
					CursorUtils.getString(openDrafts, Columns.DATA_RECORD_ID) + "-open");

				oldFile.renameTo(new File(oldFile.getPath() + "-0"));
			}
			} finally {
				IOUtils.closeQuietly(openDrafts);
			}

			// Mark dispatched drafts as DISPATCHED
			database.execSQL(
				"UPDATE " +
					TABLE_NAME +
					" SET _data_record_format='DISPATCHED'" +
					" WHERE _data_record_format='DRAFT'" +
					" AND _dispatched_id IS NOT NULL");
		}
	}

	/**
	 * Dispatches on the matched code. Only the five registered paths produce a cursor; projection
	 * is ignored for all of them, and selection and sort only reach the inbox and drafts queries.
	 */
	@Override
	public android.database.Cursor query(Uri uri, String[] projection,
						String selection, String[] selectionArgs, String sortOrder) {
		android.database.Cursor result;
		switch (MATCHER.match(uri)) {
			case DATA_RECORDS:
				result = query();
				break;
			case INBOX_TAGS:
				result = mInboxTagsTable.queryTags();
				break;
			case DRAFT_TAGS:
				result = mDraftTagsTable.queryTags();
				break;
			case DATA_RECORDS_INBOX:
				result = queryInbox(selection, selectionArgs, sortOrder);
				break;
			case DATA_RECORDS_DRAFTS:
				result = queryDrafts(selection, selectionArgs, sortOrder);
				break;
			default:
				result = null;
		}

		// Registering the notification URI lets notifyChange() wake observers of this cursor.
		// Unmatched URIs return null without registering.
		if (result != null)
			result.setNotificationUri(getContext().getContentResolver(), uri);
		return result;
	}

	/**
	 * All rows of every format, ordered by _id.
	 */
	public android.database.Cursor query() {
		return openReadable().query(TABLE_NAME, null, null, null, null, null, Columns._ID);
	}

	/**
	 * The id-and-format pair is the row key used by exists, update and delete.
	 */
	public android.database.Cursor query(String id, DataRecordMetadata.DataRecordFormat format) {
		return openReadable().query(TABLE_NAME, null, "_data_record_id = ? AND _data_record_format = ?",
				new String[]{ id, format.name() }, null, null, null, null);
	}

	/**
	 * Only DRAFT or DISPATCHED rows can match.
	 */
	public android.database.Cursor queryByDispatchedId(String id) {
		return openReadable().query(TABLE_NAME, null, "_dispatched_id = ? AND _data_record_format IN (?, ?)",
				new String[]{ id, DataRecordMetadata.DataRecordFormat.DRAFT.name(), DataRecordMetadata.DataRecordFormat.DISPATCHED.name() },
				null, null, null, null);
	}

	/**
	 * Format is bound by its enum name, as in the other lookups.
	 */
	public android.database.Cursor queryByClientId(String id, DataRecordMetadata.DataRecordFormat format) {
		return openReadable().query(TABLE_NAME, null, "_client_unique_id = ? AND _data_record_format = ?",
				new String[]{ id, format.name() }, null, null, null, null);
	}

	/**
	 * An inbox record is a DRAFT or DISPATCHED row with a non-null dispatched id. The caller's
	 * selection is prepended with AND, and the two format names are appended after the caller's
	 * arguments to match placeholder order. Example: selection "x = ?" with ["5"] gives args ["5",
	 * "DRAFT", "DISPATCHED"]. Grouping by record id folds the tag-join rows into one row per
	 * record, with InboxTagsTable.GROUP_CONCAT added to the projection.
	 */
	public android.database.Cursor queryInbox(String selection, String[] selectionArgs, String sortOrder) {
		selection = (selection != null ? selection + " AND " : "") +
				"(_data_record_format = ? OR _data_record_format = ?) AND _dispatched_id IS NOT NULL ";

		if (selectionArgs != null) {
			String[] newArgs = new String[selectionArgs.length + 2];
			System.arraycopy(selectionArgs, 0, newArgs, 0, selectionArgs.length);
			selectionArgs = newArgs;
		} else {
			selectionArgs = new String[2];
		}

		selectionArgs[selectionArgs.length - 2] = DataRecordMetadata.DataRecordFormat.DRAFT.name();
		selectionArgs[selectionArgs.length - 1] = DataRecordMetadata.DataRecordFormat.DISPATCHED.name();

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(JOIN_INBOX_TAGS_TABLE);
		return builder.query(openReadable(),
				new String[]{ TABLE_NAME + ".*", InboxTagsTable.GROUP_CONCAT },
				selection, selectionArgs,
				getFullName(Columns.DATA_RECORD_ID), null, sortOrder, null);
	}

    /**
     * Drafts are DRAFT rows with no dispatched id, which is the complement of the inbox condition
     * for that format. A single format argument goes after the caller's arguments, and grouping by
     * record id again gives one row per record alongside DraftTagsTable.GROUP_CONCAT.
     */
    public android.database.Cursor queryDrafts(String selection, String[] selectionArgs, String sortOrder) {
		selection = (selection != null ? selection + " AND " : "") +
	        "_data_record_format = ? AND _dispatched_id IS NULL ";

		if (selectionArgs != null) {
			String[] newArgs = new String[selectionArgs.length + 1];
			System.arraycopy(selectionArgs, 0, newArgs, 0, selectionArgs.length);
			selectionArgs = newArgs;
		} else {
			selectionArgs = new String[1];
		}

		selectionArgs[selectionArgs.length - 1] = DataRecordMetadata.DataRecordFormat.DRAFT.name();

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(JOIN_DRAFT_TAGS_TABLE);
        return builder.query(openReadable(),
			new String[]{ TABLE_NAME + ".*", DraftTagsTable.GROUP_CONCAT },
			selection, selectionArgs,
			getFullName(Columns.DATA_RECORD_ID), null, sortOrder, null);

    }

	/**
	 * Returns DRAFT and OPEN rows for the form, dispatched or not, without joining tags.
	 */
	public android.database.Cursor queryDraftsByForm(String formId) {
		String selection = "(_data_record_format = ? OR _data_record_format = ?) AND _form_id = ?";
		String[] args = new String[]{ DataRecordMetadata.DataRecordFormat.DRAFT.name(),
				DataRecordMetadata.DataRecordFormat.OPEN.name(), formId };
		return openReadable().query(TABLE_NAME, null, selection, args, null, null, null, null);

	}

	/**
	 * Every OPEN row, across all forms.
	 */
	public android.database.Cursor queryOpenDrafts() {
		String selection = "_data_record_format = ?";
		String[] args = new String[]{ DataRecordMetadata.DataRecordFormat.OPEN.name() };
		return openReadable().query(TABLE_NAME, null, selection, args, null, null, null, null);
	}

	/**
	 * Tries OPEN, then DRAFT, then DISPATCHED, and returns the first row found, so an open copy
	 * hides the saved one. Each cursor is closed before the next query replaces it, and the
	 * finally block closes the last. DITTO rows are never consulted; null means none of the three
	 * formats exists.
	 */
	public DataRecordMetadata getDataRecordMetadata(String id) {
		android.database.Cursor cursor = null;
		try {
			cursor = query(id, DataRecordMetadata.DataRecordFormat.OPEN);
			if (cursor.moveToNext()) {
				return parse(cursor);
			}

			IOUtils.closeQuietly(cursor);
			cursor = query(id, DataRecordMetadata.DataRecordFormat.DRAFT);
			if (cursor.moveToNext()) {
				return parse(cursor);
			}

			IOUtils.closeQuietly(cursor);
			cursor = query(id, DataRecordMetadata.DataRecordFormat.DISPATCHED);
			if (cursor.moveToNext()) {
				return parse(cursor);
			}

			return null;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
	}

    /**
     * Parses only the first DRAFT or DISPATCHED row and returns null when there is none.
     */
    public DataRecordMetadata getDataRecordMetadataByDispatchedId(String id) {
        android.database.Cursor cursor = null;
        try {
			cursor = queryByDispatchedId(id);
			if (cursor.moveToNext()) {
				return parse(cursor);
			}

			return null;
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

	/**
	 * Looks only among DRAFT rows.
	 */
	public DataRecordMetadata getDataRecordMetadataByClientId(String id) {
		android.database.Cursor cursor = null;
		try {
			cursor = queryByClientId(id, DataRecordMetadata.DataRecordFormat.DRAFT);
			if (cursor.moveToNext()) {
				return parse(cursor);
			}

			return null;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Checks for a DRAFT row with the record's id, whatever format the passed metadata has.
	 */
	public boolean draftExists(DataRecordMetadata dataRecord) {
		return exists(dataRecord.getId(), DataRecordMetadata.DataRecordFormat.DRAFT);
	}

	/**
	 * Only the insert branch refreshes the inbox or draft count; an update leaves the counts as
	 * they were.
	 */
	public void saveDraftModel(DataRecordMetadata metadata, DataRecordModel model) {
		try {
			// Updates when a row with the same id and format exists, otherwise inserts. A failed
			// file write is logged and rethrown, and no change is notified.
			if (exists(metadata.getId(), metadata.getFormat())) {
				update(openWritable(), metadata, model);
			} else {
				insert(metadata, model);
			}

			notifyChange();
		} catch (IOException e) {
			LogUtils.log(DataRecordsTable.class, Level.ERROR, "Failed to save draft model", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rolls an existing record back by one snapshot, and does nothing if the row is missing or its
	 * snapshot version is 0 or below. The row is rewritten with version minus one, the model (if
	 * given) is written to the file for that version, and the file of the current version is
	 * deleted. Example for OPEN "abc" at snapshot 3: the row becomes 2, the model goes to
	 * "abc-open-2", and "abc-open-3" is deleted. No counts are updated and no change is notified.
	 */
	public void replaceDraftModel(DataRecordMetadata metadata, DataRecordModel model) {
		if (!exists(metadata.getId(), metadata.getFormat())) {
			return;
		}

		if (metadata.getSnapshotVersion() <= 0) {
			return;
		}

		SQLiteDatabase database = openWritable();
		database.beginTransaction();
		try {
			ContentValues metaData = makeContentValues(metadata);
			metaData.put(Columns.SNAPSHOT_VERSION, metadata.getSnapshotVersion() - 1);
			database.update(
				TABLE_NAME,
				metaData,
				"_data_record_id = ? AND _data_record_format = ?",
				new String[]{ metadata.getId(), metadata.getFormat().name() });

			if (model != null) {
				String json = JsonUtils.toJson(model);
				writeToFile(
					database,
					TABLE_NAME,
					getFileId(metadata.getId(), metadata.getFormat(), metadata.getSnapshotVersion() - 1),
					json);
			}

			getFile(database,
				TABLE_NAME,
				getFileId(metadata.getId(), metadata.getFormat(), metadata.getSnapshotVersion())).delete();

			database.setTransactionSuccessful();
		} catch(IOException ex) {
			LogUtils.log(DataRecordsTable.class, Level.ERROR, "Failed to replace draft model", ex);
			throw new RuntimeException(ex);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Prefers the open snapshot file for the metadata's snapshot version and falls back to the
	 * file named by the bare record id. Example: id "abc" with snapshot 2 reads "abc-open-2" if it
	 * exists, otherwise "abc". A read failure is logged and rethrown as DraftLoadException
	 * carrying the metadata.
	 */
	public DataRecordModel getDraftModel(DataRecordMetadata metadata) throws DraftLoadException {
		try {
			String fileId = metadata.getId();

			String openDraftId = getOpenDraftFileId(metadata.getId(), metadata.getSnapshotVersion());
			if(getFile(openReadable(), TABLE_NAME, openDraftId).exists()) {
				fileId = openDraftId;
			}

			String json = readFromFile(openReadable(), TABLE_NAME, fileId);
			return JsonUtils.fromJson(json, DataRecordModel.class);
		} catch (IOException e) {
			LogUtils.log(DataRecordsTable.class, Level.ERROR, "Failed to load data record model with ID: " +
					metadata.getId());
			throw new DraftLoadException(e, metadata);
		}
	}

	/**
	 * The row is matched by id and the metadata's own format, and the file removed is the one
	 * getFileId gives for the current version. Example: snapshot 1 becomes 0 and "<id>-open-1" is
	 * deleted. No count update or notification follows.
	 */
	public void deleteOpenDataRecord(DataRecordMetadata metadata) {
		// Instead of deleting the row, decrement the snapshot version and delete the snapshot file
		ContentValues metaData = makeContentValues(metadata);
		metaData.put(Columns.SNAPSHOT_VERSION, metadata.getSnapshotVersion() - 1);
		openWritable().update(
			TABLE_NAME,
			metaData,
			"_data_record_id = ? AND _data_record_format = ?",
			new String[]{ metadata.getId(), metadata.getFormat().name() });

		getFile(openWritable(),
			TABLE_NAME,
			getFileId(metadata.getId(), metadata.getFormat(), metadata.getSnapshotVersion())).delete();
	}

	/**
	 * Removes the given format, then the OPEN copy unless the record already is OPEN. Both deletes
	 * use the same snapshot version, so the open file removed is "<id>-open-<version>". Counts and
	 * observers are updated afterwards.
	 */
	public void delete(DataRecordMetadata metadata) {
		SQLiteDatabase database = openWritable();
		delete(database, metadata.getId(), metadata.getFormat(), metadata.isDispatched(), metadata.getSnapshotVersion());

		if(metadata.getFormat() != DataRecordMetadata.DataRecordFormat.OPEN) {
			delete(database, metadata.getId(), DataRecordMetadata.DataRecordFormat.OPEN, metadata.isDispatched(), metadata.getSnapshotVersion());
		}

		updateCount(metadata);
		notifyChange();
	}

	/**
	 * For a dispatched, non-OPEN record, the DISPATCHED row is removed together with the given
	 * format, so no inbox state is left behind. Example: dispatched DRAFT "abc" deletes rows
	 * abc/DRAFT and abc/DISPATCHED, the file "abc" and its inbox tags. Tag rows are touched only
	 * for DRAFT. When called from insert or update, this transaction nests inside theirs.
	 */
	private void delete(SQLiteDatabase database, String id,
			DataRecordMetadata.DataRecordFormat format, boolean isDispatched, int snapshotVersion) {
		database.beginTransaction();
		try {
			String where;
			String[] sqliteArgs;

			if (isDispatched && format != DataRecordMetadata.DataRecordFormat.OPEN) {
				where = "_data_record_id = ? AND (_data_record_format = ? OR _data_record_format = ?)";
				sqliteArgs = new String[] {
						id, format.name(), DataRecordMetadata.DataRecordFormat.DISPATCHED.name() };
			} else {
				where = "_data_record_id = ? AND _data_record_format = ?";
				sqliteArgs = new String[] { id, format.name() };
			}

			database.delete(TABLE_NAME, where, sqliteArgs);
			getFile(database, TABLE_NAME, getFileId(id, format, snapshotVersion)).delete();
			if (format == DataRecordMetadata.DataRecordFormat.DRAFT) {
				(isDispatched ? mInboxTagsTable : mDraftTagsTable).delete(database, id);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Keeps at most one ditto per form by deleting the old rows and files first. An IOException is
	 * only logged, not rethrown, and no change is notified. The insert path still recounts inbox
	 * or drafts, because updateCount does not distinguish DITTO.
	 */
	public void saveDittoModel(DataRecordMetadata metadata, DataRecordModel dataRecordModel) {
		try {
			deleteDitto(metadata.getFormId());
			insert(metadata, dataRecordModel);
		} catch (IOException e) {
			LogUtils.log(DataRecordsTable.class, Level.ERROR, "Failed to save ditto model", e);
		}
	}

	/**
	 * In one transaction: insert the row, write the JSON file, drop the OPEN copy for a non-OPEN
	 * record, and for a DRAFT drop any DISPATCHED row with the same id and add its tags. Any
	 * exception skips setTransactionSuccessful, so the row changes roll back. Both the current
	 * insert and the version-3 upgrade use it.
	 */
	@Deprecated
	private void insert(SQLiteDatabase database, DataRecordMetadata metadata,
			DataRecordModel model, String table, ContentValues contentValues) throws IOException {
		database.beginTransaction();
		try {
			String id = metadata.getId();
			database.insert(table, null, contentValues);

			// A null model inserts the row without writing a file.
			if (model != null) {
				String json = JsonUtils.toJson(model);
				writeToFile(database, table, getFileId(id, metadata.getFormat(), metadata.getSnapshotVersion()), json);
			}

			// Saving in any other format discards the open snapshot row and file.
			if(metadata.getFormat() != DataRecordMetadata.DataRecordFormat.OPEN) {
				delete(database, id, DataRecordMetadata.DataRecordFormat.OPEN, metadata.isDispatched(), metadata.getSnapshotVersion());
			}

			// A record saved back as DRAFT replaces its DISPATCHED row, so only one of the two
			// states remains.
			if(metadata.getFormat() == DataRecordMetadata.DataRecordFormat.DRAFT) {
				database.delete(
					TABLE_NAME,
					"_data_record_id = ? AND _data_record_format = ?",
					new String[]{ id, DataRecordMetadata.DataRecordFormat.DISPATCHED.name() });
			}

			// Tags go to the inbox or draft tag table according to metadata.isDispatched().
			if (metadata.getFormat() == DataRecordMetadata.DataRecordFormat.DRAFT) {
				(metadata.isDispatched() ? mInboxTagsTable : mDraftTagsTable).
					insert(database, metadata.getId(), metadata.getTags());
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	private void insert(DataRecordMetadata metadata, DataRecordModel model) throws IOException {
		// Every newly inserted row is stamped with the current client version name before its
		// content values are built.
		metadata.setClientVersionName(UserSettings.getInstance().getClientVersionName());
		insert(openWritable(), metadata, model, TABLE_NAME, makeContentValues(metadata));
		updateCount(metadata);
	}

	/**
	 * Updates the according count based on the data record type (inbox or drafts).
	 *
	 * @param metadata Data record metadata
	 */
	private void updateCount(DataRecordMetadata metadata) {
		// OPEN records are counted in neither list.
		if (metadata.isOpen())
			return;

		// Inbox versus drafts is decided here by the dispatched id, not by
		// metadata.isDispatched().
		if (isDispatched(metadata))
			updateInboxCount();
		else
			updateDraftCount();
	}

	/**
	 * Checks if a data record has been dispatched.
	 *
	 * @return true if the data record has been dispatched; otherwise false
	 */
	private static boolean isDispatched(DataRecordMetadata metadata) {
		return !LangUtils.isEmpty(metadata.getDispatchedId());
	}

	/**
	 * Counts by running the full inbox query. Because that query groups by record id, each record
	 * counts once however many tags it has.
	 */
	private void updateInboxCount() {
		android.database.Cursor inboxCursor = null;
		try {
			inboxCursor = queryInbox(null, null, null);
			setInboxCount(inboxCursor.getCount());
		} finally {
			IOUtils.closeQuietly(inboxCursor);
		}
	}

	/**
	 * Counts by running the full drafts query, which also yields one row per record.
	 */
	private void updateDraftCount() {
		android.database.Cursor draftCursor = null;
		try {
			draftCursor = queryDrafts(null, null, null);
			setDraftCount(draftCursor.getCount());
		} finally {
			IOUtils.closeQuietly(draftCursor);
		}
	}

	private void setInboxCount(int count) {
		mItemsCountStore.setCount(ItemsCountStore.ItemType.INBOX, count);
	}

	private void setDraftCount(int count) {
		mItemsCountStore.setCount(ItemsCountStore.ItemType.DRAFT, count);
	}

	/**
	 * Rewrites the row matched by id and format, overwrites the JSON file when a model is given,
	 * drops the OPEN copy for non-OPEN formats, and replaces a DRAFT's tags. Any exception rolls
	 * the row changes back. Counts are not touched here.
	 */
	private void update(SQLiteDatabase database, DataRecordMetadata metadata, DataRecordModel model) throws IOException {
		database.beginTransaction();
		try {
			String id = metadata.getId();
			database.update(
				TABLE_NAME,
				makeContentValues(metadata),
				"_data_record_id = ? AND _data_record_format = ?",
				new String[]{ id, metadata.getFormat().name() });

			if (model != null) {
				String json = JsonUtils.toJson(model);
				writeToFile(database, TABLE_NAME, getFileId(id, metadata.getFormat(), metadata.getSnapshotVersion()), json);
			}

			if(metadata.getFormat() != DataRecordMetadata.DataRecordFormat.OPEN) {
				delete(database, id, DataRecordMetadata.DataRecordFormat.OPEN, metadata.isDispatched(), metadata.getSnapshotVersion());
			}

			if (metadata.getFormat() == DataRecordMetadata.DataRecordFormat.DRAFT) {
				(metadata.isDispatched() ? mInboxTagsTable : mDraftTagsTable).update(database, metadata.getId(), metadata.getTags());
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Reads the first DITTO row for the form. Its model file is named by the bare record id,
	 * because getFileId only adds a suffix for OPEN. Both a missing row and a failed read (logged)
	 * return null.
	 */
	public DataRecordModel getDittoModel(String formId) {
		android.database.Cursor dittoCursor = null;
		try {
			String[] projection = { DataRecordsTable.Columns.DATA_RECORD_ID };
			String selection = "_data_record_format =? AND _form_id =?";
			String[] argValues = new String[]{ DataRecordMetadata.DataRecordFormat.DITTO.name(), formId };

			dittoCursor = openReadable().
				query(DataRecordsTable.TABLE_NAME, projection, selection, argValues, null, null, null, null);

			if (dittoCursor.moveToNext()) {
				String id = CursorUtils.getString(dittoCursor, DataRecordsTable.Columns.DATA_RECORD_ID);
				try {
					String json = readFromFile(openReadable(), TABLE_NAME, id);
					return JsonUtils.fromJson(json, DataRecordModel.class);
				} catch (IOException e) {
					LogUtils.log(DataRecordsTable.class, Level.ERROR, "Failed to load ditto model with ID: " + id + " for form ID: " + formId);
				}
			}

			return null;
		} finally {
			IOUtils.closeQuietly(dittoCursor);
		}
	}

	/**
	 * Files are deleted before the rows while the ids can still be queried, and the rows are then
	 * deleted with the same selection. No transaction or notification is involved.
	 */
	public void deleteDitto(String formId) {
		SQLiteDatabase db = openWritable();

		String[] projection = { DataRecordsTable.Columns.DATA_RECORD_ID };
		String selection = "_data_record_format =? AND _form_id =?";
		String[] argValues = new String[]{
				DataRecordMetadata.DataRecordFormat.DITTO.name(), formId };

		// Delete the model files
		android.database.Cursor dittoCursor = db.query(
				DataRecordsTable.TABLE_NAME, projection, selection, argValues, null, null, null, null);

		try {
			// A record that matched the query but has no file just gets a false from delete().
			while (dittoCursor.moveToNext()) {
				int index = dittoCursor.getColumnIndex(DataRecordsTable.Columns.DATA_RECORD_ID);
				String id = dittoCursor.getString(index);

				getFile(db, TABLE_NAME, id).delete();
			}
		} finally {
			IOUtils.closeQuietly(dittoCursor);
		}

		// Delete the rows
		db.delete(DataRecordsTable.TABLE_NAME, selection, argValues);
	}

	/**
	 * Same file-then-row order as deleteDitto, applied to the DITTO rows of every form.
	 */
	public void deleteAllDittoRows() {
		SQLiteDatabase db = openWritable();
		String[] projection = { DataRecordsTable.Columns.DATA_RECORD_ID };
		String selection = "_data_record_format = ?";
		String[] selectionArgs = new String[]{ DataRecordMetadata.DataRecordFormat.DITTO.name() };

		// Delete the model files
		android.database.Cursor dittoCursor = db.query(
				DataRecordsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null, null);

		try {
			while (dittoCursor.moveToNext()) {
				int index = dittoCursor.getColumnIndex(DataRecordsTable.Columns.DATA_RECORD_ID);
				String id = dittoCursor.getString(index);

				getFile(db, TABLE_NAME, id).delete();
			}
		} finally {
			IOUtils.closeQuietly(dittoCursor);
		}

		// Delete the rows
		db.delete(DataRecordsTable.TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Clears every row, the files directory and both tag tables in one transaction. Counts are
	 * reset to 0 only when at least one row was deleted. Observers are notified after the
	 * transaction ends.
	 */
	public void deleteAllRows() {
		SQLiteDatabase database = openWritable();
		database.beginTransaction();
		try {
			int deletedRowsCount = database.delete(TABLE_NAME, null, null);
			if (deletedRowsCount > 0) {
				setInboxCount(0);
				setDraftCount(0);
			}
			FileUtils.deleteDirectory(getFilesDirectory(database, TABLE_NAME), false);

			mInboxTagsTable.deleteAllRows(database);
			mDraftTagsTable.deleteAllRows(database);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		notifyChange();
	}

	/**
	 * Reads every current column into metadata. The stored format must equal an enum name exactly,
	 * or valueOf throws. Tags are set only when the cursor carries a non-null "_tags" column,
	 * split on commas; for example "a,b" gives ["a", "b"].
	 */
	public static DataRecordMetadata parse(android.database.Cursor cursor) {
		String dataRecordId = CursorUtils.getString(cursor, Columns.DATA_RECORD_ID);
		String clientUniqueId = CursorUtils.getString(cursor, Columns.CLIENT_UNIQUE_ID);
		String protocolVersion = CursorUtils.getString(cursor, Columns.PROTOCOL_VERSION);
		String dispatchedId = CursorUtils.getString(cursor, Columns.DISPATCHED_ID);
		String formId = CursorUtils.getString(cursor, Columns.FORM_ID);
		String name = CursorUtils.getString(cursor, Columns.NAME);
		long timestamp = CursorUtils.getLong(cursor, Columns.TIMESTAMP);
		boolean deletable = CursorUtils.getBoolean(cursor, Columns.DELETABLE);
		boolean declined = CursorUtils.getBoolean(cursor, Columns.DECLINED);
		DataRecordMetadata.DataRecordFormat dataRecordFormat =
				DataRecordMetadata.DataRecordFormat.valueOf(
						CursorUtils.getString(cursor, Columns.DATA_RECORD_FORMAT));
		boolean lockedDown = CursorUtils.getBoolean(cursor, Columns.LOCKED_DOWN);
		boolean editRequested = CursorUtils.getBoolean(cursor, Columns.EDIT_REQUESTED);
		String clientVersionName = CursorUtils.getString(cursor, Columns.CLIENT_VERSION_NAME);
		boolean inMemory = CursorUtils.getBoolean(cursor, Columns.IN_MEMORY);
		int snapshotVersion = CursorUtils.getInt(cursor, Columns.SNAPSHOT_VERSION);

		DataRecordMetadata result = new DataRecordMetadata(dataRecordId, clientUniqueId, dataRecordFormat, formId, name, timestamp);
		result.setDispatchedId(dispatchedId);
		result.setDeletable(deletable);
		result.setDeclined(declined);
		result.setProtocolVersion(protocolVersion);
		result.setLockedDown(lockedDown);
		result.setEditRequested(editRequested);
		result.setClientVersionName(clientVersionName);
		result.setInMemory(inMemory);
		result.setSnapshotVersion(snapshotVersion);
		result.setDispatchMetadata(parseDispatchMetadata(cursor));

		if (CursorUtils.containsColumn(cursor, "_tags") &&
				!CursorUtils.isNull(cursor, "_tags")) {
			String tags = CursorUtils.getString(cursor, "_tags");
			result.setTags(Arrays.asList(tags.split(",")));
		}

		return result;
	}

	/**
	 * Returns null when the flag column is false. A due date read as 0 becomes null, so a stored 0
	 * and a missing date look the same.
	 */
	public static DispatchMetadata parseDispatchMetadata(android.database.Cursor cursor) {
		boolean hasDispatchMetadata = CursorUtils.getBoolean(cursor, Columns.HAS_DISPATCH_METADATA);
		if (!hasDispatchMetadata) {
			return null;
		}

		String notes = CursorUtils.getString(cursor, Columns.DISPATCH_METADATA_NOTES);
		String priority = CursorUtils.getString(cursor, Columns.DISPATCH_METADATA_PRIORITY);
		Long dueDate = CursorUtils.getLong(cursor, Columns.DISPATCH_METADATA_DUE_DATE);
		Coordinates coordinates = parseCoordinates(cursor);

		DispatchMetadata result = new DispatchMetadata();
		result.setNotes(notes);
		result.setPriority(priority);
		result.setDueDate(dueDate != 0 ? dueDate : null);
		result.setCoordinates(coordinates);

		return result;
	}

	/**
	 * Returns null when the coordinates flag is false; otherwise all three doubles are read.
	 */
	private static Coordinates parseCoordinates(android.database.Cursor cursor) {
		boolean hasDispatchCoordinates = CursorUtils.getBoolean(cursor, Columns.HAS_DISPATCH_METADATA_COORDINATES);
		if (!hasDispatchCoordinates) {
			return null;
		}

		Coordinates result = new Coordinates();
		result.setLongitude(CursorUtils.getDouble(cursor, Columns.DISPATCH_METADATA_COORDINATES_LONGITUDE));
		result.setLatitude(CursorUtils.getDouble(cursor, Columns.DISPATCH_METADATA_COORDINATES_LATITUDE));
		result.setAltitude(CursorUtils.getDouble(cursor, Columns.DISPATCH_METADATA_COORDINATES_ALTITUDE));

		return result;
	}

	/**
	 * True when at least one row has this id and format.
	 */
	private boolean exists(String dataRecordId, DataRecordMetadata.DataRecordFormat dataRecordFormat) {
		android.database.Cursor cursor = null;
		try {
			cursor = query(dataRecordId, dataRecordFormat);
			return cursor.getCount() > 0;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
	}

	/**
	 * OPEN records use "<id>-open-<version>"; every other format uses the bare id. Example: id
	 * "abc" at version 2 gives "abc-open-2" as OPEN and "abc" as DRAFT.
	 */
	private static String getFileId(String dataRecordId, DataRecordMetadata.DataRecordFormat format, int snapShotVersion) {
		return format == DataRecordMetadata.DataRecordFormat.OPEN ?
				getOpenDraftFileId(dataRecordId, snapShotVersion) :
				dataRecordId;
	}

	private static String getOpenDraftFileId(String dataRecordId, int version) {
		return dataRecordId + "-open-" + version;
	}

	/**
	 * Builds a full current-schema row. Most boolean flags are stored through DBUtil.toInt, while
	 * the dispatch columns are filled in by populateDispatchMetadata.
	 */
	private static ContentValues makeContentValues(DataRecordMetadata metadata) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(Columns.DATA_RECORD_ID, metadata.getId());
		contentValues.put(Columns.CLIENT_UNIQUE_ID, metadata.getClientUniqueId());
		contentValues.put(Columns.PROTOCOL_VERSION, metadata.getProtocolVersion());
		contentValues.put(Columns.DISPATCHED_ID, metadata.getDispatchedId());
		contentValues.put(Columns.FORM_ID, metadata.getFormId());
		contentValues.put(Columns.NAME, metadata.getName());
		contentValues.put(Columns.TIMESTAMP, metadata.getTimestamp());
		contentValues.put(Columns.DELETABLE, DBUtil.toInt(metadata.isDeletable()));
		contentValues.put(Columns.DECLINED, DBUtil.toInt(metadata.isDeclined()));
		contentValues.put(Columns.DATA_RECORD_FORMAT, metadata.getFormat().name());
		contentValues.put(Columns.LOCKED_DOWN, DBUtil.toInt(metadata.isLockedDown()));
		populateDispatchMetadata(contentValues, metadata.getDispatchMetadata());
		contentValues.put(Columns.EDIT_REQUESTED, DBUtil.toInt(metadata.isEditRequested()));
		contentValues.put(Columns.CLIENT_VERSION_NAME, metadata.getClientVersionName());
		contentValues.put(Columns.IN_MEMORY, metadata.isInMemory());
		contentValues.put(Columns.SNAPSHOT_VERSION, metadata.getSnapshotVersion());

		return contentValues;
	}

	/**
	 * Without dispatch metadata only the flag is written and the other dispatch columns are left
	 * out of the values. An insert then leaves them NULL, while an update keeps their previous
	 * values.
	 */
	private static void populateDispatchMetadata(ContentValues contentValues, DispatchMetadata metadata) {
		if (metadata == null) {
			contentValues.put(Columns.HAS_DISPATCH_METADATA, false);
			return;
		}

		contentValues.put(Columns.HAS_DISPATCH_METADATA, true);
		contentValues.put(Columns.DISPATCH_METADATA_NOTES, metadata.getNotes());
		contentValues.put(Columns.DISPATCH_METADATA_PRIORITY, metadata.getPriority());
		contentValues.put(Columns.DISPATCH_METADATA_DUE_DATE, metadata.getDueDate());

		populateDispatchMetadataCoordinates(contentValues, metadata.getCoordinates());
	}

	/**
	 * Same rule as above: without coordinates only the flag is written, so an update keeps any
	 * earlier coordinate values.
	 */
	private static void populateDispatchMetadataCoordinates(ContentValues contentValues, Coordinates coordinates) {
		if (coordinates == null) {
			contentValues.put(Columns.HAS_DISPATCH_METADATA_COORDINATES, false);
			return;
		}

		contentValues.put(Columns.HAS_DISPATCH_METADATA_COORDINATES, true);
		contentValues.put(Columns.DISPATCH_METADATA_COORDINATES_LONGITUDE, coordinates.getLongitude());
		contentValues.put(Columns.DISPATCH_METADATA_COORDINATES_LATITUDE, coordinates.getLatitude());
		contentValues.put(Columns.DISPATCH_METADATA_COORDINATES_ALTITUDE, coordinates.getAltitude());
	}

	/**
	 * Every URI is notified because a single change can affect the full list, the inbox, drafts
	 * and both tag lists.
	 */
	protected void notifyChange() {
		notifyChange(CONTENT_URI);
		notifyChange(CONTENT_INBOX_URI);
		notifyChange(CONTENT_DRAFTS_URI);
		notifyChange(CONTENT_INBOX_TAGS_URI);
		notifyChange(CONTENT_DRAFTS_TAGS_URI);
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		// URI-based updates change nothing here and report zero rows; typed methods perform all
		// writes.
		return 0;
	}

	/**
	 * Holds fixed schemas and row conversions for the intermediate versions, so upgrade steps do
	 * not change when the current schema gains columns.
	 */
	private static class UpgradeHelper {
		private static class V3 {
			private static void onCreate(SQLiteDatabase database) {
				// Twelve columns, matching version 3; later upgrade steps add the rest.
				String create = "CREATE TABLE " + TABLE_NAME + " (" +
					Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					Columns.DATA_RECORD_ID + " TEXT, " +
					Columns.CLIENT_UNIQUE_ID + " TEXT, " +
					Columns.PROTOCOL_VERSION + " TEXT, " +
					Columns.DISPATCHED_ID + " TEXT, " +
					Columns.FORM_ID + " TEXT, " +
					Columns.NAME + " TEXT, " +
					Columns.TIMESTAMP + " INTEGER, " +
					Columns.DELETABLE + " INTEGER, " +
					Columns.DECLINED + " INTEGER, " +
					Columns.DATA_RECORD_FORMAT + " TEXT, " +
					Columns.LOCKED_DOWN + " INTEGER " + ");";
				database.execSQL(create);
			}

			private static void insert(DataRecordsTable table, SQLiteDatabase database,
						  DataRecordMetadata metadata, DataRecordModel model) throws IOException {
				// Uses the full current insert (row, file, open-copy and tag handling) but with
				// version-3 values only.
				table.insert(database, metadata, model, TABLE_NAME, makeContentValues(metadata));
			}

			private static DataRecordMetadata parse(android.database.Cursor cursor) {
				// Reads only the columns that existed in the pre-version-3 table.
				DataRecordMetadata.DataRecordFormat dataRecordFormat =
						DataRecordMetadata.DataRecordFormat.valueOf(
								CursorUtils.getString(cursor, Columns.DATA_RECORD_FORMAT));

				DataRecordMetadata dataRecordMetadata =
						new DataRecordMetadata(
								CursorUtils.getString(cursor, Columns.DATA_RECORD_ID),
								CursorUtils.getString(cursor, Columns.CLIENT_UNIQUE_ID),
								dataRecordFormat,
								CursorUtils.getString(cursor, Columns.FORM_ID),
								CursorUtils.getString(cursor, Columns.NAME),
								CursorUtils.getLong(cursor, Columns.TIMESTAMP));

				dataRecordMetadata.setDispatchedId(CursorUtils.getString(cursor, Columns.DISPATCHED_ID));
				dataRecordMetadata.setDeletable(CursorUtils.getBoolean(cursor, Columns.DELETABLE));
				dataRecordMetadata.setDeclined(CursorUtils.getBoolean(cursor, Columns.DECLINED));
				dataRecordMetadata.setProtocolVersion(CursorUtils.getString(cursor, Columns.PROTOCOL_VERSION));
				dataRecordMetadata.setLockedDown(CursorUtils.getBoolean(cursor, Columns.LOCKED_DOWN));
				return dataRecordMetadata;
			}

			private static ContentValues makeContentValues(DataRecordMetadata metadata) {
				// Limited to the version-3 columns; the current makeContentValues would name
				// columns that do not exist yet.
				ContentValues contentValues = new ContentValues();
				contentValues.put(Columns.DATA_RECORD_ID, metadata.getId());
				contentValues.put(Columns.CLIENT_UNIQUE_ID, metadata.getClientUniqueId());
				contentValues.put(Columns.PROTOCOL_VERSION, metadata.getProtocolVersion());
				contentValues.put(Columns.DISPATCHED_ID, metadata.getDispatchedId());
				contentValues.put(Columns.FORM_ID, metadata.getFormId());
				contentValues.put(Columns.NAME, metadata.getName());
				contentValues.put(Columns.TIMESTAMP, metadata.getTimestamp());
				contentValues.put(Columns.DELETABLE, DBUtil.toInt(metadata.isDeletable()));
				contentValues.put(Columns.DECLINED, DBUtil.toInt(metadata.isDeclined()));
				contentValues.put(Columns.DATA_RECORD_FORMAT, metadata.getFormat().name());
				contentValues.put(Columns.LOCKED_DOWN, DBUtil.toInt(metadata.isLockedDown()));
				return contentValues;
			}
		}

		private static class V5 {
			/**
			 * Its own copy of the table name, used by the version-5 create and copy statements.
			 */
			private static final String TABLE_NAME = "datarecords";

			private static void onCreate(SQLiteDatabase database) {
				// Twenty-one columns. It lacks _notes, so the column added by the version-4 step
				// disappears here, and the client version, in-memory and snapshot columns that
				// later steps add.
				String create = "CREATE TABLE " + TABLE_NAME + " (" +
					Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					Columns.DATA_RECORD_ID + " TEXT, " +
					Columns.CLIENT_UNIQUE_ID + " TEXT, " +
					Columns.PROTOCOL_VERSION + " TEXT, " +
					Columns.DISPATCHED_ID + " TEXT, " +
					Columns.FORM_ID + " TEXT, " +
					Columns.NAME + " TEXT, " +
					Columns.TIMESTAMP + " INTEGER, " +
					Columns.DELETABLE + " INTEGER, " +
					Columns.DECLINED + " INTEGER, " +
					Columns.DATA_RECORD_FORMAT + " TEXT, " +
					Columns.LOCKED_DOWN + " INTEGER, " +
					Columns.HAS_DISPATCH_METADATA + " INTEGER, " +
					Columns.DISPATCH_METADATA_NOTES + " TEXT, " +
					Columns.DISPATCH_METADATA_PRIORITY + " TEXT, " +
					Columns.DISPATCH_METADATA_DUE_DATE + " INTEGER, " +
					Columns.HAS_DISPATCH_METADATA_COORDINATES + " INTEGER, " +
					Columns.DISPATCH_METADATA_COORDINATES_LONGITUDE + " DOUBLE, " +
					Columns.DISPATCH_METADATA_COORDINATES_LATITUDE + " DOUBLE, " +
					Columns.DISPATCH_METADATA_COORDINATES_ALTITUDE + " DOUBLE, " +
					Columns.EDIT_REQUESTED + " INTEGER " +
					");";

				database.execSQL( create);
			}

			private static void copyRows(SQLiteDatabase database, String oldTableName) {
				// Copies 13 columns by name, including _id, so row ids survive the rebuild. The
				// dispatch-metadata columns of the copied rows stay NULL.
				String copySql = "INSERT INTO " + TABLE_NAME + "("
						+ Columns._ID + ", "
						+ Columns.DATA_RECORD_ID + ", "
						+ Columns.CLIENT_UNIQUE_ID + ", "
						+ Columns.PROTOCOL_VERSION + ", "
						+ Columns.DISPATCHED_ID + ", "
						+ Columns.FORM_ID + ", "
						+ Columns.NAME + ", "
						+ Columns.TIMESTAMP + ", "
						+ Columns.DELETABLE + ", "
						+ Columns.DECLINED + ", "
						+ Columns.DATA_RECORD_FORMAT + ", "
						+ Columns.LOCKED_DOWN + ", "
						+ Columns.EDIT_REQUESTED + " "
						+ ")SELECT "
						+ Columns._ID + ", "
						+ Columns.DATA_RECORD_ID + ", "
						+ Columns.CLIENT_UNIQUE_ID + ", "
						+ Columns.PROTOCOL_VERSION + ", "
						+ Columns.DISPATCHED_ID + ", "
						+ Columns.FORM_ID + ", "
						+ Columns.NAME + ", "
						+ Columns.TIMESTAMP + ", "
						+ Columns.DELETABLE + ", "
						+ Columns.DECLINED + ", "
						+ Columns.DATA_RECORD_FORMAT + ", "
						+ Columns.LOCKED_DOWN + ", "
						+ Columns.EDIT_REQUESTED + " "
						+ "FROM " + oldTableName + ";";

				database.execSQL(copySql);
			}
		}
	}
}
