/*
 * Loads, in the background, the data-source rows behind a multi-select lookup answer. The helper
 * is chosen by the metadata's data-source id. The metadata and the stored row list go to
 * queryLookupRows, and the resulting cursor is what the loader delivers.
 */
package com.cytario.prontoforms.requests;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.LookupMetadata;
import com.cytario.prontoforms.data.DataSourceOpenHelper;

import java.util.List;

public class LookupMultiSelectAnswerCursorLoader extends CursorLoader {

	private LookupMetadata mMetadata;
	/**
	 * The caller's list is stored by reference, not copied, so changes made to it before a load
	 * show up in that load.
	 */
	private List<DataSourceRow> mDataSourceRows;
	
	public LookupMultiSelectAnswerCursorLoader(Context context, LookupMetadata metadata, 
			List<DataSourceRow> dataSourceRows) {
		super(context);
		mMetadata = metadata;
		mDataSourceRows = dataSourceRows;
	}
	
	@Override
	public final Cursor loadInBackground() {
		Cursor cursor = DataSourceOpenHelper.getInstance(
				getContext(), mMetadata.getDataSourceId())
				.queryLookupRows(mMetadata, mDataSourceRows);
		
		// ensure the cursor window is filled before returning
		cursor.getCount();
		return cursor;
	}
}
