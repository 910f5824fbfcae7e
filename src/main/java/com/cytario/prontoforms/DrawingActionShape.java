/*
 * Base for two-point tools: touch down sets both corners, later moves and the lift drag the end
 * corner, and draw passes both corners, shifted by the offsets, to drawShape. Touch handling and
 * draw are final, so subclasses only supply drawShape.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class DrawingActionShape extends DrawingAction {

	private float startX;
	private float startY;
	private float endX;
	private float endY;

	@Override
	public final void onTouchDown(Context context, float x, float y) {
		super.onTouchDown(context, x, y);

		// Both corners start equal, so a tap without movement gives a zero-length shape.
		startX = x;
		endX = x;

		startY = y;
		endY = y;
	}

	@Override
	public final void onTouchMove(Context context, float x, float y) {
		super.onTouchMove(context, x, y);

		endX = x;
		endY = y;
	}

	@Override
	public final void onTouchUp(Context context, float x, float y) {
		// The end corner is stored before super notifies the listener, so the listener sees the
		// final position.
		endX = x;
		endY = y;

		super.onTouchUp(context, x, y);
	}

	protected abstract void drawShape(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint);

	@Override
	public final void draw(Context context, Canvas canvas, int offsetX, int offsetY, Paint paint) {
		int colorSaved = paint.getColor();
		float strokeWidthSaved = paint.getStrokeWidth();

		paint.setColor(mColor);
		paint.setStrokeWidth(mStrokeWidth);

		drawShape(
				canvas,
				startX + offsetX, startY + offsetY,
				endX + offsetX, endY + offsetY, paint);

		// The shared Paint is restored so later actions keep their own settings.
		paint.setColor(colorSaved);
		paint.setStrokeWidth(strokeWidthSaved);
	}

	@Override
	public void reset() {
		super.reset();
		// All zeros is the state DrawingActionArrow skips as unset.
		startX = endX = startY = endY = 0;
	}
}
