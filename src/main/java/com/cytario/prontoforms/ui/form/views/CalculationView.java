package com.cytario.prontoforms.ui.form.views;

import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;

/**
 * Shows the answer of a computed question in a read-only text box. The form's experts set the
 * answer; the user can't type into it or clear it. Subclasses change only how the answer reads.
 */
public class CalculationView extends BaseTextBoxView {

    public CalculationView(ViewGroup parent) {
        super(parent);
        initializeCalculationView();
    }

    private void initializeCalculationView() {
        BaseTextBox baseTextBox = new BaseTextBox(getContext());
        addContentView(baseTextBox);
        setTextBox(baseTextBox);
    }

    @Override
    protected void onQuestionChanged(QuestionWrapper question) {
        super.onQuestionChanged(question);

        BaseTextBox baseTextBox = getTextBox();
        // No listener: the box never writes an answer back.
        baseTextBox.setOnTextChangedListener(null);
        baseTextBox.setReadOnly(true);
        baseTextBox.setContactPickerVisible(false);
        baseTextBox.setCurrencyText(getCurrencyText(question));
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();

        getTextBox().setText(getDisplayText());
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();

        getTextBox().setHint(question.isRequired() ? R.string.RequiredFieldText : -1);
        setClearIconVisible(false);
    }

    @Override
    protected View getLockView() {
        return getTextBox().getLockIconView();
    }

    @Override
    protected void onLocked() {
        getTextBox().setEnabled(false);
        setClearIconVisible(false);
    }

    /**
     * The text shown in the box; the stored answer by default.
     */
    protected String getDisplayText() {
        return question.getAnswer();
    }

    /**
     * The label shown before the value: the default currency for currency questions, else none.
     */
    protected String getCurrencyText(QuestionWrapper question) {
        return QuestionDataType.CURRENCY.isType(question) ? question.getDefaultCurrency() : null;
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.CALCULATION);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new CalculationView(parent);
        }
    }
}
