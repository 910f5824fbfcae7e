/*
 * Maps each question control type to its definition string and groups those strings into
 * categories that decide behaviour such as dispatch, in-memory handling and device dependence.
 * Every static check takes the raw string and compares it without regard to case. A null or
 * unknown string therefore matches no constant: positive checks return false for it, while the
 * negated checks isDispatchSupported and isInMemorySupported return true.
 */
package com.cytario.forms;

public enum QuestionType {

    TEXTBOX("smalltextbox"),
    TEXTAREA("largetextbox"),
    DROPDOWN("dropdown"),
    RADIOBUTTON("radio"),
    CHECKBOX("checkbox"),
    DATE("datepicker"),
    TIME("timepicker"),
    DATETIME("timestamppicker"),
    TIMESTAMP("timestamp"),
    LOOKUP("lookup"),
    LOOKUP_MULTISELECT("lookupmultiselect"),
    MULTISELECT("multiselect"),
    INFO_LABEL("label"),
    GEOSTAMP("stamp"),
    GEOCONTROL("map"),
    CAMERA("camera"),
    FILEUPLOAD("fileupload"),
    SIGNATURE("signaturepad"),
    CALCULATION("calculation"),
    CONCATENATION("concatenation"),
    CURRENCY_CALCULATION("currencycalculation"),
    NUMERICIDENTIFIER("numbergeneration"),
    BARCODE("barcodescanner"),
    CREDITCARD("creditcardgatewaymediator"),
    SKETCHPAD("sketchpad"),
    MAGSTRIPEREADER("magneticcardswipe"),
    AUDIOCONTROL("audiorecorder"),
    STEPPER("stepper"),
    DURATION("durationpicker"),
    DURATION_CALCULATION("durationcalculationduration"),
    DURATION_TIMESTAMP("durationcalculationtimestamp"),
    BUTTONGROUP("buttongroup"),
    RANGE_SLIDER("slider"),
    AGGREGATION("aggregation"),
    RECAP("recap");

    private final String mValue;

    /**
     * equalsIgnoreCase is false for null, so no constant matches a null string.
     */
    public boolean isType(String value) {
        return mValue.equalsIgnoreCase(value);
    }

    public static boolean isExclusiveChoice(String type) {
        return DROPDOWN.isType(type)
                || RADIOBUTTON.isType(type)
                || BUTTONGROUP.isType(type);
    }

    public static boolean isMultiSelectChoice(String type) {
        return MULTISELECT.isType(type);
    }

    /**
     * Unlike isExclusiveChoice, button groups are left out here, while multiselect is included.
     */
    public static boolean isMultipleChoice(String type) {
        return DROPDOWN.isType(type)
                || MULTISELECT.isType(type)
                || RADIOBUTTON.isType(type);
    }

    public static boolean isCalculation(String type) {
        return CALCULATION.isType(type)
                || CURRENCY_CALCULATION.isType(type)
                || CONCATENATION.isType(type);
    }

    /**
     * Covers the three calculation kinds plus number generation; the duration calculations and
     * aggregation are not counted.
     */
    public static boolean isGenerated(String type) {
        return isCalculation(type)
                || NUMERICIDENTIFIER.isType(type);
    }

    /**
     * Includes the duration-timestamp calculation but not the plain duration picker, which
     * isTextBased counts instead.
     */
    public static boolean isDateRelated(String type) {
        return DATE.isType(type)
                || TIME.isType(type)
                || DATETIME.isType(type)
                || TIMESTAMP.isType(type)
                || DURATION_TIMESTAMP.isType(type);
    }

    public static boolean isGeoRelated(String value) {
        return GEOCONTROL.isType(value)
                || GEOSTAMP.isType(value);
    }

    public static boolean isLookup(String value) {
        return LOOKUP.isType(value);
    }

    public static boolean isLookupMultiSelect(String value) {
        return LOOKUP_MULTISELECT.isType(value);
    }

    public static boolean isBarcode(String value) {
        return BARCODE.isType(value);
    }

    public static boolean isFileBased(String value) {
        return CAMERA.isType(value)
                || FILEUPLOAD.isType(value)
                || SIGNATURE.isType(value)
                || AUDIOCONTROL.isType(value)
                || SKETCHPAD.isType(value);
    }

    /**
     * The file-based set minus file upload and the audio recorder.
     */
    public static boolean isImageBased(String value) {
        return CAMERA.isType(value)
                || SIGNATURE.isType(value)
                || SKETCHPAD.isType(value);
    }

    public static boolean isTextBased(String value) {
        return TEXTBOX.isType(value)
                || TEXTAREA.isType(value)
                || DURATION.isType(value);
    }

    /**
     * Union of the file, date, geo and barcode groups plus the card gateway; the magnetic swipe is
     * not included.
     */
    public static boolean isDeviceSpecific(String value) {
        return isFileBased(value)
                || isDateRelated(value)
                || isGeoRelated(value)
                || isBarcode(value)
                || CREDITCARD.isType(value);
    }

    /**
     * Negated union: any string outside the listed groups, even an unknown one, counts as
     * supported; for example "smalltextbox" gives true, and "stamp" gives false through
     * isGeoRelated.
     */
    public static boolean isDispatchSupported(String value) {
        return !(isGenerated(value)
                || isFileBased(value)
                || isGeoRelated(value)
                || INFO_LABEL.isType(value)
                || CREDITCARD.isType(value)
                || TIMESTAMP.isType(value)
                || DURATION_TIMESTAMP.isType(value)
                || RANGE_SLIDER.isType(value));
    }

    /**
     * File-based types are excluded except the signature pad, and the card gateway and magnetic
     * swipe are always excluded. For example "signaturepad" gives true, "camera" false,
     * "magneticcardswipe" false and "dropdown" true.
     */
    public static boolean isInMemorySupported(String type) {
        return (SIGNATURE.isType(type)
                || !isFileBased(type))
                && !CREDITCARD.isType(type)
                && !MAGSTRIPEREADER.isType(type);
    }

    public static boolean isMultiSelect(String type) {
        return isMultiSelectChoice(type)
                || isLookupMultiSelect(type);
    }

    /**
     * Unlike fromValue, returns false instead of throwing for unknown or null input.
     */
    public static boolean isValidType(String type) {
        for (QuestionType questionType : values()) {
            if (questionType.isType(type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSlider(String type) {
        return RANGE_SLIDER.isType(type);
    }

    /**
     * First constant in declaration order whose string matches; null or an unknown string throws
     * IllegalArgumentException.
     */
    public static QuestionType fromValue(String type) {
        for (QuestionType questionType : values()) {
            if (questionType.isType(type)) {
                return questionType;
            }
        }
        throw new IllegalArgumentException("Unknown question type: " + type);
    }

    QuestionType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

}
