/*
 * A record's entry for one question: the question id and data type, the answers list, error state,
 * three display flags, a comment, draft-only ExtraData and metadata items. The data type decides
 * what objects the answers list holds, so readers check questionDataType before casting elements.
 * The list starts empty, and the getters return the stored list and objects themselves.
 */
package com.cytario.forms.manage.models.datarecords;

import java.util.ArrayList;
import java.util.List;

/**
 * One question's answer in a data record. The element type of answers depends on the question data
 * type (see QuestionAnswerDeserializer). readOnly, required and hidden may be null in stored
 * records.
 */
@SuppressWarnings({"CanBeFinal", "unused", "RedundantSuppression"})
public class QuestionAnswer {
    private String questionId;
    private String questionDataType;
    // Typed as Object because the element class varies, so a wrong cast fails only when an element
    // is read.
    private List<Object> answers = new ArrayList<>();
    private boolean error;
    private String errorMessage;
    // Boxed Booleans, so null means the record did not store the flag; unboxing one into a boolean
    // without a null check throws NullPointerException.
    private Boolean readOnly;
    private Boolean required;
    private Boolean hidden;
    private String comment;
    private ExtraData extraData;
    // Has no initializer, unlike answers, so it is null until set.
    private List<AnswersMetadataItem> answersMetadata;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionDataType() {
        return questionDataType;
    }

    public void setQuestionDataType(String questionDataType) {
        this.questionDataType = questionDataType;
    }

    public List<Object> getAnswers() {
        return answers;
    }

    @SuppressWarnings("unchecked")
    public void setAnswers(List<?> answers) {
        // Unchecked cast that keeps the caller's list object as it is, so if a List<String> is
        // passed in, later adding another kind of Object to it raises no error here.
        this.answers = (List<Object>) answers;
    }

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ExtraData getExtraData() {
        return extraData;
    }

    public void setExtraData(ExtraData extraData) {
        this.extraData = extraData;
    }

    public List<AnswersMetadataItem> getAnswersMetadata() {
        return answersMetadata;
    }

    public void setAnswersMetadata(List<AnswersMetadataItem> answersMetadata) {
        this.answersMetadata = answersMetadata;
    }
}
