/*
 * Shows a date-time question as two buttons, one opening a date picker dialog and one a time
 * picker dialog, both launched for the current question through the hosting AbstractFormActivity.
 * When the answer provider reports an answer, onAnswerChanged writes the formatted date and local
 * time onto the buttons; otherwise the date button shows a default label and the time button is
 * hidden. Read-only attributes and locking disable both buttons and the clear icon.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.DateTimeAnswerProvider;
import com.cytario.prontoforms.requests.DialogDatePickerRequest;
import com.cytario.prontoforms.requests.DialogTimePickerRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Question view which allows picking date and time. Composite structure contains two {@link android.widget.Button}s,
 * first for the date selection, second for time.
 */
public class DateTimeBoxView extends QuestionView {

    private Button dateButton;
    private Button timeButton;
    private SimpleDateFormat dateFormatter;
    private boolean mIs24Hour;

    public DateTimeBoxView(ViewGroup parent) {
        super(parent);
        initializeDateTimeBoxView();
    }

    private void initializeDateTimeBoxView() {
        addContentView(R.layout.question_datetime);
        // Read once at construction, so the 12- or 24-hour choice and the default locale used by
        // the formatter below are those in effect when the view is built.
        mIs24Hour = DateFormat.is24HourFormat(getContext());
        dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        dateButton = (Button) findViewById(R.id.question_button_date);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must be an AbstractFormActivity, or this cast throws.
                DialogDatePickerRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
            }
        });
        timeButton = (Button) findViewById(R.id.question_button_time);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogTimePickerRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
            }
        });
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();
        if (getProvider().isAnswered()) {
            // Both buttons render the same Date from the provider: the date part through the day,
            // abbreviated-month and four-digit-year pattern, and the time part converted to the
            // local time zone in the hour form captured at construction.
            dateButton.setText(dateFormatter.format(getProvider().getDate()));
            timeButton.setText(DateTimeUtil.formatTimeToLocalTimeZone(getProvider().getDate(), mIs24Hour));
            if (timeButton.getVisibility() == View.GONE) {
                timeButton.setVisibility(View.VISIBLE);
            }
        } else {
            dateButton.setText(R.string.DefaultDateTimeButtonText);
            // With no answer only the date button stays visible, and the time button reappears
            // once an answer exists.
            timeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();
        dateButton.setEnabled(!question.isReadonly());
        timeButton.setEnabled(!question.isReadonly());
        setClearIconVisible(!question.isReadonly());
    }

    @Override
    protected void onLocked() {
        // Locking disables the controls whatever the read-only attribute says, unlike
        // onAttributesChanged.
        dateButton.setEnabled(false);
        timeButton.setEnabled(false);
        setClearIconVisible(false);
    }

    protected final DateTimeAnswerProvider getProvider() {
        return (DateTimeAnswerProvider) getQuestion().getAnswerProvider();
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.DATETIME);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new DateTimeBoxView(parent);
        }
    }
}
