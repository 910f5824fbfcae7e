package com.cytario.prontoforms.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides utility methods for working with Java strings
 *
 */
public final class StringUtil {

    private static final String[] EMPTY_STRING_ARRAY = {};

    private StringUtil() {
        // prevents instantiation
    }

    /**
     * Only values in int range count. "2147483648", "1.5" and null all return false.
     */
    public static boolean isNumber(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public interface Converter<T> {
        public String convert(T value);
    }

    public static String join(Iterable<String> strings, String delimiter) {
        return join(strings, delimiter, new Converter<String>() {
            @Override
            public String convert(String value) { return value; }
        });
    }

    /**
     * A null iterable gives "". The delimiter goes only between items, so a single item has none.
     */
    public static <T> String join(Iterable<T> items, String delimiter, Converter<T> converter) {
        final StringBuilder builder;

        if(items == null){
            return "";
        }

        builder = new StringBuilder();
        for (Iterator<T> iterator = items.iterator(); iterator.hasNext(); ) {
            builder.append(converter.convert(iterator.next()));
            if (iterator.hasNext())
                builder.append(delimiter);
        }

        return builder.toString();
    }

    public static String join(String[] strings, String delimiter) {

        if(strings == null){
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        // count tracks position so that no delimiter follows the last entry. For example,
        // {"a","b"} with "," gives "a,b".
        int count = 0;
        for (String entry : strings) {
            builder.append(entry);
            count++;
            if (count < strings.length) {
                builder.append(delimiter);
            }

        }
        return builder.toString();
    }

    /**
     * Attempts to scrub a character out of a string
     *
     * @param value     The input string to scrub a character out of.
     * @param scrubChar The character to scrub out of the input string.
     * @return Input string with the character removed from it.
     */
    public static String scrubCharacter(String value, char scrubChar) {
        StringBuffer sb = new StringBuffer(value);

        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == scrubChar) {
                sb.deleteCharAt(i);
                // Stepping back re-checks the character that shifted into position i, so adjacent
                // matches such as the two newlines in "a\n\nb" are both removed.
                i--;
            }
        }

        return sb.toString();
    }

    // Only scrubs when the string contains a newline
    public static String scrubNewlines(String inputString) {
        if (inputString != null && inputString.indexOf('\n') >= 0)
            return scrubCharacter(inputString, '\n');
        else
            return inputString;
    }

    public static String scrubString(String input_string, String scrub_substring) {
        StringBuffer sb = new StringBuffer(input_string);
        int mark;
        while ((mark = sb.indexOf(scrub_substring)) != -1)
            sb.replace(mark, mark + scrub_substring.length(), "");
        return sb.toString();
    }

    /**
     * Splits the string and removes empty entries, which String.split() keeps.
     */
    public static String[] split(String s, String delim) {
        // A null s throws. delim is a regular expression. For example, ",a,,b," split on "," gives
        // {"a","b"}.
        if (s.length() == 0)
            return EMPTY_STRING_ARRAY;

        String[] split = s.split(delim);
        List<String> list = new ArrayList<String>();

        for (String entry : split) {
            if (!LangUtils.isEmpty(entry))
                list.add(entry);
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * The separator is added only when both parts are non-empty. For example, ("a","",",") gives
     * "a" and ("a","b",",") gives "a,b".
     */
    public static String append(String first, String second, String separator) {
        final boolean firstEmpty = TextUtils.isEmpty(first);
        final boolean secondEmpty = TextUtils.isEmpty(second);

        StringBuilder builder = new StringBuilder();
        if (!firstEmpty) {
            builder.append(first);
        }

        if (!(firstEmpty || secondEmpty)) {
            builder.append(separator);
        }

        if (!secondEmpty) {
            builder.append(second);
        }
        return builder.toString();
    }

    public static String ensure(String value, String nullOrEmpty) {
        if (TextUtils.isEmpty(value)) {
            return nullOrEmpty;
        }
        return value;
    }

    /**
     * Compare two strings ignoring case considerations.
     * One or both strings can be null and the method will still pick the correct result.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null && b == null) {
            return true;
        } else if(a == null || b == null){
            return false;
        } else {
            return a.equalsIgnoreCase(b);
        }
    }


    /**
     * Performs string replace in all array elements.
     * @return boolean indicating if wildcard string was present in array
     */
    public static boolean replaceAll(String[] array, String wildcard, String replacement) {
        boolean replaced = false;
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                // contains checks wildcard literally, and String.replace also treats wildcard and
                // replacement literally. The array is changed
                // in place.
                if (array[i].contains(wildcard)) {
                    array[i] = array[i].replace(wildcard, replacement);
                    replaced = true;
                }
            }
        }
        return replaced;
    }

    /**
     * Positions past the end of original stay null. For example, a length-3 array with from 1 and
     * to 5 gives {o[1], o[2], null, null}.
     */
    public static String[] copyOfRange(String[] original, int from, int to) {
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        String[] copy = new String[newLength];
        System.arraycopy(original, from, copy, 0,
                Math.min(original.length - from, newLength));
        return copy;
    }

    public static boolean contains(String[] array, String value) {
        if (array != null) {
            for (String s : array) {
                if (s.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean contains(CharSequence s, char c) {
        if (s != null) {
            return s.toString().contains(String.valueOf(c));
        }
        return false;
    }

    /**
     * Removing every c and comparing lengths gives the count. For example, "a,b,c" and ',' gives 5
     * - 3 = 2.
     */
    public static int count(CharSequence s, char c) {
        if (s != null) {
            String v = s.toString();
            String vo = v.replace(String.valueOf(c), "");
            return v.length() - vo.length();
        }
        return 0;
    }
}
