/*
 * Holds the answer of a slider question as one value or as a start and end pair, both kept as
 * strings. The constructor reads the step size, decimal limits and start values from the question
 * configuration. toJSONAnswer and fromJSONAnswer convert those strings to and from typed answer
 * lists according to the data type: integer, decimal or currency. getAdjustedValue and
 * getSecondAdjustedValue snap a raw slider position onto the step grid anchored at the matching
 * start value, then format it for the data type.
 */
package com.cytario.prontoforms.form;

import android.util.Log;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.CurrencyAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.ui.form.views.RangeSeekBar;
import com.cytario.prontoforms.utils.JsonDataUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.event.Level;

/**
 * Answer provider for a slider question, which holds a single or a second (range) answer.
 * <p/>
 * Extends BasicAnswerProvider.
 */
public class SliderAnswerProvider extends BasicAnswerProvider
{
    private double mStepSize;
    /**
     * Null means a single-value slider; a non-null value adds a second element to the answer list.
     */
    private String mSecondAnswer;

    private int mMaxDecimalPlaces;
    private int mMinDecimalPlaces;

    private String mDataType;

    /**
     * Anchors of the step grids for the first and second thumb.
     */
    private double mInitialValue;
    private double mSecondInitialValue;

    private RangeSeekBar.NumberType mNumberType;

    public SliderAnswerProvider(QuestionWrapper question)
    {
        super(question);

        mDataType = question.getDataType();

        mStepSize = question.getControlConfiguration().getStepSize();

        mMinDecimalPlaces = question.getMinDecimalPlaces();
        mMaxDecimalPlaces = question.getMaxDecimalPlaces();

        String answer = question.getControlConfiguration().getInitialValue();
        String secondAnswer = question.getControlConfiguration().getSecondInitialValue();

        // With no configured start, the grid anchors at the question minimum, and the second at
        // the maximum; a non-numeric configured value throws NumberFormatException out of the
        // constructor.
        mInitialValue = LangUtils.isEmpty(answer) ?
                question.getMinValue().doubleValue() :
                Double.parseDouble(answer);

        mSecondInitialValue = LangUtils.isEmpty(secondAnswer) ?
                question.getMaxValue().doubleValue() :
                Double.parseDouble(secondAnswer);

        // The raw configured strings are stored, so an unconfigured slider starts with no answer
        // even though the anchors above hold the min and max.
        mAnswer = answer;
        mSecondAnswer = secondAnswer;
    }

