/*
 * Serializable holder of the team's password minimums, read-only from outside. The fields are
 * filled by deserialization and exposed through getters only, with no defaults beyond Java's zero.
 */
package com.cytario.forms.manage;

import java.io.Serializable;

/**
 * The team's password rules, sent in the device state.
 */
public class PasswordPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Reads zero when absent, as does every field below; no field is checked against the others
     * here.
     */
    private long lastUpdatedDate;
    private int minPasswordLength;
    private int minDigitChars;
    private int minLowerChars;
    private int minUpperChars;
    private int minSpecialChars;

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    public int getMinDigitChars() {
        return minDigitChars;
    }

    public int getMinLowerChars() {
        return minLowerChars;
    }

    public int getMinUpperChars() {
        return minUpperChars;
    }

    public int getMinSpecialChars() {
        return minSpecialChars;
    }
}
