/*
 * Shows a magnetic-stripe reader question as a single button with fixed text that opens the
 * card-reading dialog. The button is enabled only while the question is not read-only, and it is
 * disabled when locked. The nested Factory creates this view for MAGSTRIPEREADER questions.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.requests.DialogLaunchMagStripeRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

public class MagStripeView extends QuestionView implements View.OnClickListener {

    private Button button;

    /**
     * The constructor is protected, so the nested Factory creates the view.
     */
    protected MagStripeView(ViewGroup pageLayout) {
        super(pageLayout);
        initializeSignatureView();
    }

    /**
     * Inflates the shared button layout and sets the fixed label once; answer changes do not
     * relabel the button.
     */
    private void initializeSignatureView() {
        addContentView(R.layout.question_button);
        button = (Button) findViewById(R.id.question_button);
        button.setOnClickListener(this);
        button.setText(R.string.DefaultMagStripeButtonText);
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();
        button.setEnabled(!question.isReadonly());
    }

    @Override
    protected void onLocked() {
        button.setEnabled(false);
    }

    @Override
    public void onClick(final View view) {
        // Needs the hosting activity to be an AbstractFormActivity.
        DialogLaunchMagStripeRequest.launch((AbstractFormActivity)pageFragment.getActivity(), question);
    }

    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.MAGSTRIPEREADER);
        }
        @Override
        public QuestionView newInstance(ViewGroup pageLayout) {
            return new MagStripeView(pageLayout);
        }
    }
}
