/*
 * Stores tags as rows that each pair a form id with one tag, in a table whose name is given at
 * construction. Writes take the caller's SQLiteDatabase. They join its transaction if one is open;
 * otherwise they open and commit their own. update replaces a form's tags by deleting and then
 * inserting inside that one transaction. Reads use the helper's readable database. The content URI
 * methods claim no URI and return null or zero.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.IOUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class TagsTable extends Table {
	
	private String mTableName;
	
	public static class Columns implements BaseColumns {
		
		public static final String FORM_ID = "_form_id";
		public static final String FORM_TAG = "_form_tag";
		
		public static final String TAGS = "_tags";
	}
	
	public TagsTable(DatabaseHelper helper,String name) {
		super(helper);
		mTableName = name;
	}
	
	public void onCreate(SQLiteDatabase transaction) {
		String sql = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT );", mTableName, Columns._ID, Columns.FORM_ID, Columns.FORM_TAG);
		transaction.execSQL(sql);
	}

	public void onUpgrade(SQLiteDatabase transaction, int old) {

	}
	
	@Override
	public boolean matches(Uri uri) {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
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
	
	private Cursor queryByFormId(String formid) {
		String selection = Columns.FORM_ID + " = ? ";
		SQLiteDatabase db = openReadable();
		return db.query(mTableName, null, selection, new String[] { formid }, null, null, null);
	}
	
	public Cursor queryTags() {
		SQLiteDatabase db = openReadable();
		// Runs a distinct query on FORM_TAG alone, so each tag appears once however many forms
		// carry it. The caller must close the cursor.
		return db.query(true, mTableName, new String[] { Columns.FORM_TAG }, null, null, null, null, null, null);
	}
	
	public void deleteAllRows(SQLiteDatabase transaction) {
		// Only the call that opened the transaction commits and ends it. When the caller already
		// holds a transaction, the delete joins it, and the caller's outcome decides whether the
		// delete is kept.
		boolean start = !transaction.inTransaction();
		if (start) {
			transaction.beginTransaction();
		}
		try {
			transaction.delete(mTableName, null, null);
			if (start) {
				transaction.setTransactionSuccessful();
			}
		} finally {
			if (start) {
				transaction.endTransaction();
			}
		}
	}
	
	/**
	 * Returns one form's tags in cursor order, or an empty list when none match. The cursor is
	 * closed even if reading throws.
	 */
	public List<String> getTagsById(String formid) {
		List<String> formIds = new ArrayList<String>();
		Cursor cursor = queryByFormId(formid);
		
		try {
			while (cursor.moveToNext()) {
				formIds.add(CursorUtils.getString(cursor, Columns.FORM_TAG));
			}
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		return formIds;
	}
	
	public void insert(SQLiteDatabase transaction, String id, List<String> tags) {
		// A null or empty list writes nothing and opens no transaction.
		if (tags == null || tags.isEmpty()) {
			return;
		}

		boolean start = !transaction.inTransaction();
		if (start) {
			transaction.beginTransaction();
		}
		try {
			for (String tag : tags) {
				ContentValues values = new ContentValues();
				values.put(Columns.FORM_ID, id);
				values.put(Columns.FORM_TAG, tag);
				transaction.insert(mTableName, null, values);
			}
			// Success is marked only after every row is inserted. If any tag throws while this
			// call owns the transaction, all of its inserts roll back.
			if (start) {
				transaction.setTransactionSuccessful();
			}
		} finally {
			if (start) {
				transaction.endTransaction();
			}
		}
	}
	
	public void delete(SQLiteDatabase transaction, String id) {
		transaction.delete(mTableName, Columns.FORM_ID + " = ? ", new String[] { id });
	}
	
	public void delete(SQLiteDatabase transaction, List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		// one placeholder per id so each id is bound separately
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		// For ids a, b and c this becomes _form_id IN (?,?,?), bound to those three values.
		transaction.delete(mTableName, Columns.FORM_ID + " IN (" + placeholders + ")", ids.toArray(new String[0]));
	}
	
	public void update(SQLiteDatabase transaction, String id, List<String> tags) {
		boolean start = !transaction.inTransaction();
		if (start) {
			transaction.beginTransaction();
		}
		try {
			// Deleting before inserting leaves the form with exactly the new list. A null or empty
			// list just clears its tags.
			delete(transaction, id);
			insert(transaction, id, tags);
			if (start) {
				transaction.setTransactionSuccessful();
			}
		} finally {
			if (start) {
				transaction.endTransaction();
			}
		}
	}
	
}
