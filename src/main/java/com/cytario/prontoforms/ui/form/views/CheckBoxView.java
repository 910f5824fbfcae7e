/*
 * Binds a checkbox question to a CheckBox. An answer of "1" or "true" in any case shows as
 * checked, anything else as unchecked, and toggling writes "1" or "0" back to the question.
 * Read-only and locked states disable the box.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;

public class CheckBoxView extends QuestionView
	implements CompoundButton.OnCheckedChangeListener {

	private CheckBox checkBox;

	public CheckBoxView(ViewGroup parent) {
		super(parent);

		initializeCheckBoxView();
	}

	private void initializeCheckBoxView() {

		addContentView(R.layout.question_checkbox);

		checkBox = (CheckBox)findViewById(R.id.question_box);
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onQuestionChanged(QuestionWrapper question) {
		super.onQuestionChanged(question);

		checkBox.setEnabled(!question.isReadonly());
	}

	@Override
	protected void onAnswerChanged() {
		super.onAnswerChanged();

		// Example: "TRUE" and "1" check the box, while "0", "yes" or null leave it unchecked.
		checkBox.setChecked("1".equalsIgnoreCase(question.getAnswer()) || "true".equalsIgnoreCase(question.getAnswer()));
	}
	
	@Override
	protected void onAttributesChanged() {
		super.onAttributesChanged();

		checkBox.setEnabled(!question.isReadonly());
	}

	@Override
	protected void onLocked() {
		checkBox.setEnabled(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// The answer is written only when the new state differs from the stored one, so setChecked
		// in onAnswerChanged does not write the same value back. The null check covers a change
		// before any question is assigned.
		if(question != null && isChecked != ("1".equalsIgnoreCase(question.getAnswer()) || "true".equalsIgnoreCase(question.getAnswer())))
			question.setAnswer(isChecked ? "1" : "0");
	}

	public static class Factory extends QuestionViewFactory.TypeBasedFactory {

		public Factory() {
			super(QuestionType.CHECKBOX);
		}

		@Override
		public QuestionView newInstance(ViewGroup parent) {
			return new CheckBoxView(parent);
		}

	}

}
