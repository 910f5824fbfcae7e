/*
 * Shows a single-choice question as a radio group plus a free-text box, and keeps both in step
 * with an ExclusiveChoiceAnswerProvider. onQuestionChanged rebuilds the buttons and configures the
 * text box for the question. onAnswerChanged then checks the stored choice and shows or hides the
 * box, and onAttributesChanged and onLocked enable or disable the controls. User input flows the
 * other way: onCheckedChanged stores a checked button's index, and onFinalValue stores the box's
 * text as the other value. The updatingButtons flag and the detached text listener keep
 * answer-to-view updates from being written back as input.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.TextBoxUtils;
import com.cytario.prontoforms.form.ChoiceAnswerProvider;
import com.cytario.prontoforms.form.ExclusiveChoiceAnswerProvider;
import com.cytario.prontoforms.requests.ActivityContactPickerRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

/**
 * Single-choice question shown as one radio button per choice, plus the free-text box of the text
 * option (as in DropDownView). A button's tag holds its choice index.
 */
class RadioButtonView extends QuestionView implements CompoundButton.OnCheckedChangeListener, BaseTextBox.OnTextChangedListener {

    /**
     * Holds one RadioButton per choice, in choice order, so child i is choice i; onAnswerChanged
     * relies on this to check a button by the selected index.
     */
    private RadioGroup group;
    /**
     * Created once and reconfigured for each question, so the same box serves every question this
     * view shows.
     */
    private BaseTextBox otherOption;
    /**
     * True while the buttons are set from the answer, so those changes aren't stored back.
     */
    private boolean updatingButtons;

    public RadioButtonView(ViewGroup parent) {
        super(parent);
        initializeRadioButtonView();
    }

    /**
     * Runs once, from the constructor, so group and otherOption are non-null in every later
     * callback.
     */
    private void initializeRadioButtonView() {
        addContentView(R.layout.question_radiogroup);
        group = (RadioGroup) findViewById(R.id.question_radiogroup);

        otherOption = new BaseTextBox(getContext());
        addContentView(otherOption);
    }

    @Override
    protected void onQuestionChanged(final QuestionWrapper question) {
        super.onQuestionChanged(question);

        // One button per choice. The choices are fixed for a question, so they are built here and
        // onAnswerChanged only checks the right one.
        group.removeAllViews();
        CharSequence[] choices = getProvider().getChoices();
        for (int i = 0; i < choices.length; i++) {
            RadioButton option = (RadioButton) View.inflate(getContext(), R.layout.question_radiogroup_item, null);
            // RadioGroup tracks the checked button by view id, so each button needs a distinct id
            // for its one-at-a-time checking to work.
            option.setId(View.generateViewId());
            option.setText(choices[i]);
            // The boxed index is what onCheckedChanged casts back to Integer and passes to
            // setSelectedIndex.
            option.setTag(Integer.valueOf(i));
            option.setOnCheckedChangeListener(this);
            group.addView(option);
        }

        // Detached while the box is configured, so changes made here don't reach this view's
        // callbacks, and reattached at the end.
        otherOption.setOnTextChangedListener(null);
        otherOption.setEnabled(!question.isReadonly());
        otherOption.setCurrencyText(QuestionDataType.CURRENCY.isType(question) ? question.getDefaultCurrency() : null);
        otherOption.setContactPickerVisible(QuestionDataType.isEmailOrPhoneData(question));
        otherOption.setOnContactPickerClickListener(new BaseTextBox.OnContactPickerClickListener() {
            @Override
            public void onContactPickerClicked() {
                // The cast assumes the page fragment's activity is an AbstractFormActivity and
                // throws ClassCastException otherwise.
                ActivityContactPickerRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
            }
        });
        TextBoxUtils.setInputType(question, otherOption.getEditText());
        otherOption.setOnTextChangedListener(this);
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();

        ExclusiveChoiceAnswerProvider provider = getProvider();
        // setChecked and clearCheck fire onCheckedChanged, and the flag makes that callback return
        // early so the shown answer isn't written back.
        updatingButtons = true;
        // The index is checked against the built buttons, so an index with no button (for example
        // 5 with 3 choices) clears the group instead of calling setChecked on a missing child.
        if (provider.isAnswered() && provider.getSelectedIndex() < group.getChildCount()) {
            ((RadioButton) group.getChildAt(provider.getSelectedIndex())).setChecked(true);
        } else {
            group.clearCheck();
        }
        updatingButtons = false;

        // Detached so loading the text option's value is not taken as typing.
        otherOption.setOnTextChangedListener(null);
        // The box is visible only while the text option is selected; hiding it drops its keyboard
        // focus first.
        if (question.hasTextboxOptionSelected()) {
            otherOption.setVisibility(View.VISIBLE);
            otherOption.setText(provider.getOther());
        } else {
            otherOption.clearKeyboardFocus();
            otherOption.setVisibility(View.GONE);
        }
        otherOption.setOnTextChangedListener(this);
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(!question.isReadonly());
        }
        otherOption.setReadOnly(question.isReadonly());
        otherOption.setHint(question.isRequired() ? R.string.RequiredFieldText : -1);
        setClearIconVisible(!question.isReadonly());
    }

    @Override
    protected void onLocked() {
        // Disables every control whatever the read-only flag says, and disables the text box
        // outright instead of making it read-only.
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(false);
        }
        otherOption.setEnabled(false);
        setClearIconVisible(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button stores its index; the one being unchecked is ignored.
        if (!isChecked || updatingButtons || question == null) {
            return;
        }

        ExclusiveChoiceAnswerProvider provider = getProvider();
        // Read before the change, so focus moves to the box only when the selection switches onto
        // the text option, not when it was already on it.
        boolean wasOtherSelected = provider.isOtherSelected();
        provider.setSelectedIndex((Integer) buttonView.getTag());

        if (!wasOtherSelected && provider.isOtherSelected()) {
            otherOption.requestKeyboardFocus();
        }
    }

    @Override
    public void onTextChanged(Editable s) {
        // Runs on each edit and only restricts the text; storing it happens in onFinalValue.
        TextBoxUtils.restrictInput(getQuestion(), s);
    }

    @Override
    public void onFinalValue(String value) {
        QuestionWrapper question = getQuestion();
        // With no question bound the value is dropped.
        if (question != null) {
            ((ChoiceAnswerProvider) question.getAnswerProvider()).setOther(value);
        }
    }

    private ExclusiveChoiceAnswerProvider getProvider() {
        // Needs a bound question whose provider is an ExclusiveChoiceAnswerProvider; otherwise it
        // throws.
        return (ExclusiveChoiceAnswerProvider) getQuestion().getAnswerProvider();
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.RADIOBUTTON);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new RadioButtonView(parent);
        }
    }
}
