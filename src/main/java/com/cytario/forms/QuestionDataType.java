/*
 * Maps each question data type to the string used for it in form definitions and offers category
 * checks over those strings, all matched without regard to case.
 */
package com.cytario.forms;

public enum  QuestionDataType {

    INFO("information"),
    TEXT("FreeText"),
    EMAIL("EmailAddress"),
    PHONE("PhoneNumber"),
    URL("Url"),
    YESNO("YesNo"),
    INTEGER("Integer"),
    DECIMAL("Decimal"),
    CURRENCY("MonetaryValue"),
    DATE("Date"),
    TIME("Time"),
    TIMESTAMP("Timestamp"),
    SIGNATURE("Signature"),
    IMAGE("Image"),
    FILE("File"),
    AUDIO("Audio"),
    GEOLOCATION("GeoLocation"),
    BARCODE("Barcode"),
    CREDITCARD("CreditCardTransaction"),
    ROUTER("Router"),
    DURATION("Duration");

    private final String mValue;

    QuestionDataType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Takes the raw data-type string; audio, file, signature and image data count as attachments.
     */
    public static boolean isAttachmentAnswer(String value) {
        return AUDIO.isType(value)
                || FILE.isType(value)
                || SIGNATURE.isType(value)
                || IMAGE.isType(value);
    }

    public static boolean isEmailOrPhoneData(QuestionWrapper question){
        return EMAIL.isType(question) || PHONE.isType(question);
    }

    /**
     * equalsIgnoreCase returns false for null, so a null value matches no constant.
     */
    public boolean isType(String value) {
        return mValue.equalsIgnoreCase(value);
    }

    public boolean isType(QuestionWrapper question) {
        return isType(question.getDataType());
    }

    public boolean isNumeric() {
        return this == DECIMAL || this == INTEGER || this == CURRENCY;
    }

    public boolean isDateTime() {
        return this == DATE || this == TIME || this == TIMESTAMP;
    }

    public boolean isText() {
        return this == TEXT || this == EMAIL || this == URL || this == PHONE;
    }

    /**
     * Linear scan in declaration order; for example "emailaddress" yields EMAIL, while null or an
     * unknown string throws IllegalArgumentException.
     */
    public static QuestionDataType fromValue(String type) {
        for (QuestionDataType questionDataType : values()) {
            if (questionDataType.isType(type)) {
                return questionDataType;
            }
        }
        throw new IllegalArgumentException("Unknown question data type: " + type);
    }
}
