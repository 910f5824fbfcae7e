package com.cytario.forms.manage.models.datarecords;

/**
 * The validation exception an answer raised: the rule type ("Numeric" or "Option"), the question's
 * exception id and, for a numeric rule, its bounds.
 */
public class AnswersMetadataException {
    private String type;
    private String questionExceptionId;
    private Double min;
    private Double max;

    public AnswersMetadataException(String type, String questionExceptionId) {
        this.type = type;
        this.questionExceptionId = questionExceptionId;
    }

    public String getType() {
        return type;
    }

    public String getQuestionExceptionId() {
        return questionExceptionId;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }
}
