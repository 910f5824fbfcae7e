package com.cytario.prontoforms.utils;

import java.text.DecimalFormat;
import java.util.Locale;

import org.slf4j.event.Level;

/**
 * Utility class for formatting distances.
 */
public class DistanceUtil {

    // US customary units for length
    static final private double METERS_IN_MILE   = 1609.34f;
    static final private double FEET_IN_MILE     = 5280f;

    /**
     * If IMPERIAL == TRUE then we use US measurements (e.g. feet and miles)
     * IMPERIAL == TRUE i.e. Default OS Local is match LocalStandard is USA (Locale.US).
     * IMPERIAL == FALSE i.e. Default OS local does not meet LocalStandard is USA (Locale.US).
     *
     * @return {boolean}
     */
    public static boolean useImperialMetrics() {

        String lsCountry = Locale.US.getCountry();
        String osCountry = Locale.getDefault().getCountry();

        // Only the country "US" selects imperial; language is ignored, so en_GB gives metric.
        return (lsCountry.equals(osCountry));
    }

    public static String format(final double metricValue) {
        // Input is in metres. The imperial path converts to miles first, e.g. 3218.68 m gives "2.0
        // mi".
        return (useImperialMetrics()) ? formatMiles(metricValue / METERS_IN_MILE) : formatMeters(metricValue);
    }

    public static String formatMeters(final double meters) {
        // Negative distances are not displayed
        if (meters < 0) {
            return "";
        } else if (meters < 1000) {
            // Rounding happens after the 1000 check, so 999.6 m shows as "1000 m" rather than "1.0
            // km".
            return Math.round(meters) + " m";
        }
        final double km = meters / 1000;
        // From about 9.9 km the value is rounded to whole kilometres, e.g. 12345 m gives "12 km".
        // Below that it shows one decimal, e.g. 1500 m gives "1.5 km".
        if (Double.compare(km, 9.9f) >= 0) {
            return Math.round(km) + " km";
        } else {
            // DecimalFormat takes the default locale's symbols, so the separator may be a comma,
            // e.g. "1,5 km".
            return new DecimalFormat("0.0").format(km) + " km";
        }
    }

    public static String formatMiles(final double miles) {
        // Negative distances are not displayed
        if (miles < 0) {
            return "";
        } else if (Double.compare(miles, 0.2f) <= 0) {
            // Up to 0.2 mi shows in feet, e.g. 0.1 mi gives "528 ft".
            return Math.round(miles * FEET_IN_MILE) + " ft";
        } else if (Double.compare(miles, 9.9f) >= 0) {
            return Math.round(miles) + " mi";
        } else {
            return new DecimalFormat("0.0").format(miles) + " mi";
        }
    }

    /**
     * Safe parsing of location coordinates, the string could be invalid.
     * Returns {@code null} in case of a {@link NumberFormatException} or an empty string.
     *
     * @param rawValue to parse
     * @return the parsed value or {@code null} if not parsable
     */
    public static Double parseCoordinate(final String rawValue) {
        if (!LangUtils.isEmpty(rawValue)) {
            try {
                return Double.parseDouble(rawValue);
            } catch (NumberFormatException e) {
                final String msg = "Failed to parse location coordinate '%s'";
                // A bad value is logged at INFO and falls through to return null.
                LogUtils.log(DistanceUtil.class, Level.INFO, String.format(msg, rawValue), e);
            }
        }
        // Return null, because 0,0 are actual valid coordinates
        return null;
    }
}
