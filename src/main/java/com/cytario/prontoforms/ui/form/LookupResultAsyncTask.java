/*
 * Looks up one DataSourceRow for a key string on a background thread and hands it to a callback.
 * execute(String, callback) stores the callback, then starts the task. doInBackground queries the
 * question's data source with the first parameter, and onPostExecute passes the row on if a
 * callback was set.
 */
package com.cytario.prontoforms.ui.form;

import android.content.Context;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.data.DataSourceOpenHelper;

/** AsyncTask dedicated to querying the results of a DataSource associated with a QuestionWrapper. */
public class LookupResultAsyncTask extends AbstractLookupResultAsyncTask<String, DataSourceRow>
{	
	public interface OnPostExecuteCallback
	{
		public void onPostExecute(DataSourceRow row);
	}
	
	private OnPostExecuteCallback mCallback;
	
	public LookupResultAsyncTask(Context context, QuestionWrapper question) 
	{
		super(context, question);
	}
	
	/**
	 * Use this overload; the plain execute leaves the callback unset, so the result is dropped.
	 */
	public void execute(String param, OnPostExecuteCallback callback)
	{
		mCallback = callback;
		this.execute(param);
	}
	
	@Override
	protected DataSourceRow doInBackground(String... params) 
	{
		return DataSourceOpenHelper.getInstance(mContext, mDataSource).queryLookupRow(params[0]);
	}

	@Override
	protected void onPostExecute(DataSourceRow result) 
	{
		if (mCallback != null) mCallback.onPostExecute(result);
	}
}
