package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;

/**
 * Attachment gallery for sketches. Only the button text and launch request code differ from the
 * base; signatures use 104.
 */
public class SketchPadView extends AttachmentGalleryView {
    protected SketchPadView(ViewGroup parent) {
        super(parent);
        initializeSketchPadView();
    }

    private void initializeSketchPadView() {
        setDefaultText(getContext().getString(R.string.DefaultSketchPadButtonText));
        setLaunchRequestCode(201);
    }

    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.SKETCHPAD);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new SketchPadView(parent);
        }
    }
}
