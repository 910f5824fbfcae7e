package com.cytario.forms.manage.models.formdefinitions;

/**
 * One element of a postfix calculation: an "Operation", a "Question" or a "Constant". The constant
 * and the empty question value are kept as text.
 */
public class CalculationElement {
    private String elementType;
    private String operation;
    private String questionId;
    private String constant;
    private String emptyQuestionValue;
    private boolean unaryMinus;

    public String getElementType() {
        return elementType;
    }

    public String getOperation() {
        return operation;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getConstant() {
        return constant;
    }

    public String getEmptyQuestionValue() {
        return emptyQuestionValue;
    }

    public boolean getUnaryMinus() {
        return unaryMinus;
    }
}
