package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;

/**
 * Read-only identifier built from digits of other answers by the number generation expert.
 */
public class NumericIdentifierView extends CalculationView {

    public NumericIdentifierView(ViewGroup parent) {
        super(parent);
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.NUMERICIDENTIFIER);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new NumericIdentifierView(parent);
        }
    }
}
