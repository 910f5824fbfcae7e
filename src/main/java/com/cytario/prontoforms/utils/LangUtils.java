/*
 * Small null-aware string helpers, plus a counter for process-wide unique numbers and helpers for
 * arrays and maps.
 */
package com.cytario.prontoforms.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LangUtils {

    /**
     * Starts at 0, and getAndIncrement hands each caller a distinct value, even across threads.
     */
    private static final AtomicInteger uniqueNumber = new AtomicInteger();

    /**Unique number that has not been returned before in the current JVM */
    public static int getUniqueNumber() {
        return uniqueNumber.getAndIncrement();
    }

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equals(final String an, final String another) {
        // Two nulls count as equal, and null never equals a non-null string.
        return an == null ? another == null : an.equals(another);
    }

    public static Double parseDouble(final String qoni) {
        // Empty or null text gives null; non-numeric text throws NumberFormatException.
        return isEmpty(qoni) ? null : Double.valueOf(qoni);
    }

    public static String parseString(final Double zdouble) {
        return zdouble == null ? null : String.valueOf(zdouble);
    }

    public static boolean equalsEmpty(final String an, final String another) {
        // Null and "" count as equal, so equalsEmpty(null, "") is true.
        return isEmpty(an) ? isEmpty(another) : an.equals(another);
    }


    public static <T> boolean hasItem(T[] idList, T selectedId) {

        for (T anId: idList) {
            if (anId.equals(selectedId)) {return true;}
        }

        return false;

    }

    public static <K,V> Map<K,V> mapOf(K key, V value){
        // Builds a mutable HashMap sized for its one entry; callers may add more entries later.
        Map<K,V> map = new HashMap<>(1);
        map.put(key, value);
        return map;
    }




}
