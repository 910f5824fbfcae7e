/*
 * Places a block of text typed into a dialog, lets it be dragged, and draws it line by line, with
 * a dashed outline while started. A lift while not started opens the dialog; OK stores the text
 * and position and starts drawing. Later drags move the text by finger deltas, and a long press or
 * double tap inside the last outline reopens the dialog. Touches never stop this action, so
 * requiresManualCommit returns true and callers use commitDrawing.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class DrawingActionText extends DrawingAction {

	/**
	 * One static paint is shared by all text actions for the outline: 2 px wide, with 20 px dashes
	 * and 10 px gaps.
	 */
	private static final Paint DASH_PAINT = new Paint();

	static {
		DASH_PAINT.setStrokeWidth(2f);
		DASH_PAINT.setStyle(Paint.Style.STROKE);
		DASH_PAINT.setPathEffect(new DashPathEffect(new float[] {20f, 10f}, 0));
	}

	/**
	 * A value of -1 means no drag is in progress; onTouchMove ignores moves until a touch down
	 * sets it.
	 */
	private float mLastTouchX = -1;
	private float mLastTouchY = -1;
	private float mLastX;
	private float mLastY;
	private float mX;
	private float mY;
	protected String mText = "";
	/**
	 * Bounds of the drawn text, used for the dashed outline and for hit testing.
	 * Not serialized.
	 */
	protected transient Rect mTempRect = new Rect();

	public void draw(Context context, Canvas canvas, int offsetX, int offsetY, Paint paint) {
		float textSizeSaved = paint.getTextSize();
		int colorSaved = paint.getColor();
		float strokeWidthSaved = paint.getStrokeWidth();
		Paint.Style styleSaved = paint.getStyle();

		// The text size is scaled by the display's scaledDensity.
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// For text size 14 and a scaledDensity of 2, the font is 28 px.
		final float fontSize = mTextSize * displayMetrics.scaledDensity;
		paint.setTextSize(fontSize);
		paint.setColor(mColor);
		paint.setStrokeWidth(mStrokeWidth);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		// The drawn position is kept so drag deltas apply from where the text was last shown.
		mLastX = mX;
		mLastY = mY;

		final float ascent = paint.ascent();
		final float descent = paint.descent();
		// Ascent is negative, so an ascent of -22 and a descent of 6 give 28.
		final float lineHeight = -ascent + descent;

		// Draw each line of text below the previous one
		String paragraphs[] = mText.split("\n");
		float currentWidth;
		float maxWidth = 0f;
		float heightOffset = 0f;
		for (String paragraph : paragraphs) {
			currentWidth = paint.measureText(paragraph);
			maxWidth = Math.max(currentWidth, maxWidth);

			// Line n has its baseline at mY plus n line heights: with a line height of 30, the
			// third line sits at mY + 60.
			canvas.drawText(paragraph, mX + offsetX, mY + offsetY + heightOffset, paint);

			// After the loop this equals lines times line height, which becomes the outline's
			// bottom edge.
			heightOffset += lineHeight;
		}

		if (isStarted() && !mText.isEmpty() && DASH_PAINT != null) {
			getDrawRect(mTempRect, maxWidth, lineHeight, heightOffset);
			canvas.drawRect(mTempRect.left + offsetX, mTempRect.top + offsetY, mTempRect.right + offsetX, mTempRect.bottom + offsetY, DASH_PAINT);
		}

		paint.setTextSize(textSizeSaved);
		paint.setColor(colorSaved);
		paint.setStrokeWidth(strokeWidthSaved);
		paint.setStyle(styleSaved);
	}

	protected void getDrawRect(Rect rect, float maxWidth, float lineHeight, float heightOffset) {
		// The rect spans maxWidth around mX, padded by lineHeight on each side: mX 100, maxWidth
		// 80 and lineHeight 30 give left 30 and right 170. The hit tests reuse this rect.
		rect.set((int) (mX - (maxWidth / 2) - lineHeight), (int) (mY - mTextSize - lineHeight), (int) (mX + (maxWidth / 2) + lineHeight), (int) (mY + heightOffset));
	}

	/**
	 * A chosen width of 5 is stored as 3.
	 */
	@Override
	public void setStrokeWidth(float strokeWidth) {
		// Text is drawn with a stroke 2px thinner than the chosen width.
		super.setStrokeWidth(strokeWidth - 2);
	}

	@Override
	public void onTouchDown(Context context, float x, float y) {
		// Store the touch positions so we can calculate the
		// difference between touches and apply
		// that to mX and mY (which are at the last text pos)
		mLastTouchX = x;
		// Touch down neither starts drawing nor calls super, so a touch alone notifies no
		// listener.
		mLastTouchY = y;
	}

	@Override
	public void onTouchMove(Context context, float x, float y) {
		if (mLastTouchX > -1) {
			float dx = x - mLastTouchX;
			float dy = y - mLastTouchY;
			mLastTouchX = x;
			mLastTouchY = y;

			// Text last drawn at (100,200) and a finger moving from (50,50) to (60,45) give a new
			// position of (110,195).
			mX = mLastX + dx;
			mY = mLastY + dy;

			// Super gets the text position, not the finger position, and only notifies an update.
			super.onTouchMove(context, mX, mY);
		}
	}

	@Override
	public void onTouchUp(Context context, float x, float y) {
		// The drag ends, so moves are ignored until the next touch down.
		mLastTouchX = -1;
		mLastTouchY = -1;

		// Once the text is placed, a tap only ends a drag
		if (isStarted()) {
			return;
		}

		// Otherwise ask for the text to place at the tapped point
		showDialog(context, x, y);
	}

	public void onLongPress(Context context, float x, float y) {
		super.onLongPress(context, x, y);

		// Before any outline has been drawn, mTempRect is empty and contains nothing, so this does
		// not open the dialog.
		if (mTempRect.contains((int) x, (int) y)) {
			showDialog(context, x, y);
		}
	}

	public void onDoubleTap(Context context, float x, float y) {
		super.onDoubleTap(context, x, y);

		if (mTempRect.contains((int) x, (int) y)) {
			showDialog(context, x, y);
		}
	}

	private void showDialog(final Context context, final float x, final float y) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_input_text, null);
		builder.setView(view);

		final TextView editText = (TextView) view.findViewById(R.id.input);
		editText.setText(mText);

		builder.setNegativeButton(android.R.string.cancel, null);
		// The null listener only adds the button; the real handler is attached after show, which
		// stops a tap from closing the dialog when the text is rejected.
		builder.setPositiveButton(android.R.string.ok, null);

		final AlertDialog dialog = builder.create();
		// The soft keyboard opens with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

		Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = editText.getText().toString();
				// Blank text, or text of 256 or more characters, is rejected and the dialog stays
				// open.
				if (!text.trim().isEmpty() && text.length() < 256) {
					mText = text;

					// The first accepted text is placed at the tapped point and starts drawing;
					// later edits keep the current position.
					if (!DrawingActionText.this.isStarted()) {
						mX = x;
						mY = y;
						startDrawing();
					} else {
						updateDrawing();
					}

					dialog.dismiss();
				}
			}
		});
	}

	public void commitDrawing() {
		// Committing only notifies the listener of an update; the action stays started.
		notifyUpdated();
	}

	@Override
	public boolean requiresManualCommit() {
		return true;
	}

	@Override
	public void reset() {
	}
}
