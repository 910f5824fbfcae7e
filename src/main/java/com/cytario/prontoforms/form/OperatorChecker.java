/*
 * Provides the base for comparison operators, which compare a checked question against either
 * another question's answer or a fixed value. The compare source is set through the setters, and
 * then validate() rejects data types the subclass does not support, throwing FormLoadException.
 * check() throws IgnoredQuestionException when either question is ignored. The compare helpers
 * parse both strings according to the checked question's data type, question type or duration
 * precision and return a compareTo result: negative, zero or positive.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.DurationUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.util.Date;

import org.slf4j.event.Level;

abstract class OperatorChecker {

    protected QuestionWrapper mQuestion;
    /**
     * When set, this question's answer takes precedence over mCompareValue in getCompareValue.
     */
    protected QuestionWrapper mCompareQuestion;
    protected String mCompareValue;

    OperatorChecker(QuestionWrapper question) {
        mQuestion = question;
    }

    abstract protected String getOperatorString();

    abstract protected boolean isDataTypeSupported(QuestionDataType dataType);

    public void setCompareValue(String compareValue) {
        mCompareValue = compareValue;
    }

    public void setCompareQuestion(QuestionWrapper compareQuestion) {
        mCompareQuestion = compareQuestion;
    }

    /**
     * Throws for the first question whose data type the subclass rejects. The compare question is
     * checked only when one has been set.
     */
    public void validate() throws FormLoadException {
        if (!isDataTypeSupported(QuestionDataType.fromValue(mQuestion.getDataType()))) {
            throw new FormLoadException(String.format(
                    "Invalid question data type for question '%s': %s",
                    mQuestion.getLabel(), mQuestion.getDataType()));
        }

        if (mCompareQuestion != null && !isDataTypeSupported(
                QuestionDataType.fromValue(mCompareQuestion.getDataType()))) {
            throw new FormLoadException(String.format(
                    "Invalid compare question data type for question '%s': %s",
                    mCompareQuestion.getLabel(), mCompareQuestion.getDataType()));
        }
    }

    /**
     * Requires mCompareQuestion to be set, because it reads that question's label and data type.
     */
    protected String getIncomparableDataTypesString() {
        return String.format("Question data types for questions '%s' and '%s' are incomparable: %s and %s",
                mQuestion.getLabel(), mCompareQuestion.getLabel(),
                mQuestion.getDataType(), mCompareQuestion.getDataType());
    }

    /**
     * Requires mCompareQuestion. Passes when both default currencies are null, or when they match
     * ignoring case, as "usd" and "USD" do. A null paired with a set currency, or two different
     * codes, throws.
     */
    protected void assertCurrenciesMatch() throws FormLoadException {
        if (mQuestion.getDefaultCurrency() == null) {
            if (mCompareQuestion.getDefaultCurrency() == null) return;
        } else if (mQuestion.getDefaultCurrency().equalsIgnoreCase(mCompareQuestion.getDefaultCurrency())) {
            return;
        }

        throw new FormLoadException(String.format(
                "Currencies for questions '%s' and '%s' do not match: %s, %s",
                mQuestion.getLabel(), mCompareQuestion.getLabel(),
                mQuestion.getDefaultCurrency(), mCompareQuestion.getDefaultCurrency()));
    }

    protected String getCompareValue() {
        // Reads the compare question's answer at call time, so the result reflects later edits to
        // that question.
        return mCompareQuestion != null ? mCompareQuestion.getAnswer() : mCompareValue;
    }

    /**
     * Returns true once neither question is ignored; the comparison itself is left to overriding
     * code.
     */
    public boolean check() {
        if (mQuestion.isIgnored() || (mCompareQuestion != null && mCompareQuestion.isIgnored())) {
            throw new IgnoredQuestionException();
        }

        return true;
    }

    /**
     * Both strings are parsed by the checked question's data type only. DECIMAL and CURRENCY are
     * parsed as doubles, so "2.50" against "10" gives a negative result; INTEGER is parsed as
     * longs. Any other type throws IllegalStateException, and an unparsable string throws
     * NumberFormatException.
     */
    protected int compareNumeric(String answer, String compareValue) {
        QuestionDataType dataType = QuestionDataType.fromValue(mQuestion.getDataType());
        if (dataType == QuestionDataType.DECIMAL || dataType == QuestionDataType.CURRENCY) {
            return Double.valueOf(answer).compareTo(Double.valueOf(compareValue));
        } else {
            if (dataType == QuestionDataType.INTEGER) {
                return Long.valueOf(answer).compareTo(Long.valueOf(compareValue));
            }
        }
        // should never go here
        throw new IllegalStateException("Data type is not numeric: " + mQuestion.getDataType());
    }

    /**
     * The checked question's type chooses one parser for both values: date for DATE, time for
     * TIME, and date-time for every other type.
     */
    protected int compareDateTime(String answer, String compareValue) {
        Date answerDate;
        Date compareDate;
        if (QuestionType.DATE.isType(mQuestion.getType())) {
            answerDate = DateTimeUtil.parseDate(answer);
            compareDate = DateTimeUtil.parseDate(compareValue);

        } else if (QuestionType.TIME.isType(mQuestion.getType())) {
            answerDate = DateTimeUtil.parseTime(answer);
            compareDate = DateTimeUtil.parseTime(compareValue);
        } else {
            answerDate = DateTimeUtil.parseDateTime(answer);
            compareDate = DateTimeUtil.parseDateTime(compareValue);
        }
        return answerDate.compareTo(compareDate);
    }

    protected int compareDuration(String answer, String compareValue) {
        // Each side is converted to a long under its own precision. The compare value uses the
        // compare question's precision when one is set, otherwise the checked question's
        // precision.
        DurationUtils.Precision answerPrecision = DurationUtils.getPrecision(mQuestion.getPrecision());
        Long answerToUse;
        try {
            answerToUse = DurationUtils.convertToLong(answerPrecision, answer);
        } catch (NumberFormatException e) {
            // An unparsable answer becomes Long.MAX_VALUE, so it compares greater than any parsed
            // duration and equal to another unparsable value. The raw text is logged unless the
            // question is in memory.
            answerToUse = Long.MAX_VALUE;
            LogUtils.log(
                    OperatorChecker.class,
                    Level.ERROR,
                    "Failed to parse duration answer: " + (mQuestion.isInMemory() ? "<Value is hidden>" : answer));
        }

        DurationUtils.Precision comparePrecision = answerPrecision;
        if (mCompareQuestion != null) {
            comparePrecision = DurationUtils.getPrecision(mCompareQuestion.getPrecision());

        }
        Long compareValueToUse;
        try {
            compareValueToUse = DurationUtils.convertToLong(comparePrecision, compareValue);
        } catch (NumberFormatException e) {
            compareValueToUse = Long.MAX_VALUE;
            LogUtils.log(
                    OperatorChecker.class,
                    Level.ERROR,
                    "Failed to parse compare duration answer: " + (mQuestion.isInMemory() ? "<Value is hidden>" : compareValue));
        }

        return answerToUse.compareTo(compareValueToUse);
    }

    @Override
    public String toString() {
        // Renders the checked question's text in brackets, then the subclass operator string, then
        // either the compare question's text in brackets or the fixed value.
        return String.format("[%s] %s %s",
                mQuestion.getQuestionText(),
                getOperatorString(),
                mCompareQuestion != null ? "[" + mCompareQuestion.getQuestionText() + "]" : mCompareValue);
    }
}
