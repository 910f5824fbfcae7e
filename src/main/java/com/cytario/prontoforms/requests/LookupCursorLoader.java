/*
 * Loads the rows of a lookup data source in the background, optionally narrowed by an additional
 * filter string. While the query runs, the helper can report a missing column through a callback.
 * The loader records that column so callers can read getMissingColumn once the load is done.
 */
package com.cytario.prontoforms.requests;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.cytario.forms.LookupMetadata;
import com.cytario.prontoforms.data.DataSourceOpenHelper;

public class LookupCursorLoader extends CursorLoader {
	private LookupMetadata mMetadata;
	private String mAdditionalFilter;
	/**
	 * Written from the background load and read by callers afterward. It stays null when no column
	 * is reported, and if several are reported only the last is kept.
	 */
	private String mMissingColumn;
	
	public LookupCursorLoader(Context context, LookupMetadata metadata) {
		// Delegates with a null additional filter.
		this(context, metadata, null);
	}

	public LookupCursorLoader(Context context, LookupMetadata metadata, String additionalFilter) {
		super(context);
		mMetadata = metadata;
		mAdditionalFilter = additionalFilter;
	}

	@Override
	public final Cursor loadInBackground() {
		Cursor cursor = DataSourceOpenHelper.getInstance(getContext(), mMetadata.getDataSourceId())
				.queryDataSource(mMetadata, mAdditionalFilter, 
						new DataSourceOpenHelper.Callback() {
				@Override
				public void onColumnMissing(String column) {
					mMissingColumn = column;
				}
			});
			
		// ensure the cursor window is filled before returning
		if (cursor != null)
			cursor.getCount();
		return cursor;
	}
	
	public String getMissingColumn() {
		return mMissingColumn;
	}
}
