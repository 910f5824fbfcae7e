/*
 * Time question shown as a single button. Tapping it launches a time-picker dialog request for the
 * bound question. On each answer change, the button shows the answered time in the local time zone
 * in 12- or 24-hour form, or a default prompt when unanswered. Read-only questions disable the
 * button, and locking also disables it and hides the clear icon. The answer is read through the
 * question's answer provider, cast to DateTimeAnswerProvider.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.DateTimeAnswerProvider;
import com.cytario.prontoforms.requests.DialogTimePickerRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.DateTimeUtil;

public final class TimeBoxView extends QuestionView {
    private Button timeButton;
    /**
     * Set once from the device's clock setting when the view is built, so a later change to that
     * setting shows only in newly created views.
     */
    private boolean mIs24Hour;
    public TimeBoxView(ViewGroup parent) {
        super(parent);
        initializeTimeBoxView();
    }

    private void initializeTimeBoxView() {
        addContentView(R.layout.question_button);
        mIs24Hour = DateFormat.is24HourFormat(getContext());
        timeButton = (Button) findViewById(R.id.question_button);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must be an AbstractFormActivity; the field question is read
                // at tap time, so the picker targets whatever question is bound then.
                DialogTimePickerRequest.launch((AbstractFormActivity)pageFragment.getActivity() , question);
            }
        });
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();

        // The label comes only from the provider's answered state and date.
        if (getProvider().isAnswered()) {
            timeButton.setText(DateTimeUtil.formatTimeToLocalTimeZone(getProvider().getDate(), mIs24Hour));
        } else {
            timeButton.setText(R.string.DefaultTimeButtonText);
        }
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();

        this.timeButton.setEnabled(!this.question.isReadonly());
        setClearIconVisible(!question.isReadonly());
    }

    @Override
    protected void onLocked() {
        this.timeButton.setEnabled(false);
        setClearIconVisible(false);
    }

    /**
     * Assumes every question bound here has a DateTimeAnswerProvider; any other provider type
     * fails the cast.
     */
    protected final DateTimeAnswerProvider getProvider() {
        return (DateTimeAnswerProvider) getQuestion().getAnswerProvider();
    }

    /**
     * Chosen for TIME questions.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.TIME);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new TimeBoxView(parent);
        }
    }

}
