package com.cytario.prontoforms;

/**
 * A question referenced by id or by label is not in the form. Exactly one of the id and the label
 * is set.
 */
public class QuestionNotFoundException extends Exception {

    private final String mQuestionId;
    private final String mQuestionLabel;

    private QuestionNotFoundException(String message, String questionId, String questionLabel) {
        super(message);
        mQuestionId = questionId;
        mQuestionLabel = questionLabel;
    }

    public static QuestionNotFoundException createFromId(String questionId) {
        return new QuestionNotFoundException("Question not found, id: " + questionId, questionId, null);
    }

    public static QuestionNotFoundException createFromLabel(String questionLabel) {
        return new QuestionNotFoundException("Question not found, label: " + questionLabel, null, questionLabel);
    }

    public String getQuestionId() {
        return mQuestionId;
    }

    public String getQuestionLabel() {
        return mQuestionLabel;
    }
}
