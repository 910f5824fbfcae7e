/*
 * Finds, in the background, where a selected row sits within a lookup data-source query. The
 * helper is chosen by the query params' data-source id rather than the metadata's. The metadata,
 * params and selected id go to queryLookupRowPosition, and the cursor it returns is the load
 * result.
 */
package com.cytario.prontoforms.requests;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.cytario.forms.LookupMetadata;
import com.cytario.prontoforms.DataSourceQueryParams;
import com.cytario.prontoforms.data.DataSourceOpenHelper;

public class LookupSelectedPositionLoader extends CursorLoader {
	private String mSelectedId;
	private LookupMetadata mMetadata;
	private DataSourceQueryParams mParams;
	
	public LookupSelectedPositionLoader(Context context, LookupMetadata metadata, String selectedId,
			DataSourceQueryParams params) {
		super(context);
		
		mMetadata = metadata;
		mParams = params;
		mSelectedId = selectedId;
	}

	@Override
	public Cursor loadInBackground() {
		// A null cursor is passed through as the result.
		Cursor cursor = DataSourceOpenHelper.getInstance(getContext(), mParams.getDataSourceId())
				.queryLookupRowPosition(mMetadata, mParams, mSelectedId);
		
		// ensure the cursor window is filled before returning
		if (cursor != null)
			cursor.getCount();
		return cursor;
	}
}
