/*
 * Runs a data source query on the loader's background thread: it gets the DataSourceOpenHelper
 * instance for the id in the query params and asks it for all rows, passing the params and lookup
 * metadata. If the helper reports a missing column, its name is kept for getMissingColumn.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.cytario.forms.LookupMetadata;
import com.cytario.prontoforms.data.DataSourceOpenHelper;

public class DataSourceValuesLoader extends CursorLoader {

    private DataSourceQueryParams mParams;
    private LookupMetadata mLookupMetadata;

    private String mMissingColumn;

    public DataSourceValuesLoader(Context context, DataSourceQueryParams params, LookupMetadata lookupMetadata) {
        super(context);
        this.mParams = params;
        this.mLookupMetadata = lookupMetadata;
    }

    @Override
    protected Cursor onLoadInBackground() {
        DataSourceOpenHelper helper = DataSourceOpenHelper.getInstance(getContext(), mParams.getDataSourceId());
        return helper.queryAll(mParams, mLookupMetadata, new DataSourceOpenHelper.Callback() {
            @Override
            public void onColumnMissing(String name) {
                // Set during the background load, so read it after the load has finished.
                mMissingColumn = name;
            }
        });
    }

    public String getMissingColumn() {
        return mMissingColumn;
    }

}
