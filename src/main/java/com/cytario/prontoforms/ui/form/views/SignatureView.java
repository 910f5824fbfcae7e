/*
 * Builds the signature question view. Its factory is keyed to the SIGNATURE question type, and the
 * view lets the attachment gallery base set itself up first. It then sets the signature button
 * text and the request code used when launching the signature screen.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.requests.AbstractRequest;

/**
 * Attachment gallery for signatures. Only the button text and launch request code differ from the
 * base.
 */
public class SignatureView extends AttachmentGalleryView {
    protected SignatureView(ViewGroup parent) {
        super(parent);
        initializeSignatureView();
    }

    private void initializeSignatureView() {
        setDefaultText(getContext().getString(R.string.DefaultSignatureButtonText));
        setLaunchRequestCode(AbstractRequest.REQUEST_ACTIVITY_SIGNATURE);
    }

    /**
     * Picked by question type; each newInstance call makes a fresh view for the given parent.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.SIGNATURE);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new SignatureView(parent);
        }
    }
}
