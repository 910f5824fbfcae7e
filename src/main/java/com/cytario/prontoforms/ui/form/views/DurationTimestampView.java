package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;

/**
 * Read-only timestamp computed as a start date plus or minus a duration; shown like TimestampView.
 */
public class DurationTimestampView extends TimestampView {

    public DurationTimestampView(ViewGroup parent) {
        super(parent);
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.DURATION_TIMESTAMP);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new DurationTimestampView(parent);
        }
    }
}
