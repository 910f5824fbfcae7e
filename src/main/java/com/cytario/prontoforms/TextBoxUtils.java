/*
 * Sets the EditText keyboard for form questions and trims typed numbers in place. setInputType
 * uses the question's explicit input-type string when there is one and its data type otherwise,
 * and read-only questions get plain multi-line text. restrictInput works on an Editable and
 * deletes trailing characters: integers are held to the length of a long, and decimal and currency
 * values are held to their allowed decimal places and 15 characters before the separator.
 * Controlled questions skip the length limits.
 */
package com.cytario.prontoforms;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.utils.NumberUtils;
import com.cytario.prontoforms.utils.Patterns;

public final class TextBoxUtils {

    private TextBoxUtils() {
    }

    public static void setInputType(QuestionWrapper question, EditText editText) {
        // Remove filters:
        editText.setFilters(new InputFilter[0]);

        if (question.isReadonly()) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else if (question.hasInputType()) {
            setInputFilterByInputType(question, editText);
        } else {
            setInputFilterByDataType(question, editText);
        }
    }

    private static void setInputFilterByInputType(QuestionWrapper question, EditText editText) {
        String inputType = question.getInputType();

        // Matching ignores case; an unknown input-type string falls back to plain text.
        if (inputType.equalsIgnoreCase("numeric")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (inputType.equalsIgnoreCase("realnumeric")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (inputType.equalsIgnoreCase("email")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                                  InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (inputType.equalsIgnoreCase("url")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                                  InputType.TYPE_TEXT_VARIATION_URI);
        } else if (inputType.equalsIgnoreCase("phone")) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    private static void setInputFilterByDataType(QuestionWrapper question, EditText editText) {
        if (QuestionDataType.DECIMAL.isType(question)) {
            if (!question.isControlled()) {
                // Only uncontrolled decimal questions get this limit, and LengthFilter counts
                // every character, including sign and separator.
                final int MAX_NUMERIC_LENGTH = Long.toString(Long.MAX_VALUE).length() - 3; // 19 - 3 = 16
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NUMERIC_LENGTH)});
            }
            editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                                  InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            // clear filters
            editText.setFilters(new InputFilter[0]);

            if (QuestionDataType.INTEGER.isType(question)) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (QuestionDataType.CURRENCY.isType(question)) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                                      InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (QuestionDataType.PHONE.isType(question)) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (QuestionDataType.EMAIL.isType(question)) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT |
                                      InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (QuestionDataType.URL.isType(question)) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT |
                                      InputType.TYPE_TEXT_VARIATION_URI);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
    }

    /**
     * A null question does nothing; the integer check runs on its own, apart from the
     * decimal/currency chain.
     */
    public static void restrictInput(QuestionWrapper question, Editable s) {
        if (question == null) {
            return;
        }

        if (QuestionDataType.INTEGER.isType(question)) {
            maxLongBlock(question.isControlled(), s);
        }
        if (QuestionDataType.DECIMAL.isType(question)) {
            maxDecimalPlaceBlock(question.isControlled(), s, question.getMaxDecimalPlaces());
        } else if (QuestionDataType.CURRENCY.isType(question)) {
            // Currency is always held to 2 decimal places.
            final int MAX_DECIMAL_PLACE = 2;
            maxDecimalPlaceBlock(question.isControlled(), s, MAX_DECIMAL_PLACE);
        }
    }

    private static void maxDecimalPlaceBlock(boolean controlled, Editable s, int maxDecimalPlaces) {
        String sAsString = s.toString();

        // Get the index of the decimal separator
        int idx = sAsString.lastIndexOf(NumberUtils.getDecimalSeparator());
        if (idx > -1) {
            // A separator at index 15 means 15 characters precede it, so the separator and
            // everything after are deleted: "123456789012345.6" becomes "123456789012345".
            if (idx == 15) {
                // Disallow entering a decimal point when there are 15 numeric characters
                s.delete(15, sAsString.length());
            } else {
                // A negative maximum means no limit was given, so 12 places are allowed.
                if (maxDecimalPlaces < 0) {
                    maxDecimalPlaces = 12;
                }

                // Scale is the number of digits after the decimal point
                // Subtract one to account for idx
                int scaleCount = sAsString.length() - idx - 1;

                if (scaleCount > maxDecimalPlaces) {
                    s.delete(idx + maxDecimalPlaces + 1, sAsString.length());
                }
            }
        } else {
            // Without a separator, controlled questions are left alone and other text longer than
            // 15 characters is cut to 15.
            if (controlled) {
                return;
            } else if (sAsString.length() > 15) {
                s.delete(15, sAsString.length());
            }
        }
    }

    private static void maxLongBlock(boolean controlled, Editable s) {
        String sAsString = s.toString();
        String strippedS = NumberUtils.scrubGroupingSeparator(sAsString);

        // Leaves the text alone when the question is controlled, when it is empty, or when the
        // text with grouping separators scrubbed passes Patterns.isInteger.
        if (controlled || sAsString.length() <= 0 || Patterns.isInteger(strippedS)) {
            return;
        }

        // Check if negative sign is present
        int maxLen;
        // A leading minus allows one extra character, 20 instead of 19.
        if (sAsString.charAt(0) == '-') {
            maxLen = MAX_LONG_LEN_WITH_SIGN;
        } else {
            maxLen = MAX_LONG_LEN;
        }
        // Trims only when scrubbing removed no grouping separators; for example, 21 digits with no
        // sign are cut to the first 19.
        if (sAsString.length() > maxLen && sAsString.length() == strippedS.length()) {
            s.delete(maxLen, sAsString.length());
        }
    }

    /*
     * Number of digits in Long.MAX_VALUE: "9223372036854775807"
     */
    private static final int MAX_LONG_LEN = 19;
    private static final int MAX_LONG_LEN_WITH_SIGN = MAX_LONG_LEN + 1;
}
