package com.cytario.prontoforms;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Oval inscribed in the box spanned by the drag, whatever direction the drag went.
 */
public class DrawingActionOval extends DrawingActionShape {
	@Override
	protected void drawShape(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
		if (startX > endX) {
			// swap so the start point is always the upper left corner
			float tempX = startX;
			startX = endX;
			endX = tempX;
		}

		if (startY > endY) {
			// swap so the start point is always the upper left corner
			float tempY = startY;
			startY = endY;
			endY = tempY;
		}

		// After the swaps, left <= right and top <= bottom.
		RectF rect = new RectF();
		rect.set(startX, startY, endX, endY);
		canvas.drawOval(rect, paint);
	}
}