    @Override
    public QuestionAnswer toJSONAnswer()
    {
        List<Object> answers = new ArrayList<>();

        try
        {
            boolean hasSecondValue = mSecondAnswer != null;

            if (QuestionDataType.INTEGER.isType(question))
            {
                // Long.parseLong rejects text such as "2.0" and null, which ends in the
                // NumberFormatException handler.
                answers.add(Long.parseLong(mAnswer));

                if (hasSecondValue)
                    answers.add(Long.parseLong(mSecondAnswer));
            }
            else if (QuestionDataType.DECIMAL.isType(question) || QuestionDataType.INTEGER.isType(question))
            {
                // Double.parseDouble throws NullPointerException on a null answer, which the
                // generic handler below catches.
                answers.add(Double.parseDouble(mAnswer));

                if (hasSecondValue)
                    answers.add(Double.parseDouble(mSecondAnswer));
            }
            else if (QuestionDataType.CURRENCY.isType(question))
            {
                answers.add(JsonDataUtils.toCurrencyAnswer(mAnswer, question.getDefaultCurrency()));

                if (hasSecondValue)
                    answers.add(JsonDataUtils.toCurrencyAnswer(mSecondAnswer, question.getDefaultCurrency()));
            }
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();

            LogUtils.log(SliderAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  " + question.getDataType(), nfe);
        }
        catch (Exception ex)
        {
            LogUtils.log(SliderAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  " + question.getDataType(), ex);
            Log.e("ProntoForms", "parsing answer to " + question.getDataType(), ex);
        }

        // An answer object is returned even after a failure; the list then holds whatever was
        // added before the failing parse, such as only the first value, and stays empty for data
        // types not handled above.
        QuestionAnswer answer = createQuestionAnswer();
        answer.setAnswers(answers);

        return answer;
    }

    @Override
    public void fromJSONAnswer(QuestionAnswer qa) throws FormLoadException
    {
        readQuestionAnswer(qa);

        List<?> answers = qa.getAnswers();

        try
        {
            boolean hasSecondValue = answers.size() > 1;

            if (QuestionDataType.INTEGER.isType(question))
            {
                mAnswer = answers.get(0).toString();
                mSecondAnswer = hasSecondValue ? answers.get(1).toString() : null;
            }
            else if (QuestionDataType.DECIMAL.isType(question))
            {
                // The stored value must be a Double; stripping gives 3.0 as "3", and toPlainString
                // keeps 100.0 as "100" instead of "1E+2".
                mAnswer = java.math.BigDecimal.valueOf((double) answers.get(0)).stripTrailingZeros().toPlainString();
                mSecondAnswer = hasSecondValue ? java.math.BigDecimal.valueOf((double) answers.get(1)).stripTrailingZeros().toPlainString() : null;
            }
            else if (QuestionDataType.CURRENCY.isType(question))
            {
                mAnswer = JsonDataUtils.fromCurrencyAnswer(((CurrencyAnswer) answers.get(0)).getValue());
                mSecondAnswer = hasSecondValue ? JsonDataUtils.fromCurrencyAnswer(((CurrencyAnswer) answers.get(1)).getValue()) : null;
            }

            // Listeners are notified only when every read above succeeded; an empty answer list
            // throws on get(0) and skips this.
            notifyAnswerChanged();
        }
        catch (Exception ex)
        {
            LogUtils.log(SliderAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  " + question.getDataType(), ex);
            Log.e("ProntoForms", "parsing answer to " + question.getDataType(), ex);
        }
    }

    public Double getAdjustedValue(final Double number, RangeSeekBar.NumberType numberType){
        return getAdjustedValue(number, numberType, mInitialValue);
    }

    public Double getSecondAdjustedValue(final Double number, RangeSeekBar.NumberType numberType){
        return getAdjustedValue(number, numberType, mSecondInitialValue);
    }

    private Double getAdjustedValue(final Double number, RangeSeekBar.NumberType numberType, double initialValue){

       // The number type is stored on every call and used to turn the rounded double back into the
       // slider's number form.
       mNumberType = numberType;

        // Data types other than integer, decimal and currency get null.
        if (QuestionDataType.INTEGER.isType(mDataType))
        {
            return (Double) mNumberType.toNumber(getRoundedValue(number, initialValue));
        }
        else if (QuestionDataType.DECIMAL.isType(mDataType))
        {
            // Decimal values are snapped to the step, formatted within the question's
            // decimal-place limits and parsed back to a double.
            String roundedString = NumberUtils.formatDecimalNumber(getRoundedValue(number, initialValue),
                    mMinDecimalPlaces,
                    mMaxDecimalPlaces,
                    false);

            return (Double) mNumberType.toNumber(Double.parseDouble(roundedString));

        }
        else if (QuestionDataType.CURRENCY.isType(mDataType))
        {
            String roundedString = NumberUtils.formatCurrencyNumber(getRoundedValue(number, initialValue), false);

            return (Double) mNumberType.toNumber(Double.parseDouble(roundedString));
        }

        return null;

    }

    // snaps the value down to the step grid anchored at initialValue
    private double getRoundedValue(double value, double initialValue)
    {
        // Each double goes through String.valueOf, so 0.1 becomes the exact decimal 0.1 rather
        // than its binary expansion, and repeated step arithmetic does not drift.
        BigDecimal stepSizeBigDecimal = new BigDecimal(String.valueOf(mStepSize));
        BigDecimal initialValueBigDecimal = new BigDecimal(String.valueOf(initialValue));
        BigDecimal valueBigDecimal = new BigDecimal(String.valueOf(value));

        // divideToIntegralValue truncates toward zero: with start 1 and step 2, value 7.3 gives
        // (6.3 / 2 → 3) × 2 + 1 = 7, while value 0.5 gives (-0.5 / 2 → 0) × 2 + 1 = 1; a step size
        // of zero throws ArithmeticException.
        return valueBigDecimal.subtract(initialValueBigDecimal).divideToIntegralValue(stepSizeBigDecimal)
                .multiply(stepSizeBigDecimal).add(initialValueBigDecimal).doubleValue();

    }

    public void setSecondAnswer(String mSecondAnswer)
    {
        this.mSecondAnswer = mSecondAnswer;
        notifyAnswerChanged();
    }

    @Override
    public boolean isAnswered()
    {
        // A range counts as answered when either end has a value.
        return super.isAnswered() || !LangUtils.isEmpty(mSecondAnswer);
    }

    public String getSecondAnswer()
    {
        return mSecondAnswer;
    }

}
