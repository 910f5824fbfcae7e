/*
 * Shows a time-picker dialog for a date/time question and writes the chosen time back into that
 * question's answer. The static launch only asks the activity to start a request under the
 * question's path and the time-picker request code. The activity builds this class through the
 * factory and calls onLaunch, which opens the dialog with the same path and code. The dialog's
 * result then comes back into onResult for the same question.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.form.DateTimeAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.TimePickerDialog;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.text.ParseException;
import java.util.Date;

import org.slf4j.event.Level;

public class DialogTimePickerRequest extends AbstractRequest {
	
	public static AbstractRequest.RequestFactory createFactory() {
		return new AbstractRequest.RequestFactory() {
			@Override
			public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
				return new DialogTimePickerRequest(activity, form);
			}
		};
	}
	
	public static void launch(AbstractFormActivity activity, QuestionWrapper question) {
		activity.launchRequest(question.getPath(), REQUEST_DIALOG_TIME_PICKER, null);
	}
	
	private DialogTimePickerRequest(AbstractFormActivity activity, Form form) {
		super(activity, form);
	}

	@Override
	public void onLaunch(QuestionWrapper question, Bundle savedState) {
		// The cast assumes the question carries a DateTimeAnswerProvider. An unanswered question
		// leaves date null, so the dialog opens with no preset value.
		DateTimeAnswerProvider ap = (DateTimeAnswerProvider) question.getAnswerProvider();
		Date date = null;
		if (ap.isAnswered()) 
			date = ap.getDate();
		
		TimePickerDialog dialog = TimePickerDialog.newInstance(question.getPath(), 
				REQUEST_DIALOG_TIME_PICKER, date);
		// The question's id is the fragment tag.
		DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), dialog, question.getId());
	}

	@Override
	public void onResult(QuestionWrapper question, int resultCode, Intent payload) {
		try {
			DateTimeAnswerProvider ap = (DateTimeAnswerProvider) question.getAnswerProvider();
			// The chosen value arrives as a UTC string under "TIMESTAMP_KEY", and the parsed Date
			// is handed to setTime.
			Date date = DateTimeUtil.parseDateTimeFromUTC(payload.getStringExtra("TIMESTAMP_KEY"));
			ap.setTime(date);
		} catch (ParseException e) {
			LogUtils.log(DialogTimePickerRequest.class, 
					Level.INFO, "problem getting initial Calendar", e);
		}
	}
}
