/*
 * Evaluates an equality or inequality condition between a question's answer and a compared value.
 * Construction sets the direction: validate rejects data-type pairs that can't be compared when a
 * compare question exists, and check compares the current answers by data type. Multi-select
 * answers are compared as unordered newline-separated sets.
 */
package com.cytario.prontoforms.form;

import android.text.TextUtils;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;

import java.util.Arrays;

class EqualityChecker extends OperatorChecker {
    /**
     * True for "==", false for "!=". The comparison is computed once and then matched against this
     * flag.
     */
    private final boolean mPositiveCheck;

    public EqualityChecker(QuestionWrapper question, boolean positiveCheck){
        super(question);
        mPositiveCheck = positiveCheck;
    }

    @Override
    protected String getOperatorString() {
        return mPositiveCheck?"==":"!=";
    }

    @Override
    protected boolean isDataTypeSupported(QuestionDataType dataType) {
        return dataType.isNumeric() || dataType.isDateTime() || 
        		dataType == QuestionDataType.DURATION || dataType.isText() || 
        		dataType == QuestionDataType.YESNO;
    }

    /**
     * Throws FormLoadException with the incomparable-types message when the two data types can't
     * be compared; without a compare question, only the superclass checks run.
     */
    public void validate() throws FormLoadException{
        super.validate();

        if(mCompareQuestion != null){
            QuestionDataType dataType = QuestionDataType.fromValue(mQuestion.getDataType());
            QuestionDataType compareDataType = QuestionDataType.fromValue(mCompareQuestion.getDataType());
            // Numeric and duration types may be compared with each other.
            if(dataType.isNumeric() || dataType == QuestionDataType.DURATION){
                if(!compareDataType.isNumeric() && compareDataType != QuestionDataType.DURATION){
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
                // Two currency questions must also agree on currency.
                if(dataType == QuestionDataType.CURRENCY && compareDataType == QuestionDataType.CURRENCY){
                    assertCurrenciesMatch();
                }
            } else if(dataType == QuestionDataType.TEXT){
                if(!compareDataType.isText()){
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
            } else if(dataType == QuestionDataType.URL){
                if(compareDataType != QuestionDataType.URL && compareDataType != QuestionDataType.TEXT){
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
            } else if(dataType == QuestionDataType.EMAIL){
                if(compareDataType != QuestionDataType.EMAIL && compareDataType != QuestionDataType.TEXT){
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
            } else if(dataType == QuestionDataType.PHONE){
                if(compareDataType != QuestionDataType.PHONE && compareDataType != QuestionDataType.TEXT){
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
            } else{
                // Types without a rule above must match exactly.
                if(dataType != compareDataType){
                    throw new FormLoadException(getIncomparableDataTypesString());
                }
            }
        }
    }

    @Override
    public boolean check() {
        super.check();
        boolean result = false;
        String questionAnswer = mQuestion.getAnswer();
        String compareQuestionAnswer = getCompareValue();
        // Two nulls count as equal, while null and a value don't. For example, with "==", "5"
        // against null gives false, and with "!=" it gives true.
        if(questionAnswer == null || compareQuestionAnswer == null){
            result = questionAnswer == compareQuestionAnswer;
        } else{
            if(QuestionType.isMultiSelect(mQuestion.getType())){
                result = checkMultiValue(questionAnswer, compareQuestionAnswer);
            } else{
                QuestionDataType dataType = QuestionDataType.fromValue(mQuestion.getDataType());
                if(dataType.isNumeric()){
                    result = compareNumeric(questionAnswer, compareQuestionAnswer) == 0;
                } else if(dataType.isDateTime()){
                    result = compareDateTime(questionAnswer, compareQuestionAnswer) == 0;
                } else if (dataType == QuestionDataType.DURATION) {
                	result = compareDuration(questionAnswer, compareQuestionAnswer) == 0;
                } else if(dataType.isText() || dataType == QuestionDataType.YESNO){
                	result = questionAnswer.equalsIgnoreCase(compareQuestionAnswer);
                } else{
                    throw new IllegalStateException("Illegal data type: "+ dataType);
                }
            }
        }
        // Inverts the outcome for "!=": a match returns false and a mismatch returns true.
        return mPositiveCheck == result;
    }

    /**
     * Splits both answers on newlines and sorts them, so "a\nb" equals "b\na"; the element
     * comparison is case-sensitive.
     */
    private boolean checkMultiValue(String firstValue, String secondValue){
        String[] firstArray = TextUtils.split(firstValue, "\n");
        String[] secondArray = null;
        // only second question can be of a single select type
        if(mCompareQuestion == null || QuestionType.isMultiSelect(mCompareQuestion.getType())){
            secondArray = TextUtils.split(secondValue, "\n");
        } else{
            // A single-select answer becomes a one-element array, so it can equal only a
            // multi-select answer holding that one choice.
            secondArray = new String[]{secondValue};
        }
        Arrays.sort(firstArray);
        Arrays.sort(secondArray);
        return Arrays.equals(firstArray, secondArray);
    }
}
