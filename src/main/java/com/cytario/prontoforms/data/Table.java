/*
 * Base for tables served through content URIs. Subclasses claim a URI through matches and
 * implement the query, insert, update, delete and type calls. This class hands out the helper's
 * readable and writable databases and posts change notifications. Its static helpers keep
 * encrypted text files in a directory beside the database file, located from the path of the open
 * database passed in.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cytario.prontoforms.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class Table {

	private final DatabaseHelper	mHelper;

	public Table(DatabaseHelper helper) {
		mHelper = helper;
	}
	
	public DatabaseHelper getHelper() {
		return mHelper;
	}
	
	public Context getContext() {
		return mHelper.getContext();
	}

	protected SQLiteDatabase openReadable() {
		return getHelper().openReadable();
	}

	protected SQLiteDatabase openWritable() {
		return getHelper().openWritable();
	}

	/**
	 * With a null observer, every observer registered for the URI is told, including cursors that
	 * set it as their notification URI.
	 */
	protected void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	public abstract boolean matches(Uri uri);

	public abstract Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

	public abstract String getType(Uri uri);

	public abstract Uri insert(Uri uri, ContentValues values);

	public abstract int delete(Uri uri, String selection, String[] selectionArgs);

	public abstract int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

	protected static String readFromFile(SQLiteDatabase transaction, String path, String filename) throws IOException {
		File file = getFile(transaction, path, filename);
		return FileUtils.readEncrypted(file);
	}

	protected static File writeToFile(SQLiteDatabase transaction, String path, String filename, String text) throws IOException {
		File file = getFile(transaction, path, filename);
		// Creates any missing parent directories so the write succeeds even before any file exists
		// under this path.
		file.getParentFile().mkdirs();
		FileUtils.writeEncrypted(file, text);
		return file;
	}

	/**
	 * For a database at app.db and a path of forms, this yields app.db-files/forms.
	 */
	protected static File getFilesDirectory(SQLiteDatabase transaction, String path) {
		String dbpath = transaction.getPath();
		File filesDir = new File(dbpath + "-files");
		File itemsDir = new File(filesDir, path);
		return itemsDir;
	}

	protected static File getFile(SQLiteDatabase transaction, String path, String filename) {
		File dir = getFilesDirectory(transaction, path);
		File file = new File(dir, filename);
		return file;
	}

}
