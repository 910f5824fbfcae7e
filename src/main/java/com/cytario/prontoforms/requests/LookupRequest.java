/*
 * Lets the user pick one row for a lookup question from a data-source viewer screen, then stores
 * it. onLaunch removes any fragment tagged with the question's id and starts the viewer for a
 * result under the lookup request code. It passes the current selection and the form's in-memory
 * settings. onResult reads the chosen row id and loads that row on a background task. The task's
 * callback either passes the row to AddRepeatRowsRequest, when the lookup pushes into a repeat, or
 * sets it as the selected row.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.Form;
import com.cytario.forms.LookupMetadata;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.DataSourceViewerActivity;
import com.cytario.prontoforms.form.LookupAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.LookupResultAsyncTask;
import com.cytario.prontoforms.utils.FragmentUtils;

public class LookupRequest extends AbstractRequest {
	
	public static AbstractRequest.RequestFactory createFactory() {
		return new AbstractRequest.RequestFactory() {
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
				return new LookupRequest(activity, form);
			}
		};
	}
	
	public static void launch(AbstractFormActivity activity, QuestionWrapper question) {
		activity.launchRequest(question.getPath(),
				REQUEST_LOOKUP, null);
	}

	private LookupRequest(AbstractFormActivity activity, Form form) {
		super(activity, form);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle savedState) {
		// clean up current dialogs
		FragmentUtils.remove(getActivity().getSupportFragmentManager(), question.getId());
		
		final LookupMetadata metadata = question.getLookupMetadata();
		// The cast assumes the question carries a LookupAnswerProvider. Its current row preselects
		// the viewer.
		LookupAnswerProvider ap = (LookupAnswerProvider) question.getAnswerProvider();
		Intent intent = DataSourceViewerActivity.makeLookupIntent(getActivity(), metadata, 
				ap.getSelectedRow());
		// The viewer activity receives the form's in-memory flag and timeout under these extra
		// keys.
		intent.putExtra("prontoforms.intent.extra.FORM_IN_MEMORY", getActivity().isFormInMemory());
		intent.putExtra("prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", getActivity().getInMemoryFormTimeout());
		getActivity().startActivityForResult(intent, REQUEST_LOOKUP);
	}

	@Override
	public void onResult(final QuestionWrapper question, int resultCode, Intent payload) {
		// resultCode is not read here. Only whether a row id can be taken from the payload decides
		// what happens.
		final String id;
		if (payload == null) 
			id = null;
		else
			id = DataSourceViewerActivity.getSelectedRowId(payload);
		
		// With no id, nothing is loaded and the answer keeps its current value.
		if (id != null) {
			new LookupResultAsyncTask(getActivity(), question).execute(id, 
					new LookupResultAsyncTask.OnPostExecuteCallback() {
						@Override
						public void onPostExecute(DataSourceRow row) {
							// In the repeat case the row is passed on even if it is null. Only the
							// direct-answer path skips a null row.
							if (question.getLookupMetadata().pushesIntoRepeat()) {
								AddRepeatRowsRequest.launch(getActivity(), question, row, false);
							} else {
								if (row != null) {
									((LookupAnswerProvider) question.getAnswerProvider())
											.setSelectedRow(row, null);
								}
							}
						}
				});
		}
	}
}
