/*
 * Loads, on a background thread, every header row of one data source database and turns each row
 * into a DataSourceHeader. The identifier, name and description come from columns of the same
 * names, and DataSourceMetadataUtils parses the metadata from the name text. The list keeps cursor
 * order, and any non-null cursor is closed in the finally block.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.database.Cursor;

import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.data.DataSourceOpenHelper;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.DataSourceMetadataUtils;
import com.cytario.prontoforms.utils.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class DataSourceHeadersLoader extends AbstractAsyncTaskLoader<List<DataSourceHeader>> {

    private String mDataSourceId;

    public DataSourceHeadersLoader(Context context, String dataSourceId) {
        super(context);
        mDataSourceId = dataSourceId;
    }

    @Override
    public List<DataSourceHeader> loadInBackground() {
        DataSourceOpenHelper dataSourceOpenHelper = DataSourceOpenHelper.getInstance(getContext(), mDataSourceId);
        Cursor cursor = dataSourceOpenHelper.queryHeaders();
        if (cursor != null) {
            try {
                List<DataSourceHeader> headers = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    DataSourceHeader header = new DataSourceHeader();
                    header.setIdentifier(CursorUtils.getString(cursor, "identifier"));
                    header.setName(CursorUtils.getString(cursor, "name"));
                    header.setDescription(CursorUtils.getString(cursor, "description"));
                    // The metadata is derived from the name set just above, so setName must run
                    // first.
                    header.setMetadata(DataSourceMetadataUtils.parseMetadata(header.getName()));
                    headers.add(header);
                }
                return headers;
            } finally {
                IOUtils.closeQuietly(cursor);
            }
        }
        // A null cursor yields null rather than an empty list.
        return null;
    }
}
