/*
 * Gson deserializer that picks the concrete validation-rule class from the JSON "type" field, then
 * hands the same JSON back to the Gson context to fill in that class. "Numeric" and "Option" are
 * the only recognised values; a missing field or any other value yields null instead of an
 * exception, so callers must allow for null rules.
 */
package com.cytario.prontoforms.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionNumericRule;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionOptionRule;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionRule;

import java.lang.reflect.Type;

public class ValidationExceptionRuleDeserializer implements JsonDeserializer<ValidationExceptionRule>
{
    @Override
    public ValidationExceptionRule deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
    {
        // The element must be a JSON object; getAsJsonObject throws for arrays or primitives.
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonElement typeElement = jsonObject.get("type");
        if (typeElement == null)
        {
            return null;
        }
        final String type = typeElement.getAsString();

        // Matching is case-sensitive, so "numeric" falls through to the default and gives null.
        switch (type)
        {
            case "Numeric":
                return context.deserialize(json, ValidationExceptionNumericRule.class);
            case "Option":
                return context.deserialize(json, ValidationExceptionOptionRule.class);
            default:
                return null;
        }
    }
}
