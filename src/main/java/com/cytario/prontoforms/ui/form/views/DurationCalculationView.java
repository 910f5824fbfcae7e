/*
 * Calculation view for duration results. It overrides nothing, so it shows the stored answer text
 * read-only. It has a currency label only when the question's data type is CURRENCY.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;

/**
 * Read-only duration between two timestamps, in the question's precision format.
 */
public class DurationCalculationView extends CalculationView {

    public DurationCalculationView(ViewGroup parent) {
        super(parent);
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        /**
         * Ties this view to DURATION_CALCULATION questions.
         */
        public Factory() {
            super(QuestionType.DURATION_CALCULATION);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new DurationCalculationView(parent);
        }
    }
}
