/*
 * Converts durations between millisecond longs and text in one of five Precision layouts: either
 * one whole number of a single unit, or two numbers joined by a colon. convertToLong removes an
 * optional leading minus, parses the magnitude according to the precision and sums the parts
 * through toDuration. convertToString does the reverse: it formats the magnitude and then puts the
 * sign back.
 */
package com.cytario.prontoforms.utils;

import java.util.concurrent.TimeUnit;

public class DurationUtils {
	
	/**
	 * Sentinel for "no value". convertToLong returns it for empty text, and convertToString maps
	 * it back to null, so it cannot also stand for a real duration.
	 */
	public static final long NO_DURATION = Long.MAX_VALUE;
	private static final String SINGLE_NUMBER_FORMAT = "%d";
	private static final String DOUBLE_NUMBER_FORMAT = "%d:%02d";
	
	public static long toHours(long milliseconds) {
		return TimeUnit.MILLISECONDS.toHours(milliseconds);
	}
	
	/**
	 * Gives the minutes left after whole hours are removed, with any fraction dropped. For
	 * example, 5,430,000 ms minus 3,600,000 leaves 1,830,000 ms, which is 30.5 minutes, so the
	 * result is 30.
	 */
	public static long toMinutesExcludeHours(long milliseconds) {
		return TimeUnit.MILLISECONDS.toMinutes(milliseconds -
		    TimeUnit.HOURS.toMillis(TimeUnit.MILLISECONDS.toHours(milliseconds)));
	}
	
	public static long toMinutes(long milliseconds) {
		return TimeUnit.MILLISECONDS.toMinutes(milliseconds);
	}
	
	public static long toSecondsExcludeMinutes(long milliseconds) {
		return TimeUnit.MILLISECONDS.toSeconds(milliseconds -
		    TimeUnit.MINUTES.toMillis(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
	}
	
	public static long toSeconds(long milliseconds) {
		return TimeUnit.MILLISECONDS.toSeconds(milliseconds);
	}
	
	public static long toMillis(long seconds) {
		return TimeUnit.SECONDS.toMillis(seconds);
	}

	public static long toDuration(long hours, long minutes, long seconds) {
		return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
	}
	
	public static long convertToLong(Precision precision, String value) throws NumberFormatException {
		if (LangUtils.isEmpty(value)) {
			return NO_DURATION;
		}
		
		// Only a leading minus is handled. The rest of the text is parsed as a magnitude and then
		// negated, so "-1:30" with HOURS_MINUTES gives -5,400,000.
		if (value.startsWith("-")) {
			return -convertAbsToLong(precision, value.substring(1));
		}
		else {
			return convertAbsToLong(precision, value);
		}
	}

	private static long convertAbsToLong(Precision precision, String value) throws NumberFormatException
	{
		long hours = 0;
		long minutes = 0;
		long seconds = 0;

		switch (precision) {
		case HOURS:
			hours = Long.parseLong(value);
			break;
		// The text is split on colons, and a missing or empty part counts as 0 through the private
		// parseLong. So "2" is 2 hours, ":45" is 45 minutes, and any parts after the second are
		// ignored.
		case HOURS_MINUTES: {
			String[] parts = value.split(":");
			if (parts.length > 0) {
				hours = parseLong(parts[0]);
				if (parts.length > 1) {
					minutes = parseLong(parts[1]);
				}
			}
			break;
		}
		case MINUTES:
			minutes = Long.parseLong(value);
			break;
		case MINUTES_SECONDS: {
			String[] parts = value.split(":");
			if (parts.length > 0) {
				minutes = parseLong(parts[0]);
				if (parts.length > 1) {
					seconds = parseLong(parts[1]);
				}
			}
			break;
		}
		case SECONDS:
			seconds = Long.parseLong(value);
			break;
		}

		return toDuration(hours, minutes, seconds);
	}

	public static String convertToString(Precision precision, long value) {
		if (value == DurationUtils.NO_DURATION) {
			return null;
		}
		
		// A negative value whose magnitude formats to all zeros gets no minus sign. For example,
		// -30,000 ms with HOURS_MINUTES gives "0:00".
		if (value < 0) {
			String negative = convertAbsToString(precision, -value);
			return (isDurationZero(negative) ? "" : "-") + negative;
		}
		else {
			return convertAbsToString(precision, value);
		}
	}
	
	private static boolean isDurationZero(String value) {
		if (value != null) {
			String[] parts = value.split(":");
			for (String part : parts) {
				if (Long.parseLong(part) != 0) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	private static String convertAbsToString(Precision precision, long value) {
		long hours = DurationUtils.toHours(value);
		long minutes = DurationUtils.toMinutes(value);
		long seconds = DurationUtils.toSeconds(value);

		// Each single-unit layout shows the whole duration in that unit, truncated. In
		// MINUTES_SECONDS the minutes are total minutes, so 3,900,000 ms gives "65:00", while
		// HOURS_MINUTES keeps its minutes below 60.
		switch (precision) {
		case HOURS:
			return String.format(SINGLE_NUMBER_FORMAT, hours);
		case HOURS_MINUTES:
			minutes = DurationUtils.toMinutesExcludeHours(value);
			return String.format(DOUBLE_NUMBER_FORMAT, hours, minutes);
		case MINUTES:
			return String.format(SINGLE_NUMBER_FORMAT, minutes);
		case MINUTES_SECONDS:
			seconds = DurationUtils.toSecondsExcludeMinutes(value);
			return String.format(DOUBLE_NUMBER_FORMAT, minutes, seconds);
		case SECONDS:
			return String.format(SINGLE_NUMBER_FORMAT, seconds);
		}

		return null;
	}

	private static long parseLong(String value) {
		return LangUtils.isEmpty(value) ? 0 : Long.parseLong(value);
	}

	/**
	 * Any string other than the four names listed falls back to SECONDS.
	 */
	public static Precision getPrecision(String precision) {
		if (LangUtils.equals(precision, "Hours")) {
			return Precision.HOURS;
		}
		else if (LangUtils.equals(precision, "HoursMinutes")) {
			return Precision.HOURS_MINUTES;
		}
		else if (LangUtils.equals(precision, "Minutes")) {
			return Precision.MINUTES;
		}
		else if (LangUtils.equals(precision, "MinutesSeconds")) {
			return Precision.MINUTES_SECONDS;
		}
		
		return Precision.SECONDS;
	}
	
	public enum Precision {
		HOURS, HOURS_MINUTES, MINUTES, MINUTES_SECONDS, SECONDS
	}
}
