package com.cytario.prontoforms.form;

/**
 * Kind of a rule, from Rule.type: a single condition or a nested rules container. Matching is case-insensitive.
 */
public enum RuleType {

    CONDITION("Condition"),
    RULES("Rules");

    private final String mValue;

    RuleType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * A null or unknown value throws rather than returning null.
     */
    public static RuleType fromValue(String value) {
        for (RuleType item : values()) {
            if (item.mValue.equalsIgnoreCase(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown RuleType: " + value);
    }
}
