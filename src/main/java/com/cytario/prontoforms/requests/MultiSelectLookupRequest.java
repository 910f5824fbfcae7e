/*
 * Lets the user pick several rows for a multi-select lookup question, then stores them. onLaunch
 * starts the data-source viewer in multi-select mode under the multi-select lookup request code.
 * It passes the rows already selected and the form's in-memory settings. onResult collects the
 * returned row ids. A nested task then queries those rows off the main thread and, when it
 * finishes, replaces the question's selected rows.
 */
package com.cytario.prontoforms.requests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.DataSourceViewerActivity;
import com.cytario.prontoforms.data.DataSourceOpenHelper;
import com.cytario.prontoforms.form.LookupMultiSelectAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.AbstractLookupResultAsyncTask;

import java.util.List;

public class MultiSelectLookupRequest extends AbstractRequest {
	
	public static AbstractRequest.RequestFactory createFactory() {
		return new AbstractRequest.RequestFactory() {
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
				return new MultiSelectLookupRequest(activity, form);
			}
		};
	}
	
	public static void launch(AbstractFormActivity activity, QuestionWrapper question) {
		activity.launchRequest(question.getPath(),
				REQUEST_LOOKUP_MULTISELECT, null);
	}

	private MultiSelectLookupRequest(AbstractFormActivity activity, Form form) {
		super(activity, form);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle savedState) {
		LookupMultiSelectAnswerProvider ap = (LookupMultiSelectAnswerProvider) question.getAnswerProvider();
		// The rows already selected are handed to the viewer, so it opens with them picked.
		Intent intent = DataSourceViewerActivity.makeMultiSelectLookupIntent(getActivity(), 
				question.getLookupMetadata(), ap.getSelectedRows());
		intent.putExtra("prontoforms.intent.extra.FORM_IN_MEMORY", getActivity().isFormInMemory());
		intent.putExtra("prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", getActivity().getInMemoryFormTimeout());
		getActivity().startActivityForResult(intent, REQUEST_LOOKUP_MULTISELECT);
	}

	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent payload) {
		List<String> ids;
		// A missing payload, or a null id list, leaves the selection untouched. An empty list
		// still runs the task, with no ids.
		if (payload == null)
			ids = null;
		else
			ids = DataSourceViewerActivity.getSelectedRowIds(payload);
		
		if (ids != null) {
			// execute takes varargs, so the list is copied into a String array of the same size.
			new MultiSelectLookupResultAsyncTask(getActivity(), question).execute(ids.toArray(new String[ids.size()]));
		}
	}
	
	/**
	 * An AsyncTask for going to the database and retrieving a List<DataSourceRow>.
	 */
	private static class MultiSelectLookupResultAsyncTask extends AbstractLookupResultAsyncTask<String, List<DataSourceRow>> {

		/**
		 * mContext, mDataSource and mQuestionReference all come from the base async task built
		 * here.
		 */
		MultiSelectLookupResultAsyncTask(Context context, QuestionWrapper question) {
			super(context, question);
		}

		@Override
		protected List<DataSourceRow> doInBackground(String... ids) {
			DataSourceOpenHelper helper = DataSourceOpenHelper.getInstance(mContext, mDataSource);
			// Rows are queried by id alone. The metadata is not passed, unlike in the cursor
			// loader for the same answer type.
			return helper.queryLookupRows(ids);
		}

		@Override
		protected void onPostExecute(List<DataSourceRow> result) {
			// If the reference no longer gives back the question, or the query returned null, the
			// result is dropped and the answer stays as it was.
			QuestionWrapper question = mQuestionReference.get();
			if (question != null && result != null) {
				((LookupMultiSelectAnswerProvider) question.getAnswerProvider()).setSelectedRows(result);
			}
		}
	}
}
