// Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android, whose native library
// loads on Android only). Every call is handed on to a plain android.database.sqlite.SQLiteDatabase:
// nothing is encrypted here, passwords and the key/rekey pragmas are accepted and ignored.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorAdapter;

import java.util.Locale;

public class SQLiteDatabase {

    /** Makes cursors for queries; SQLiteOpenHelper takes one, the app always passes null. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /** SQLCipher loads its native libraries here; plain SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    /** The android.database.sqlite database this one hands on to. */
    android.database.sqlite.SQLiteDatabase getDelegate() {
        return mDatabase;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return CursorAdapter.wrap(mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return CursorAdapter.wrap(mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return CursorAdapter.wrap(mDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return CursorAdapter.wrap(mDatabase.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        if (!isKeyPragma(sql)) {
            mDatabase.execSQL(sql);
        }
    }

    /** Runs a statement as given (SQLCipher uses it for its pragmas). */
    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDatabase.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDatabase.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }

    public boolean inTransaction() {
        return mDatabase.inTransaction();
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(mDatabase.compileStatement(sql));
    }

    /** The path of the database file. */
    public String getPath() {
        return mDatabase.getPath();
    }

    public void close() {
        mDatabase.close();
    }

    /** "PRAGMA key" / "PRAGMA rekey" set the SQLCipher password: plain SQLite has none. */
    private static boolean isKeyPragma(String sql) {
        String s = sql.trim().toLowerCase(Locale.ROOT);
        return s.matches("(?s)pragma\\s+(re)?key\\s*=.*");
    }
}
