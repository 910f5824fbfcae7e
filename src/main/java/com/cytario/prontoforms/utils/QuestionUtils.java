/*
 * Converts form answers between the text held on screen and the typed values uploaded, and
 * evaluates validation exception rules against a question's current answer. toUploadValue and
 * fromUploadValue are inverses keyed on the question's data type, and each turns a conversion
 * error into a logged null. getPassedRuleIndex walks the rules and sends numeric rules to
 * isAnswerInRange and option rules to isAnyOptionSelected. getPhotoQuality and isDoublePrecision
 * translate configuration strings.
 */
package com.cytario.prontoforms.utils;

import android.content.Context;
import android.text.TextUtils;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.CurrencyAnswer;
import com.cytario.forms.manage.models.formdefinitions.Option;
import com.cytario.forms.manage.models.formdefinitions.Question;
import com.cytario.forms.manage.models.formdefinitions.ValidationException;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionNumericRule;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionOptionRule;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionRule;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.ExclusiveChoiceAnswerProvider;
import com.cytario.prontoforms.form.MultipleChoiceAnswerProvider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.slf4j.event.Level;

public class QuestionUtils {

    private static final String VALUE_QUALITY_SCREEN = "Screen";
    private static final String VALUE_QUALITY_PHOTO = "Photo";
    private static final String VALUE_QUALITY_LOW_RES = "LowResolution";

    /**
     * A null or empty answer gives null. Currency goes through JsonDataUtils with the question's
     * default currency, integers become Long, decimals become Double, and every other type is
     * returned as the same string. For example, "12" on an integer question gives 12L, while "abc"
     * throws NumberFormatException, is logged at INFO and gives null.
     */
    public static Object toUploadValue(QuestionWrapper questionWrapper, String answer) {
        try {
            if (TextUtils.isEmpty(answer)) return null;

            if (QuestionDataType.CURRENCY.isType(questionWrapper)) {
                return JsonDataUtils.toCurrencyAnswer(answer, questionWrapper.getDefaultCurrency());
            }
            if (QuestionDataType.INTEGER.isType(questionWrapper)) {
                return Long.parseLong(answer);
            }
            if (QuestionDataType.DECIMAL.isType(questionWrapper)) {
                return Double.parseDouble(answer);
            }
            return answer;
        } catch (NumberFormatException e) {
            LogUtils.log(QuestionUtils.class, Level.INFO, "Failed to convert JSON answer dataType:  " + questionWrapper.getDataType(), e);
            return null;
        } catch (Exception e) {
            LogUtils.log(QuestionUtils.class, Level.INFO, "Failed to convert JSON answer dataType:  " + questionWrapper.getDataType(), e);
            return null;
        }
    }

    public static String fromUploadValue(QuestionWrapper questionWrapper, Object answer) {
        try {
            if (answer == null) return null;
            // The cast expects a currency question to hold a CurrencyAnswer; any other type throws
            // ClassCastException, which the catch below turns into null.
            if (QuestionDataType.CURRENCY.isType(questionWrapper)) {
                return JsonDataUtils.fromCurrencyAnswer(((CurrencyAnswer) answer).getValue());
            }
            if (QuestionDataType.DECIMAL.isType(questionWrapper)) {
                // BigDecimal.valueOf uses the double's shortest string form, and stripping zeros
                // followed by toPlainString drops a trailing .0 without switching to exponent
                // form: 100.0 becomes "100" and 2.50 becomes "2.5".
                return BigDecimal.valueOf((Double)answer).stripTrailingZeros().toPlainString();
            }
            // Integer answers come back through Long's toString, and plain strings are returned
            // unchanged.
            return answer.toString();
        } catch (Exception e) {
            LogUtils.log(QuestionUtils.class, Level.INFO, "Failed to convert JSON answer dataType:  " + questionWrapper.getDataType(), e);
            return null;
        }
    }

    public static boolean isDoublePrecision(String timePrecision) {
        // True only for "HoursMinutes" and "MinutesSeconds", compared through LangUtils.equals.
        return LangUtils.equals(timePrecision, "HoursMinutes") || LangUtils.equals(timePrecision, "MinutesSeconds");
    }

