package com.cytario.prontoforms.ui.form.views;

import android.text.format.DateFormat;
import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.form.DateTimeAnswerProvider;
import com.cytario.prontoforms.utils.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Read-only date and time stamped by the form (the timestamp is set once, when the form starts).
 * Shown in local time with the same date pattern as DateTimeBoxView.
 */
public class TimestampView extends CalculationView {

    private SimpleDateFormat dateFormatter;
    private boolean mIs24Hour;

    public TimestampView(ViewGroup parent) {
        super(parent);
        // Read once, at construction, as DateTimeBoxView does.
        mIs24Hour = DateFormat.is24HourFormat(getContext());
        dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    }

    @Override
    protected String getDisplayText() {
        DateTimeAnswerProvider provider = getProvider();
        if (!provider.isAnswered() || provider.getDate() == null) {
            return null;
        }
        return dateFormatter.format(provider.getDate()) + " "
                + DateTimeUtil.formatTimeToLocalTimeZone(provider.getDate(), mIs24Hour);
    }

    protected final DateTimeAnswerProvider getProvider() {
        return (DateTimeAnswerProvider) getQuestion().getAnswerProvider();
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.TIMESTAMP);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new TimestampView(parent);
        }
    }
}
