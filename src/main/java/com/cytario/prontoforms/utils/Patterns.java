package com.cytario.prontoforms.utils;

import java.util.regex.Pattern;

/**
 * Checks of answer text. Every check matches the whole text; null is never valid.
 */
public final class Patterns {

    private static final Pattern INTEGER = Pattern.compile("-?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    /**
     * Characters a duration is typed with, e.g. "-1:30".
     */
    private static final Pattern DURATION = Pattern.compile("[-0-9:]*");
    /**
     * Addresses in one answer are separated by ';' or ','.
     */
    private static final Pattern EMAIL_SEPARATORS = Pattern.compile("[;,]");

    private Patterns() {
    }

    /**
     * Digits with an optional leading minus that fit in a long.
     */
    public static boolean isInteger(String value) {
        if (value == null || !INTEGER.matcher(value).matches()) {
            return false;
        }
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Digits with an optional leading minus that are too large for a long.
     */
    public static boolean isLargeInteger(String value) {
        return value != null && INTEGER.matcher(value).matches() && !isInteger(value);
    }

    /**
     * A plain decimal number with '.' as separator and no grouping, e.g. "-12.50" or ".5".
     */
    public static boolean isDecimal(String value) {
        return value != null && DECIMAL.matcher(value).matches();
    }

    /**
     * A decimal number, optionally with an exponent, e.g. "1.5E3".
     */
    public static boolean isDouble(String value) {
        return value != null && DOUBLE.matcher(value).matches();
    }

    public static boolean isPhone(String value) {
        return value != null && android.util.Patterns.PHONE.matcher(value).matches();
    }

    public static boolean isEmail(String value) {
        return value != null && android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    public static boolean isWebUrl(String value) {
        return value != null && android.util.Patterns.WEB_URL.matcher(value).matches();
    }

    /**
     * True when the text holds only characters of a duration: digits, ':' and '-'.
     */
    public static boolean isDuration(CharSequence value) {
        return value != null && DURATION.matcher(value).matches();
    }

    /**
     * The addresses of an answer, untrimmed and possibly blank; none for null.
     */
    public static String[] splitEmails(String value) {
        return value == null ? new String[0] : EMAIL_SEPARATORS.split(value);
    }
}
