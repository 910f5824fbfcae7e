package com.cytario.prontoforms.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Locale keys as the server writes them ("en", "en_US", "fr-CA").
 */
public final class LocaleUtils {

    private static final Pattern LOCALE = Pattern.compile("([a-zA-Z]{2,3})(?:[_-]([a-zA-Z]{2}|[0-9]{3}))?");

    private LocaleUtils() {
    }

    /**
     * "en_US" gives Locale("en", "US"), "fr" gives Locale("fr"). Null, empty or any text that is not
     * a language (and optional country) gives null, e.g. "default".
     */
    public static Locale parseLocale(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = LOCALE.matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }
        String country = matcher.group(2);
        return new Locale(matcher.group(1).toLowerCase(Locale.US), country == null ? "" : country.toUpperCase(Locale.US));
    }

    /**
     * Index of the locale that best fits the default locale: same language and country first, then
     * the same language with no country, then any of the same language. -1 when none has the
     * language. Null entries are skipped.
     */
    public static int findDefaultLocaleMatch(Locale[] locales) {
        if (locales == null) {
            return -1;
        }
        Locale current = Locale.getDefault();
        int languageOnly = -1;
        int sameLanguage = -1;
        for (int i = 0; i < locales.length; i++) {
            Locale locale = locales[i];
            if (locale == null || !locale.getLanguage().equals(current.getLanguage())) {
                continue;
            }
            if (locale.getCountry().equals(current.getCountry())) {
                return i;
            }
            if (locale.getCountry().isEmpty() && languageOnly == -1) {
                languageOnly = i;
            } else if (sameLanguage == -1) {
                sameLanguage = i;
            }
        }
        return languageOnly != -1 ? languageOnly : sameLanguage;
    }
}
