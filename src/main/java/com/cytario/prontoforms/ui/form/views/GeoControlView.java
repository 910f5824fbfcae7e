/*
 * Extends the geo stamp display so the user captures a location by hand: the answer text becomes
 * tappable to request a location update, and the geo layout's map button is made visible to open
 * the map. While GeoManager is waiting for a location for this question, or the question is
 * read-only, the display is disabled. With no answer and no pending request, it shows an initial
 * tap prompt.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.GeoManager;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.GeoAnswerProvider;
import com.cytario.prontoforms.requests.AbstractRequest;
import com.cytario.prontoforms.requests.ActivityGeoMapRequest;
import com.cytario.prontoforms.requests.DialogOverwriteRequest;
import com.cytario.prontoforms.requests.GeoUpdateRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.LangUtils;

/**
 * Question view that allows manual capturing of location data. Displays the formatted answer (see
 * {@link com.cytario.prontoforms.form.GeoAnswerProvider}), which can be tapped to trigger geo stamping, along with
 * a button that opens the map.
 */
public class GeoControlView extends GeoStampView implements View.OnClickListener {

    private View button;

    public GeoControlView(ViewGroup parent) {
        super(parent);
        button = findViewById(R.id.question_geo_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
        // mDisplay is set up by the GeoStampView constructor, which runs before this line.
        mDisplay.setOnClickListener(this);
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();
        boolean waitingForLocation = GeoManager.getInstance().isWaiting(question);
        mDisplay.setEnabled(!waitingForLocation && !question.isReadonly());
        if (!waitingForLocation) {
            // Show the initial prompt while there is no answer yet.
            if (LangUtils.isEmpty(getQuestion().getAnswer())) {
                mDisplay.setText(R.string.geo_control_tap_initial);
            }
        }
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();
        button.setEnabled(!question.isReadonly());
        // Recomputed here as well as in onAnswerChanged, so a read-only change applies even when
        // no answer update arrives.
        mDisplay.setEnabled(!GeoManager.getInstance().isWaiting(question) && !question.isReadonly());
        setClearIconVisible(!question.isReadonly());
    }

    @Override
    protected void onLocked() {
        button.setEnabled(false);
        mDisplay.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if (v == button) {
            ActivityGeoMapRequest.launch((AbstractFormActivity) getActivity(), question);
        } else if (v == mDisplay && FeatureUtils.ensureFeature(getActivity(), FeatureUtils.FEATURE_LOCATION)) {
            // When the stored location counts as current, the user is asked to confirm overwriting
            // it, and the dialog carries REQUEST_GEO_UPDATE as the follow-up request; otherwise
            // the update starts at once.
            if (GeoManager.isLocationCurrent(((GeoAnswerProvider)question.getAnswerProvider()).getLocation())) {
                String template = getContext().getString(R.string.GPSLocationOverwriteMessage);
                DialogOverwriteRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question, template,
                        AbstractRequest.REQUEST_GEO_UPDATE);
            } else {
                GeoUpdateRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
            }
        }

    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.GEOCONTROL);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new GeoControlView(parent);
        }
    }
}
