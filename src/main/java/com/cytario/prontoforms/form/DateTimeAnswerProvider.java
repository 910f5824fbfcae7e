/*
 * Stores a date, time or date-time answer as one Date, trimmed to whole seconds and, for date
 * questions, to local midnight. Display text is local and chosen by question type. The stored form
 * is a local date for date questions and a UTC date-time otherwise. Every input path ends in
 * setDate or setTime, which notify listeners on each call. The initialized flag records that a
 * value was set or a stored answer loaded, so initialize fills in a page-start or record-start
 * value only when nothing came first.
 */
package com.cytario.prontoforms.form;

import android.text.TextUtils;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.utils.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimeAnswerProvider extends AnswerProvider {
    /**
     * Source names that initialize matches case-insensitively.
     */
    public static final String PAGE_START_SOURCE = "PageStart";
    public static final String DATA_RECORD_START_SOURCE = "DataRecordStart";

    /**
     * Null means unanswered.
     */
    private Date date;
    /**
     * Set by a non-null set, or by loading a stored answer; a null set clears it, and reset leaves
     * it as is.
     */
    private boolean initialized;

    public DateTimeAnswerProvider(QuestionWrapper question) {
        super(question);
    }

    @Override
    public String getAnswer() {
        String answer = null;
        if (isAnswered()) {
                // The question type picks the local format: date only, time only, or both for any
                // other type.
                if (QuestionType.DATE.isType(question.getType())) {
                    answer = DateTimeUtil.formatDateToLocal(date);
                } else if (QuestionType.TIME.isType(question.getType())) {
                    answer = DateTimeUtil.formatTimeToLocal(date);
                } else {
                    answer = DateTimeUtil.formatDateTimeToLocal(date);
                }
            }
        return answer;
    }

    @Override
    public void setAnswer(String answer, QuestionEvent.AnswerOrigin origin) {
        // Empty input, including null, sets the current moment rather than clearing the answer.
        if (TextUtils.isEmpty(answer)) {
            setDate(new Date());
        } else {
            if (QuestionType.DATE.isType(question.getType())) {
                // Time questions parse time-only text; every type other than date and time parses
                // a full date-time.
                setDate(DateTimeUtil.parseDate(answer));
            } else if (QuestionType.TIME.isType(question.getType())) {
                setDate(DateTimeUtil.parseTime(answer));
            } else {
                setDate(DateTimeUtil.parseDateTime(answer));
            }
        }
    }

    @Override
    public void setDefaultAnswer(String answer) {
        // Defaults use the stored format, not the display format.
        setServerAnswer(answer);
    }

    @Override
    public boolean isAnswered() {
        return date != null;
    }

    @Override
    public QuestionAnswer toJSONAnswer() {
        List<Object> answers = new ArrayList<>();
        if (isAnswered()) {
            answers.add(getServerAnswer());
        }
        QuestionAnswer rtn = createQuestionAnswer();
        rtn.setAnswers(answers);
        return rtn;
    }

    @Override
    public void fromJSONAnswer(QuestionAnswer questionAnswer) throws FormLoadException{
        readQuestionAnswer(questionAnswer);
        List<? extends Object> answers = questionAnswer.getAnswers();
        // Marked initialized even when no value is stored, so initialize will not fill one in; a
        // stored empty string, however, reaches setDate(null) and clears the flag again.
        initialized = true;
        if (answers.size() > 0) {
            setServerAnswer((String)answers.get(0));
        }
    }

    public void reset() {
        this.date = null;
        // Clears the value but, unlike setDate(null), keeps initialized, so a later initialize
        // call still does nothing.
        notifyAnswerChanged();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Initializes provider from a facts source:
     * * PageStart: initial value is current date/time
     * * DataRecordStart: initial value is provided date/time
     * @param source page start or data record start
     * @param recordStartTime if source is data record start, the date/time of that
     */
    public void initialize(String source, Date recordStartTime) {
        // Does nothing once a value is set or a stored answer is loaded; an unknown source is
        // ignored.
        if (!initialized && source != null) {
            if (PAGE_START_SOURCE.equalsIgnoreCase(source)) {
                setDate(new Date());
            } else if (DATA_RECORD_START_SOURCE.equalsIgnoreCase(source)) {
                // A null recordStartTime goes through setDate and clears the answer.
                setDate(recordStartTime);
            }
        }
    }

    public Date getDate() {
        return date;
    }

    /**
     * Unlike setDate, this only drops milliseconds and never truncates to midnight, even for date
     * questions.
     */
    public void setTime(Date time) {
        if (time == null) {
            this.date = null;
            initialized = false;
            notifyAnswerChanged();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);
            calendar.set(Calendar.MILLISECOND, 0);
            date = calendar.getTime();
            initialized = true;
            notifyAnswerChanged();
        }
    }

    public void setDate(Date date) {
        if (date == null) {
            this.date = null;
            initialized = false;
            notifyAnswerChanged();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Example: 14:35:12.789 becomes 00:00:00.000 of that day in the default time zone for
            // a date question, and 14:35:12.000 for other types.
            if (QuestionType.DATE.isType(question.getType())) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }
            calendar.set(Calendar.MILLISECOND, 0);
            this.date = calendar.getTime();
            initialized = true;
            notifyAnswerChanged();
        }
    }

    private String getServerAnswer() {
        if (QuestionType.DATE.isType(question.getType())) {
            return DateTimeUtil.formatDateToLocal(date);
        } else {
            // Time questions are stored as a full UTC date-time, matching setServerAnswer, which
            // parses them with parseDateTime.
            return DateTimeUtil.formatDateTimeToUTC(date);
        }
    }

    private void setServerAnswer(String serverAnswer) {
        // An empty stored value clears the date and the initialized flag.
        if (TextUtils.isEmpty(serverAnswer)) {
            setDate(null);
        } else {
            if (QuestionType.DATE.isType(question.getType())) {
                setDate(DateTimeUtil.parseDate(serverAnswer));
            } else {
                setDate(DateTimeUtil.parseDateTime(serverAnswer));
            }
        }
    }
}
