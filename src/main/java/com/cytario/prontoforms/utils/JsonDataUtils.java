/*
 * Turns org.json arrays into string arrays and turns text answers into typed values, picked by the
 * question's data type. Currency answers become CurrencyAnswer objects that carry the question's
 * default currency. Currency values are turned back into text through NumberUtils.
 */
package com.cytario.prontoforms.utils;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.CurrencyAnswer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonDataUtils {
    /**
     * A null array gives null, not an empty array, so callers must tell "absent" apart from
     * "empty".
     */
    public static String[] toArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getString(i));
        }

        return items.toArray(new String[items.size()]);
    }

    public static Object convertToJSONAnswer(QuestionWrapper question, String value) throws NumberFormatException {
        if (QuestionDataType.CURRENCY.isType(question)) {
            return JsonDataUtils.toCurrencyAnswer(value, question.getDefaultCurrency());
        }
        if (QuestionDataType.INTEGER.isType(question)) {
            // Commas are stripped before parsing, so "1,234" becomes 1234L; non-numeric text
            // throws NumberFormatException.
            return Long.parseLong(value != null ? value.replace("," ,"") : null);
        }
        if (QuestionDataType.DECIMAL.isType(question)) {
            return Double.parseDouble(value != null ? value.replace("," ,"") : null);
        }
        if (QuestionDataType.YESNO.isType(question)) {
            // Only "1" or "true", in any case, give true; null and any other text give false.
            return ("1".equalsIgnoreCase(value)|| "true".equalsIgnoreCase(value));
        }
        return value;
    }

    public static CurrencyAnswer toCurrencyAnswer(String valueString, String currency) {
        CurrencyAnswer currencyAnswer = new CurrencyAnswer();
        currencyAnswer.setCurrency(currency);
        // Commas are not stripped here, so "1,000" throws NumberFormatException.
        double value = Double.parseDouble(valueString);
        currencyAnswer.setValue(value);

        return currencyAnswer;
    }
    /**
     * Uses two fraction digits and no grouping, so 1234.5 gives "1234.50".
     */
    public static String fromCurrencyAnswer(double value) {
        return NumberUtils.formatCurrencyNumber(value, false);
    }
}
