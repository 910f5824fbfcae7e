// Stand-in for net.sqlcipher.database.SQLiteQueryBuilder (SQLCipher for Android), handed on to
// android.database.sqlite.SQLiteQueryBuilder; queries run on the stand-in database's plain SQLite.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorAdapter;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        mBuilder.appendWhere(inWhere);
    }

    public void setDistinct(boolean distinct) {
        mBuilder.setDistinct(distinct);
    }

    @SuppressWarnings("deprecation")
    public String buildQuery(String[] projectionIn, String selection, String[] selectionArgs, String groupBy,
                             String having, String sortOrder, String limit) {
        return mBuilder.buildQuery(projectionIn, selection, groupBy, having, sortOrder, limit);
    }

    public String buildUnionQuery(String[] subQueries, String sortOrder, String limit) {
        return mBuilder.buildUnionQuery(subQueries, sortOrder, limit);
    }

    /**
     * Unlike SQLCipher, whose builder returns its own cursor class, this returns the Android
     * cursor from the delegate database wrapped by CursorAdapter.
     */
    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        return CursorAdapter.wrap(mBuilder.query(db.getDelegate(), projectionIn, selection, selectionArgs,
                groupBy, having, sortOrder));
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder, String limit) {
        return CursorAdapter.wrap(mBuilder.query(db.getDelegate(), projectionIn, selection, selectionArgs,
                groupBy, having, sortOrder, limit));
    }
}
