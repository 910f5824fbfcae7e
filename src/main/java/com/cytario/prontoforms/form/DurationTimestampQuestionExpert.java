/*
 * Derives a timestamp by adding a duration to a start date, or subtracting it, and writes the
 * result into this date-time question. The constructor reads the operation, start-date reference
 * and duration reference from the control configuration and registers the referenced questions as
 * dependencies. Each answer change runs a DurationCalculationTask that gathers the start date and
 * duration, applying fallbacks, and stores the shifted date.
 */
package com.cytario.prontoforms.form;

import android.os.AsyncTask;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.QuestionDateReference;
import com.cytario.forms.manage.models.formdefinitions.QuestionDurationReference;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.DurationUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DurationTimestampQuestionExpert extends BaseQuestionExpert {

    private QuestionWrapper mStartQuestion;
    private QuestionWrapper mDurationQuestion;
    private String mStartFallbackValue;
    private long mDurationFallbackValue;
    private Operation mOperation;

    /**
     * Maps the configured operation text to an action; anything unrecognised becomes UNKNOWN.
     */
    private enum Operation {
        ADD("Plus"),
        SUBTRACT("Minus"),
        UNKNOWN("Unknown");
        private String mValue;
        Operation(String value) {
            mValue = value;
        }

        /**
         * Matching ignores case, so "plus" and "PLUS" both give ADD; a null value matches nothing
         * and yields UNKNOWN.
         */
        static Operation fromValue(String value){
            for(Operation op : values()){
                if(op.mValue.equalsIgnoreCase(value)){
                    return op;
                }
            }
            return UNKNOWN;
        }
    }

    public DurationTimestampQuestionExpert(Form form, QuestionWrapper question, boolean sendInitialEvent) throws QuestionNotFoundException{
        super(form, question);
        question.setIsControlled(true);
        mOperation = Operation.fromValue(question.getControlConfiguration().getDurationOperation());

        QuestionDateReference start = question.getControlConfiguration().getStartDate();
        if (start.getQuestionId() != null) {
            mStartQuestion = question.findQuestion(start.getQuestionId());
            addQuestionDependency(mStartQuestion);
        }
        mStartFallbackValue = start.getEmptyQuestionValue();

        QuestionDurationReference duration = question.getControlConfiguration().getDuration();
        if (duration.getQuestionId() != null) {
            mDurationQuestion = question.findQuestion(duration.getQuestionId());
            addQuestionDependency(mDurationQuestion);
        }
        // Unlike the start fallback, the duration fallback is a number, so a duration is always
        // available.
        mDurationFallbackValue = duration.getEmptyQuestionValue();

        if(sendInitialEvent){
            fireInitialEvent(question);
        }
    }

    @Override
    public final void onQuestionEvent(QuestionEvent event) {
        if (!event.isAnswerChanged()) {
            return;
        }
        // Ignore event if we have no relation to the sender
        if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), event.getQuestion(), getQuestion())) {
            return;
        }

        DurationCalculationTask task = new DurationCalculationTask();
        // While the form is loading, executeOnUI computes and writes the result synchronously;
        // otherwise the AsyncTask is used.
        if (getForm().isLoading()) {
            task.executeOnUI();
        } else {
            task.execute();
        }
    }

    private class DurationCalculationTask extends AsyncTask<Void, Void, Date> {

        public void executeOnUI(Void... params){
            Date result = doInBackground(params);
            onPostExecute(result);
        }

        @Override
        protected Date doInBackground(Void... params) {
            Date start = getStartDate();
            // With no start date or an unknown operation, the result is null and onPostExecute
            // clears the answer.
            if (start == null || mOperation == Operation.UNKNOWN) {
                return null;
            }

            // SUBTRACT negates the duration once here, so the three add calls below move the
            // calendar backwards.
            long duration = mOperation == Operation.ADD ? getDurationValue() : -getDurationValue();
            Calendar result = GregorianCalendar.getInstance();
            result.setTime(start);
            // The duration is split into whole hours, remaining minutes and remaining seconds, and
            // each part is added to the start date in turn; only these three units are applied.
            result.add(Calendar.HOUR, (int) DurationUtils.toHours(duration));
            result.add(Calendar.MINUTE, (int) DurationUtils.toMinutesExcludeHours(duration));
            result.add(Calendar.SECOND, (int) DurationUtils.toSecondsExcludeMinutes(duration));

            return result.getTime();
        }

        private Date getStartDate(){
            Date result = null;
            if (mStartQuestion != null) {
                DateTimeAnswerProvider answerProvider = (DateTimeAnswerProvider) mStartQuestion.getAnswerProvider();
                result = answerProvider.getDate();
            }
            if (result == null) {
                result = parseFallbackValue(mStartFallbackValue);
            }
            return result;
        }

        private long getDurationValue(){
            long durationValue;
            // An unanswered duration question falls back to the configured value rather than
            // producing no result.
            if (mDurationQuestion != null && mDurationQuestion.isAnswered()) {
                durationValue = ((DurationAnswerProvider) mDurationQuestion.getAnswerProvider()).getDuration();
            } else {
                durationValue = mDurationFallbackValue;
            }
            return durationValue;
        }

        private Date parseFallbackValue(String fallbackValue){
            if(fallbackValue == null){
                return null;
            }
            try{
                return DateTimeUtil.parseDateTimeFromUTC(fallbackValue);
            } catch (ParseException ex){
                return null;
            }
        }

        @Override
        protected void onPostExecute(Date result) {
            DateTimeAnswerProvider dateTimeAnswerProvider = (DateTimeAnswerProvider) getQuestion().getAnswerProvider();
            // A null result clears the date answer.
            dateTimeAnswerProvider.setDate(result);
        }
    }
}
