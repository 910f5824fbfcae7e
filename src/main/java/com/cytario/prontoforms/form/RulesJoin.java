package com.cytario.prontoforms.form;

/**
 * How the rules of a container combine, from RulesContainer.join. Matching is case-insensitive.
 */
public enum RulesJoin {

    AND("And"),
    OR("Or");

    private final String mValue;

    RulesJoin(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * A null or unknown value throws rather than returning null.
     */
    public static RulesJoin fromValue(String value) {
        for (RulesJoin item : values()) {
            if (item.mValue.equalsIgnoreCase(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown RulesJoin: " + value);
    }
}
