/*
 * Holds a support-info identifier, a level and per-locale contact data, and picks the data entry
 * best suited to the device's default locale.
 */
package com.cytario.forms.manage.models.supportinfo;

import com.cytario.prontoforms.utils.LocaleUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SupportInfo {

    private String identifier;
    private String level;
    private Map<String, SupportInfoData> data;


    public String getId() {
        return identifier;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Keys are parsed into a Locale array that parallels the values array, and LocaleUtils chooses
     * an index from the locales. If it gives no index, the first key parsing to null is used
     * instead.
     */
    public SupportInfoData getData() {
        if (data != null) {
            // Pick the entry matching the default locale, else the one whose key parses to no locale
            Locale[] locales = new Locale[data.size()];
            int i = 0;
            for (String key : data.keySet()) {
                locales[i] = LocaleUtils.parseLocale(key);
                i++;
            }
            // Index i must name the same entry in both arrays; this relies on keySet() and
            // values() of one map iterating in the same order.
            SupportInfoData[] supportInfoDatas = data.values().toArray(new SupportInfoData[data.size()]);

            int bestIndex = LocaleUtils.findDefaultLocaleMatch(locales);
            if (bestIndex >= 0) {
                return supportInfoDatas[bestIndex];
            } else {
                for (i = 0; locales != null && i < locales.length; ++i) {
                    if (locales[i] == null) return supportInfoDatas[i];
                }
            }
        }
        // Reached when data is null, or when no key matches the default locale and none parses to
        // null. The fallback carries the app's built-in support contacts.
        return new SupportInfoData();
    }
}
