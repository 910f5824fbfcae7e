package com.cytario.prontoforms;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A straight line with a two-stroke head at the end point.
 */
public class DrawingActionArrow extends DrawingActionShape {

	private static final int ARROW_HEAD_LENGTH = 20;	// length in pixels of each of the two lines that make up the head of the arrow
	private static final int ARROW_HEAD_ANGLE = 45;		// angle in degrees to separate the two lines of the arrow

	/**
	 * Scratch objects reused on every draw; transient, so readObject rebuilds them.
	 */
	private transient Matrix mTempRotateMatrix;
	private transient float[] mTempPointsLine1;
	private transient float[] mTempPointsLine2;

	public DrawingActionArrow() {
		super();
		init();
	}

	private void init() {
		mTempRotateMatrix = new Matrix();
		mTempPointsLine1 = new float[4];
		mTempPointsLine2 = new float[4];
	}

	@Override
	protected void drawShape(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
		// Nothing to draw for an unset or zero-length arrow.
		if (startX == 0 && startY == 0 && endX == 0 && endY == 0) {
			return;
		}
		// A zero-length arrow has no direction to point its head along.
		if (startX == endX && startY == endY) {
			return;
		}

		canvas.drawLine(startX, startY, endX, endY, paint);

		drawArrowHead(paint, canvas, startX, startY, endX, endY);
	}

	private void drawArrowHead(Paint paint, Canvas canvas, float x1, float y1, float x2, float y2) {
		// Before rotation the barbs lie 90 degrees apart, one to the left of the tip and one below
		// it.
		mTempPointsLine1[0] = x2 - ARROW_HEAD_LENGTH;
		mTempPointsLine1[1] = y2;
		mTempPointsLine1[2] = x2;
		mTempPointsLine1[3] = y2;

		mTempPointsLine2[0] = x2;
		mTempPointsLine2[1] = y2 + ARROW_HEAD_LENGTH;
		mTempPointsLine2[2] = x2;
		mTempPointsLine2[3] = y2;

		// Adding 45 degrees centers the barbs on the shaft. For a rightward arrow (angle 0), each
		// barb ends about 14 px behind the tip and 14 px to one side.
		double angleDegs = ARROW_HEAD_ANGLE + Math.atan2(y2 - y1, x2 - x1) * (180 / Math.PI);
		// Rotation is about the tip (x2, y2), so the tip stays fixed.
		mTempRotateMatrix.setRotate((float) angleDegs, mTempPointsLine1[2], mTempPointsLine1[3]);
		mTempRotateMatrix.mapPoints(mTempPointsLine1);
		mTempRotateMatrix.mapPoints(mTempPointsLine2);

		canvas.drawLine(mTempPointsLine1[0], mTempPointsLine1[1], mTempPointsLine1[2], mTempPointsLine1[3], paint);
		canvas.drawLine(mTempPointsLine2[0], mTempPointsLine2[1], mTempPointsLine2[2], mTempPointsLine2[3], paint);
	}

	private void readObject(ObjectInputStream iStream)
			throws IOException, ClassNotFoundException {
		// Default fields are read first; init then recreates the transient scratch objects.
		iStream.defaultReadObject();

		// The temporary matrix and point arrays are transient,
		// so recreate them for the restored instance.
		init();
	}
}
