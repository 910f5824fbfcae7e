/*
 * Collects a handwritten signature on a blank white canvas and returns it to the caller as a
 * scaled image, either written to a path from the intent or as PNG bytes put back on the intent.
 * Once the drawing view is laid out, a loader creates a white bitmap at the view's measured size,
 * and the view draws strokes onto it through drawing actions that call back into this activity.
 * When a stroke ends it is committed and a new action of the same type begins. Undo and redo
 * stacks and the current action are saved and restored across recreation. For forms held in
 * memory, the screen is kept secure and a form timeout runs only while the activity is paused.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.cytario.forms.manage.EncryptionManager;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Stack;

import org.slf4j.event.Level;

public class SignatureActivity extends PasscodeProtectedActivity
implements
	LoaderManager.LoaderCallbacks<Bitmap>,
	BitmapDrawingView.DrawingListener,
	DrawingAction.DrawingActionListener {
	
	/**
	 * Passed as both the width and the height bound to ImageUtil.scale when saving.
	 */
	static public final int MAX_LONG_EDGE = 480;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		if ( getIntent().getBooleanExtra( "prontoforms.intent.extra.FORM_IN_MEMORY", false ) ) {
			// FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view
			// while a form is held only in memory.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
		}

		setContentView(R.layout.activity_canvas);
		setSupportActionBar( (Toolbar) findViewById( R.id.toolbar ) );
        // The result defaults to cancelled with the launching intent; only a successful saveImage
        // replaces it with RESULT_OK.
        setResult( RESULT_CANCELED, getIntent() );
		
		View view = findViewById(R.id.container_menu_sketchpad);
		view.setVisibility(View.GONE);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
	    paint.setDither(true);
	    paint.setColor(0xFF2E2E2E);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeJoin(Paint.Join.ROUND);
	    paint.setStrokeCap(Paint.Cap.ROUND);
	    paint.setStrokeWidth(6);
		
        bitmapView = new BitmapDrawingView(this);
        bitmapView.setPaint( paint );
        bitmapView.setDrawingListener( this );

        LogUtils.log( SignatureActivity.class, Level.INFO,  "onCreate(): register bitmapView global layout listener" );
        // The loader needs the view's measured size, which is 0 before layout, and
        // Bitmap.createBitmap throws on a zero width or height, so loading is deferred until the
        // first layout pass.
        bitmapView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes this run once; later layouts would
                        // otherwise call initLoader again.
                        bitmapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        LogUtils.log(SignatureActivity.class, Level.INFO, "bitmapView.onGlobalLayout()" );
                        getSupportLoaderManager().initLoader(0, null, SignatureActivity.this);
                    }
                });

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.canvas);
        viewGroup.addView(bitmapView);
		
		bitmapView.setDrawingAction(0);
		
	}
	
	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
		LogUtils.log( SignatureActivity.class, Level.INFO,  "onCreateLoader()" );

        // Captures the size at creation time, so the canvas keeps the size of the first layout.
        return new BlankBitmapLoader(this, bitmapView.getMeasuredWidth(), bitmapView.getMeasuredHeight());
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
		LogUtils.log( SignatureActivity.class, Level.INFO,  "onLoadFinished()" );

        // Hands the blank white canvas to the view; until this runs, the view has no bitmap to
        // draw on.
        bitmapView.setBitmap(bitmap);
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {
        LogUtils.log( SignatureActivity.class, Level.INFO,  "onLoaderReset()" );
	}
	
	@Override
	public void onResume() {
		if ( getIntent().getBooleanExtra( "prontoforms.intent.extra.FORM_IN_MEMORY", false ) ) {
			// The in-memory form timeout is stopped while this screen is visible and restarted in
			// onPause.
			FormTimeoutHelper.getInstance().stop();
		}
		
		super.onResume();

        final DrawingAction drawingAction = bitmapView.getAction();
        if (drawingAction != null) {
            // Reattaches the activity to an in-progress action, including one restored from saved
            // state, so stroke updates reach onDrawingUpdated and onDrawingEnded.
            drawingAction.setDrawingActionListener(this);
        }
	}
	
	@Override
	public void onPause() {
		if ( getIntent().getBooleanExtra( "prontoforms.intent.extra.FORM_IN_MEMORY", false ) ) {
			// Uses the timeout extra, or 0 if it is absent.
			FormTimeoutHelper.getInstance().start(this,
					getIntent().getIntExtra(
							"prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", 0));
		}

        final DrawingAction drawingAction = bitmapView.getAction();
        if (drawingAction != null) {
            // Detached while paused so the action does not call back into a paused activity;
            // onResume attaches it again.
            drawingAction.setDrawingActionListener(null);
        }

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtils.log( SignatureActivity.class, Level.INFO,  "onSaveInstanceState()" );
        // The stacks and the action are stored as Serializable, so their contents must be
        // serializable for state saving to succeed.
        outState.putSerializable(STATE_UNDO_STACK, bitmapView.getUndoStack());
        outState.putSerializable(STATE_REDO_STACK, bitmapView.getRedoStack());
        outState.putSerializable(STATE_ACTION, bitmapView.getAction());

        super.onSaveInstanceState(outState);
	}

    @SuppressWarnings("unchecked")
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        LogUtils.log( SignatureActivity.class, Level.INFO,  "onRestoreInstanceState()" );

        // The saved stacks are read back as Lists and copied into fresh Stack objects before they
        // are handed to the view.
        final Stack undoStack = new Stack();
        undoStack.addAll((List) savedInstanceState
                .getSerializable(STATE_UNDO_STACK));
        bitmapView.setUndoStack(undoStack);

        final Stack redoStack = new Stack();
        redoStack.addAll((List) savedInstanceState
                .getSerializable(STATE_REDO_STACK));
        bitmapView.setRedoStack(redoStack);

        // This runs after onCreate, so bitmapView already exists when the restored action is set
        // on it.
        final DrawingAction drawingAction = (DrawingAction) savedInstanceState.getSerializable(STATE_ACTION);
        bitmapView.setAction(drawingAction);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.signature, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch (item.getItemId()) {
    		case android.R.id.home:
    			// Up navigation asks for confirmation only when there are strokes to lose.
    			if (bitmapView.isModified()) {
                    DiscardDialog.newInstance(R.string.ImageDiscardMessage).show(getSupportFragmentManager(), "discardDialog");
                } else {
    				finish();
    			}
    			return true;
    		case R.id.imageSave:
    			// An unmodified canvas is never saved; a dialog with the blank-save message is
    			// shown instead.
    			if (bitmapView.isModified()) {
    			    saveImage();
    			} else {
                    DiscardDialog.newInstance(R.string.ImageBlankSaveMessage).show(getSupportFragmentManager(), "h");
    			}
    			return true;
    		case R.id.imageClear:
    			bitmapView.reset();
    			Toast.makeText(getBaseContext(), getString(R.string.ImageClearSuccessMessage), Toast.LENGTH_SHORT).show();
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted only when the canvas is modified; otherwise it falls through to the
		// default handling, which finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (bitmapView.isModified()) {
				DiscardDialog.newInstance(R.string.ImageDiscardMessage).show(getSupportFragmentManager(), "discardDialog");
				return true;
			}
		}		
		return super.onKeyDown(keyCode, event);
	}

	public static final String EXTRA_FILEPATH = "prontoforms.intent.extra.FILEPATH";
    public static final String EXTRA_BYTES = "prontoforms.intent.extra.BYTES";
    private static final String STATE_UNDO_STACK = "prontoforms.undo_stack";
    private static final String STATE_REDO_STACK = "prontoforms.redo_stack";
    private static final String STATE_ACTION = "prontoforms.action";
	
	private void saveImage() {
		
		try {
			// The drawing is scaled first, so both output paths store the scaled copy, which is
			// recycled once it has been written.
			final Bitmap scaledBitmap = ImageUtil.scale(bitmapView.getDrawingBitmap(), SignatureActivity.MAX_LONG_EDGE, SignatureActivity.MAX_LONG_EDGE);
			
			final String filePath = getIntent().getStringExtra( EXTRA_FILEPATH );
			
	        if ( filePath != null ) {
	        	EncryptionManager.getInstance().compressBitmap(scaledBitmap, filePath, 50 );
	        } else {
	    		final ByteArrayOutputStream out = new ByteArrayOutputStream();
	    		// PNG is lossless, so the quality argument 0 does not reduce image quality.
	    		scaledBitmap.compress( Bitmap.CompressFormat.PNG, 0, out );
	    		final byte[] bytes = out.toByteArray();
	    		
	    		// The bytes are put on the activity's own intent, which setResult then returns to
	    		// the caller.
	    		getIntent().putExtra( EXTRA_BYTES, bytes );
	        }
	        scaledBitmap.recycle();
	        
        	setResult( RESULT_OK, getIntent() );
        	
	        Toast.makeText(getBaseContext(), getString(R.string.ImageSaveSuccessMessage), Toast.LENGTH_SHORT).show();
	    } catch (Exception e) {
	        Log.e(Constants.TAG, "Failed to save image.", e);
            LogUtils.log( SignatureActivity.class, Level.INFO,  "Failed to save Signature Image", e );

            Toast.makeText(getBaseContext(), getString(R.string.ImageSaveFailureMessage), Toast.LENGTH_SHORT).show();
	    }
		// Runs on success and on failure; after a failure the result is still the RESULT_CANCELED
		// set in onCreate.
		finish();
	}
		
	private BitmapDrawingView bitmapView;

    // DrawingListener and DrawingActionListener callbacks
    @Override
    public void onNewDrawingAction(DrawingAction action) {
        // Each new action gets the activity as its listener so its stroke events arrive here.
        action.setDrawingActionListener(this);
    }

    @Override
    public void onDrawingStarted() {
    }

    @Override
    public void onDrawingUpdated() {
        // Redraws the view so the partial stroke appears while it is being drawn.
        bitmapView.invalidate();
    }

    @Override
    public void onDrawingEnded() {
        // The finished action is detached before the commit so it sends no further callbacks, and
        // then a new action of the same type is started through its factory id.
        bitmapView.getAction().setDrawingActionListener(null);
        bitmapView.commit();
        bitmapView.setDrawingAction(DrawingActionFactory.getActionId(bitmapView.getAction()));
    }

    @Override
    public void onUndoStackChanged() {
    }

    /**
     * Builds the blank canvas off the main thread at the size captured in the constructor.
     */
    private static class BlankBitmapLoader extends AbstractAsyncTaskLoader<Bitmap> {

        private int mHeight;
        private int mWidth;

        public BlankBitmapLoader(Context context, int width, int height) {
            super(context);

            mWidth = width;
            mHeight = height;

            LogUtils.log(SignatureActivity.class, Level.INFO, "BlankBitmapLoader(): width: " + mWidth + "; height: " + mHeight );
        }

        @Override
        public Bitmap loadInBackground() {
            LogUtils.log( SignatureActivity.class, Level.INFO, "loadInBackground()");

            // RGB_565 has no alpha and uses 2 bytes per pixel, so a 1080 x 1500 canvas takes
            // 3,240,000 bytes.
            Bitmap bitmap = Bitmap.createBitmap( mWidth, mHeight, Bitmap.Config.RGB_565 );
            LogUtils.log( SignatureActivity.class, Level.INFO, "loadInBackground(): bitmap created" );

            Canvas canvas = new Canvas(bitmap);
            // A new bitmap starts as all zero pixels, which is black in RGB_565, so it is painted
            // white to give a white background.
            canvas.drawColor(Color.WHITE);

            return bitmap;
        }
    }
}
