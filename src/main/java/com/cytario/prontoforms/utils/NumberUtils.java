package com.cytario.prontoforms.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.slf4j.event.Level;

public final class NumberUtils {
    /**
     * Used by toString(double), and in place of any negative maxDecimalPlaces.
     */
    public static final int MAX_DECIMAL_PLACES = 13;

    public static String toString(final double numberValue) {
        // Gives zero to 13 fraction digits with no grouping. 2.0 gives "2", and 1.0/3 gives
        // "0.3333333333333".
        return formatDecimalNumber(numberValue, 0, MAX_DECIMAL_PLACES, false);
    }

    public static String toString(final long numberValue) {
        return Long.toString(numberValue);
    }

    /**
     * Formats a text-based number with the specified minimum and maximum decimal places and no
     * grouping separator.
     *
     * @see NumberUtils#formatDecimalNumber(double, int, int, boolean)
     */
    public static String formatDecimalNumber(final String text, final int minDecimalPlaces, final int maxDecimalPlaces) {
        return formatDecimalNumber(text, minDecimalPlaces, maxDecimalPlaces, false);
    }

    /**
     * Formats a text-based number with the specified minimum and maximum decimal places and
     * grouping separator.
     *
     * @see NumberUtils#formatDecimalNumber(double, int, int, boolean)
     */
    public static String formatDecimalNumber(final String text, final int minDecimalPlaces,
                                             final int maxDecimalPlaces, final boolean grouping) {
        String newText;
        try {
            // Only US grouping commas are removed first. Text that still fails to parse, such as
            // "$12", is logged and returned unchanged.
            double value = Double.parseDouble(scrubGroupingSeparator(text));
            newText = formatDecimalNumber(value, minDecimalPlaces, maxDecimalPlaces, grouping);
        } catch (NumberFormatException e) {
            Log.e("NumberUtils", "Failed to set decimal place constraints " + e.getMessage());
            LogUtils.log(NumberUtils.class, Level.INFO, "Failed to set decimal place constraints",
                    e);
            newText = text;
        }
        return newText;
    }

    /**
     * Formats a number with the specified minimum and maximum decimal places.
     * Since this method always uses a period as the decimal separator, which is not a standard many
     * countries, and sometimes will use a comma as a grouping separator, which is also not part of
     * their standard, this method should be used to convert a locale's number to a standard
     * representation instead of a display-based representation.
     *
     * @param numberValue the value to format
     * @param minDecimalPlaces the minimum number of fractional digits
     * @param maxDecimalPlaces the maximum number of fractional digits
     * @param grouping set to true to use a grouping separator (e.g. 1,000,000)
     *
     * @return the formatted value
     */
    public static String formatDecimalNumber(final double numberValue, final int minDecimalPlaces,
                                             final int maxDecimalPlaces, final boolean grouping) {
        // Locale.US is fixed so the output always uses '.' and ',' whatever the device locale is.
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        // With no fraction digits no '.' is written, so 5 with min 0 gives "5", not "5.".
        df.setDecimalSeparatorAlwaysShown(false);
        df.setGroupingUsed(grouping);
        df.setMinimumFractionDigits(minDecimalPlaces);
        // The minimum is set first. A smaller maximum then lowers it too, so min 4 with max 2
        // gives at most two digits.
        df.setMaximumFractionDigits(maxDecimalPlaces < 0 ? MAX_DECIMAL_PLACES : maxDecimalPlaces);

        return df.format(numberValue);
    }

    /**
     * <p>Formats a text-based number with the US currency's fraction digits and no currency
     * symbol.</p>
     *
     * @param text the text to format
     * @param grouping set to true to use grouping separators (e.g. 1,000,000)
     * @return the formatted value
     */
    public static String formatCurrencyNumber(String text, boolean grouping) {
        String newText;
        try {
            // Only grouping separators are scrubbed before parsing. A currency symbol in the text
            // makes the parse fail, and the text is returned as given.
            double value = Double.parseDouble(scrubGroupingSeparator(text));
            newText = formatCurrencyNumber(value, grouping);
        } catch (NumberFormatException e) {
            Log.e("NumberUtils", "Failed to set decimal place constraints " + e.getMessage());
            LogUtils.log(NumberUtils.class, Level.INFO, "Failed to set decimal place constraints",
                    e);
            newText = text;
        }
        return newText;
    }

    /**
     * <p>Formats a number with the US currency's fraction digits and no currency symbol.</p>
     *
     * @param currency a double to be formatted into a currency
     * @param grouping set to true to use grouping separators (e.g. 1,000,000)
     * @return the formatted value
     */
    public static String formatCurrencyNumber(final double currency,
                                              final boolean grouping) {
        NumberFormat df = NumberFormat.getInstance(Locale.US);
        final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US);
        df.setGroupingUsed(grouping);
        // The digit counts are copied from the US currency format, two and two. So 1234.5 with
        // grouping gives "1,234.50", and 3 gives "3.00".
        df.setMinimumFractionDigits(currencyFormatter.getMinimumFractionDigits());
        df.setMaximumFractionDigits(currencyFormatter.getMaximumFractionDigits());

        // Any US currency symbol is stripped, so the result is a bare number.
        return scrubCurrencySymbol(df.format(currency));
    }

    /**
     * <p>Returns the grouping separator character used by the US locale.</p>
     *
     * @return the grouping separator character
     */
    public static char getGroupingSeparator() {
        // A new format is built on every call. The result is ',' for Locale.US.
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        return df.getDecimalFormatSymbols().getGroupingSeparator();
    }

    /**
     * <p>Returns the decimal separator character used by the US locale.</p>
     *
     * @return the decimal separator character
     */
    public static char getDecimalSeparator() {
        // A new format is built on every call. The result is '.' for Locale.US.
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        return df.getDecimalFormatSymbols().getDecimalSeparator();
    }

    /**
     * <p>Returns the text with the US locale grouping separator character removed.</p>
     *
     * @param text the text from which to remove the grouping separators
     * @return the scrubbed text
     */
    public static String scrubGroupingSeparator(String text) {
        return StringUtil.scrubCharacter(text, getGroupingSeparator());
    }

    /**
     * <p>Returns the text with the US locale currency symbol removed.</p>
     *
     * @param text the text from which to remove the currency symbol
     * @return the scrubbed text
     */
    public static String scrubCurrencySymbol(String text) {
        return StringUtil.scrubString(text, Currency.getInstance(Locale.US).getSymbol());
    }

    /**
     * <p>Returns the text with the US locale grouping separator and currency symbol
     * removed.</p>
     *
     * @param text the text from which to remove the grouping separators and currency symbol
     * @return the scrubbed text
     */
    public static String scrub(String text) {
        // Grouping separators are removed first, then the currency symbol.
        return scrubCurrencySymbol(scrubGroupingSeparator(text));
    }

}
