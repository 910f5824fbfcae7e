package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;

/**
 * Read-only text joined from other answers and literal text by the concatenation expert.
 */
public class ConcatenationView extends CalculationView {

    public ConcatenationView(ViewGroup parent) {
        super(parent);
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.CONCATENATION);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new ConcatenationView(parent);
        }
    }
}
