/*
 * Gson deserializer that picks the concrete Mapping subclass from the "inputData" field
 * ("XmlXpath", "Regex" or "Index") and hands the same JSON back to the context to fill that
 * subclass. A missing field or any other value yields null rather than an exception.
 */
package com.cytario.prontoforms.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cytario.forms.manage.models.formdefinitions.IndexMapping;
import com.cytario.forms.manage.models.formdefinitions.Mapping;
import com.cytario.forms.manage.models.formdefinitions.RegexMapping;
import com.cytario.forms.manage.models.formdefinitions.XpathMapping;

import java.lang.reflect.Type;

class RouterMappingDeserializer implements JsonDeserializer<Mapping> {

    @Override
    public Mapping deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement type = jsonObject.get("inputData");
        if (type == null) return null;

        // The string match is exact and case-sensitive, so "regex" falls through to the default
        // null.
        switch (type.getAsString()) {
            case "XmlXpath":
                return context.deserialize(json, XpathMapping.class);
            case "Regex":
                return context.deserialize(json, RegexMapping.class);
            case "Index":
                return context.deserialize(json, IndexMapping.class);
            default:
                return null;
        }
    }
}
