/*
 * Draws a straight segment between the two points that DrawingActionShape tracks from touch
 * events.
 */
package com.cytario.prontoforms;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DrawingActionLine extends DrawingActionShape {
	@Override
	protected void drawShape(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
		canvas.drawLine(startX, startY, endX, endY, paint);
	}
}
