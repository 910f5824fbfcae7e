/*
 * Stores each form definition as a JSON file keyed by its ID, while the forms table itself holds
 * only that ID; tags and data-source links live in the TagsTable and FormDataSourceLinkTable given
 * to the constructor. insertOrUpdate checks for an existing ID row to choose between insert and
 * update, and insert, delete and deleteAllRows each run inside one database transaction covering
 * the row, the file and both side tables, then call notifyChange on CONTENT_URI. As a provider
 * table it answers only a query for all rows at the base URI. onUpgrade moves tables older than
 * VERSION_3, which held JSON inline with pages in a forms_pages child table, to the file layout.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cytario.forms.manage.models.formdefinitions.FormModel;
import com.cytario.forms.manage.models.formdefinitions.PagesItem;
import com.cytario.forms.manage.models.formdefinitions.Section;
import com.cytario.forms.manage.models.formdefinitions.SectionsItem;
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
 * The form definitions are written to files; the table itself only keeps their IDs.
 */
public class FormsTable extends Table {

	public static final String TABLE_NAME = "forms";
	public static final Uri CONTENT_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item" + "/" + TABLE_NAME);

	public static final int FORMS_FORM_DEFINITIONS = 0;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Only the bare table path is registered, so a URI with extra segments such as an ID gets
		// NO_MATCH and the provider query returns null.
		MATCHER.addURI("com.prontoforms.mobileforms.data.item", TABLE_NAME, FORMS_FORM_DEFINITIONS);
	}

	/**
	 * Columns of the Forms table.
	 */
	public static class FormsColumns implements BaseColumns {
		/**
		 * Holds the same string that names the form's JSON file through writeToFile and
		 * readFromFile.
		 */
		public static final String FORM_ID = "_form_id";
	}
	
	private final static String CREATE_FORM_DEFINITIONS_TABLE = String.format(
			"CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT );",
			TABLE_NAME,
			FormsColumns._ID,
			FormsColumns.FORM_ID);

	/**
	 * Both side tables receive this table's database handle, so their writes can join the
	 * transaction opened here; FormDataSourceLinkTable starts its own only when none is active.
	 */
	private TagsTable mFormTagsTable;
    private FormDataSourceLinkTable mFormDataSourceLinkTable;

    public FormsTable(ItemDatabaseHelper dbHelper, TagsTable tagsTable, FormDataSourceLinkTable ulidsTable) {
		super(dbHelper);
		mFormTagsTable = tagsTable;
        mFormDataSourceLinkTable = ulidsTable;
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
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		Cursor c = null;
		switch (match) {
		case FORMS_FORM_DEFINITIONS:
			c = query();
			break;
		default:
			// Invalid URI
			break;
		}

		// The notification URI lets observers of this cursor be told when a change is reported on
		// that URI; a null cursor from an unmatched URI is returned as is.
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_FORM_DEFINITIONS_TABLE);
	}

	public void onUpgrade(SQLiteDatabase db, int fromVersion) {
		if (fromVersion < ItemDatabaseHelper.VERSION_3) {
			try {
				String tempTableName = TABLE_NAME + "_temp";
				// Renaming keeps the old rows readable while onCreate builds the new ID-only table
				// under the original name.
				db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + tempTableName);

				onCreate(db);

				ChildTable<PagesItem> pages = new ChildTable<PagesItem>("forms_pages");
				Cursor cursor = null;
				try {
					cursor = db.query(tempTableName, null, null, null, null, null, null);
					while (cursor.moveToNext()) {
						// Each row is converted in its own try, so a bad row is logged and skipped
						// while the rest continue; skipped rows are not carried into the new table
						// before the temp table is dropped.
						try {
							String formJson = CursorUtils.getString(cursor, "_json");
							FormModel form = JsonUtils.fromJson(formJson, FormModel.class);
							// Rebuilds the full page tree from forms_pages into the model so that
							// the file written below is self-contained.
							injectPages(db, form, pages);
							formJson = JsonUtils.toJson(form);
							String formId = CursorUtils.getString(cursor, FormsTable.FormsColumns.FORM_ID);
							writeToFile(db, TABLE_NAME, formId, formJson);
							db.insert(TABLE_NAME, null, makeContentValues(formId));
						} catch (Exception ex) {
							LogUtils.log(FormsTable.class, Level.ERROR, "Failed to upgrade a form", ex);
						}
					}
				} finally {
					IOUtils.closeQuietly(cursor);
				}
				// Both old tables are dropped only after every row has been tried; a failure here
				// or in the rename is rethrown as RuntimeException.
				db.execSQL("DROP TABLE " + tempTableName);
				db.execSQL("DROP TABLE " + "forms_pages");
			} catch (Exception ex) {
				throw new RuntimeException("Forms table upgrade failed", ex);
			}
		}
	}

	/**
	 * Returns cursor to all rows.
	 */
	public Cursor query() {
		SQLiteDatabase db = openReadable();
		return db.query(TABLE_NAME, null, null, null, null, null, null);
	}

	/**
	 * Returns a Cursor with all the Forms in the table that have the given ID.
	 *
	 * @param formID The ID of the Forms to load.
	 * @return A Cursor with Forms matching the given ID.
	 */
	public Cursor query(String formID) {
		SQLiteDatabase db = openReadable();
		// Used by exists, so a row count above zero is what makes insertOrUpdate choose update.
		return db.query(TABLE_NAME, null, FormsColumns.FORM_ID + " = ?", new String[]{ formID }, null, null, null, null);
	}

	@Deprecated
	private static List<PagesItem> getPages(SQLiteDatabase db, ChildTable<PagesItem> pages, String formID) {
		return pages.list(db, formID, PagesItem.class);
	}

	/**
	 * Returns the form model with the given identifier.
	 *
	 * @param identifier The form ID to get the FormModel from.
	 * @return Returns the form model with the given ID.
	 */
	public FormModel getFormModel(String identifier) {
		SQLiteDatabase db = openReadable();
		try {
			// The file is located by the row's ID; an IOException is logged and turned into null
			// instead of being thrown.
			String formJson = readFromFile(db, TABLE_NAME, identifier);
			return JsonUtils.fromJson(formJson, FormModel.class);
		} catch (IOException ex) {
			Level level = Level.ERROR;
			String message = "Failed to load form model with ID: " + identifier;
			LogUtils.log(FormsTable.class, level, message);
			return null;
		}
	}

	/**
	 * Returns the form model with the given ID in the identifier field inside the model.
	 *
	 * @param formId the ID in the identifier field
	 * @return The Form Model with the given ID in the Identifier field in the model.
	 */
	public FormModel getFormModelByFormId(String formId) {
		SQLiteDatabase db = openReadable();
		Cursor cursor = null;
		try {
			// Only the ID column is needed, since the model itself comes from the file.
			cursor = db.query(TABLE_NAME, new String[] { FormsColumns.FORM_ID }, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				String formJson = readFromFile(db, TABLE_NAME, CursorUtils.getString(cursor, FormsColumns.FORM_ID));
				FormModel form = JsonUtils.fromJson(formJson, FormModel.class);
				if (TextUtils.equals(formId, form.getFormIdentifier())) {
					return form;
				}
			}
			Level level = Level.ERROR;
			String message = "Failed to load form model with form ID: " + formId;
			LogUtils.log(FormsTable.class, level, message);
			return null;
		} catch (IOException ex) {
			Level level = Level.ERROR;
			String message = "Failed to load form model with form ID: " + formId;
			LogUtils.log(FormsTable.class, level, message);
			return null;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
	}
	
	/**
	 * Inserts a form into the database. Note, the specified form is NOT injected with the given tags.
	 */
	private void insert(String id, String formJson, List<String> tags, List<String> ulids) throws IOException {
		// Notification happens after the inner insert has ended its transaction.
		insert(openWritable(), id, formJson, tags, ulids);
		notifyChange(CONTENT_URI);
	}

	private void insert(SQLiteDatabase db, String id, String formJson, List<String> tags, List<String> ulids) throws IOException {
		db.beginTransaction();
		// An IOException from writeToFile or an exception from a side table skips
		// setTransactionSuccessful, so endTransaction rolls back the row and side-table inserts.
		try {
			db.insert(TABLE_NAME, null, makeContentValues(id));
			writeToFile(db, TABLE_NAME, id, formJson);
			mFormTagsTable.insert(db, id, tags);
            mFormDataSourceLinkTable.insert(db, id, ulids);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update(String id, String formJson, List<String> tags, List<String> ulids) throws IOException {
		update(openWritable(), id, formJson, tags, ulids);
		notifyChange(CONTENT_URI);
	}
	
	/**
	 * The forms row is left untouched because the ID does not change; only the file is rewritten
	 * and the tag and link sets replaced.
	 */
	private void update(SQLiteDatabase db, String id, String formJson, List<String> tags, List<String> ulids) throws IOException {
		writeToFile(db, TABLE_NAME, id, formJson);
		mFormTagsTable.update(db, id, tags);
        mFormDataSourceLinkTable.update(db, id, ulids);
	}

	/**
	 * Inserts or updates the form in the database.
	 *
	 * @param formID The ID of the Form to update.
	 * @param formJSON The JSON representation of the Form to update.
	 */
	public void insertOrUpdate(String formID, String formJSON, List<String> tags, List<String> ulids) throws IOException {
		if (exists(formID)) {
			update(formID, formJSON, tags, ulids);
		}
		else {
			insert(formID, formJSON, tags, ulids);
		}
	}
	
	public void delete(String formID) {
		SQLiteDatabase db = openWritable();
		db.beginTransaction();
		try {
			// Removes the row, the file and both side-table entries in one transaction, then
			// notifies once after it ends.
			db.delete(TABLE_NAME, FormsColumns.FORM_ID + " = ?", new String[]{ formID });
			File file = getFile(db, TABLE_NAME, formID);
			file.delete();
			mFormTagsTable.delete(db, formID);
            mFormDataSourceLinkTable.delete(db, formID);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(CONTENT_URI);
	}

	/**
	 * Deletes ALL the rows in the Forms Table.
	 */
	public void deleteAllRows() {
		SQLiteDatabase db = openWritable();
		db.beginTransaction();
		try {
			db.delete(TABLE_NAME, null, null);

			// With the false flag passed to FileUtils.deleteDirectory, every form file in the
			// table's directory is removed along with all rows and side-table entries.
			File dir = getFilesDirectory(openReadable(), TABLE_NAME);
			FileUtils.deleteDirectory(dir, false);

			mFormTagsTable.deleteAllRows(db);

            mFormDataSourceLinkTable.deleteAllRows(db);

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
			result = cursor.getCount() > 0;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		return result;
	}
	
	@Deprecated
	private static void injectPages(SQLiteDatabase db, FormModel form, ChildTable<PagesItem> pageTable) {
		// Top-level pages are looked up by the form identifier and placed on the first view; an
		// empty view list makes get(0) throw, which onUpgrade catches per row.
		List<PagesItem> pages = getPages(db, pageTable, form.getIdentifier());
		form.getViews().get(0).setPages(pages);
		injectPages(db, pages, pageTable);
	}
	
	@Deprecated
	private static void injectPages(SQLiteDatabase db, List<PagesItem> pages, ChildTable<PagesItem> pageTable) {
		for (PagesItem page : pages) {
			List<SectionsItem> sections = page.getPage().getSections();
			for (SectionsItem s : sections) {
				Section section = s.getSection();
				// Nested pages are keyed by section identifier, and recursion continues only when
				// that lookup returns a non-null list.
				section.setPages(getPages(db, pageTable, section.getIdentifier()));
				if (section.getPages() != null) {
					injectPages(db, section.getPages(), pageTable);
				}
			}
		}
	}
	
	/**
	 * Only the ID is stored; _ID is assigned by AUTOINCREMENT.
	 */
	private static ContentValues makeContentValues(String formID) {
		ContentValues cv = new ContentValues();
		cv.put(FormsColumns.FORM_ID, formID);
		return cv;
	}

}
