/*
 * Edits a duration question as free text in a BaseTextBox placed inside the duration layout's text
 * container. onQuestionChanged sets a hint chosen by the question's precision, time-style input,
 * select-all on focus, and a DurationInputFilter that rejects invalid characters and limits ':'
 * separators. The committed text is written straight to the question's answer in onFinalValue.
 * onAnswerChanged rewrites the box from the answer only when the current text no longer parses to
 * the provider's duration, and losing focus also resets the box to the question's answer text.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.DurationAnswerProvider;
import com.cytario.prontoforms.utils.DurationUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.Patterns;
import com.cytario.prontoforms.utils.StringUtil;

import org.slf4j.event.Level;

/**
 * Question view that allows inputting durations as text. Besides regular raw number input, a single ':' separator
 * is supported for double precision durations.
 */
public class DurationView extends BaseTextBoxView implements BaseTextBox.OnTextChangedListener {

    private int mLastEditableLength;

    public DurationView(ViewGroup parent) {
        super(parent);
        initializeTextBoxView();
    }

    private void initializeTextBoxView() {
        addContentView(R.layout.question_duration);
        BaseTextBox editText = new BaseTextBox(getContext());
        ViewGroup parent = (ViewGroup) findViewById(R.id.text_container);
        parent.addView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setTextBox(editText);
    }

    @Override
    protected void onQuestionChanged(QuestionWrapper question) {
        super.onQuestionChanged(question);
        BaseTextBox textBox = getTextBox();
        textBox.setOnTextChangedListener(null);

        textBox.setEnabled(true);
        textBox.getEditText().setHint(getHintText(question.getPrecision()));
        textBox.getEditText().setSelectAllOnFocus(true);
        textBox.getEditText().setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        // setFilters replaces any filters the EditText already had with this single duration
        // filter.
        textBox.getEditText().setFilters(new InputFilter[]{new DurationInputFilter(question)});
        textBox.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                QuestionWrapper question = getQuestion();
                // On blur the text is replaced with the question's answer, so the box shows the
                // answer's own form; the null check covers a view with no bound question.
                if (!hasFocus && question != null) {
                    getTextBox().setText(question.getAnswer());
                }
            }
        });

        textBox.setOnTextChangedListener(this);
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();
        getTextBox().setOnTextChangedListener(null);
        String text = getTextBox().getEditText().getText().toString();

        DurationAnswerProvider provider = (DurationAnswerProvider) question.getAnswerProvider();
        long textDuration;
        try {
            // The current text is parsed with the provider's precision and compared with the
            // stored duration, so text that already means the stored value is left untouched
            // rather than overwritten.
            textDuration = DurationUtils.convertToLong(provider.getPrecision(), text);
        } catch (NumberFormatException exception) {
            // Unparsable text gets Long.MAX_VALUE, so the comparison below differs from any
            // smaller stored duration and the box is rewritten from the answer.
            textDuration = Long.MAX_VALUE;
            LogUtils.log(DurationView.class, Level.ERROR, "Failed to parse duration answer: "
                    + (question.isInMemory() ? "<Value is hidden>" : text));
        }
        if (textDuration != provider.getDuration()) {
            getTextBox().setText(question.getAnswer());
        }

        getTextBox().setOnTextChangedListener(this);
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();
        BaseTextBox textBox = getTextBox();
        textBox.setReadOnly(question.isReadonly());
        textBox.setHint(question.isRequired() ? R.string.RequiredFieldText : -1);
        setClearIconVisible(!question.isReadonly());
    }

    @Override
    protected void onLocked() {
        getTextBox().setEnabled(false);
        setClearIconVisible(false);
    }

    @Override
    public void onTextChanged(Editable s) {
        // Nothing to do here, the input filter will ensure separators are valid.
    }

    @Override
    public void onFinalValue(String value) {
        QuestionWrapper question = getQuestion();
        if (question != null) {
            question.setAnswer(value);
        }
    }

    private String getHintText(String precision) {
        // Precision names not listed here, including null, give no hint.
        if (TextUtils.equals(precision, "Hours")) {
            return getContext().getString(R.string.duration_view_hours_hint);
        } else if (TextUtils.equals(precision, "HoursMinutes")) {
            return getContext().getString(R.string.duration_view_hours_minutes_hint);
        } else if (TextUtils.equals(precision, "Minutes")) {
            return getContext().getString(R.string.duration_view_minutes_hint);
        } else if (TextUtils.equals(precision, "MinutesSeconds")) {
            return getContext().getString(R.string.duration_view_minutes_seconds_hint);
        } else if (TextUtils.equals(precision, "Seconds")) {
            return getContext().getString(R.string.duration_view_seconds_hint);
        } else {
            return null;
        }
    }

    /**
     * Question view factory.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.DURATION);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new DurationView(parent);
        }
    }

    /**
     * Permits at most one ':' separator for double precision durations and none otherwise.
     */
    public static class DurationInputFilter implements InputFilter {

        private QuestionWrapper mQuestion;

        public DurationInputFilter(QuestionWrapper question) {
            mQuestion = question;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Under the InputFilter contract, returning "" drops the inserted text and null
            // accepts it unchanged; text failing Patterns.isDuration is always dropped.
            if (!isInputValid(source)) {
                return "";
            } else if (mQuestion.isDoublePrecision()) {
                boolean contains = StringUtil.contains(source, ':');
                if (contains) {
                    // Counts colons in the destination outside the replaced range dstart..dend.
                    // Example: dest "1:30" with ":" typed at the end (dstart = dend = 4) counts
                    // one and is dropped, while selecting all of "1:30" and typing "2:" (dstart 0,
                    // dend 4) counts zero and is accepted.
                    int count = StringUtil.count(dest.subSequence(0, dstart), ':')
                            + StringUtil.count(dest.subSequence(dend, dest.length()), ':');
                    return count > 0 ? "" : null;
                }
                return null;
            } else if (!StringUtil.contains(source, ':')) {
                return null;
            } else {
                return "";
            }
        }

        private boolean isInputValid(CharSequence source) {
            return source != null && Patterns.isDuration(source);
        }
    }
}
