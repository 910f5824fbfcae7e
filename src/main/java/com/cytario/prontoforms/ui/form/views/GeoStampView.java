/*
 * Displays a geo-stamp question's answer text, with a progress bar shown or hidden by GeoManager's
 * waiting state for this question; it offers no input of its own.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.GeoManager;
import com.cytario.prontoforms.R;

/**
 * Simple question view that displays geo stamp coordinates, with a progress indicator while the location is being
 * acquired.
 */
public class GeoStampView extends QuestionView {

    /**
     * Protected so GeoControlView can make the display tappable and enable or disable it.
     */
    protected TextView mDisplay;
    protected ProgressBar mProgress;

    public GeoStampView(ViewGroup parent) {
        super(parent);
        initialize();
    }

    private void initialize() {
        addContentView(R.layout.question_geo);
        mDisplay = (TextView) findViewById(R.id.question_value);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();
        mDisplay.setText(question.getAnswer());
        boolean waitingForLocation = GeoManager.getInstance().isWaiting(question);
        // Visibility is recomputed only when an answer change is reported.
        mProgress.setVisibility(waitingForLocation ? View.VISIBLE : View.GONE);
    }

    /**
     * There is nothing to disable, since this view has no input controls.
     */
    @Override
    protected void onLocked() {
        // N/A
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.GEOSTAMP);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new GeoStampView(parent);
        }
    }
}
