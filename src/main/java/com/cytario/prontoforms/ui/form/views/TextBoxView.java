/*
 * Single-line text question view built on a BaseTextBox. Binding a question sets the input type
 * from the question and shows the default currency for currency questions. It also wires the
 * contact picker button to launch a contact picker request for that question. Answer and attribute
 * changes refresh the box text, read-only state, hint, and contact-picker and clear-icon
 * visibility. Typed text is filtered through TextBoxUtils.restrictInput, and the final value is
 * stored as the question's answer; TextAreaView extends this class.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.TextBoxUtils;
import com.cytario.prontoforms.requests.ActivityContactPickerRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

public class TextBoxView extends BaseTextBoxView implements BaseTextBox.OnTextChangedListener {
    public TextBoxView(ViewGroup parent) {
        super(parent);
        initializeTextBoxView();
    }

    /**
     * Final so subclasses can't change how the text box is created and registered.
     */
    protected final void initializeTextBoxView() {
        BaseTextBox baseTextBox = new BaseTextBox(getContext());
        addContentView(baseTextBox);
        setTextBox(baseTextBox);
    }

    @Override
    protected void onQuestionChanged(final QuestionWrapper question) {
        super.onQuestionChanged(question);

        // The text listener is off while the box is reconfigured and reattached at the end, so
        // setup changes skip onTextChanged.
        getTextBox().setOnTextChangedListener(null);
        BaseTextBox baseTextBox = getTextBox();

        TextBoxUtils.setInputType(question, baseTextBox.getEditText());
        baseTextBox.setEnabled(true);
        String defaultCurrency = QuestionDataType.CURRENCY.isType(question) ? question.getDefaultCurrency() : null;
        baseTextBox.setCurrencyText(defaultCurrency);
        baseTextBox.setOnContactPickerClickListener(new BaseTextBox.OnContactPickerClickListener() {
            @Override
            public void onContactPickerClicked() {
                // Uses the question passed to this binding, captured by the final parameter; the
                // hosting activity must be an AbstractFormActivity for the cast.
                ActivityContactPickerRequest.launch((AbstractFormActivity)pageFragment.getActivity(), question);
            }
        });

        getTextBox().setOnTextChangedListener(this);
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();

        // Detached while the stored answer is written, so that text isn't filtered as if typed.
        getTextBox().setOnTextChangedListener(null);
        getTextBox().setText(question.getAnswer());
        getTextBox().setOnTextChangedListener(this);
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();

        BaseTextBox b = getTextBox();
        b.setReadOnly(this.question.isReadonly());
        // The contact picker appears only for email or phone data on editable questions.
        b.setContactPickerVisible(QuestionDataType.isEmailOrPhoneData(question) && !this.question.isReadonly());
        b.setValueTextRightPadding(question.isReadonly());

        // Required questions show the required hint even when read-only; other questions show the
        // generic hint only while editable.
        if (this.question.isRequired()) {
            b.setHint(R.string.RequiredFieldText);
        } else {
            b.setHint(!this.question.isReadonly() ? R.string.question_edittext_hint_text : -1);
        }

        setClearIconVisible(!question.isReadonly());
    }

    @Override
    protected View getLockView() {
        return getTextBox().getLockIconView();
    }

    /**
     * Locking disables the text box and hides the clear icon.
     */
    @Override
    protected void onLocked() {
        getTextBox().setEnabled(false);
        setClearIconVisible(false);
    }

    @Override
    public void onTextChanged(Editable s) {
        TextBoxUtils.restrictInput(getQuestion(), s);
    }

    /*
     * called with the final value of the text box
     */
    @Override
    public void onFinalValue(String value) {
        // Final text of the box goes through setFinalAnswer.
        setFinalAnswer(value);
    }

    /**
     * Writes the value as the question's answer; ignored when no question is bound.
     */
    public void setFinalAnswer (String value){
        QuestionWrapper question = getQuestion();
        if (question != null){
            question.setAnswer(value);
        }
    }


    /**
     * Chosen for TEXTBOX questions.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.TEXTBOX);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new TextBoxView(parent);
        }
    }
}
