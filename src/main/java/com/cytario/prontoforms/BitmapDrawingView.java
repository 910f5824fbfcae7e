/*
 * Shows a background bitmap scaled to fit and centred, and lets the user draw DrawingAction
 * objects over it with one finger while two fingers pinch-zoom or pan. One matrix, mDrawMatrix,
 * holds zoom and pan, and its inverse mMatrixTmp maps screen touches back into bitmap pixels after
 * the centring offset left/top is removed. Touches go to the current action until commit pushes it
 * onto the undo stack; undo and redo move actions between two stacks, and every committed action
 * is redrawn on each onDraw. setBitmap, onLayout and reset all lead to updateDimensions, which
 * recomputes the fit and discards any zoom and pan.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Stack;

/**
 * View that draws actions over a background bitmap, with zoom and pan support
 */
public class BitmapDrawingView extends View {

    private Bitmap bitmap;
    private Paint paint;
    /**
     * When true, single-finger touches are not passed to the action, but zoom and pan still work.
     */
    private boolean readOnly;
    /**
     * The action being drawn now; it is painted after the committed ones and joins the undo stack
     * only on commit.
     */
    private DrawingAction action;
    /**
     * Set after the first layout; until then setBitmap cannot fit the bitmap and leaves that to
     * onLayout.
     */
    private boolean measured;
    /**
     * View-pixel offset of the fitted bitmap's top-left corner, used to centre it and subtracted
     * from touch coordinates before inverse mapping.
     */
    private int left, top;

    /**
     * Committed actions; iteration runs from the bottom of the stack, so older actions are painted
     * first.
     */
    private Stack<DrawingAction> mUndoStack;

    /**
     * Actions removed by undo; emptied whenever a new action is committed or the view is reset.
     */
    private Stack<DrawingAction> mRedoStack;

    private final Paint backgroundPaint = new Paint();

    /**
     * Fit-to-view scale, capped at 1 so small bitmaps are not enlarged; it is the zoom floor for
     * pinching and the base for the pan limits.
     */
    private float mMinZoom = 1f;

    /**
     * Upper zoom bound; a pinch step that would pass it is ignored rather than clamped.
     */
    private static float MAX_ZOOM = 3f;

    /**
     * mGestureInProcess is set once a second finger lands and cleared only on ACTION_UP, so a
     * finger left down after a pinch does not start drawing; mZoomInProcess stops panning once
     * scaling has begun within that gesture.
     */
    private boolean mGestureInProcess;
    private boolean mZoomInProcess;

    /**
     * Scratch buffer for Matrix.getValues, shared by the bounds check, the scale listener and
     * onDraw.
     */
    private float[] mValues = new float[9];

    /**
     * Scratch point reused to map touch coordinates into bitmap space.
     */
    private float[] touchPointTmp = new float[2];

    private ScaleGestureDetector mScaleDetector;

    private final GestureDetectorCompat mScrollDetector;
    private final GestureDetectorCompat mTouchDetector;

    /**
     * mDrawMatrix only ever holds equal X/Y scale plus translation; mMatrixTmp must be recomputed
     * as its inverse after every change, or touches map to stale positions.
     */
    private Matrix mDrawMatrix;
    private Matrix mMatrixTmp;

    private DrawingListener mDrawingListener;


    /**
     * Clamps pan so the bitmap's top-left never moves right or down past its fitted position, and
     * the image can scroll by at most the extra size gained from zooming beyond mMinZoom. Example:
     * bitmap 1000 px wide, mMinZoom 0.5, scale 1.5: the extra is (1.5 - 0.5) * 1000 = 1000, so
     * translate X is kept within [-1000, 0]. Requires a non-null bitmap.
     */
    private void fixDrawingMatrixBounds() {
        mDrawMatrix.getValues(mValues);
        if (mValues[Matrix.MTRANS_X] > 0) {
            mValues[Matrix.MTRANS_X] = 0;
        } else if (mValues[Matrix.MTRANS_X] < -((mValues[Matrix.MSCALE_X] - mMinZoom) * bitmap.getWidth())) {
            mValues[Matrix.MTRANS_X] = -((mValues[Matrix.MSCALE_X] - mMinZoom) * bitmap.getWidth());
        }
        if (mValues[Matrix.MTRANS_Y] > 0) {
            mValues[Matrix.MTRANS_Y] = 0;
        } else if (mValues[Matrix.MTRANS_Y] < -((mValues[Matrix.MSCALE_Y] - mMinZoom) * (bitmap.getHeight()))) {
            mValues[Matrix.MTRANS_Y] = -((mValues[Matrix.MSCALE_Y] - mMinZoom) * (bitmap.getHeight()));
        }
        mDrawMatrix.setValues(mValues);
    }

