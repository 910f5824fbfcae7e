/*
 * Decides whether a question's text answer contains a comparison value, or, with the negative
 * flag, does not contain it. The value comes from getCompareValue, which may be another question's
 * answer. validate adds type-pairing rules on top of the parent's checks, but only when a
 * comparison question is set. check uses a substring test for single answers. For multi-select
 * answers it uses a set-inclusion test over newline-separated selections, and the flag then
 * decides whether that result is returned as is or inverted.
 */
package com.cytario.prontoforms.form;

import android.text.TextUtils;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;

import java.util.Arrays;

/**
 * Checks condition for contains or not contains.
 */
public class ContainsChecker extends OperatorChecker {

    /**
     * True for "contains"; false makes check invert the containment result so one class serves
     * both operators.
     */
    private final boolean mPositiveCheck;

    ContainsChecker(QuestionWrapper question, boolean positiveCheck) {
        super(question);
        mPositiveCheck = positiveCheck;
    }

    @Override
    protected String getOperatorString() {
        return mPositiveCheck ? "contains" : "doesn't contain";
    }

    @Override
    public void validate() throws FormLoadException {
        super.validate();

        // Pairing rules apply only when comparing against another question; comparisons without a
        // compare question skip them.
        if (mCompareQuestion != null) {
            QuestionDataType dataType = QuestionDataType.fromValue(mQuestion.getDataType());
            QuestionDataType compareDataType = QuestionDataType.fromValue(mCompareQuestion.getDataType());

            // A text source accepts any text-like compare type; URL, email and phone sources
            // accept only their own type or plain text; no pairing rule is enforced here for other
            // source types.
            if (dataType == QuestionDataType.TEXT) {
                if (!compareDataType.isText()) {
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
            } else if (dataType == QuestionDataType.URL) {
                if (compareDataType != QuestionDataType.URL && compareDataType != QuestionDataType.TEXT) {
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
            } else if (dataType == QuestionDataType.EMAIL) {
                if (compareDataType != QuestionDataType.EMAIL && compareDataType != QuestionDataType.TEXT) {
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
            } else if (dataType == QuestionDataType.PHONE) {
                if (compareDataType != QuestionDataType.PHONE && compareDataType != QuestionDataType.TEXT) {
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
            }
        }
    }

    @Override
    protected boolean isDataTypeSupported(QuestionDataType dataType) {
        // Only text-like data types may be the source of a contains check.
        return dataType.isText();
    }

    @Override
    public boolean check() {
        super.check();

        boolean containsCheck;
        String questionAnswer = mQuestion.getAnswer();
        String compareAnswer = getCompareValue();

        if (questionAnswer != null && compareAnswer != null) {
            if (QuestionType.isMultiSelect(mQuestion.getType())) {
                containsCheck = checkMultiValue(questionAnswer, compareAnswer);
            } else {
                // Plain case-sensitive substring test, e.g. "abcd" contains "bc" is true.
                containsCheck = questionAnswer.contains(compareAnswer);
            }
        } else {
            // With a null side, containment is true only when both are null, so an unanswered
            // question "contains" an absent value but not a present one.
            containsCheck = questionAnswer == null && compareAnswer == null;
        }

        // Example: containment false gives false for the positive check and true for the negative
        // one.
        return mPositiveCheck == containsCheck;
    }

    private boolean checkMultiValue(String questionAnswer, String compareAnswer) {
        String[] questionAnswers = TextUtils.split(questionAnswer, "\n");

        String[] compAnswers;
        // A single-select compare question contributes its whole answer as one value; a literal
        // value or a multi-select compare question is split per line.
        if (mCompareQuestion != null && !QuestionType.isMultiSelect(mCompareQuestion.getType())) {
            compAnswers = new String[] {compareAnswer};
        } else {
            compAnswers = TextUtils.split(compareAnswer, "\n");
        }

        // True only when every compare value is among the selections, ignoring order and
        // duplicates: "A\nB\nC" contains "A\nC" but not "A\nD"; an empty compare string splits to
        // no values and so always matches.
        return Arrays.asList(questionAnswers).containsAll(Arrays.asList(compAnswers));
    }
}
