/*
 * Provides an answer provider that holds no answer: setting or loading an answer does nothing, the
 * question never reports as answered, and both the answer string and the JSON answer come back
 * null, so serializing code receives null here.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;

/**
 * Answer provider which indicates that an {@link AnswerProvider} behavior is not supported.
 */

public class NotSupportedAnswerProvider extends AnswerProvider {
    public NotSupportedAnswerProvider(QuestionWrapper question) {
        super(question);
    }

    @Override
    public void setAnswer(String answer, QuestionEvent.AnswerOrigin answerOrigin) { }

    @Override
    public boolean isAnswered() {
        return false;
    }

    @Override
    public void fromJSONAnswer(QuestionAnswer questionAnswer) throws FormLoadException { }

    @Override
    public QuestionAnswer toJSONAnswer() {
        return null;
    }

    @Override
    public String getAnswer() {
        return null;
    }
}
