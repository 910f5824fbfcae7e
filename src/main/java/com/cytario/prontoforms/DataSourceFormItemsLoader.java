/*
 * Loads, on a background thread, the form metadata entries linked to one data source ID from the
 * items database. ItemsTable.parse turns each cursor row into a FormDefinitionMetadata, in cursor
 * order. The cursor is closed whether parsing succeeds or throws.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.database.Cursor;

import com.cytario.forms.FormDefinitionMetadata;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.data.ItemDatabaseHelper;
import com.cytario.prontoforms.data.ItemsTable;
import com.cytario.prontoforms.utils.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class DataSourceFormItemsLoader extends AbstractAsyncTaskLoader<List<FormDefinitionMetadata>> {

    private String mDataSourceId;

    public DataSourceFormItemsLoader(Context context, String dataSourceId) {
        super(context);
        mDataSourceId = dataSourceId;
    }

    @Override
    public List<FormDefinitionMetadata> loadInBackground() {
        ItemsTable itemsTable = ItemDatabaseHelper.getInstance(getContext()).getItemsTable();
        Cursor cursor = itemsTable.queryFormItemsByDataSourceId(mDataSourceId);
        // A null cursor makes the loader deliver null rather than an empty list, so consumers see
        // either.
        if (cursor != null) {
            try {
                List<FormDefinitionMetadata> metadata = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    metadata.add(ItemsTable.parse(cursor));
                }
                return metadata;
            } finally {
                IOUtils.closeQuietly(cursor);
            }
        }
        return null;
    }
}
