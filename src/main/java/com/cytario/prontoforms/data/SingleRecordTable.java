/*
 * Wraps one database table kept to a single row. Subclasses supply the CREATE statement.
 * insertOrUpdate first counts the table's rows, then updates every row if any exist or inserts one
 * if none do. Reads and writes go through the shared DatabaseHelper.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cytario.prontoforms.utils.IOUtils;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class SingleRecordTable {

	private DatabaseHelper	mHelper;
	private String			mTableName;

	protected SingleRecordTable(DatabaseHelper helper, String tableName) {
		mHelper = helper;
		mTableName = tableName;
	}

	public void onCreate(SQLiteDatabase transaction) {
		transaction.execSQL(getCreateTableSql());
	}
	
	protected abstract String getCreateTableSql();

	public Cursor query() {
		return openReadable().query(mTableName, null, null, null, null, null, null);
	}

	public boolean insertOrUpdate(ContentValues values) {
		return insertOrUpdate(values, openWritable());
	}

	/**
	 * Checks for an existing row through its own readable query, then writes on the given
	 * database. It returns true when at least one row was updated, or when the insert did not
	 * return -1.
	 */
	public boolean insertOrUpdate(ContentValues values, SQLiteDatabase database) {
		boolean exists = exists();
		if (exists) {
			return update(values, database) > 0;
		} else {
			return insert(values, database) != -1;
		}
	}

	public long insert(ContentValues values, SQLiteDatabase database) {
		return database.insert(mTableName, null, values);
	}

	/**
	 * The null where clause updates every row, which fits a table meant to hold one row.
	 */
	public int update(ContentValues values, SQLiteDatabase database) {
		return database.update(mTableName, values, null, null);
	}

	public boolean deleteAllRows() {
		return openWritable().delete(mTableName, null, null) > 0;
	}

	private boolean exists() {
		Cursor cursor = null;
		try {
			cursor = query();
			return cursor.getCount() > 0;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
	}

	protected SQLiteDatabase openReadable() {
		return mHelper.openReadable();
	}

	protected SQLiteDatabase openWritable() {
		return mHelper.openWritable();
	}

}
