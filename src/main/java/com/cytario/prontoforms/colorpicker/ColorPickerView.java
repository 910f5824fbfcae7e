/*
 * Draws an HSV colour picker and turns touches into a colour. The hue, saturation and value fields
 * hold the state. onSizeChanged lays out the square and the hue bar, and onDraw paints both from
 * the fields. On ACTION_DOWN, onTouchEvent picks the area being dragged, then passes each position
 * to track, which updates the fields, redraws and notifies the listener. setColor fills the same
 * fields without notifying anyone.
 */
package com.cytario.prontoforms.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour field: a saturation/value square for the current hue and a hue bar to its right. Touching
 * or dragging in either picks the colour, and each change is reported to the listener. Colours are
 * opaque.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * These mark the area where the current gesture started. Later move and up events keep editing
     * that area even if the finger leaves it.
     */
    private static final int TRACK_NONE = 0;
    private static final int TRACK_SQUARE = 1;
    private static final int TRACK_HUE = 2;

    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mSquareRect = new RectF();
    private final RectF mHueRect = new RectF();

    /**
     * Hue is in degrees from 0 to 360, and saturation and value run from 0 to 1. getColor builds
     * an opaque colour from them.
     */
    private float mHue = 0f;
    private float mSaturation = 0f;
    private float mValue = 0f;
    private int mTracking = TRACK_NONE;
    private OnColorChangedListener mListener;

    public ColorPickerView(Context context) {
        super(context);
        mDensity = getResources().getDisplayMetrics().density;
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(2 * mDensity);
        mMarkerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public int getColor() {
        return Color.HSVToColor(new float[]{mHue, mSaturation, mValue});
    }

    /**
     * Sets the colour without telling the listener. Alpha is dropped.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        mHue = hsv[0];
        mSaturation = hsv[1];
        mValue = hsv[2];
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the view asks for 280 dp. The height is 220 dp, shrunk to fit a
        // given limit but never grown to fill it.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (280 * mDensity) : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (220 * mDensity);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float gap = 16 * mDensity;
        float hueWidth = 32 * mDensity;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = w - getPaddingRight();
        float bottom = h - getPaddingBottom();
        // The hue bar takes the rightmost 32 dp, and the square takes the rest minus a 16 dp gap.
        // Math.max keeps both rects from inverting on a narrow view. For example, at density 1,
        // width 280 and no padding, the bar spans 248 to 280 and the square spans 0 to 232.
        mHueRect.set(Math.max(left, right - hueWidth), top, right, bottom);
        mSquareRect.set(left, top, Math.max(left, mHueRect.left - gap), bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until layout has given the square a positive size.
        if (mSquareRect.width() <= 0 || mSquareRect.height() <= 0) {
            return;
        }

        // Saturation grows to the right and value upward.
        int hueColor = Color.HSVToColor(new float[]{mHue, 1f, 1f});
        Shader saturation = new LinearGradient(mSquareRect.left, mSquareRect.top, mSquareRect.right, mSquareRect.top,
                Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        Shader value = new LinearGradient(mSquareRect.left, mSquareRect.top, mSquareRect.left, mSquareRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        // MULTIPLY combines the two gradients. The horizontal one runs from white to the pure hue,
        // and the vertical one darkens from white to black, so the bottom row is black at any
        // saturation.
        mPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(mSquareRect, mPaint);

        // Hue runs from 360 at the top to 0 at the bottom.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // The seven stops lie 60 degrees apart, from 360 down to 0, so the top and the bottom
            // are both red, matching track's mapping from y to hue.
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        }
        mPaint.setShader(new LinearGradient(mHueRect.left, mHueRect.top, mHueRect.left, mHueRect.bottom,
                hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(mHueRect, mPaint);
        mPaint.setShader(null);

        // markers
        float x = mSquareRect.left + mSaturation * mSquareRect.width();
        float y = mSquareRect.top + (1f - mValue) * mSquareRect.height();
        canvas.drawCircle(x, y, 6 * mDensity, mMarkerPaint);
        // This uses the same mapping as track, with hue 360 at the top and 0 at the bottom.
        float hueY = mHueRect.top + (1f - mHue / 360f) * mHueRect.height();
        canvas.drawRect(mHueRect.left, hueY - 2 * mDensity, mHueRect.right, hueY + 2 * mDensity, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mHueRect.contains(x, y)) {
                    mTracking = TRACK_HUE;
                } else if (mSquareRect.contains(x, y)) {
                    mTracking = TRACK_SQUARE;
                } else {
                    mTracking = TRACK_NONE;
                    return false;
                }
                if (getParent() != null) {
                    // This keeps a scrolling parent from taking over the gesture while the user
                    // drags inside the picker.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                track(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                track(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before tracking ends, and ACTION_CANCEL does the
                // same, so a cancelled drag keeps its last location.
                track(x, y);
                mTracking = TRACK_NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void track(float x, float y) {
        if (mTracking == TRACK_HUE) {
            // For example, a touch a quarter of the way down the bar gives a hue of 360 × 0.75 =
            // 270.
            mHue = 360f * (1f - fraction(y, mHueRect.top, mHueRect.height()));
        } else if (mTracking == TRACK_SQUARE) {
            mSaturation = fraction(x, mSquareRect.left, mSquareRect.width());
            mValue = 1f - fraction(y, mSquareRect.top, mSquareRect.height());
        } else {
            return;
        }
        invalidate();
        if (mListener != null) {
            mListener.onColorChanged(getColor());
        }
    }

    /**
     * Returns the position as a fraction of the span, clamped to 0..1 so that dragging past an
     * edge pins the value. A zero or negative length returns 0 instead of dividing by it.
     */
    private static float fraction(float position, float start, float length) {
        if (length <= 0) {
            return 0f;
        }
        return Math.min(1f, Math.max(0f, (position - start) / length));
    }
}
