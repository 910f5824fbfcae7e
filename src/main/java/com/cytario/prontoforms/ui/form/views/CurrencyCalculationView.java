/*
 * Read-only calculation view whose currency label does not depend on the question's data type.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;

/**
 * Read-only calculated amount, always shown after the question's default currency.
 */
public class CurrencyCalculationView extends CalculationView {

    public CurrencyCalculationView(ViewGroup parent) {
        super(parent);
    }

    /**
     * CalculationView shows the default currency only for CURRENCY-typed questions. This override
     * returns it for every question, whatever its value.
     */
    @Override
    protected String getCurrencyText(QuestionWrapper question) {
        return question.getDefaultCurrency();
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        /**
         * Ties this view to CURRENCY_CALCULATION questions.
         */
        public Factory() {
            super(QuestionType.CURRENCY_CALCULATION);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new CurrencyCalculationView(parent);
        }
    }
}
