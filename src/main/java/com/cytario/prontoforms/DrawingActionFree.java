/*
 * Records a freehand stroke from touch events as a smoothed path, and draws it with the action's
 * own color and stroke width. The shared Paint is restored afterwards.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class DrawingActionFree extends DrawingAction {

	/**
	 * Moves shorter than 4 px on both axes are ignored, which keeps tiny jitter out of the path.
	 */
	public static final float TOUCH_TOLERANCE = 4;
	private static final long serialVersionUID = 8966455220540142682L;
	private final Path path = new SerializablePath();
	private float mX, mY;

	public void onTouchDown(Context context, float x, float y) {
		super.onTouchDown(context, x, y);

		// Each touch down clears the path, so an instance holds one stroke at a time.
		path.reset();
		path.moveTo(x, y);
		mX = x;
		mY = y;
	}

	public void onTouchMove(Context context, float x, float y) {
		super.onTouchMove(context, x, y);

		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The previous point becomes the control point and the midpoint becomes the end: from
			// (0,0) a touch at (10,4) adds a curve ending at (5,2), where the next segment starts.
			float endX = (mX + x) / 2;
			float endY = (mY + y) / 2;
			path.quadTo(mX, mY, endX, endY);
			mX = x;
			mY = y;
		}
	}

	public void onTouchUp(Context context, float x, float y) {
		// The path ends at the last midpoint, so this line reaches the real lift point before
		// super notifies the listener.
		path.lineTo(x, y);

		super.onTouchUp(context, x, y);
	}

	@Override
	public void draw(Context context, Canvas canvas, int offsetX, int offsetY, Paint paint) {
		// Do nothing if the path contains no points.
		if (!path.isEmpty()) {
			int colorSaved = paint.getColor();
			float strokeWidthSaved = paint.getStrokeWidth();

			paint.setColor(mColor);
			paint.setStrokeWidth(mStrokeWidth);

			// A shifted copy is drawn so the stored path keeps its own coordinates.
			Path path = new Path();
			path.addPath(this.path, offsetX, offsetY);
			canvas.drawPath(path, paint);

			paint.setColor(colorSaved);
			paint.setStrokeWidth(strokeWidthSaved);
		}
	}

	@Override
	public void reset() {
		super.reset();
		path.reset();
	}
}
