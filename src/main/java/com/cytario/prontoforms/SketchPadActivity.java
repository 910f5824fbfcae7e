/*
 * Lets the user draw shapes and text over an image file and save the result back to the same path.
 * onCreate sets up one shared Paint and a BitmapDrawingView, and only after the view's first
 * layout does it start a loader that reads the bitmap at the view's measured size. The view
 * reports each new DrawingAction through onNewDrawingAction. The activity then listens to that
 * action's start, update and end callbacks to redraw, show or hide the text-size bar and commit
 * strokes, and it refreshes the undo/redo menu when the view's undo stack changes. Drawing
 * settings come from UserSettings, and the undo/redo stacks, the current action and the seek bar's
 * visibility are kept in the saved-state bundle.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.prontoforms.content.BitmapLoader;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.List;
import java.util.Stack;

import org.slf4j.event.Level;

public class SketchPadActivity extends PasscodeProtectedActivity implements LoaderManager.LoaderCallbacks<Bitmap>, View.OnClickListener,
                                                                            BitmapDrawingView.DrawingListener, DrawingAction.DrawingActionListener {
    private static final int DEFAULT_TEXT_SIZE = 30;
    /**
     * Intent extra key for the Coordinates given to newInstance; saveImage reads them back and
     * passes them along with the image.
     */
    private static final String EXTRA_COORDINATES = "prontoforms.intent.extra.FILEPATH";
    private static final String EXTRA_FILEPATH = "EXTRA_FILEPATH";

    /**
     * Saved-state keys: the stacks and the action are stored with putSerializable, so their
     * contents must be serializable.
     */
    private static final String STATE_UNDO_STACK = "prontoforms.undo_stack";
    private static final String STATE_REDO_STACK = "prontoforms.redo_stack";
    private static final String STATE_ACTION = "prontoforms.action";
    private static final String STATE_SEEKBAR_VISIBILITY = "prontoforms.seekbar_visibility";

    /**
     * One Paint is shared with bitmapView; updatePaintPreferences changes it in place and sets it
     * on the view again.
     */
    private Paint paint;

    private BitmapDrawingView bitmapView;
    private String bitmapPath;
    /**
     * The latest action reported by the view through onNewDrawingAction; it is null until the view
     * reports one, which onClick and onPrepareOptionsMenu check for.
     */
    private DrawingAction action;

    private View mBtnFontSize;
    private ViewGroup mContainerTextSize, mContainerToolbar;
    private TextView mTvFontSize;

    /**
     * The path is both the image that is loaded and the file that saveImage overwrites.
     */
    public static Intent newInstance(Context context, String path, Coordinates coordinates) {
        Intent intent = new Intent(context, SketchPadActivity.class);
        intent.putExtra(EXTRA_FILEPATH, path);
        intent.putExtra(EXTRA_COORDINATES, coordinates);
        return intent;
    }

    /**
     * Callers read the path from the result intent; setResult hands back the launching intent, so
     * this is the path given to newInstance.
     */
    public static String getFilepathExtra(Intent data) {
        return data.getStringExtra(EXTRA_FILEPATH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canvas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Starts with a cancelled result that carries the original intent, so leaving without
        // saving reports RESULT_CANCELED; a successful saveImage replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, getIntent());

        // create the paint describing how to draw on the canvas
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);

        bitmapPath = getFilepathExtra(getIntent());

        // Load the bitmap
        bitmapView = new BitmapDrawingView(this);
        bitmapView.setPaint(paint);
        bitmapView.setDrawingListener(this);
        // Loading waits for layout because onCreateLoader sizes the bitmap from the view's
        // measured width and height, which are zero before the first layout pass; the listener
        // removes itself first so later layouts don't start the loader again.
        bitmapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bitmapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getSupportLoaderManager().initLoader(0, null, SketchPadActivity.this);
            }
        });

        ViewGroup container = (ViewGroup) findViewById(R.id.container_drawing);
        container.addView(bitmapView);

        mTvFontSize = (TextView) findViewById(R.id.tv_fontsize);

        mBtnFontSize = findViewById(R.id.btn_font_size);
        mBtnFontSize.setOnClickListener(this);

        findViewById(R.id.btn_shape).setOnClickListener(this);
        findViewById(R.id.btn_thickness).setOnClickListener(this);
        findViewById(R.id.btn_color).setOnClickListener(this);
        findViewById(R.id.btn_text).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);

        mContainerTextSize = (ViewGroup) findViewById(R.id.container_textsize);
        mContainerToolbar = (ViewGroup) findViewById(R.id.container_toolbar);

        // update drawing settings: color/thickness/etc
        updatePaintPreferences();
        // and drawing action settings: drawing shape, fontsize button visibility, etc
        updateActionPreferencesAndFontSizeButton();
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Passes the view's current measured size, for example 1080x1500, to BitmapLoader together
        // with the path.
        return new BitmapLoader(this, bitmapPath, bitmapView.getMeasuredWidth(), bitmapView.getMeasuredHeight());
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        // A null bitmap means the file could not be read; the view is left without a bitmap and
        // only a toast is shown.
        if (bitmap == null) {
            // report an error
            Toast.makeText(this, R.string.FileBrowserCantReadFile, Toast.LENGTH_LONG).show();
            return;
        }
        bitmapView.setBitmap(bitmap);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        // ignore
    }

    @Override
    public void onResume() {
        super.onResume();

        // resume previous action if any
        DrawingAction action = bitmapView.getAction();
        if (action != null) {
            action.setDrawingActionListener(this);
        }
    }

    @Override
    public void onPause() {
        // suspend current action if any
        DrawingAction action = bitmapView.getAction();
        // Detaching while paused keeps the action from calling back into an activity that is not
        // in the foreground.
        if (action != null) {
            action.setDrawingActionListener(null);
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_UNDO_STACK, bitmapView.getUndoStack());
        outState.putSerializable(STATE_REDO_STACK, bitmapView.getRedoStack());
        outState.putSerializable(STATE_ACTION, bitmapView.getAction());
        outState.putBoolean(STATE_SEEKBAR_VISIBILITY, mContainerTextSize.getVisibility() == View.VISIBLE);

        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The view takes a Stack, so a fresh Stack is filled from each restored list; the raw
        // types mean element types are not checked here.
        Stack stack;
        stack = new Stack();
        stack.addAll((List) savedInstanceState.getSerializable(STATE_UNDO_STACK));
        bitmapView.setUndoStack(stack);

        stack = new Stack();
        stack.addAll((List) savedInstanceState.getSerializable(STATE_REDO_STACK));
        bitmapView.setRedoStack(stack);

        DrawingAction action = (DrawingAction) savedInstanceState.getSerializable(STATE_ACTION);
        bitmapView.setAction(action);

        // If the text-size bar was open, it is reopened, which also binds the seek bar listener
        // again.
        if (savedInstanceState.getBoolean(STATE_SEEKBAR_VISIBILITY)) {
            addToolbarViews();
        }
    }

    /*
     * Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sketchpad, menu);

        MenuItem doneItem = menu.findItem(R.id.action_done);
        int color = ContextCompat.getColor(getSupportActionBar().getThemedContext(), R.color.toolbar_icon);
        ViewUtils.tintMenuIcon(doneItem, color);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While a started action needs a manual commit, only the in-progress group, which holds
        // the done item, is shown and the default group is hidden.
        boolean requiresManualCommit = action != null && action.isStarted() && action.requiresManualCommit();

        menu.setGroupVisible(R.id.group_default, !requiresManualCommit);
        menu.setGroupVisible(R.id.group_action_progress, requiresManualCommit);

        MenuItem it = menu.findItem(R.id.action_undo);
        it.setEnabled(bitmapView.canUndo());
        // Disabled undo/redo icons are dimmed to alpha 64 of 255, about a quarter of full opacity.
        it.getIcon().setAlpha(bitmapView.canUndo() ? 255 : 64);

        it = menu.findItem(R.id.action_redo);
        it.setEnabled(bitmapView.canRedo());
        it.getIcon().setAlpha(bitmapView.canRedo() ? 255 : 64);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home with unsaved changes asks through DiscardDialog instead of closing at once.
                if (bitmapView.isModified()) {
                    DiscardDialog dialog = DiscardDialog.newInstance(R.string.ImageDiscardMessage);
                    dialog.show(getSupportFragmentManager(), "discardDialog");
                } else {
                    finish();
                }
                break;
            case R.id.imageSave:
                saveImage();
                break;
            case R.id.imageClear:
                bitmapView.reset();
                Toast.makeText(getBaseContext(), getString(R.string.ImageClearSuccessMessage), Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_done:
                // The done item is only visible while a started action needs a manual commit, as
                // set in onPrepareOptionsMenu.
                action.stopDrawing();
                break;
            case R.id.action_undo:
                bitmapView.undo();
                break;
            case R.id.action_redo:
                bitmapView.redo();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with changes shows the discard dialog and consumes the key; in every other case the
        // default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bitmapView.isModified()) {
                DiscardDialog dialog = DiscardDialog.newInstance(R.string.ImageDiscardMessage);
                dialog.show(getSupportFragmentManager(), "discardDialog");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * On-screen views
     */

    public void updatePaintPreferences() {
        // Reads colour, stroke width and text size from UserSettings, passing DEFAULT_TEXT_SIZE
        // (30) as the text-size default, and shows the same size in the font-size label.
        final UserSettings settings = UserSettings.getInstance();
        paint.setColor(settings.getSketchPadColor());
        paint.setStrokeWidth(settings.getSketchPadStroke());
        paint.setTextSize(settings.getDrawingTextSize(DEFAULT_TEXT_SIZE));

        bitmapView.setPaint(paint);
        mTvFontSize.setText(String.valueOf(settings.getDrawingTextSize(DEFAULT_TEXT_SIZE)));
    }

    /**
     * Runs at startup and after each finished drawing, so the view gets the stored action type
     * again; the font-size button is shown only for type 5.
     */
    public final void updateActionPreferencesAndFontSizeButton() {
        UserSettings settings = UserSettings.getInstance();

        int action = settings.getSketchPadAction();

        bitmapView.setDrawingAction(action);
        // action 5 is the text action
        mBtnFontSize.setVisibility((action == 5 ? View.VISIBLE : View.GONE));
    }

    private void saveImage() {
        try {
            // The coordinates from the launching intent are saved with the drawing bitmap to
            // bitmapPath.
            Coordinates coords = getIntent().getParcelableExtra(EXTRA_COORDINATES);
            ImageUtil.saveBitmap(bitmapPath, 0, bitmapView.getDrawingBitmap(), coords);
            setResult(RESULT_OK, getIntent());

            Toast.makeText(getBaseContext(), getString(R.string.ImageSaveSuccessMessage),
                    Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            LogUtils.log(SketchPadActivity.class, Level.ERROR, "Failed to save image: " + bitmapPath, e);
            Toast.makeText(getBaseContext(), getString(R.string.ImageSaveFailureMessage),
                    Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    @Override
    public void onNewDrawingAction(DrawingAction action) {
        // Keeps a reference to the action and receives its start, update and end callbacks.
        this.action = action;
        action.setDrawingActionListener(this);
    }

    @Override
    public void onUndoStackChanged() {
        // some buttons must be updated
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawingStarted() {
        // A text action shows the font-size button as soon as drawing starts; the menu refresh
        // then switches to the in-progress group if the action needs a manual commit.
        if (action instanceof DrawingActionText) {
            mBtnFontSize.setVisibility(View.VISIBLE);
        }
        supportInvalidateOptionsMenu();
        action.notifyUpdated();
    }

    @Override
    public void onDrawingUpdated() {
        // Each update from the action redraws the view.
        bitmapView.invalidate();
    }

    @Override
    public void onDrawingEnded() {
        // Closes the text-size bar, then detaches the action, commits its drawing and commits the
        // view, in that order; after that the stored action type is applied again and the menu
        // refreshed.
        mContainerTextSize.setVisibility(View.GONE);
        mContainerToolbar.setVisibility(View.VISIBLE);

        action.setDrawingActionListener(null);
        action.commitDrawing();
        bitmapView.commit();

        updateActionPreferencesAndFontSizeButton();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_text:
                // Only switches the view to action type 5 when the current action is not already a
                // text action.
                if (action != null && action instanceof DrawingActionText) {
                    // already the text action
                    break;
                }

                // action is not TEXT, so change it to TEXT
                bitmapView.setDrawingAction(5);
                break;
            case R.id.btn_shape:
                // A text entry in progress is stopped before the shape dialog opens.
                if (action instanceof DrawingActionText && action.isStarted()) {
                    action.stopDrawing();
                }

                DrawingActionSelectDialog.newInstance().show(getSupportFragmentManager(), "actionDialog");
                break;
            case R.id.btn_color:
                DialogUtils.show(getSupportFragmentManager(), SimpleColorSelectDialog.newInstance(), "colorDialog");
                break;
            case R.id.btn_thickness:
                DialogUtils.show(getSupportFragmentManager(), DrawingWidthSelectDialog.newInstance(), "widthDialog");
                break;
            case R.id.btn_font_size:
                addToolbarViews();
                break;
            case R.id.btn_close:
                mContainerTextSize.setVisibility(View.GONE);
                mContainerToolbar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Swaps the main toolbar for the text-size bar and binds the seek bar to the paint's text
     * size.
     */
    public void addToolbarViews() {
        mContainerTextSize.setVisibility(View.VISIBLE);
        mContainerToolbar.setVisibility(View.GONE);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps to text size with an offset of 10: progress 0 gives size 10,
                // progress 20 gives size 30.
                int textSize = progress + 10;
                updateTextSize(seekBar.getContext(), textSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // ignore
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // ignore
            }
        });
        // set the current text size
        seekBar.setProgress((int) (paint.getTextSize() - 10));
    }

    /**
     * Stores the size, applies it to the paint and label, then asks the action to update so the
     * text is redrawn; this needs action to be non-null.
     */
    private void updateTextSize(Context ctx, int textSize) {
        UserSettings settings = UserSettings.getInstance();

        settings.setDrawingTextSize(textSize);
        updatePaintPreferences();
        action.notifyUpdated();
    }
}
