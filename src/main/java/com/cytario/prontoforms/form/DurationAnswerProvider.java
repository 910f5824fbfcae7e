/*
 * Holds a duration answer as a long, with Long.MAX_VALUE meaning unanswered, and converts it to
 * and from text using the precision read from the question. Every input path ends in setValue.
 * setValue rebuilds the value from only the hour, minute and second parts that the precision
 * keeps, then passes it to setDuration, which notifies listeners only when the stored value
 * actually changes. Stored answers carry the long itself.
 */
package com.cytario.prontoforms.form;

import android.text.TextUtils;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.utils.DurationUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.event.Level;

public class DurationAnswerProvider extends AnswerProvider {

    /**
     * Sentinel for "no answer"; isAnswered compares against it.
     */
    private long mDuration = Long.MAX_VALUE;
    /**
     * Fixed at construction; it governs text conversion and which parts setValue keeps.
     */
    private final DurationUtils.Precision mPrecision;

    public DurationAnswerProvider(QuestionWrapper question) {
        super(question);
        mPrecision = DurationUtils.getPrecision(question.getPrecision());
    }

    @Override
    public String getAnswer() {
        return isAnswered() ? DurationUtils.convertToString(mPrecision, mDuration) : null;
    }

    @Override
    public void setAnswer(String answer, QuestionEvent.AnswerOrigin origin) {
        try {
            // Text is parsed per precision; unparsable text clears the answer, and the log hides
            // the text for in-memory questions.
            setValue(DurationUtils.convertToLong(mPrecision, answer));
        } catch (NumberFormatException e) {
            setValue(Long.MAX_VALUE);
            LogUtils.log(DurationAnswerProvider.class, Level.ERROR,
                    "Failed to parse duration answer: " + (question.isInMemory() ? "<Value is hidden>" : answer));
        }
    }

    @Override
    public void setDefaultAnswer(String answer) {
        try {
            // A default is a raw long, not precision-formatted text; an empty default leaves the
            // value as is, and a bad number is logged without clearing it.
            if (!TextUtils.isEmpty(answer)) {
                setValue(Long.parseLong(answer));
            }
        } catch (NumberFormatException e) {
            LogUtils.log(DurationAnswerProvider.class, Level.ERROR,
                    "Failed to parse default duration answer: " + (question.isInMemory() ? "<Value is hidden>" : answer));
        }
    }

    @Override
    public boolean isAnswered() {
        return mDuration != Long.MAX_VALUE;
    }

    @Override
    public QuestionAnswer toJSONAnswer() {
        List<Object> answers = new ArrayList<>();
        if (isAnswered()) {
            answers.add(mDuration);
        }
        QuestionAnswer rtn = createQuestionAnswer();
        rtn.setAnswers(answers);
        return rtn;
    }

    @Override
    public void fromJSONAnswer(QuestionAnswer questionAnswer) throws FormLoadException {
        readQuestionAnswer(questionAnswer);
        List<? extends Object> answers = questionAnswer.getAnswers();

        if (answers != null && !answers.isEmpty()) {
            // The stored value must be a Long; another type throws ClassCastException, which is
            // not caught here.
            long duration = (Long) answers.get(0);
            setValue(duration);
        }
    }

    public void setValue(long duration) {
        // The sentinel passes through untouched, so clearing is never reshaped by the precision.
        if (duration == Long.MAX_VALUE) {
            setDuration(duration);
        } else {
            long hours = DurationUtils.toHours(duration);
            long minutes = DurationUtils.toMinutes(duration);
            long seconds = DurationUtils.toSeconds(duration);

            // HOURS passes only the hour count; HOURS_MINUTES adds the minutes within the hour;
            // MINUTES and SECONDS pass only their own count; MINUTES_SECONDS adds the seconds
            // within the minute. A precision not listed here leaves mDuration unchanged.
            switch (mPrecision) {
                case HOURS:
                    setDuration(DurationUtils.toDuration(hours, 0, 0));
                    break;
                case HOURS_MINUTES:
                    setDuration(DurationUtils.toDuration(hours, DurationUtils.toMinutesExcludeHours(duration), 0));
                    break;
                case MINUTES:
                    setDuration(DurationUtils.toDuration(0, minutes, 0));
                    break;
                case MINUTES_SECONDS:
                    setDuration(DurationUtils.toDuration(0, minutes, DurationUtils.toSecondsExcludeMinutes(duration)));
                    break;
                case SECONDS:
                    setDuration(DurationUtils.toDuration(0, 0, seconds));
                    break;
            }
        }
    }

    public long getDuration() {
        return mDuration;
    }

    public DurationUtils.Precision getPrecision() {
        return mPrecision;
    }

    private void setDuration(long duration) {
        // Setting the same value again sends no notification.
        if (mDuration != duration) {
            mDuration = duration;
            notifyAnswerChanged();
        }
    }
}
