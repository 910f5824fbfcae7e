package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;

/**
 * Read-only count of the questions whose validation exception is in the recap's category.
 */
public class RecapView extends CalculationView {

    public RecapView(ViewGroup parent) {
        super(parent);
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.RECAP);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new RecapView(parent);
        }
    }
}