    /**
     * Matches the question's picture quality case-insensitively, so "photo" and "PHOTO" both give
     * the high quality value; null or any other text leaves the result null.
     */
    public static String getPhotoQuality(Context context, Question question) {
        String qualityValue = null;

        String questionQuality = question.getControlConfiguration().getPictureQuality();
        if (questionQuality != null) {
            if (VALUE_QUALITY_PHOTO.equalsIgnoreCase(questionQuality)) {
                qualityValue = context.getString(R.string.preferences_photo_quality_value_high);
            } else if (VALUE_QUALITY_SCREEN.equalsIgnoreCase(questionQuality)) {
                qualityValue = context.getString(R.string.preferences_photo_quality_value_medium);
            } else if (VALUE_QUALITY_LOW_RES.equalsIgnoreCase(questionQuality)) {
                qualityValue = context.getString(R.string.preferences_photo_quality_value_low);
            }
        }
        return qualityValue;
    }

    /**
     * Returns the index of the first rule that holds, or null when none does; rules that are
     * neither numeric nor option rules are skipped. For example, with a numeric rule of min "0"
     * and max "10" followed by an option rule, an answer of "5" returns 0 without checking the
     * option rule.
     */
    public static Integer getPassedRuleIndex(QuestionWrapper questionWrapper, ValidationException exception) {
        for (int i = 0; i < exception.getRules().size(); i++) {
            ValidationExceptionRule rule = exception.getRules().get(i);
            if (rule instanceof ValidationExceptionNumericRule) {
                ValidationExceptionNumericRule numericRule = (ValidationExceptionNumericRule) rule;
                if (isAnswerInRange(questionWrapper, numericRule.getMin(), numericRule.getMax())) {
                    return i;
                }
            } else if (rule instanceof ValidationExceptionOptionRule) {
                ValidationExceptionOptionRule optionRule = (ValidationExceptionOptionRule) rule;
                if (isAnyOptionSelected(questionWrapper, optionRule.getOptionIds())) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Both bounds are exclusive and a null bound is open: with min "0" and max "10", an answer of
     * "10" gives compareTo 0, fails the max check and returns false, while "5" returns true.
     * Decimal and currency values compare as Double and integers as Long. Any other data type
     * throws IllegalStateException, and values that do not parse throw NumberFormatException to
     * the caller.
     */
    public static boolean isAnswerInRange(QuestionWrapper questionWrapper, String min, String max) {
        boolean inRange = true;
        if(QuestionDataType.DECIMAL.isType(questionWrapper) || QuestionDataType.CURRENCY.isType(questionWrapper)) {
            inRange = (min == null || Double.valueOf(questionWrapper.getAnswer()).compareTo(Double.valueOf(min)) > 0) &&
                        (max == null || Double.valueOf(questionWrapper.getAnswer()).compareTo(Double.valueOf(max)) < 0);
        } else if(QuestionDataType.INTEGER.isType(questionWrapper)) {
            inRange = (min == null || Long.valueOf(questionWrapper.getAnswer()).compareTo(Long.valueOf(min)) > 0) &&
                        (max == null || Long.valueOf(questionWrapper.getAnswer()).compareTo(Long.valueOf(max)) < 0);
        } else {
            throw new IllegalStateException("Not supported data type for numeric comparison");
        }
        return inRange;
    }

    public static boolean isAnyOptionSelected(QuestionWrapper questionWrapper, List<String> optionIds) {
        List<Option> selectedOptions;
        // Multiselect questions read all selected options; every other question type has its
        // answer provider cast to the exclusive-choice provider, so it must be one.
        if(QuestionType.MULTISELECT.isType(questionWrapper.getType())) {
            MultipleChoiceAnswerProvider multipleChoiceAnswerProvider = (MultipleChoiceAnswerProvider)questionWrapper.getAnswerProvider();
            selectedOptions = multipleChoiceAnswerProvider.getSelectedOptions();
        } else {
            ExclusiveChoiceAnswerProvider exclusiveChoiceAnswerProvider = (ExclusiveChoiceAnswerProvider) questionWrapper.getAnswerProvider();
            Option exclusiveSelectedOption = exclusiveChoiceAnswerProvider.getSelectedOption();
            // No selection becomes an empty list, so the matching below handles both kinds of
            // question the same way.
            if(exclusiveSelectedOption == null) {
                selectedOptions = Collections.emptyList();
            } else {
                selectedOptions = Collections.singletonList(exclusiveSelectedOption);
            }
        }
        // Returns true at the first rule option id that matches any selected option's identifier;
        // no selection or an empty id list gives false.
        if (!selectedOptions.isEmpty()) {
            for (String rawOptionId : optionIds) {
                for (Option selectedOption : selectedOptions) {
                    if (LangUtils.equals(rawOptionId, selectedOption.getIdentifier())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
