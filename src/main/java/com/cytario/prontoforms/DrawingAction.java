package com.cytario.prontoforms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

/**
 * Base for serializable sketch actions; mStarted is true between start and stop of a drawing.
 */
public abstract class DrawingAction implements Serializable {

	protected int mColor;

	protected float mStrokeWidth;

	protected int mTextSize;

	protected DrawingActionListener mDrawingActionListener;

	protected boolean mStarted;

	public boolean isStarted() {
		return mStarted;
	}

	public void setDrawingActionListener(DrawingActionListener listener) {
		mDrawingActionListener = listener;
		// A listener attached while a drawing is in progress is told at once that drawing has
		// started.
		if (isStarted() && mDrawingActionListener != null) {
			mDrawingActionListener.onDrawingStarted();
		}
	}

	/**
	 * Each style setter notifies the listener so the change can be redrawn.
	 */
	public void setColor(int color) {
		mColor = color;
		notifyUpdated();
	}

	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
		notifyUpdated();
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;
		notifyUpdated();
	}

	protected void startDrawing() {
		mStarted = true;
		if (mDrawingActionListener != null) {
			mDrawingActionListener.onDrawingStarted();
		}
	}

	protected void updateDrawing() {
		notifyUpdated();
	}

	protected void stopDrawing() {
		mStarted = false;
		if (mDrawingActionListener != null) {
			mDrawingActionListener.onDrawingEnded();
		}
	}

	/**
	 * Default touch handling maps down, move and up to start, update and stop; subclasses call
	 * these through super.
	 */
	public void onTouchDown(Context context, float mX, float mY) {
		startDrawing();
	}

	public void onTouchMove(Context context, float mX, float mY) {
		updateDrawing();
	}

	public void onTouchUp(Context context, float mX, float mY) {
		stopDrawing();
	}

	public void onDoubleTap(Context context, float mX, float mY) {
	}

	public void onLongPress(Context context, float mX, float mY) {
	}

	/**
	 * Draw this action onto the canvas
	 *
	 * @param canvas Canvas to draw on
	 * @param offsetX X left offset where to start drawing
	 * @param offsetY Y Top offset where to start drawing
	 * @param paint Paint to apply current settings - color, font size and such
	 */
	public abstract void draw(Context context, Canvas canvas, int offsetX, int offsetY, Paint paint);

	protected void notifyUpdated() {
		if (mDrawingActionListener != null) {
			mDrawingActionListener.onDrawingUpdated();
		}
	}

	/**
	 * Finalizes a pending drawing for actions whose drawing is not completed
	 * by touch events alone (see {@link #requiresManualCommit()}).
	 */
	public void commitDrawing() {
	}

	/**
	 * By default a drawing is complete once the touch ends.
	 */
	public boolean requiresManualCommit() {
		return false;
	}

	/**
	 * Only clears the started flag; subclasses also clear their geometry.
	 */
	public void reset() {
		mStarted = false;
	}

	interface DrawingActionListener {

		void onDrawingUpdated();

		void onDrawingStarted();

		void onDrawingEnded();
	}
}
