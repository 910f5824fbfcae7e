package com.cytario.prontoforms;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Rectangle spanned by the drag, whatever direction the drag went.
 */
public class DrawingActionRectangle extends DrawingActionShape {
	@Override
	protected void drawShape(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
		// The corners are ordered so left <= right and top <= bottom.
		canvas.drawRect(
				Math.min(startX, endX), Math.min(startY, endY),
				Math.max(startX, endX), Math.max(startY, endY), paint);
	}
}
