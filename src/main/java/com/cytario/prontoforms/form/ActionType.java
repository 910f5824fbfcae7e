/*
 * Maps the action-type strings of trigger actions to constants. Each constant keeps its exact
 * spelling, which getValue returns. fromValue checks every constant in declaration order.
 */
package com.cytario.prontoforms.form;

/**
 * What a trigger action does, from Action.type. Matching is case-insensitive.
 */
public enum ActionType {

    SET_PAGE_IGNORED("SetPageIgnored"),
    SET_PAGE_NOT_IGNORED("SetPageNotIgnored"),
    SET_SECTION_IGNORED("SetSectionIgnored"),
    SET_SECTION_NOT_IGNORED("SetSectionNotIgnored"),
    SET_QUESTION_VISIBLE("SetQuestionVisible"),
    SET_QUESTION_NOT_VISIBLE("SetQuestionNotVisible"),
    SET_QUESTION_REQUIRED("SetQuestionRequired"),
    SET_QUESTION_NOT_REQUIRED("SetQuestionNotRequired"),
    SET_QUESTION_READ_ONLY("SetQuestionReadOnly"),
    SET_QUESTION_NOT_READ_ONLY("SetQuestionNotReadOnly"),
    SET_QUESTION_VALUE("SetQuestionValue"),
    CLEAR_QUESTION_VALUE("ClearQuestionValue"),
    RESET_QUESTION_VALUE("ResetQuestionValue");

    private final String mValue;

    ActionType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * A null or unknown value throws rather than returning null.
     */
    public static ActionType fromValue(String value) {
        for (ActionType item : values()) {
            // equalsIgnoreCase returns false for a null argument, so null matches no constant and
            // reaches the throw. For example, "setpageignored" matches SET_PAGE_IGNORED.
            if (item.mValue.equalsIgnoreCase(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown ActionType: " + value);
    }
}
