/*
 * Computes the span in milliseconds between a start and an end date and writes it into this
 * duration question. The constructor resolves the two source questions from the control
 * configuration and registers them as dependencies. Each answer change then runs a
 * DurationCalculationTask, which reads both dates, falling back to the configured UTC strings, and
 * stores the difference or clears the answer.
 */
package com.cytario.prontoforms.form;

import android.os.AsyncTask;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.QuestionDateReference;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.DateTimeUtil;

import java.text.ParseException;
import java.util.Date;

/**
 * Computes a duration between 2 timestamp questions.
 */
public class DurationQuestionExpert extends BaseQuestionExpert {

    /**
     * Each question stays null when its date reference has no question id; only the fallback
     * string is then used.
     */
    private QuestionWrapper mStartDateQuestion;
    private QuestionWrapper mEndDateQuestion;
    private String mStartFallbackValue;
    private String mEndFallbackValue;

    public DurationQuestionExpert(Form form, QuestionWrapper question, boolean sendInitialEvent) throws QuestionNotFoundException {
        super(form, question);
        question.setIsControlled(true);

        // The question is marked controlled before the references are resolved, so its answer
        // comes from this expert.
        QuestionDateReference start = question.getControlConfiguration().getStartDate();
        if (start.getQuestionId() != null) {
            mStartDateQuestion = question.findQuestion(start.getQuestionId());
            addQuestionDependency(mStartDateQuestion);
        }
        mStartFallbackValue = start.getEmptyQuestionValue();

        QuestionDateReference end = question.getControlConfiguration().getEndDate();
        if (end.getQuestionId() != null) {
            mEndDateQuestion = question.findQuestion(end.getQuestionId());
            addQuestionDependency(mEndDateQuestion);
        }
        mEndFallbackValue = end.getEmptyQuestionValue();

        if(sendInitialEvent){
            fireInitialEvent(null);
        }

    }

    @Override
    public final void onQuestionEvent(QuestionEvent event) {
        if(!event.isAnswerChanged()){
            return;
        }
        // Ignore event if we have no relation to the sender
        if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), event.getQuestion(), getQuestion())) {
            return;
        }

        // While the form is loading, the task runs on the calling thread; otherwise it runs as an
        // AsyncTask.
        DurationCalculationTask task = new DurationCalculationTask();
        if (getForm().isLoading()) {
            task.executeOnUI();
        } else {
            task.execute();
        }

    }

    /**
     * executeOnUI calls doInBackground and onPostExecute directly on the current thread, so the
     * result is written before the event handler returns.
     */
    private class DurationCalculationTask extends AsyncTask<Void, Void, Long> {

        public void executeOnUI(Void ... params){
            Long result = doInBackground(params);
            onPostExecute(result);
        }

        @Override
        protected Long doInBackground(Void... params) {
            Date start = getDate(mStartDateQuestion, mStartFallbackValue);
            Date end = getDate(mEndDateQuestion, mEndFallbackValue);
            if (start == null || end == null) {
                return null;
            }
            // For example, start 10:00:00 and end 11:30:00 give 5,400,000 ms; an end before the
            // start gives a negative value.
            return end.getTime() - start.getTime();
        }

        @Override
        protected void onPostExecute(Long duration) {
            DurationAnswerProvider durationAnswerProvider = (DurationAnswerProvider) getQuestion().getAnswerProvider();
            if (duration != null) {
                durationAnswerProvider.setValue(duration);
            } else {
                // A missing start or end clears the answer instead of keeping a stale duration.
                durationAnswerProvider.setAnswer(null);
            }
        }

        private Date getDate(QuestionWrapper question, String fallbackValue) {
            Date result = null;
            if (question != null) {
                DateTimeAnswerProvider answerProvider = (DateTimeAnswerProvider) question.getAnswerProvider();
                result = answerProvider.getDate();
            }
            // Also covers an answered-but-empty source question; an unparseable or null fallback
            // leaves the date null.
            if (result == null) {
                result = parseFallbackValue(fallbackValue);
            }
            return result;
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
    }
}
