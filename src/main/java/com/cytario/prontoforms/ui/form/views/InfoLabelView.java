package com.cytario.prontoforms.ui.form.views;

import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;

/**
 * Simplest type of view that merely displays a label. Does not support lock.
 */
public final class InfoLabelView extends QuestionView {

    public InfoLabelView(ViewGroup parent) {
        super(parent);
        initializeInfoLabelView();
    }

    /**
     * The view only inflates its layout and does no answer handling of its own.
     */
    private void initializeInfoLabelView() {
        addContentView(R.layout.question_info);
    }

    @Override
    protected View getLockView() {
        return null; // lock actually makes no sense here
    }

    @Override
    protected void onLocked() {
        // No actions
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.INFO_LABEL);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new InfoLabelView(parent);
        }
    }
}