    /**
     * Constructor
     *
     * @param context
     */
    public BitmapDrawingView(Context context) {
        super(context);
        backgroundPaint.setColor(context.getResources().getColor(R.color.canvas_background));
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Both stacks and detectors are created once here; the detectors' listeners edit
        // mDrawMatrix and are fed events from onTouchEvent.
        mUndoStack = new Stack<DrawingAction>();
        mRedoStack = new Stack<DrawingAction>();
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mDrawMatrix = new Matrix();
        mMatrixTmp = new Matrix();
        mScrollDetector = new GestureDetectorCompat(getContext(), new ScrollListener());
        mTouchDetector = new GestureDetectorCompat(getContext(), new TouchListener());
    }

    private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distance as previous minus current position, so it is
            // negated to move the image with the fingers.
            mDrawMatrix.postTranslate(-distanceX, -distanceY);
            fixDrawingMatrixBounds();
            mDrawMatrix.invert(mMatrixTmp);
            invalidate();
            return true;
        }
    }

    /**
     * Zooms around the pinch focus point and also pans by how far the focus moved since the
     * previous step, so a moving pinch drags the image too.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mLastFocusX;
        private float mLastFocusY;
        private Matrix mTransformationMatrix = new Matrix();

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mLastFocusX = detector.getFocusX();
            mLastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A factor of exactly 1 changes nothing, so it neither marks a zoom as started nor
            // redraws.
            if (detector.getScaleFactor() != 1.0f) {
                mZoomInProcess = true;
                mTransformationMatrix.reset();
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                float scaleFactor = detector.getScaleFactor();

                mDrawMatrix.getValues(mValues);
                float currentZoom = mValues[Matrix.MSCALE_X];
                // Zoom is read from MSCALE_X alone because X and Y scales are always equal here;
                // at the floor, shrinking further is skipped.
                if (currentZoom == mMinZoom && scaleFactor < 1f) {
                    return true;
                }

                float newZoom = currentZoom * scaleFactor;
                // Below the floor, setScale replaces the whole matrix, which snaps back to the fit
                // scale and also drops any pan. Above MAX_ZOOM the matrix is left unchanged,
                // though the focus point is still recorded below.
                if (newZoom < mMinZoom) {
                    mDrawMatrix.setScale(mMinZoom, mMinZoom);
                } else if (newZoom <= MAX_ZOOM) {
                    float focusShiftX = focusX - mLastFocusX;
                    float focusShiftY = focusY - mLastFocusY;
                    // The focus is taken relative to left/top, matching onDraw, which applies the
                    // matrix after translating by that offset. Steps: move the focus to the
                    // origin, scale, add the focus movement, move back. Example: factor 2 with a
                    // still focus at (100, 100) keeps that point fixed and doubles distances from
                    // it.
                    mTransformationMatrix.postTranslate(-(focusX - left), -(focusY - top));
                    mTransformationMatrix.postScale(scaleFactor , scaleFactor );
                    mTransformationMatrix.postTranslate(focusShiftX, focusShiftY);
                    mTransformationMatrix.postTranslate(focusX - left, focusY - top);
                    mDrawMatrix.postConcat(mTransformationMatrix);
                    fixDrawingMatrixBounds();
                }
                mDrawMatrix.invert(mMatrixTmp);
                mLastFocusX = focusX;
                mLastFocusY = focusY;
                invalidate();
            }
            return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refits on any size change and on the first layout; this also discards zoom and pan.
        if (changed || !measured) {
            updateDimensions(right - left, bottom - top);
        }
        measured = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.save();
        // Fills the whole view first, so areas not covered by the bitmap show the background
        // colour.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        if (bitmap != null) {
            mDrawMatrix.getValues(mValues);
            // Position and scale canvas
            canvas.translate(left, top);
            // Applies the same transform that touch mapping inverts: centring offset, then matrix
            // translation, then scale. Only these entries are read, which relies on the matrix
            // never holding rotation or skew.
            canvas.translate(mValues[Matrix.MTRANS_X], mValues[Matrix.MTRANS_Y]);
            canvas.scale(mValues[Matrix.MSCALE_X],mValues[Matrix.MSCALE_Y]);

            canvas.drawBitmap(bitmap, 0, 0, null);
            // Clipping after the bitmap is drawn keeps actions from painting outside it.
            canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Actions draw in bitmap pixels with zero offsets, since the canvas already carries
            // the zoom and pan.
            onDrawActions(canvas, 0, 0);
        }
        canvas.restore();
    }

    /**
     * Draws committed actions oldest first, then the in-progress action on top. It serves both the
     * screen and getDrawingBitmap. The loop variable hides the field only inside the loop; the
     * later check uses the field.
     */
    protected void onDrawActions(Canvas canvas, int offsetX, int offsetY) {
        for (DrawingAction action : mUndoStack) {
            action.draw(getContext(), canvas, offsetX, offsetY, paint);
        }
        // draw current action
        if (action != null) {
            action.draw(getContext(), canvas, offsetX, offsetY, paint);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // With no bitmap the touch is not consumed.
        if (bitmap == null) {
            return false;
        }

        if (event.getPointerCount() >= 2) {
            // The first multi-finger event resets the half-drawn action so a pinch does not leave
            // a partial stroke behind.
            if (!mGestureInProcess) {
                mGestureInProcess = true;
                if (action != null) {
                    action.reset();
                }
            }
            mScaleDetector.onTouchEvent(event);
            if (!mZoomInProcess) {
                mScrollDetector.onTouchEvent(event);
            }
            return false;
        } else {
            // Leftover single-finger events after a pinch are ignored until the last finger lifts.
            if (mGestureInProcess) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mGestureInProcess = false;
                    mZoomInProcess = false;
                }
                return false;
            } else if (!readOnly && action != null) {

                mTouchDetector.onTouchEvent(event);

                // Example: mMinZoom 0.5, left 40, no pan; a touch at x 140 becomes (140 - 40) /
                // 0.5 = 200 in bitmap pixels.
                touchPointTmp[0] = event.getX() - left;
                touchPointTmp[1] = event.getY() - top;

                mMatrixTmp.mapPoints(touchPointTmp);
                float x = touchPointTmp[0];
                float y = touchPointTmp[1];

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A stroke can only start inside the bitmap; after that, moves and the
                        // lift are forwarded even outside it, as long as the action reports itself
                        // started.
                        if (x >= 0 && x <= bitmap.getWidth() && y >= 0 && y <= bitmap.getHeight()) {
                            action.onTouchDown(getContext(), x, y);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (action.isStarted()) {
                            action.onTouchMove(getContext(), x, y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A text action also gets the lift when not started, as long as it lands
                        // inside the bitmap.
                        if (action.isStarted() || ((action instanceof DrawingActionText) && isPointInsideBitmap(bitmap, x, y))) {
                            action.onTouchUp(getContext(), x, y);
                        }
                        //check if we touched outside an edit text box, disable it if so
                        if (action.isStarted() && (action instanceof DrawingActionText) && !isPointInsideBitmap(bitmap, x, y)) {
                            action.stopDrawing();
                        }

                        break;
                }
                invalidate();
            }
        }
        return true;
    }

    /**
     * Both edges are inclusive, so x equal to the width counts as inside.
     */
    public static boolean isPointInsideBitmap(Bitmap bitmap, float x, float y) {
        return x >= 0 && x <= bitmap.getWidth() && y >= 0 && y <= bitmap.getHeight();
    }

    /**
     * Reset all actions on current view
     */
    public final void reset() {
        // Clears both stacks but keeps the current action, then refits, which also resets zoom and
        // pan.
        mUndoStack.clear();
        mRedoStack.clear();
        if (mDrawingListener != null) {
            mDrawingListener.onUndoStackChanged();
        }
        updateDimensions(getWidth(), getHeight());
    }

    /**
     * Undo the previous action
     */
    public final void undo() {
        // The listener is told even when there was nothing to undo.
        if (mUndoStack.size() > 0) {
            mRedoStack.push(mUndoStack.pop());
            invalidate();
        }
        if (mDrawingListener != null) {
            mDrawingListener.onUndoStackChanged();
        }
    }

    /**
     * Redo the previous action
     */
    public final void redo() {
        if (mRedoStack.size() > 0) {
            mUndoStack.push(mRedoStack.pop());
            invalidate();
        }
        if (mDrawingListener != null) {
            mDrawingListener.onUndoStackChanged();
        }
    }

    /**
     * @return the background bitmap
     */
    public final Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @param bitmap the bitmap to set as background for drawing
     */
    public final void setBitmap(Bitmap bitmap) {
        // Before the first layout the view size is unknown, so fitting is left to onLayout.
        this.bitmap = bitmap;
        if (isMeasured()) {
            updateDimensions(getWidth(), getHeight());
        }
    }

    public Stack<DrawingAction> getUndoStack() {
        return mUndoStack;
    }

    /**
     * The view keeps the given stack object itself; no listener call or redraw follows, so callers
     * must invalidate if needed. setRedoStack behaves the same.
     */
    public void setUndoStack(Stack<DrawingAction> mUndoStack) {
        this.mUndoStack = mUndoStack;
    }

    public Stack<DrawingAction> getRedoStack() {
        return mRedoStack;
    }

    public void setRedoStack(Stack<DrawingAction> mRedoStack) {
        this.mRedoStack = mRedoStack;
    }

    /**
     * @return the background bitmap with drawn actions
     */
    public Bitmap getDrawingBitmap() {
        // Draws into a mutable ARGB_8888 copy so the background bitmap stays untouched; actions
        // are rendered at bitmap resolution, ignoring the current zoom and pan.
        Bitmap 	b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(b);
        onDrawActions(c, 0, 0); // will render actions in 0,0 without action offset
        return b;
    }

    /**
     * @param readOnly the readOnly to set
     */
    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * @return the currentAction
     */
    public final DrawingAction getDrawingAction() {
        return action;
    }

    /**
     * Sets a new current action given by the code
     *
     * @param actionCode
     */
    public final void setDrawingAction(int actionCode) {
        // updateActionPaint reads the paint field, so setPaint must be called before this.
        this.action = DrawingActionFactory.makeDrawingAction(actionCode);
        updateActionPaint(); // create action needs to be updated with last used params
        if (mDrawingListener != null) {
            mDrawingListener.onNewDrawingAction(action);
        }
        //if the new action is text action, we can "start typing now" by creating the edittext in the viewport
        if (action instanceof DrawingActionText && getBitmap() != null) {
            // Sends a lift at the bitmap centre, in bitmap pixels, so a text box opens straight
            // away. Example: an 800x600 bitmap gives (400, 300).
            action.onTouchUp(getContext(), getBitmap().getWidth() / 2, getBitmap().getHeight() / 2);
        }
    }

    /**
     * @return the measured
     */
    public final boolean isMeasured() {
        return measured;
    }

    /**
     * Counts only committed actions; undoing all of them makes this false again.
     */
    public final boolean isModified() {
        return !mUndoStack.isEmpty();
    }

    /**
     * Update dimensions if we measure the view. This is important as we want to draw the actions in canvas from
     * an offset so we render the bitmap in a centered mode
     */
    private void updateDimensions(int wantedWidth, int wantedHeight) {
        // Without a bitmap nothing is fitted; setBitmap calls this again once one is set and the
        // view is measured.
        if(bitmap == null){
            return;
        }

        float widthScale = (float) wantedWidth / bitmap.getWidth();
        float heightScale = (float) wantedHeight / bitmap.getHeight();
        // The smaller ratio makes the whole bitmap visible. Example: view 1080x1920, bitmap
        // 2000x1000: ratios 0.54 and 1.92, so zoom is 0.54, the bitmap shows as 1080x540, left is
        // 0 and top is (1920 - 540) / 2 = 690.
        mMinZoom = Math.min(widthScale, heightScale);
        if (mMinZoom > 1f) {
            mMinZoom = 1f;
        }

        // Centralize of image drawing
        mDrawMatrix.setScale(mMinZoom, mMinZoom);
        mDrawMatrix.invert(mMatrixTmp);

        left = (int) ((wantedWidth - bitmap.getWidth() * mMinZoom) / 2);
        top = (int) ((wantedHeight - bitmap.getHeight() * mMinZoom) / 2);

        invalidate();
    }

    public void commit() {
        // The field is not cleared, so the pushed action also stays current. Any commit empties
        // redo, so redo history is lost once something new is committed.
        mUndoStack.push(action);
        mRedoStack.clear();
        if (mDrawingListener != null) {
            mDrawingListener.onUndoStackChanged();
        }
        invalidate();
    }

    /**
     * onUndoStackChanged follows reset, undo, redo and commit; onNewDrawingAction follows
     * setDrawingAction and setAction.
     */
    public static interface DrawingListener {
        public void onUndoStackChanged();
        public void onNewDrawingAction(DrawingAction action);
    }

    public void setDrawingListener(DrawingListener drawingListener) {
        this.mDrawingListener = drawingListener;
    }

    /**
     * Unlike setDrawingAction, this neither copies the paint settings nor opens a text box.
     */
    public void setAction(DrawingAction action) {
        this.action = action;
        if (mDrawingListener != null) {
            mDrawingListener.onNewDrawingAction(this.action);
        }
    }

    public DrawingAction getAction() {
        return action;
    }

    /**
     * The same paint is passed to every action's draw, and its colour, stroke width and text size
     * are copied into the current action.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
        if (action != null) {
            updateActionPaint(); //update the current action with latest paint
        }
    }

    protected void updateActionPaint(){
        action.setColor(paint.getColor()); //update the current action color
        action.setStrokeWidth(paint.getStrokeWidth());
        // The text size is truncated to an int.
        action.setTextSize((int) paint.getTextSize());
    }

    public boolean canUndo() {
        return !mUndoStack.isEmpty();
    }

    public boolean canRedo() {
        return !mRedoStack.isEmpty();
    }

    private class TouchListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onDown(MotionEvent event) {
            return true;
        }

        public void onLongPress(MotionEvent e) {
            // Fires if action is selected and user make a long touch
            if (BitmapDrawingView.this.action != null) {
                // Long press and double tap map the point exactly as onTouchEvent does, so actions
                // always receive bitmap-space coordinates.
                touchPointTmp[0] = e.getX() - left;
                touchPointTmp[1] = e.getY() - top;

                mMatrixTmp.mapPoints(touchPointTmp);
                float x = touchPointTmp[0];
                float y = touchPointTmp[1];
                BitmapDrawingView.this.action.onLongPress(getContext(), x, y);
            }
        }

        public boolean onDoubleTap(MotionEvent event) {
            if (BitmapDrawingView.this.action != null) {
                touchPointTmp[0] = event.getX() - left;
                touchPointTmp[1] = event.getY() - top;

                mMatrixTmp.mapPoints(touchPointTmp);
                float x = touchPointTmp[0];
                float y = touchPointTmp[1];
                BitmapDrawingView.this.action.onDoubleTap(getContext(), x, y);
            }
            return true;
        }
    }
}
