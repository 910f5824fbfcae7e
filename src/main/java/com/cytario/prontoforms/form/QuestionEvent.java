package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

/**
 * This Class represents an Event in a form. It is fired by the form when a question changes
 * and the changed attributes are included in this event.
 * <p>
 * The Event can be used by the {@link com.cytario.prontoforms.form.BaseQuestionExpert QuestionExpert}
 * to make decisions based on the data that changed for an arbitrary question.
 */
public class QuestionEvent {


    /** Builds immutable objects of {@link QuestionEvent} */
    public static class Builder {
        /**
         * Set to null by build(). Every setter checks it, so a used builder cannot change an event
         * already handed out.
         */
        private QuestionEvent mEvent;

        /**
         * The question and loading flag are fixed here. Change flags default to false and the
         * other fields to null.
         */
        public Builder(QuestionWrapper question, boolean isDataRecordLoading) {
            mEvent = new QuestionEvent(question, isDataRecordLoading);
        }

        public Builder setAnswerChanged(boolean answerChanged) {
            check();
            mEvent.mAnswerChanged = answerChanged;
            return this;
        }

        public Builder setErrorMessageChanged(boolean errorMessageChanged) {
            check();
            mEvent.mErrorMessageChanged = errorMessageChanged;
            return this;
        }

        public Builder setAttributeChanged(boolean attributeChanged) {
            check();
            mEvent.mAttributeChanged = attributeChanged;
            return this;
        }

        public Builder setHiddenAttributeChanged(boolean hiddenAttributeChanged) {
            check();
            mEvent.mHiddenAttributeChanged = hiddenAttributeChanged;
            return this;
        }

        public Builder setCollapsedChanged(boolean changed) {
            check();
            mEvent.mCollapsedChanged = changed;
            return this;
        }

        /**
         * Sets the container id that the experts and executors pass to shouldIgnoreAnswerChange.
         */
        public Builder setIgnoreChanged(String ignoredContainerId) {
            check();
            mEvent.mIgnoredContainerId = ignoredContainerId;
            return this;
        }

        public Builder setAnswerOrigin(AnswerOrigin answerOrigin) {
            check();
            mEvent.mAnswerOrigin = answerOrigin;
            return this;
        }

        /**
         * Throws IllegalStateException once build() has been called.
         */
        private void check() {
            if (mEvent == null) {
                throw new IllegalStateException("Cannot reuse question event builder");
            }
        }

        /** Make immutable, but enforce that QuestionEvent cannot be reused once build has been called */
        public QuestionEvent build() {
            QuestionEvent event = mEvent;
            mEvent = null; // prevent builder reuse which would mess with event immutability
            return event;
        }

    }

    /** Source from which the answer of the question event came */
    public enum AnswerOrigin {
        /** Answer set from a data record */
        DATA_RECORD
    }

    private QuestionWrapper mQuestion;
    private boolean mDataRecordLoading;
    private boolean mAnswerChanged = false;
    private boolean mErrorMessageChanged;
    private boolean mAttributeChanged;
    private boolean mHiddenAttributeChanged;
    private boolean mCollapsedChanged;
    /**
     * Null unless set; DATA_RECORD is the only defined origin.
     */
    private AnswerOrigin mAnswerOrigin;
    /**
     * Null means no change is suppressed by container.
     */
    private String mIgnoredContainerId;

    /**
     * Private, so events can only be made through Builder.
     */
    private QuestionEvent(QuestionWrapper question, boolean dataRecordLoading) {
        mQuestion = question;
        mDataRecordLoading = dataRecordLoading;
    }

    public QuestionWrapper getQuestion() {
        return mQuestion;
    }

    public boolean isAnswerChanged() {
        return mAnswerChanged;
    }

    public boolean isAttributeChanged() {
        return mAttributeChanged;
    }

    public boolean isErrorMessageChanged() {
        return mErrorMessageChanged;
    }

    public boolean isHiddenAttributeChanged() {
        return mHiddenAttributeChanged;
    }

    public boolean isCollapsedChanged() {
        return mCollapsedChanged;
    }

    public String getIgnoredContainerId() {
        return mIgnoredContainerId;
    }

    public AnswerOrigin getAnswerOrigin() {
        return mAnswerOrigin;
    }

    /** Returns true if the event was created while a data record is being loaded */
    public boolean isDataRecordLoading() {
        return mDataRecordLoading;
    }

}
