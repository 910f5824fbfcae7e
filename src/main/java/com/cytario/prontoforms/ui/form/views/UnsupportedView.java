/*
 * Fallback question view that shows only a not-supported layout. Its factory accepts every
 * question, unlike the type-based factories. It provides no lock icon view, and locking changes
 * nothing.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;

public class UnsupportedView extends QuestionView {
    public UnsupportedView(ViewGroup parent) {
        super(parent);
        initializeUnsupportedView();
    }

    private void initializeUnsupportedView() {
        addContentView(R.layout.question_not_supported);
    }

    @Override
    protected View getLockView() {
        // This view has no lock icon to show.
        return null;
    }

    @Override
    protected void onLocked() {
        //not implemented for this question type
    }

    /**
     * Not type-based: it overrides canUseFor directly instead of naming a question type.
     */
    public static class Factory extends QuestionViewFactory {
        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new UnsupportedView(parent);
        }

        @Override
        protected boolean canUseFor(QuestionWrapper question) {
            // Accepts any question whatever its type.
            return true;
        }
    }
}
