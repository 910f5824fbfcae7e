package com.cytario.prontoforms.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class to wrap dates the way we use it throughout the application.
 * It is thread safe.
 */
public final class DateTimeUtil {

    /**
     * The UTC symbol is a suffix for UTC timestamps.
     */
    public static final String ZULU_SYMBOL = "Z";

    /**
     * UTC Date, Hours, Minutes and Seconds in  {@link SimpleDateFormat} format
     */
    public static final String DATETIME_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * UTC Hours, Minutes and Seconds in {@link SimpleDateFormat} format
     */
    public static final String TIME_UTC_FORMAT = "HH:mm:ss'Z'";

    /**
     * The date time format used by Pronto.
     */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The date format used by Pronto.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The time format used by Pronto.
     */
    public static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * Local time formats for the 12-hour and 24-hour settings.
     * In 12-hour format display hh:mm aa, in 24-hour format display HH:mm
     * Example: <br />12-hour format = 1:11 PM
     * <br />24-hour format = 13:11
     */
    private static final String LOCAL_TIME_ZONE_FORMAT = "hh:mm aa";
    private static final String LOCAL_TIME_ZONE_24HOUR_FORMAT = "HH:mm";
    /**
     * Both formats read the default locale and time zone once, at class load. Later changes to
     * either are not picked up.
     */
    private static final SimpleDateFormat localTimeZoneFormat = new SimpleDateFormat(LOCAL_TIME_ZONE_FORMAT, Locale.getDefault());
    private static final SimpleDateFormat localTimeZone24HourFormat = new SimpleDateFormat(LOCAL_TIME_ZONE_24HOUR_FORMAT, Locale.getDefault());

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe. Every use in this class
     * synchronizes on the instance itself.
     */
    private static final SimpleDateFormat dateTimeUTCFormat;
    private static final SimpleDateFormat timeUTCFormat;
    private static final SimpleDateFormat dateTimeFormat;
    private static final SimpleDateFormat dateFormat;
    private static final SimpleDateFormat timeFormat;

    private DateTimeUtil() {}

    static {
        // Locale.US keeps digits and field parsing independent of the device locale. Only the two
        // UTC formats are pinned to UTC. The rest use the default time zone captured at load.
        dateTimeUTCFormat = new SimpleDateFormat(DATETIME_UTC_FORMAT, Locale.US);
        dateTimeUTCFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeUTCFormat = new SimpleDateFormat(TIME_UTC_FORMAT, Locale.US);
        timeUTCFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateTimeFormat = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
        dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
    }

    /**
     * Parses disclosed DateTime into {@link Date}, it will check if the DateTime
     * contains {@link #ZULU_SYMBOL} and based on that it will perform conversion from UTC or just
     * call {@link #parseDateTimeFromLocal(String)}.
     *
     * @param targetDate String in any given form
     * @return a correct DateTime object or current DateTime object in case exception was thrown
     */
    public static Date parseDateTime(final String targetDate) {
        try {
            // Any "Z" anywhere in the string selects the UTC path. Null, unparseable input and a
            // ParseException all end in the current time, and only the log records the failure.
            if (targetDate.contains(ZULU_SYMBOL)) {
                return parseDateTimeFromUTC(targetDate);
            } else {
                return parseDateTimeFromLocal(targetDate);
            }
        } catch (Exception e) {
            final String msg = "Failed to parse data into a Date object: " + targetDate;
            Log.w("ProntoForms", msg, e);
            return new Date();
        }
    }

    /**
     * Parses disclosed Date into {@link Date}, it calls {@link #parseDateFromLocal(String)}.
     *
     * @param targetDate String in local timezone
     * @return a correct Date object or current Date object in case exception was thrown
     */
    public static Date parseDate(final String targetDate) {
        try {
            return parseDateFromLocal(targetDate);
        } catch (Exception e) {
            final String msg = "Failed to parse data into a Date object: " + targetDate;
            Log.w("ProntoForms", msg, e);
            return new Date();
        }
    }

    /**
     * Parses disclosed Time into {@link Date}, it will check if the Time
     * contains {@link #ZULU_SYMBOL} and based on that it will perform conversion from UTC or just
     * call {@link #parseTimeFromLocal(String)}.
     *
     * @param targetTime String in any given form
     * @return a correct Time object or current Time object in case exception was thrown
     */
    public static Date parseTime(final String targetTime) {
        try {
            if (targetTime.contains(ZULU_SYMBOL)) {
                return parseTimeFromUTC(targetTime);
            } else {
                return parseTimeFromLocal(targetTime);
            }
        } catch (Exception e) {
            final String msg = "Failed to parse data into a Date object: " + targetTime;
            Log.w("ProntoForms", msg, e);
            return new Date();
        }
    }

