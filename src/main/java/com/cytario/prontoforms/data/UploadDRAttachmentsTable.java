/*
 * Records the attachments of data records, one row per file, holding the record id, the record's
 * client unique id, the file name and its path. Content URI reads go through a UriMatcher that
 * knows only this table's URI, and the returned cursor watches that URI. Direct methods save, list
 * and delete rows. Each direct write notifies CONTENT_URI so those cursors refresh. The URI-based
 * insert, update, delete and type calls return null or zero.
 */
package com.cytario.prontoforms.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cytario.forms.DataRecordMetadata;

import net.sqlcipher.database.SQLiteDatabase;

public class UploadDRAttachmentsTable extends Table {

	/**
	 * Matches only the table URI, which maps to UPLOADED_ATTACHMENTS; any other URI gives
	 * NO_MATCH.
	 */
	private static final UriMatcher	MATCHER					= new UriMatcher(UriMatcher.NO_MATCH);
	private static final int		UPLOADED_ATTACHMENTS	= 0;

	public static final String		TABLE_NAME				= "upload_attachments";
	public static final Uri			CONTENT_URI				= Uri.parse("content://com.prontoforms.mobileforms.data.item/" + TABLE_NAME);

	static {
		MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME, UPLOADED_ATTACHMENTS);
	}

	public static class Columns implements BaseColumns {
		public static final String	DATA_RECORD_ID		= "_data_record_id";
		public static final String	CLIENT_UNIQUE_ID	= "_client_unique_id";
		public static final String	FILENAME			= "_filename";
		public static final String	PATH				= "_path";
	}

	private static final String	CREATE_TABLE	= String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT );", TABLE_NAME, Columns._ID, Columns.DATA_RECORD_ID, Columns.CLIENT_UNIQUE_ID, Columns.FILENAME,
											Columns.PATH);

	public UploadDRAttachmentsTable(ItemDatabaseHelper helper) {
		super(helper);
	}

	@Override
	public boolean matches(Uri uri) {
		return MATCHER.match(uri) != UriMatcher.NO_MATCH;
	}

	public void onCreate(SQLiteDatabase transaction) {
		transaction.execSQL(CREATE_TABLE);
	}

	public void onUpgrade(SQLiteDatabase transaction, int old) {

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = MATCHER.match(uri);
		Cursor cursor;
		switch (code) {
			case UPLOADED_ATTACHMENTS:
				// Falls back to _ID order when the caller gives none, so rows come back in the
				// order they were inserted.
				cursor = openReadable().query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder != null ? sortOrder : Columns._ID);
				break;
			default:
				return null;
		}
		if (cursor != null) {
			ContentResolver resolver = getContext().getContentResolver();
			// Registering the URI lets the cursor hear the changes that notifyChange posts on
			// CONTENT_URI, the same URI this matcher accepts.
			cursor.setNotificationUri(resolver, uri);
		}
		return cursor;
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Removes every attachment row of one data record, keyed on the record id rather than the row
	 * _ID.
	 */
	public void delete(String id) {
		String where = Columns.DATA_RECORD_ID + " = ?";
		String[] params = new String[] { id };
		openWritable().delete(TABLE_NAME, where, params);
		notifyChange();
	}

	public void deleteAllRows() {
		openWritable().delete(TABLE_NAME, null, null);
		notifyChange();
	}

	public Cursor query() {
		// Sorts by _ID, unlike query(String), which passes no sort order.
		return openReadable().query(TABLE_NAME, null, null, null, null, null, Columns._ID);
	}

	public Cursor query(String id) {
		String selection = Columns.DATA_RECORD_ID + " = ?";
		String[] selectionArgs = new String[] { id };
		return openReadable().query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null);
	}

	/**
	 * Inserts a new row on every call, so saving the same file twice leaves two rows.
	 */
	public void saveAttachment(DataRecordMetadata metadata, String filename, String path) {
		ContentValues values = makeContentValues(metadata, filename, path);
		openWritable().insert(TABLE_NAME, null, values);
		notifyChange();
	}

	protected void notifyChange() {
		notifyChange(CONTENT_URI);
	}

	private static ContentValues makeContentValues(DataRecordMetadata metadata, String filename, String path) {
		ContentValues values = new ContentValues();
		values.put(Columns.DATA_RECORD_ID, metadata.getId());
		values.put(Columns.CLIENT_UNIQUE_ID, metadata.getClientUniqueId());
		values.put(Columns.FILENAME, filename);
		values.put(Columns.PATH, path);
		return values;
	}

}
