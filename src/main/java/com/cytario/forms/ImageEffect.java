package com.cytario.forms;

/**
 * Effects applied to captured images, named by the effect of a question's data configuration.
 * Matching is case-insensitive.
 */
public enum ImageEffect {

    BLACK_AND_WHITE("BlackAndWhite");

    private final String mValue;

    ImageEffect(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Null or unknown values give null: no effect.
     */
    public static ImageEffect fromValue(String value) {
        for (ImageEffect effect : values()) {
            if (effect.mValue.equalsIgnoreCase(value)) {
                return effect;
            }
        }
        return null;
    }
}
