/*
 * Builds the sketch pad question view. Its factory is keyed to the SKETCHPAD question type, and
 * the view lets the attachment gallery base set itself up first. It then sets the sketch pad
 * button text and the request code used when launching the sketch pad dialog.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.requests.AbstractRequest;

/**
 * Attachment gallery for sketches. Only the button text and launch request code differ from the
 * base.
 */
public class SketchPadView extends AttachmentGalleryView {
    protected SketchPadView(ViewGroup parent) {
        super(parent);
        initializeSketchPadView();
    }

    private void initializeSketchPadView() {
        setDefaultText(getContext().getString(R.string.DefaultSketchPadButtonText));
        setLaunchRequestCode(AbstractRequest.REQUEST_DIALOG_LAUNCH_SKETCHPAD);
    }

    /**
     * Picked by question type; each newInstance call makes a fresh view for the given parent.
     */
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
