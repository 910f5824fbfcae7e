/*
 * Shows a multiple-choice question as one checkbox per choice plus a free-text "other" box, and
 * writes both back into the question's MultipleChoiceAnswerProvider. The base class drives it in a
 * fixed order. onQuestionChanged sets up the other box once for each new question. onAnswerChanged
 * rebuilds the checkboxes from the provider, onAttributesChanged refreshes read-only and hint
 * state, and onLocked disables every input. Checkbox taps come back through onCheckedChanged,
 * keyed by the choice index stored in each checkbox's tag; the other box reports through
 * onTextChanged and onFinalValue.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.TextBoxUtils;
import com.cytario.prontoforms.form.ChoiceAnswerProvider;
import com.cytario.prontoforms.form.MultipleChoiceAnswerProvider;
import com.cytario.prontoforms.requests.ActivityContactPickerRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

class MultiSelectView extends QuestionView implements CompoundButton.OnCheckedChangeListener, BaseTextBox.OnTextChangedListener
{
	public MultiSelectView(ViewGroup parent) 
	{
		super(parent);
		initializeRadioButtonView();
	}
	
	/**
	 * Called from the constructor after super has built the shared frame, so the checkbox
	 * container and the other box exist before any question is bound.
	 */
	private void initializeRadioButtonView()
	{
		addContentView(R.layout.question_checkboxgroup);
		group = (LinearLayout)findViewById(R.id.question_checkboxgroup);
		
		otherOption = new BaseTextBox(getContext());
		addContentView(otherOption);
	}
	
	private LinearLayout group;
	private BaseTextBox otherOption;
	
	
	@Override
	protected void onQuestionChanged(final QuestionWrapper question)
	{
		super.onQuestionChanged(question);
		// The text listener is detached while the box is reconfigured and reattached at the end,
		// so text events raised during setup do not reach this view as if typed.
		otherOption.setOnTextChangedListener(null);
		otherOption.setEnabled(!question.isReadonly());
		otherOption.setCurrencyText(QuestionDataType.CURRENCY.isType(question) ? question.getDefaultCurrency() : null);
		otherOption.setContactPickerVisible(QuestionDataType.isEmailOrPhoneData(question));
		// The anonymous listener captures the question passed in here; it is replaced each time
		// the bound question changes.
		otherOption.setOnContactPickerClickListener(new BaseTextBox.OnContactPickerClickListener()
		{
			@Override
			public void onContactPickerClicked()
			{
				ActivityContactPickerRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
			}
		});
		TextBoxUtils.setInputType(question, otherOption.getEditText());
		otherOption.setOnTextChangedListener(this);
	}
	
	@Override
	protected void onAnswerChanged()
	{
		super.onAnswerChanged();
		// Checkboxes are rebuilt from scratch on every answer update, so the list and its checked
		// states always follow the provider's current choices.
		group.removeAllViews();
		
		CharSequence[] choices = getProvider().getChoices();
		for (int i = 0; i < choices.length; i++)
		{
			CheckBox option = (CheckBox) View.inflate(getContext(), R.layout.question_checkboxgroup_item, null);
			option.setText(choices[i]);
			// The tag holds the choice index that onCheckedChanged hands back to the provider; for
			// example, the third checkbox carries tag 2.
			option.setTag(Integer.valueOf(i));
			// The checked state is restored before the listener is attached, so rebuilding does
			// not call setSelected.
			option.setChecked(getProvider().getSelected(i));
			option.setOnCheckedChangeListener(this);
			option.setEnabled(!question.isReadonly());
			group.addView(option);
		}
		
		otherOption.setOnTextChangedListener(null);
		MultipleChoiceAnswerProvider provider = getProvider();
		// The other box is shown only while the question reports its text-box option selected.
		// Hiding it also drops keyboard focus, so input is not left on an invisible field. Its
		// text is loaded while the listener is detached.
		if (question.hasTextboxOptionSelected())
		{
			otherOption.setVisibility(View.VISIBLE);
			otherOption.setText(provider.getOther());
		}
		else
		{
			otherOption.clearKeyboardFocus();
			otherOption.setVisibility(View.GONE);
		}
		otherOption.setOnTextChangedListener(this);
	}
	
	@Override
	protected void onAttributesChanged()
	{
		super.onAttributesChanged();
		otherOption.setReadOnly(question.isReadonly());
		
		// Existing checkboxes are re-enabled or disabled in place rather than rebuilt.
		for (int i = 0; i < group.getChildCount(); i++)
		{
			group.getChildAt(i).setEnabled(!question.isReadonly());
		}
		
		otherOption.setHint(question.isRequired() ? R.string.RequiredFieldText : -1);
	}

	/**
	 * updateAnswer calls this after onAnswerChanged for locked questions, so it overrides the
	 * enabled states just set during the rebuild.
	 */
	@Override
	protected void onLocked()
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			group.getChildAt(i).setEnabled(false);
		}
		otherOption.setEnabled(false);
	}

	@Override
	public void onTextChanged(Editable s)
	{
		// Each edit is handed to TextBoxUtils.restrictInput with the question, which may change
		// the Editable in place.
		TextBoxUtils.restrictInput(getQuestion(), s);
	}
	
	@Override
	public void onFinalValue(String value)
	{
		QuestionWrapper question = getQuestion();
		// When no question is bound yet, the final value is dropped.
		if (question != null)
		{
			((ChoiceAnswerProvider) question.getAnswerProvider()).setOther(value);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		MultipleChoiceAnswerProvider provider = getProvider();
		// The other-selected state is compared before and after the change. Keyboard focus moves
		// to the other box only when it goes from not selected to selected, not on every toggle.
		boolean wasOtherSelected = provider.isOtherSelected();
		
		getProvider().setSelected((Integer) buttonView.getTag(), isChecked);
		
		boolean isOtherSelected = provider.isOtherSelected();
		if (!wasOtherSelected && isOtherSelected)
		{
			otherOption.requestKeyboardFocus();
		}
	}
	
	/**
	 * The cast holds because the factory below binds this view only to MULTISELECT questions.
	 */
	private MultipleChoiceAnswerProvider getProvider()
	{
		return (MultipleChoiceAnswerProvider) getQuestion().getAnswerProvider();
	}
	
	/**
	 * Registered in QuestionViewFactory's list; it matches questions whose type, lowercased,
	 * equals the MULTISELECT value.
	 */
	public static class Factory extends QuestionViewFactory.TypeBasedFactory 
	{
		public Factory() 
		{
			super(QuestionType.MULTISELECT);
		}

		@Override
		public QuestionView newInstance(ViewGroup parent)
		{
			return new MultiSelectView(parent);
		}
	}
}
