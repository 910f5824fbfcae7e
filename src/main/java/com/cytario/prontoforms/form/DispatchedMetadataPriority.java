package com.cytario.prontoforms.form;

/**
 * Priority of a dispatched record, as the server sends it in its dispatch metadata. Matching is
 * case-insensitive.
 */
public enum DispatchedMetadataPriority {

    HIGH("High"),
    MEDIUM("Medium"),
    LOW("Low");

    private final String mValue;

    DispatchedMetadataPriority(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Null or unknown values give null.
     */
    public static DispatchedMetadataPriority fromValue(String value) {
        for (DispatchedMetadataPriority priority : values()) {
            if (priority.mValue.equalsIgnoreCase(value)) {
                return priority;
            }
        }
        return null;
    }
}
