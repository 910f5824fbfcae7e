package com.cytario.prontoforms.form;

/**
 * Where a rule or action value comes from, from QuestionValue.source: a fixed value or another question. Matching is case-insensitive.
 */
public enum QuestionValueSource {

    VALUE("Value"),
    QUESTION("Question");

    private final String mValue;

    QuestionValueSource(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * A null or unknown value throws rather than returning null.
     */
    public static QuestionValueSource fromValue(String value) {
        for (QuestionValueSource item : values()) {
            if (item.mValue.equalsIgnoreCase(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown QuestionValueSource: " + value);
    }
}
