/*
 * Gson deserializer that builds a QuestionAnswer field by field from a JSON object, reading each
 * scalar through JsonUtils.fromJson. The questionDataType string, read before the answers, decides
 * through a static lookup table the class each element of the answers array is converted to.
 * Attachments, barcodes and other structured answers become their model types, while numbers,
 * flags and text become boxed primitives or strings. The answersMetadata array is read last as a
 * typed list.
 */
package com.cytario.prontoforms.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.manage.models.datarecords.AnswersMetadataItem;
import com.cytario.forms.manage.models.datarecords.AttachmentAnswer;
import com.cytario.forms.manage.models.datarecords.BarcodeAnswer;
import com.cytario.forms.manage.models.datarecords.CreditCardAnswer;
import com.cytario.forms.manage.models.datarecords.CurrencyAnswer;
import com.cytario.forms.manage.models.datarecords.ExtraData;
import com.cytario.forms.manage.models.datarecords.GeoStampAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class / api specific !!
 */
class QuestionAnswerDeserializer implements JsonDeserializer<QuestionAnswer> {

    /**
     * Filled once in the static block when the class loads, keyed by each QuestionDataType's
     * string value; several keys share one class, such as the four attachment kinds.
     */
    private static final Map<String, Class<?>> MAP_DATATYPE_ANSWERCLASS = new HashMap<>();

    static {
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.IMAGE.getValue(), AttachmentAnswer.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.AUDIO.getValue(), AttachmentAnswer.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.SIGNATURE.getValue(), AttachmentAnswer.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.FILE.getValue(), AttachmentAnswer.class);

        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.BARCODE.getValue(), BarcodeAnswer.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.CREDITCARD.getValue(), CreditCardAnswer.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.GEOLOCATION.getValue(), GeoStampAnswer.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.CURRENCY.getValue(), CurrencyAnswer.class);

        // Integer and duration answers both map to Long and decimals to Double, while date, time
        // and timestamp values stay as strings rather than being parsed.
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.INTEGER.getValue(), Long.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.DECIMAL.getValue(), Double.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.YESNO.getValue(), Boolean.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.EMAIL.getValue(), String.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.INFO.getValue(), String.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.TEXT.getValue(), String.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.EMAIL.getValue(), String.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.PHONE.getValue(), String.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.URL.getValue(), String.class);

        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.DATE.getValue(), String.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.TIME.getValue(), String.class);
        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.TIMESTAMP.getValue(), String.class);

        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.ROUTER.getValue(), String.class);

        MAP_DATATYPE_ANSWERCLASS.put(QuestionDataType.DURATION.getValue(), Long.class);
    }

    @Override
    public QuestionAnswer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        QuestionAnswer answer = new QuestionAnswer();
        answer.setQuestionId(JsonUtils.fromJson(jsonObject.get("questionId"), String.class));
        // A missing or null error field is read as false, so the answer never carries a null error
        // flag.
        Boolean error = JsonUtils.fromJson(jsonObject.get("error"), Boolean.class);
        answer.setError(error != null && error);
        answer.setErrorMessage(JsonUtils.fromJson(jsonObject.get("errorMessage"), String.class));
        answer.setQuestionDataType(JsonUtils.fromJson(jsonObject.get("questionDataType"), String.class));
        answer.setExtraData(JsonUtils.fromJson(jsonObject.get("extraData"), ExtraData.class));

        // These three flags are passed on as returned, without the false default applied to error
        // above.
        answer.setReadOnly(JsonUtils.fromJson(jsonObject.get("readOnly"), Boolean.class));
        answer.setRequired(JsonUtils.fromJson(jsonObject.get("required"), Boolean.class));
        answer.setHidden(JsonUtils.fromJson(jsonObject.get("hidden"), Boolean.class));
        answer.setComment(JsonUtils.fromJson(jsonObject.get("comment"), String.class));

        List<Object> answers = new ArrayList<Object>();
        // The data type must already be set on answer, because the element class is looked up from
        // it. For example, a data type equal to INTEGER's value makes each element a Long, while
        // an unmapped type yields Object.
        Class<?> clazz = getAnswerClass(answer.getQuestionDataType());
        JsonArray jsonArray = jsonObject.getAsJsonArray("answers");
        for (int i = 0; i < jsonArray.size(); i++) {
            answers.add(JsonUtils.fromJson(jsonArray.get(i), clazz));
        }
        answer.setAnswers(answers);

        // The anonymous TypeToken subclass keeps the generic element type, which a plain class
        // literal would lose to erasure, so the entries are read as AnswersMetadataItem.
        answer.setAnswersMetadata(JsonUtils.<List<AnswersMetadataItem>>fromJson(jsonObject.getAsJsonArray("answersMetadata"),
                new TypeToken<ArrayList<AnswersMetadataItem>>() {}.getType()));

        return answer;
    }

    /**
     * Falls back to Object.class for a null or unmapped data type, so the lookup never returns
     * null.
     */
    private Class<?> getAnswerClass(String dataType) {
        Class<?> clazz = MAP_DATATYPE_ANSWERCLASS.get(dataType);
        return clazz == null ? Object.class : clazz;
    }
}
