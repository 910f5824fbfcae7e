/*
 * Builds DataSourceRow objects from cursor rows on demand and caches them by position in a
 * SparseArray. updateData swaps in a new cursor and headers, clears the cache and fills the first
 * rows on a pool thread, while getItem builds any missing row on the caller's thread. The public
 * methods and cacheRow all lock on the instance, so pool threads and callers never move the cursor
 * at the same time.
 */
package com.cytario.prontoforms;

import android.database.Cursor;
import android.util.SparseArray;

import com.cytario.forms.DataSourceRow;
import com.cytario.prontoforms.utils.CursorUtils;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DataSourceRowsCacheManager {

    private final Executor mCacheRowsExecutor = Executors.newCachedThreadPool();

    private Cursor mCursor;
    private List<DataSourceHeader> mHeaders;
    private SparseArray<DataSourceRow> mRows = new SparseArray<>();

    public synchronized void updateData(Cursor cursor, List<DataSourceHeader> headers) {
        mCursor = cursor;
        mHeaders = headers;
        mRows.clear();
        if (cursor != null) {
            // Prefetches at most 100 rows: a 40-row cursor fills positions 0 to 39, and a 500-row
            // cursor fills 0 to 99.
            cacheRowsAsync(0, Math.min(cursor.getCount(), 100));
        }
    }

    /**
     * last is exclusive, since the loop in cacheRows stops before it.
     */
    public synchronized void updateRange(int first, int last) {
        cacheRowsAsync(first, last);
    }

    public synchronized void reset() {
        mCursor = null;
        mRows.clear();
    }

    public synchronized int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public synchronized DataSourceRow getItem(int position) {
        if (mRows.get(position) == null) {
            cacheRow(position);
        }
        return mRows.get(position);
    }

    private void cacheRows(int offset, int limit) {
        for (int i = offset; i < limit; i++) {
            cacheRow(i);
        }
    }

    private void cacheRowsAsync(final int offset, final int limit) {
        mCacheRowsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cacheRows(offset, limit);
            }
        });
    }

    private synchronized void cacheRow(int position) {
        // Skips positions already cached, and builds nothing once reset has cleared the cursor,
        // even if a queued fill is still running.
        if (mCursor != null && mRows.get(position) == null) {
            if (mCursor.moveToPosition(position)) {
                DataSourceRow row = new DataSourceRow();
                for (String column: mCursor.getColumnNames()) {
                    // The _id column becomes the row id; every other column becomes a value tied
                    // to the header whose identifier matches the column name.
                    if (column.equals("_id")) {
                        row.setId(CursorUtils.getString(mCursor, column));
                    } else {
                        DataSourceValue value = new DataSourceValue();
                        value.setHeader(findHeaderByIdentifier(column));
                        value.setValue(CursorUtils.getString(mCursor, column));
                        row.add(value);
                    }
                }
                mRows.put(position, row);
            }
        }
    }

    /**
     * Linear scan of mHeaders; returns null when no header's identifier equals the column name,
     * leaving that value without a header.
     */
    private DataSourceHeader findHeaderByIdentifier(String identifier) {
        for (DataSourceHeader header: mHeaders) {
            if (identifier.equals(header.getIdentifier())) {
                return header;
            }
        }
        return null;
    }

}
