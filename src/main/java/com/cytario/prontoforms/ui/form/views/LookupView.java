/*
 * Shows a single-choice lookup question as a button whose label is the answer provider's display
 * value, with a default text when no value is supplied. Clicking the button opens the lookup
 * screen. When the lookup pushes into a repeat, clearing launches a repeat-rows request with no
 * rows instead of clearing the answer directly. The button and clear icon follow the read-only
 * flag and are both disabled when locked.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.LookupAnswerProvider;
import com.cytario.prontoforms.requests.AddRepeatRowsRequest;
import com.cytario.prontoforms.requests.LookupRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.ViewUtils;

class LookupView extends QuestionView implements View.OnClickListener {

    private String defaultText;
    private Button button;

    public LookupView(ViewGroup pageLayout) {
        super(pageLayout);
        initializeLookupView();
    }

    private void initializeLookupView() {
        addContentView(R.layout.question_button);
        // The fallback label that the provider uses when there is no display value.
        defaultText = getContext().getString(R.string.DefaultMultiselectText);
        button = (Button) findViewById(R.id.question_button);
        button.setOnClickListener(this);
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();
        LookupAnswerProvider provider = (LookupAnswerProvider) question.getAnswerProvider();
        // Relabels the button from the provider on every answer change.
        button.setText(provider.getDisplayValue(defaultText));
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();
        button.setEnabled(!question.isReadonly());
        setClearIconVisible(!question.isReadonly());
    }

    @Override
    protected void onLocked() {
        button.setEnabled(false);
        setClearIconVisible(false);
    }

    @Override
    public void clearAnswer() {
        ViewUtils.hideKeyboard(this);
        // Lookups that push into a repeat are cleared through an AddRepeatRowsRequest with null
        // rows rather than by the base class.
        if (question.getLookupMetadata().pushesIntoRepeat()) {
            AddRepeatRowsRequest.launch((AbstractFormActivity) getActivity(), question, null, true);
        } else {
            super.clearAnswer();
        }
    }

    @Override
    public void onClick(final View view) {
        // Needs the hosting activity to be an AbstractFormActivity.
        LookupRequest.launch((AbstractFormActivity)pageFragment.getActivity(), question);
    }

    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.LOOKUP);
        }
        @Override
        public QuestionView newInstance(ViewGroup pageLayout) {
            return new LookupView(pageLayout);
        }
    }
}
