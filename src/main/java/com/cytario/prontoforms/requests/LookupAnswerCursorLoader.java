/*
 * Loads, off the main thread, the lookup row that matches a stored answer. The data-source helper
 * is chosen by the metadata's data-source id. The id, answer value and display value are passed
 * unchanged to queryLookupRow, and the cursor it returns, null included, is delivered as the load
 * result.
 */
package com.cytario.prontoforms.requests;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.cytario.forms.LookupMetadata;
import com.cytario.prontoforms.data.DataSourceOpenHelper;

public class LookupAnswerCursorLoader extends CursorLoader {

	/**
	 * All four fields are set once in the constructor and read on each background load.
	 */
	private LookupMetadata mMetadata;
	private String mId;
	private String mAnswerValue;
	private String mDisplayValue;
	
	public LookupAnswerCursorLoader(Context context, LookupMetadata metadata, String id, 
			String answerValue, String displayValue) {
		super(context);
		mMetadata = metadata;
		mId = id;
		mAnswerValue = answerValue;
		mDisplayValue = displayValue;
	}
	
	@Override
	public final Cursor loadInBackground() {
		Cursor cursor = DataSourceOpenHelper.getInstance(
				getContext(), mMetadata.getDataSourceId())
				.queryLookupRow(mMetadata, mId, mAnswerValue, mDisplayValue);
		
		// ensure the cursor window is filled before returning
		if (cursor != null)
			cursor.getCount();
		return cursor;
	}
}
