/*
 * Draws and drives a slider with one or two thumbs. Each selected value is stored as a fraction of
 * the range, and that fraction is converted to real values and to screen x through the range set
 * by setRangeValues. setRangeValues must be called first; until then mNumberType is null, so
 * drawing and touches are skipped. A touch picks a thumb on down and moves it through trackTouch
 * on each move. On up or cancel it releases the thumb and reports both values once. With two
 * thumbs the min fraction is kept at or below the max, and values come back in the Number class of
 * the range's min.
 */
package com.cytario.prontoforms.ui.form.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

/**
 * Horizontal seek bar with one or two thumbs over the range set by setRangeValues. In single-thumb
 * mode only the max thumb moves and the min value stays at the start of the range. Values snap
 * through the SliderFormatter while dragging, and the listener hears the values when a thumb is
 * released. The setters never call the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Values are reported as Double, the slider question's number type.
     */
    public interface OnRangeSeekBarChangeListener {
        /**
         * In single-thumb mode minValue is always the start of the range.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Double minValue, Double maxValue);
    }

    /**
     * Snaps dragged values (first and second thumb) and turns values into the text drawn above the
     * thumbs.
     */
    public interface SliderFormatter {
        /**
         * May return null, and then the unsnapped dragged value is used.
         */
        Double getAdjustedValue(double value, NumberType numberType);

        Double getSecondAdjustedValue(double value, NumberType numberType);

        /**
         * Null or empty text draws no label.
         */
        String getDisplayValue(Double value);
    }

    /**
     * The Number class of the range values; toNumber turns a double back into that class.
     */
    public enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Only the classes listed here are accepted, and any other Number throws
         * IllegalArgumentException; a null value throws NullPointerException from getClass.
         */
        public static NumberType fromNumber(Number value) {
            if (value instanceof Long) {
                return LONG;
            } else if (value instanceof Double) {
                return DOUBLE;
            } else if (value instanceof Integer) {
                return INTEGER;
            } else if (value instanceof Float) {
                return FLOAT;
            } else if (value instanceof Short) {
                return SHORT;
            } else if (value instanceof Byte) {
                return BYTE;
            } else if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        /**
         * Narrowing casts truncate toward zero: 2.9 gives 2 and -2.9 gives -2 for INTEGER. Values
         * outside the target's range saturate for LONG and INTEGER, but SHORT and BYTE go through
         * int and wrap, so 300.0 as BYTE gives 44.
         */
        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return (long) value;
                case INTEGER:
                    return (int) value;
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    // valueOf goes through Double.toString, so 0.1 becomes 0.1 and not its long
                    // binary expansion.
                    return BigDecimal.valueOf(value);
                default:
                    return value;
            }
        }
    }

    /**
     * The thumb the current gesture is moving; THUMB_NONE between gestures.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private final boolean mSingleThumb;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private final float mLineHeight;
    private final float mTextSize;
    private final int mActiveColor;

    private T mAbsoluteMinValue;
    private T mAbsoluteMaxValue;
    /**
     * Double copies of the bounds, used for all conversion arithmetic.
     */
    private double mAbsoluteMin;
    private double mAbsoluteMax;
    private NumberType mNumberType;

    /**
     * Selected values as a fraction of the range, 0 to 1.
     */
    private double mNormalizedMin = 0d;
    /**
     * In single-thumb mode only this fraction moves, and the getters and drawing ignore
     * mNormalizedMin.
     */
    private double mNormalizedMax = 1d;

    private int mPressedThumb = THUMB_NONE;
    private SliderFormatter mFormatter;
    private OnRangeSeekBarChangeListener mListener;

    public RangeSeekBar(Context context, boolean singleThumb) {
        super(context);
        mSingleThumb = singleThumb;

        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by density, so 12 dp is 24 px at density 2.
        mThumbRadius = 12 * density;
        mLineHeight = 4 * density;
        mTextSize = 14 * density;
        mPaint.setTextSize(mTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);

        TypedValue typedValue = new TypedValue();
        // The theme's accent colour when it has one, else a plain blue.
        mActiveColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true)
                && typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? typedValue.data : Color.rgb(0x33, 0xB5, 0xE5);

        setFocusable(true);
    }

    public void setRangeValues(T minValue, T maxValue) {
        mAbsoluteMinValue = minValue;
        mAbsoluteMaxValue = maxValue;
        // With equal bounds valueToNormalized gives 0 for every value, so both thumbs sit at the
        // start.
        mAbsoluteMin = minValue.doubleValue();
        mAbsoluteMax = maxValue.doubleValue();
        // The number type comes from minValue alone; maxValue is only read as a double.
        mNumberType = NumberType.fromNumber(minValue);
        // The stored fractions are kept, so the thumbs keep their relative positions over the new
        // range.
        invalidate();
    }

    public T getAbsoluteMinValue() {
        return mAbsoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return mAbsoluteMaxValue;
    }

    public NumberType getNumberType() {
        return mNumberType;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(mSingleThumb ? 0d : mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(mNormalizedMax);
    }

    /**
     * Ignored in single-thumb mode, where the min value is the start of the range.
     */
    public void setSelectedMinValue(T value) {
        if (mSingleThumb) {
            return;
        }
        // Clamped to the range and to the max thumb: with range 0 to 100 and the max at 40,
        // setting 70 puts the min at 40.
        mNormalizedMin = Math.min(valueToNormalized(value.doubleValue()), mNormalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        double normalized = valueToNormalized(value.doubleValue());
        // With one thumb the max may go anywhere in the range; with two it can't go below the min.
        mNormalizedMax = mSingleThumb ? normalized : Math.max(normalized, mNormalizedMin);
        invalidate();
    }

    public void setSliderFormatter(SliderFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Linear interpolation: with range 10 to 50, fraction 0.25 gives 10 + 0.25 * 40 = 20,
        // which is then cast to the number type.
        return (T) mNumberType.toNumber(mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin));
    }

    private double valueToNormalized(double value) {
        // Equal bounds would divide by zero, so every value maps to the start.
        if (mAbsoluteMax == mAbsoluteMin) {
            return 0d;
        }
        // Out-of-range values clamp: with range 10 to 50, 60 gives 1 and 0 gives 0.
        return clamp((value - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin));
    }

    private static double clamp(double normalized) {
        return Math.min(1d, Math.max(0d, normalized));
    }

    private float getLineStart() {
        // The track is inset by one thumb radius at each end, so thumbs at 0 and 1 are drawn whole
        // inside the padding.
        return getPaddingLeft() + mThumbRadius;
    }

    private float getLineWidth() {
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius);
    }

    private float normalizedToScreen(double normalized) {
        return (float) (getLineStart() + normalized * getLineWidth());
    }

    /**
     * Inverse of normalizedToScreen; before layout the width is 0, so every touch maps to the
     * start.
     */
    private double screenToNormalized(float x) {
        float width = getLineWidth();
        if (width <= 0) {
            return 0d;
        }
        return clamp((x - getLineStart()) / width);
    }

    /**
     * Moves the pressed thumb to x, snapped by the formatter: the first answer's grid for the min
     * thumb (and for the only thumb), the second answer's grid for the max thumb of a range.
     */
    private void trackTouch(float x) {
        // The touch becomes a real value first so the formatter can snap it in value units, and it
        // is then normalized (and clamped) again for storage.
        double value = mAbsoluteMin + screenToNormalized(x) * (mAbsoluteMax - mAbsoluteMin);
        if (mFormatter != null) {
            Double adjusted = mPressedThumb == THUMB_MAX && !mSingleThumb
                    ? mFormatter.getSecondAdjustedValue(value, mNumberType)
                    : mFormatter.getAdjustedValue(value, mNumberType);
            if (adjusted != null) {
                value = adjusted;
            }
        }
        double normalized = valueToNormalized(value);
        // Each thumb is held back by the other, so dragging the min past the max stops it at the
        // max instead of swapping thumbs.
        if (mPressedThumb == THUMB_MIN) {
            mNormalizedMin = Math.min(normalized, mNormalizedMax);
        } else if (mPressedThumb == THUMB_MAX) {
            mNormalizedMax = mSingleThumb ? normalized : Math.max(normalized, mNormalizedMin);
        }
        invalidate();
    }

    private int pickThumb(float x) {
        if (mSingleThumb) {
            return THUMB_MAX;
        }
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);
        if (minX == maxX) {
            // Thumbs on top of each other: move the one that can go the way of the touch.
            return x < minX ? THUMB_MIN : THUMB_MAX;
        }
        // The nearer thumb wins and a tie goes to the min: with thumbs at 100 and 300 px, a touch
        // at 200 takes the min and 201 takes the max.
        return Math.abs(x - minX) <= Math.abs(x - maxX) ? THUMB_MIN : THUMB_MAX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to other views while the bar is disabled or has no
        // range.
        if (!isEnabled() || mNumberType == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = pickThumb(event.getX());
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the touch on down, so a tap alone moves it.
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != THUMB_NONE) {
                    trackTouch(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mPressedThumb != THUMB_NONE) {
                    trackTouch(event.getX());
                    // Released before the next draw, so the thumb is drawn at its resting size.
                    mPressedThumb = THUMB_NONE;
                    setPressed(false);
                    notifyValuesChanged();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel keeps the last tracked position instead of the event's x and still
                // reports it, so what was dragged before the cancel is kept.
                if (mPressedThumb != THUMB_NONE) {
                    mPressedThumb = THUMB_NONE;
                    setPressed(false);
                    notifyValuesChanged();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void notifyValuesChanged() {
        if (mListener != null) {
            // Values pass through the getters, so they are cast to the number type first: a drag
            // to 2.7 on an Integer range with no formatter reports 2.0.
            mListener.onRangeSeekBarValuesChanged(this,
                    getSelectedMinValue().doubleValue(), getSelectedMaxValue().doubleValue());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar asks for 200 dp.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * getResources().getDisplayMetrics().density)
                : MeasureSpec.getSize(widthMeasureSpec);

        // Room for the value text above the thumbs, and the thumbs.
        int height = (int) (mTextSize * 1.5f + 2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mNumberType == null) {
            return;
        }

        // Thumb centres sit one radius above the bottom padding, leaving the space above them for
        // the value text.
        float centerY = getHeight() - getPaddingBottom() - mThumbRadius;
        float lineStart = getLineStart();
        float lineEnd = lineStart + getLineWidth();
        float minX = normalizedToScreen(mSingleThumb ? 0d : mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);
        // Disabled bars draw the active parts at about 38% opacity.
        int alpha = isEnabled() ? 255 : 96;

        // the whole range
        mPaint.setStyle(Paint.Style.FILL);
        // setColor resets alpha to opaque, so the grey track stays solid when disabled; alpha is
        // set again after each later setColor.
        mPaint.setColor(Color.LTGRAY);
        canvas.drawRect(lineStart, centerY - mLineHeight / 2, lineEnd, centerY + mLineHeight / 2, mPaint);

        // the selected part
        mPaint.setColor(mActiveColor);
        mPaint.setAlpha(alpha);
        canvas.drawRect(minX, centerY - mLineHeight / 2, maxX, centerY + mLineHeight / 2, mPaint);

        // thumbs and their values
        if (!mSingleThumb) {
            // The min thumb is drawn first, so the max thumb is on top where they overlap.
            drawThumb(canvas, minX, centerY, getSelectedMinValue(), mPressedThumb == THUMB_MIN, alpha);
        }
        drawThumb(canvas, maxX, centerY, getSelectedMaxValue(), mPressedThumb == THUMB_MAX, alpha);
    }

    private void drawThumb(Canvas canvas, float x, float centerY, T value, boolean pressed, int alpha) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mActiveColor);
        mPaint.setAlpha(alpha);
        // The pressed thumb is drawn at full radius and the others at 80%.
        canvas.drawCircle(x, centerY, pressed ? mThumbRadius : mThumbRadius * 0.8f, mPaint);

        // Without a formatter the value's own text is shown, for example "20" for an Integer.
        String text = mFormatter != null ? mFormatter.getDisplayValue(value.doubleValue()) : String.valueOf(value);
        if (text != null && text.length() > 0) {
            mPaint.setColor(Color.DKGRAY);
            mPaint.setAlpha(alpha);
            // The text baseline sits 0.4 text sizes above the top of the thumb.
            canvas.drawText(text, x, centerY - mThumbRadius - mTextSize * 0.4f, mPaint);
        }
    }
}
