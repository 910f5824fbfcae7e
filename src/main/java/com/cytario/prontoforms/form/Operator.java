package com.cytario.prontoforms.form;

/**
 * Comparison of a rule, from Rule.operator. Matching is case-insensitive.
 */
public enum Operator {

    EQUALS("Equals"),
    DOES_NOT_EQUAL("DoesNotEqual"),
    GREATER_THAN("GreaterThan"),
    GREATER_THAN_OR_EQUAL_TO("GreaterThanOrEqualTo"),
    LESS_THAN("LessThan"),
    LESS_THAN_OR_EQUAL_TO("LessThanOrEqualTo"),
    CONTAINS("Contains"),
    DOES_NOT_CONTAIN("DoesNotContain"),
    ANSWERED("Answered"),
    NOT_ANSWERED("NotAnswered");

    private final String mValue;

    Operator(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * A null or unknown value throws rather than returning null.
     */
    public static Operator fromValue(String value) {
        for (Operator item : values()) {
            if (item.mValue.equalsIgnoreCase(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown Operator: " + value);
    }
}
