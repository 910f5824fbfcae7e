/*
 * Shows a range-slider question by rebuilding a RangeSeekBar over the question's min and max each
 * time the question changes, labelling both ends and formatting values as integer, currency or
 * plain number by data type. Answers flow both ways through the SliderAnswerProvider:
 * onAnswerChanged turns the stored first and second answer strings into thumb positions, and the
 * seek bar listener writes thumb values back as strings. Single- or two-thumb mode is fixed per
 * question in onQuestionChanged. onAnswerChanged, onAttributesChanged and onLocked all use the
 * seek bar created there, so they rely on onQuestionChanged having run first.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.SliderAnswerProvider;
import com.cytario.prontoforms.utils.NumberUtils;
import com.cytario.prontoforms.utils.PixelUtil;

public class RangeSliderView extends QuestionView implements RangeSeekBar.OnRangeSeekBarChangeListener {

	private TextView mMinView;
	private TextView mMaxView;
	private boolean mIsSingleThumb;
	private RangeSeekBar<Double> rangeSeekBar;
	private ViewGroup containerView;

	public RangeSliderView(ViewGroup parent) {
		super(parent);
		initialize();
	}

	private void initialize() 
	{
		this.addContentView(R.layout.question_rangeslider);
		containerView = (ViewGroup) findViewById(R.id.seekbar_placeholder);
		
		// Gives the min/max label row an 8dp margin on each side, converted to pixels, through an
		// initializer block in an anonymous LayoutParams subclass.
		findViewById(R.id.range_labels_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT){{
			int m = PixelUtil.dpToPx(8);
			setMargins(m, 0, m, 0);
		}});
		
		mMinView = (TextView) findViewById(R.id.min_textView);
		mMaxView = (TextView) findViewById(R.id.max_textView);
	}

	@Override
	protected void onQuestionChanged(final QuestionWrapper question) 
	{
		super.onQuestionChanged(question);        

		// Drops the seek bar from the previous question so that rebinding does not stack a second
		// bar in the placeholder.
		containerView.removeAllViews();

		final double minValue = question.getMinValue();
		final double maxValue = question.getMaxValue();
		final boolean isInteger = QuestionDataType.INTEGER.isType(question.getDataType());
		final boolean isCurrency = QuestionDataType.CURRENCY.isType(question.getDataType());

		String minTxt;
		String maxTxt;
		// The int cast truncates toward zero, so a min of 2.7 is labelled "2" and a max of -3.9 is
		// labelled "-3".
		if (isInteger) {
			minTxt = String.valueOf((int) minValue);
			maxTxt = String.valueOf((int) maxValue);
		} else {
			if (isCurrency) {
				minTxt = String.valueOf(NumberUtils.formatCurrencyNumber(minValue, false));
				maxTxt = String.valueOf(NumberUtils.formatCurrencyNumber(maxValue, false));
			} else {
				minTxt = String.valueOf(minValue);
				maxTxt = String.valueOf(maxValue);
			}            
		}

		mMinView.setText(minTxt);
		mMaxView.setText(maxTxt);
		// Null or empty second answer selects single-thumb mode; this flag stays as set until the
		// next question change, even if a second answer appears later.
		mIsSingleThumb = TextUtils.isEmpty(getProvider().getSecondAnswer());
		// a single thumb is used when there is no second answer
		rangeSeekBar = new RangeSeekBar<Double>(getContext(), mIsSingleThumb);        
		rangeSeekBar.setRangeValues(minValue, maxValue);             
		containerView.addView(rangeSeekBar);
		// Value adjustment is delegated to the provider, while display text follows the same
		// integer, currency or plain rule as the end labels, with null shown as an empty string.
		rangeSeekBar.setSliderFormatter(new RangeSeekBar.SliderFormatter() {
			@Override
			public Double getAdjustedValue(double value, RangeSeekBar.NumberType numberType) {
				return getProvider().getAdjustedValue(value, numberType);
			}
			@Override
			public Double getSecondAdjustedValue(double value, RangeSeekBar.NumberType numberType) {
				return getProvider().getSecondAdjustedValue(value, numberType);
			}
			@Override
			public String getDisplayValue(Double value) {

				if (value == null)
					return "";
				if (isInteger)
					return String.valueOf(value.intValue());
				else if (isCurrency) {
					return NumberUtils.formatCurrencyNumber(value, false);
				}
				else
					return String.valueOf(value);

			}
		});
		// add listener to get notified when Thumb value changes
		rangeSeekBar.setOnRangeSeekBarChangeListener(this);            

	}

	@Override
	protected void onAnswerChanged() 
	{
		super.onAnswerChanged();

		final double minAnswer;
		final double maxAnswer;

		// Missing answers fall back to the range ends, e.g. answers "" and "40" on a 0..100
		// question give 0 and 40. Non-numeric answer text makes Double.parseDouble throw
		// NumberFormatException.
		minAnswer = 
				!TextUtils.isEmpty(getProvider().getAnswer())
				? Double.parseDouble(getProvider().getAnswer())
						: question.getMinValue().doubleValue();

		maxAnswer =
				!TextUtils.isEmpty(getProvider().getSecondAnswer())
				? Double.parseDouble(getProvider().getSecondAnswer())
						: question.getMaxValue().doubleValue();            

		final double min = getProvider().getAdjustedValue(minAnswer, rangeSeekBar.getNumberType());
		final double max = getProvider().getSecondAdjustedValue(maxAnswer, rangeSeekBar.getNumberType());

		// In single-thumb mode the first answer drives the max thumb and the second answer is
		// ignored.
		if (mIsSingleThumb) {
			rangeSeekBar.setSelectedMaxValue(min);
		} else {
			rangeSeekBar.setSelectedMinValue(min);
			rangeSeekBar.setSelectedMaxValue(max);
		}

	}

	@Override
	protected void onAttributesChanged() 
	{
		super.onAttributesChanged();

		rangeSeekBar.setEnabled(
				!question.isReadonly()
				);
	}

	@Override
	protected void onLocked() 
	{
		rangeSeekBar.setEnabled(false);    
	}

	/**
	 * Formats the reported thumb values with the same data-type rules as the labels, pushes them
	 * back to the bar, then stores them. In single-thumb mode the max thumb becomes the first
	 * answer and the second answer is cleared to null, which keeps the mode single on the next
	 * question change.
	 */
	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Double minValue, Double maxValue) 
	{           
		final String strMinValue;
		final String strMaxValue;

		if (QuestionDataType.INTEGER.isType(question.getDataType())) {
			strMinValue = Integer.toString(minValue.intValue());
			strMaxValue = Integer.toString(maxValue.intValue());
		} else if (QuestionDataType.CURRENCY.isType(question.getDataType())) {
			strMinValue = NumberUtils.formatCurrencyNumber((minValue), false);
			strMaxValue = NumberUtils.formatCurrencyNumber((maxValue), false);
		} else {
			strMinValue = String.valueOf(minValue);
			strMaxValue = String.valueOf(maxValue);
		}

		if (mIsSingleThumb) {
			rangeSeekBar.setSelectedMaxValue(maxValue);
		} else {
			rangeSeekBar.setSelectedMinValue(minValue);
			rangeSeekBar.setSelectedMaxValue(maxValue);
		}

		getProvider().setAnswer(
				mIsSingleThumb ? strMaxValue : strMinValue
				);
		getProvider().setSecondAnswer(
				mIsSingleThumb ? null : strMaxValue
				);
	}

	/**
	 * The cast assumes the question's answer provider is a SliderAnswerProvider; any other
	 * provider throws ClassCastException here.
	 */
	private SliderAnswerProvider getProvider() 
	{
		return (SliderAnswerProvider)getQuestion().getAnswerProvider();
	}

	/**
	 * Creates RangeSliderView instances for questions of type RANGE_SLIDER.
	 */
	public static class Factory extends QuestionViewFactory.TypeBasedFactory 
	{

		public Factory() 
		{
			super(QuestionType.RANGE_SLIDER);
		}

		@Override
		public QuestionView newInstance(ViewGroup parent) 
		{
			return new RangeSliderView(parent);
		}
	}

}
