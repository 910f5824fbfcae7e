package com.ixvovex.bareconnection;

import com.google.gson.Gson;

/**
 * JSON in and out of REST calls.
 */
public final class RestUtils {

    private static final Gson GSON = new Gson();

    private RestUtils() {
    }

    /**
     * Null stays null; a String type gets the text itself.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (type == String.class) {
            return type.cast(json);
        }
        return GSON.fromJson(json, type);
    }

    /**
     * A String is taken as JSON already; anything else is serialized.
     */
    public static String toJson(Object value) {
        return value instanceof String ? (String) value : GSON.toJson(value);
    }
}
