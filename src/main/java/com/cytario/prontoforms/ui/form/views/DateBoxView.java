/*
 * Presents a date question as a button that opens the date-picker dialog for the question. The
 * button shows the answered date as "dd MMM yyyy" in the default locale, or the default prompt
 * text when unanswered. Read-only and locked states disable the button and hide the clear icon.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.DateTimeAnswerProvider;
import com.cytario.prontoforms.requests.DialogDatePickerRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateBoxView extends QuestionView {

	protected static final String DATE_FORMAT = "dd MMM yyyy";

	private Button dateButton;
	private SimpleDateFormat dateFormatter;

	public DateBoxView(ViewGroup parent) {
		super(parent);

		initializeDateBoxView();
	}

	private void initializeDateBoxView() {

		addContentView(R.layout.question_button);

		// The formatter is created once per view, with the default locale at construction time.
		dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

		dateButton = (Button) findViewById(R.id.question_button);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogDatePickerRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
			}
		});
	}

	@Override
	protected void onQuestionChanged(QuestionWrapper question) {
		super.onQuestionChanged(question);

		// Resets the label for a new question; onAnswerChanged replaces it when an answer exists.
		dateButton.setText(R.string.DefaultDateButtonText);
	}

	@Override
	protected void onAnswerChanged() {
		super.onAnswerChanged();

		// The provider is read twice here, once for isAnswered and once for getDate.
		if(getProvider().isAnswered())
			dateButton.setText(dateFormatter.format(getProvider().getDate()));
		else
			dateButton.setText(R.string.DefaultDateButtonText);
	}

	@Override
	protected void onAttributesChanged() {
		super.onAttributesChanged();

		dateButton.setEnabled(!question.isReadonly());
		// The clear icon is shown only while the question is editable.
		setClearIconVisible(!question.isReadonly());
	}

	@Override
	protected void onLocked() {
		dateButton.setEnabled(false);
		setClearIconVisible(false);
	}

	protected final DateTimeAnswerProvider getProvider() {
		return (DateTimeAnswerProvider)getQuestion().getAnswerProvider();
	}

	public static class Factory extends QuestionViewFactory.TypeBasedFactory {

		public Factory() {
			super(QuestionType.DATE);
		}

		@Override
		public QuestionView newInstance(ViewGroup parent) {
			return new DateBoxView(parent);
		}

	}

}
