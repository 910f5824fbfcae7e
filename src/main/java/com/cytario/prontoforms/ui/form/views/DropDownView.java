/*
 * Shows a single-choice dropdown question as a button that opens a choice dialog through the
 * hosting AbstractFormActivity, plus a free-text box for an "other" answer. onQuestionChanged
 * configures that box for the question's data type (currency symbol, contact picker for email or
 * phone, input type). onAnswerChanged shows the box only while the question has its text-box
 * option selected, and labels the button with the selected choice or a default. Typed text is
 * restricted through TextBoxUtils, and its final value is stored as the provider's other value.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.TextBoxUtils;
import com.cytario.prontoforms.form.ChoiceAnswerProvider;
import com.cytario.prontoforms.form.ExclusiveChoiceAnswerProvider;
import com.cytario.prontoforms.requests.ActivityContactPickerRequest;
import com.cytario.prontoforms.requests.DialogDropdownRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

/**
 * For the spinner, this displays as a button that invokes a dialog.
 */
class DropDownView extends QuestionView implements View.OnClickListener, BaseTextBox.OnTextChangedListener {

    private Button button;
    private BaseTextBox otherOption;
    private String defaultText;
    /**
     * Set when the user taps the button, so onAnswerChanged requests keyboard focus for the other
     * box only after a dialog the user opened, not when an existing answer is first shown.
     */
    private boolean userTriggered;

    public DropDownView(ViewGroup parent) {
        super(parent);
        initializeDropDownView();
    }
    
    private void initializeDropDownView() {
        addContentView(R.layout.question_button);
        defaultText = getContext().getString(R.string.DefaultMultiselectText);
        button = (Button) findViewById(R.id.question_button);
        button.setOnClickListener(this);
        otherOption = new BaseTextBox(getContext());
        addContentView(otherOption);
    }

    @Override
    protected void onQuestionChanged(final QuestionWrapper question) {
        super.onQuestionChanged(question);
        // The text listener is detached while the box is reconfigured and reattached at the end,
        // so the setup done here is not reported back through onTextChanged or onFinalValue.
        otherOption.setOnTextChangedListener(null);

        otherOption.setEnabled(!question.isReadonly());
        otherOption.setCurrencyText(QuestionDataType.CURRENCY.isType(question) ? question.getDefaultCurrency() : null);
        otherOption.setContactPickerVisible(QuestionDataType.isEmailOrPhoneData(question));
        otherOption.setOnContactPickerClickListener(new BaseTextBox.OnContactPickerClickListener() {
            @Override
            public void onContactPickerClicked() {
                ActivityContactPickerRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
            }
        });
        TextBoxUtils.setInputType(question, otherOption.getEditText());
        button.setEnabled(!question.isReadonly());

        otherOption.setOnTextChangedListener(this);
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();
        otherOption.setOnTextChangedListener(null);

        ExclusiveChoiceAnswerProvider answerProvider = (ExclusiveChoiceAnswerProvider) question.getAnswerProvider();
        if (question.hasTextboxOptionSelected()) {
            // Focus is requested only on the change from hidden to visible, so later answer
            // updates do not keep pulling up the keyboard.
            if (otherOption.getVisibility() != View.VISIBLE) {
                otherOption.setVisibility(View.VISIBLE);
                if (userTriggered) {
                    otherOption.requestKeyboardFocus();
                }
            }
            otherOption.setText(answerProvider.getOther());
        } else {
            otherOption.clearKeyboardFocus();
            otherOption.setVisibility(View.GONE);
        }

        // The label falls back to the default multiselect text whenever the provider reports no
        // answer.
        button.setText(answerProvider.isAnswered() ? answerProvider.getSelectedChoice() : defaultText);

        otherOption.setOnTextChangedListener(this);
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();
        otherOption.setReadOnly(question.isReadonly());
        // -1 is passed in place of a string resource when the question is optional.
        otherOption.setHint(question.isRequired() ? R.string.RequiredFieldText : -1);
        button.setEnabled(!question.isReadonly());
        setClearIconVisible(!question.isReadonly());
    }

    @Override
    protected void onLocked() {
        otherOption.setEnabled(false);
        button.setEnabled(false);
        setClearIconVisible(false);
    }

    @Override
    public void onTextChanged(Editable s) {
        TextBoxUtils.restrictInput(getQuestion(), s);
    }

    @Override
    public void onFinalValue(String value) {
        QuestionWrapper question = getQuestion();
        // With no question bound, the typed value is dropped.
        if (question != null) {
            ((ChoiceAnswerProvider) question.getAnswerProvider()).setOther(value);
        }
    }

    @Override
    public void onClick(View v) {
        userTriggered = true;
        DialogDropdownRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.DROPDOWN);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new DropDownView(parent);
        }
    }
}
