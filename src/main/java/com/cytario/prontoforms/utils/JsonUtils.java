/*
 * Sends every JSON conversion through one shared Gson instance that the static initializer builds
 * once, when the class loads. That instance carries custom deserializers for QuestionAnswer,
 * Mapping and ValidationExceptionRule. So every parse made through these methods applies those
 * rules wherever those types appear, even nested. The many overloads differ only in source or
 * target: a String, a Reader, a JsonReader, a JsonElement tree or an Appendable.
 */
package com.cytario.prontoforms.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.Mapping;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionRule;

import java.io.Reader;
import java.lang.reflect.Type;

public class JsonUtils {
    /**
     * Gson instances are thread-safe, so this single instance is shared by all callers without
     * locking.
     */
    private static final Gson mGson;

    static {
        final GsonBuilder builder = new GsonBuilder();
        // registerTypeAdapter binds each deserializer to that exact class only, not to its
        // subclasses.
        builder.registerTypeAdapter(QuestionAnswer.class, new QuestionAnswerDeserializer());
        builder.registerTypeAdapter(Mapping.class, new RouterMappingDeserializer());
        builder.registerTypeAdapter(ValidationExceptionRule.class, new ValidationExceptionRuleDeserializer());
        mGson = builder.create();
    }

    /**
     * Pass a Type, such as one built with a TypeToken, when the target is generic, like a List of
     * answers, so element types are kept.
     */
    public static <T> T fromJson(final JsonElement json, final Type type)
            throws JsonSyntaxException {
        return mGson.fromJson(json, type);
    }

    public static JsonElement toJsonTree(final Object src, final Type typeOfSrc) {
        return mGson.toJsonTree(src, typeOfSrc);
    }

    /**
     * Serializes using the object's runtime class, so the generic parameters of a collection are
     * not known; use the Type overload when they matter.
     */
    public static String toJson(final Object src) {
        return mGson.toJson(src);
    }

    public static String toJson(final Object src, final Type typeOfSrc) {
        return mGson.toJson(src, typeOfSrc);
    }

    public static void toJson(final Object src, final Appendable writer) throws JsonIOException {
        mGson.toJson(src, writer);
    }

    public static void toJson(final Object src, final Type typeOfSrc, final Appendable writer)
            throws JsonIOException {
        mGson.toJson(src, typeOfSrc, writer);
    }

    public static void toJson(final Object src, final Type typeOfSrc, final JsonWriter writer)
            throws JsonIOException {
        mGson.toJson(src, typeOfSrc, writer);
    }

    /**
     * A JsonElement is written out as it already stands, with no adapter lookup for domain types.
     */
    public static String toJson(final JsonElement src) {
        return mGson.toJson(src);
    }

    public static void toJson(final JsonElement src, final Appendable writer)
            throws JsonIOException {
        mGson.toJson(src, writer);
    }

    public static void toJson(final JsonElement src, final JsonWriter writer)
            throws JsonIOException {
        mGson.toJson(src, writer);
    }

    /**
     * Returns null when the input string is null or empty, as Gson does.
     */
    public static <T> T fromJson(final String json, final Class<T> classOfT)
            throws JsonSyntaxException {
        return mGson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(final String json, final Type typeOfT)
            throws JsonSyntaxException {
        return mGson.fromJson(json, typeOfT);
    }

    public static <T> T fromJson(final Reader json, final Class<T> classOfT)
            throws JsonSyntaxException, JsonIOException {
        return mGson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(final Reader json, final Type typeOfT) throws JsonIOException,
            JsonSyntaxException {
        return mGson.fromJson(json, typeOfT);
    }

    /**
     * Reads only the next JSON value from the reader, so a caller can keep reading later values
     * from the same stream.
     */
    public static <T> T fromJson(final JsonReader reader, final Type typeOfT)
            throws JsonIOException, JsonSyntaxException {
        return mGson.fromJson(reader, typeOfT);
    }

    public static <T> T fromJson(final JsonElement json, final Class<T> classOfT)
            throws JsonSyntaxException {
        return mGson.fromJson(json, classOfT);
    }

    /**
     * Builds an in-memory tree instead of text, so callers can edit the JSON before writing it.
     */
    public static JsonElement toJsonTree(final Object src) {
        return mGson.toJsonTree(src);
    }
}
