package com.cytario.prontoforms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports pinch gestures over any of its children to a scale listener. While a
 * pinch is in progress the touch events are taken from the children.
 */
public class ScaleLinearLayout extends LinearLayout {

    private ScaleGestureDetector mScaleDetector;

    public ScaleLinearLayout(Context context) {
        super(context);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScaleListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        mScaleDetector = listener == null ? null : new ScaleGestureDetector(getContext(), listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event passes through the detector once, whoever handles it afterwards.
        if (mScaleDetector != null) {
            mScaleDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mScaleDetector != null && mScaleDetector.isInProgress()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps receiving the gesture once a pinch has taken it over.
        return (mScaleDetector != null && mScaleDetector.isInProgress()) || super.onTouchEvent(event);
    }
}