    /**
     * Parse given targetDate using given format and return resulting Date object in case of success,
     * otherwise return {@code null} for invalid format
     *
     * @param format     SimpleDateFormat
     * @param targetDate String
     * @return Date -> success, null -> invalid format
     */
    private static Date parse(SimpleDateFormat format, final String targetDate) {
        try {
            // A ParseException becomes null so callers can fall through to the next format.
            // Parsing accepts a matching prefix and ignores trailing text.
            synchronized (format) {
                return format.parse(targetDate);
            }
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Date UTC ISO Format parser. If the parser fails, we try to parse the Date Time with {@link #DATE_FORMAT}.
     * If that also fails, we check if the date is a time, and use {@link #TIME_UTC_FORMAT}.
     *
     * @param targetDate String as UTC
     * @return Date as local time zone
     * @throws ParseException
     */
    public static Date parseDateTimeFromUTC(final String targetDate) throws ParseException {
        // Order matters. The full date-time is tried first because the date-only format would also
        // accept its leading date part.
        Date date = parse(dateTimeUTCFormat, targetDate);
        if (date != null) {
            return date;
        }

        // Valid Date Time string, but does not adhere to DATETIME_UTC_FORMAT
        // try to parse it with other standard Date format
        date = parse(dateFormat, targetDate);
        if (date != null) {
            // A bare date becomes midnight UTC, e.g. "2020-01-05" is reparsed as
            // "2020-01-05T00:00:00Z". Only the matched date part is used, so trailing text is
            // dropped.
            return parse(dateTimeUTCFormat, formatDateToLocal(date) + "T00:00:00Z");
        }

        // Valid Time string
        date = parse(timeUTCFormat, targetDate);
        if (date != null) {
            // A bare time is attached to today's date in the default time zone. On 2020-01-05,
            // "14:30:00Z" becomes "2020-01-05T14:30:00Z".
            return parse(dateTimeUTCFormat, formatDateToLocal(new Date()) + "T" + targetDate);
        }

        // parseDateTime catches this and returns the current time.
        throw new ParseException("Invalid date: \"" + targetDate + "\"", 0);
    }

    /**
     * Time UTC ISO Format parser. If the parser fails, we try to parse the Date Time with {@link #DATETIME_UTC_FORMAT}.
     * If that also fails, we check if the date is a date, and use {@link #DATE_FORMAT}.
     *
     * @param targetDate String as UTC
     * @return Date as local time zone
     * @throws ParseException
     */
    public static Date parseTimeFromUTC(final String targetDate) throws ParseException {
        Date date = parse(timeUTCFormat, targetDate);
        if (date != null) {
            return parse(dateTimeUTCFormat, formatDateToLocal(new Date()) + "T" + targetDate);
        }

        // Valid Date Time string, but does not adhere to TIME_UTC_FORMAT
        // try to parse it with the other standard Date Time format
        date = parse(dateTimeUTCFormat, targetDate);
        if (date != null) {
            // A full date-time keeps only its UTC time of day and moves to today.
            // "2020-01-05T14:30:00Z" parsed on 2021-03-01 gives 2021-03-01T14:30:00Z.
            return parse(dateTimeUTCFormat, formatDateToLocal(new Date()) + "T" + formatTimeToUTC(date));
        }

        // Valid Date string
        date = parse(dateFormat, targetDate);
        if (date != null) {
            // The parsed date is discarded, and the result is midnight UTC on today's date.
            return parse(dateTimeUTCFormat, formatDateToLocal(new Date()) + "T00:00:00Z");
        }

        throw new ParseException("Invalid date: \"" + targetDate + "\"", 0);
    }

    /**
     * Date ISO Format parser. If the parser fails, we try to parse the Date TIme with {@link #DATE_FORMAT}.
     * If that also fails, we check if the date is a time, and use {@link #TIME_FORMAT}.
     *
     * @param targetDate String as local time zone
     * @return Date as local time zone
     * @throws ParseException
     */
    public static Date parseDateTimeFromLocal(final String targetDate) throws ParseException {
        Date date = parse(dateTimeFormat, targetDate);
        if (date != null) {
            return date;
        }

        // Valid Date Time string, but does not adhere to DATETIME_FORMAT
        // try to parse it with other standard Date format
        date = parse(dateFormat, targetDate);
        if (date != null) {
            // "2020-01-05" becomes "2020-01-05 00:00:00", midnight in the default time zone.
            return parse(dateTimeFormat, formatDateToLocal(date) + " 00:00:00");
        }

        // Valid Time string
        date = parse(timeFormat, targetDate);
        if (date != null) {
            return parse(dateTimeFormat, formatDateToLocal(new Date()) + " " + targetDate);
        }

        throw new ParseException("Invalid date: \"" + targetDate + "\"", 0);
    }

    /**
     * Date parser using {@link #DATE_FORMAT}.
     *
     * @param targetDate String
     * @return Date on success
     * @throws ParseException only in case of invalid format
     */
    public static Date parseDateFromLocal(final String targetDate) throws ParseException {
        // Unlike the other parsers this one has no fallback. A ParseException reaches parseDate,
        // which returns the current time.
        synchronized (dateFormat) {
            return dateFormat.parse(targetDate);
        }
    }

    /**
     * Time ISO format parser. If the parser fails, we try to parse the Date Time with {@link #DATETIME_FORMAT}.
     * If that also fails, we check if the date is a date, and use {@link #DATE_FORMAT}.
     *
     * @param targetDate String as local time zone
     * @return Date as local time zone
     * @throws ParseException
     */
    public static Date parseTimeFromLocal(final String targetDate) throws ParseException {
        Date date = parse(timeFormat, targetDate);
        if (date != null) {
            return parse(dateTimeFormat, formatDateToLocal(new Date()) + " " + targetDate);
        }

        // Valid Date Time string, but does not adhere to TIME_FORMAT
        // try to parse it with the other standard Date Time format
        date = parse(dateTimeFormat, targetDate);
        if (date != null) {
            // Only the local time of day is kept, moved onto today's date, e.g. "2020-01-05
            // 14:30:00" parsed on 2021-03-01 gives 2021-03-01 14:30:00.
            return parse(dateTimeFormat, formatDateToLocal(new Date()) + " " + formatTimeToLocal(date));
        }

        // Valid Date string
        date = parse(dateFormat, targetDate);
        if (date != null) {
            return parse(dateTimeFormat, formatDateToLocal(new Date()) + " 00:00:00");
        }

        throw new ParseException("Invalid date: \"" + targetDate + "\"", 0);
    }

    /**
     * Formats the given date to {@link #DATETIME_UTC_FORMAT}
     *
     * @param date to format
     * @return a formatted date in {@link #DATETIME_UTC_FORMAT} timezone
     */
    public static String formatDateTimeToUTC(final Date date) {
        synchronized (dateTimeUTCFormat) {
            return dateTimeUTCFormat.format(date);
        }
    }

    /**
     * Formats the given date to the local time zone represented by {@link #DATETIME_FORMAT}
     * format and returns it in a {@link String}.
     *
     * @param date to format
     * @return a formatted date in local time zone and in {@link #DATETIME_FORMAT} format.
     */
    public static String formatDateTimeToLocal(final Date date) {
        synchronized (dateTimeFormat) {
            return dateTimeFormat.format(date);
        }
    }

    /**
     * Formats the given date to the local time zone represented by {@link #DATE_FORMAT}
     * format and returns it in a {@link String}.
     *
     * @param date to format
     * @return a formatted date in local time zone and in {@link #DATE_FORMAT} format.
     */
    public static String formatDateToLocal(final Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Formats the given date to {@link #TIME_UTC_FORMAT}
     *
     * @param date to format
     * @return a formatted time in {@link #TIME_UTC_FORMAT} timezone
     */
    public static String formatTimeToUTC(final Date date) {
        synchronized (timeUTCFormat) {
            return timeUTCFormat.format(date);
        }
    }

    /**
     * Formats the given date to the local time zone represented by {@link #TIME_FORMAT}
     * format and returns it in a {@link String}.
     *
     * @param date to format
     * @return a formatted date in local time zone and in {@link #TIME_FORMAT} format.
     */
    public static String formatTimeToLocal(final Date date) {
        synchronized (timeFormat) {
            return timeFormat.format(date);
        }
    }

    /**
     * Formats the given time to the local time zone represented by {@link #LOCAL_TIME_ZONE_FORMAT}
     * or {@link #LOCAL_TIME_ZONE_24HOUR_FORMAT} format and returns it in a {@link String}.
     *
     * @param date to format
     * @param is24HourEnabled if is enabled show 24-hour time. If not show 12-hour time
     * @return a formatted date in local time zone.
     */
    public static String formatTimeToLocalTimeZone(final Date date, boolean is24HourEnabled) {
        // "hh" pads to two digits, so 13:11 formats as "01:11 PM" in an English locale. The AM/PM
        // marker follows the locale captured at load.
        if(is24HourEnabled){
            synchronized (localTimeZone24HourFormat) {
                return localTimeZone24HourFormat.format(date);
            }
        } else {
            synchronized (localTimeZoneFormat) {
                return localTimeZoneFormat.format(date);
            }
        }
    }

    /**
     * Create yesterday's date.
     * @return calendar instance set to yesterday's date with time 23:59:59
     */
    public static Calendar getYesterdaysDate() {
        final Calendar calendar = Calendar.getInstance();
        // Both HOUR_OF_DAY and the AM_PM/HOUR pair are set so that 23 results whichever fields
        // Calendar resolves last. Setting them before add keeps month and year rollover right,
        // e.g. any time on 2020-03-01 gives 2020-02-29 23:59:59.000.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.AM_PM, Calendar.PM);
        calendar.set(Calendar.HOUR, 11);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        return calendar;
    }

    /**
     * Create tomorrows's date.
     * @return calendar instance set to tomorrow's date with midnight
     */
    public static Calendar getTomorrowsDate() {
        final Calendar calendar = Calendar.getInstance();
        // Same field pairing for midnight. On 2020-12-31 this gives 2021-01-01 00:00:00.000.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar;
    }
}
