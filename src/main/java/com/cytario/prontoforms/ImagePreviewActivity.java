/*
 * Shows one image in a read-only drawing view inside a passcode-protected screen and reports the
 * user's choice back to the caller through the activity result. The image comes either from a byte
 * array in the intent or, when none is given, from a file path read by a bitmap loader sized to
 * the view; both routes end in onBitmapData. Loading waits for the first layout pass so that the
 * view's measured size is known. Intent extras decide which menu actions appear, and choosing one
 * finishes the activity with a result code while handing back the original intent.
 */
package com.cytario.prontoforms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.cytario.prontoforms.content.BitmapLoader;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;

public class ImagePreviewActivity extends PasscodeProtectedActivity implements LoaderManager.LoaderCallbacks<Bitmap> {

    public static final String EXTRA_FILEPATH = "prontoforms.intent.extra.FILEPATH";
    public static final String EXTRA_EDITABLE = "prontoforms.intent.extra.EDITABLE";
    public static final String EXTRA_BYTES = "prontoforms.intent.extra.BYTES";
    public static final String EXTRA_READ_ONLY = "prontoforms.intent.extra.READ_ONLY";

    /**
     * These codes differ from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), which the
     * home action returns.
     */
    public static final int RESULT_EDIT = 2;
    public static final int RESULT_DELETE = 3;

    private BitmapDrawingView mBitmapView;
    /**
     * Read once in onCreate from EXTRA_EDITABLE, then combined with EXTRA_READ_ONLY each time the
     * menu is prepared.
     */
    private boolean editable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the form is held only in memory, FLAG_SECURE keeps the window out of screenshots
        // and non-secure displays.
        if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_canvas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.container_menu_sketchpad).setVisibility(View.GONE);

        editable = getIntent().getBooleanExtra(EXTRA_EDITABLE, false);

        mBitmapView = new BitmapDrawingView(this);
        // The view only displays the bitmap; drawing input is turned off.
        mBitmapView.setReadOnly(true);
        // The loader is sized from the view's measured width and height, which are zero before
        // layout, so loading is deferred until the first global layout.
        mBitmapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the load run only once, even though layout
                // passes repeat.
                mBitmapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getIntent().hasExtra(EXTRA_BYTES)) {
                    byte[] bytes = getIntent().getByteArrayExtra(EXTRA_BYTES);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    onBitmapData(bitmap);
                } else {
                    // Loader id 0 is the only one; initLoader reuses an existing loader with that
                    // id instead of starting a second load.
                    getSupportLoaderManager().initLoader(0, null, ImagePreviewActivity.this);
                }
            }
        });

        ViewGroup container = (ViewGroup) findViewById(R.id.canvas);
        container.addView(mBitmapView);

    }

    @Override
    protected void onResume() {
        // Resuming stops the shared timeout, and pausing starts it with the timeout from the
        // intent (0 when absent), so the timer runs only while this screen is not in front.
        if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false)) {
            FormTimeoutHelper.getInstance().stop();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (getIntent().getBooleanExtra("prontoforms.intent.extra.FORM_IN_MEMORY", false)) {
            FormTimeoutHelper.getInstance().start(this, getIntent().getIntExtra("prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", 0));
        }
        super.onPause();
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        String filepath = getIntent().getStringExtra(EXTRA_FILEPATH);
        return new BitmapLoader(this, filepath, mBitmapView.getMeasuredWidth(), mBitmapView.getMeasuredHeight());
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        onBitmapData(bitmap);
    }

    private void onBitmapData(Bitmap bitmap) {
        // A null bitmap means the bytes or the file could not be decoded; the toast is shown and
        // the view stays empty.
        if (bitmap == null) {
            Toast.makeText(this, R.string.FileBrowserCantReadFile, Toast.LENGTH_LONG).show();
            return;
        }
        mBitmapView.setBitmap(bitmap);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: editable true and read-only false shows both actions; read-only true hides
        // both, whatever editable is.
        boolean readOnly = getIntent().getBooleanExtra(EXTRA_READ_ONLY, false);
        menu.findItem(R.id.imageEdit).setVisible(editable && !readOnly);
        menu.findItem(R.id.imageDelete).setVisible(!readOnly);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Each exit passes the launching intent back, so the caller can tell which image
                // the result refers to.
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return true;
            case R.id.imageEdit:
                setResult(RESULT_EDIT, getIntent());
                finish();
                return true;
            case R.id.imageDelete:
                setResult(RESULT_DELETE, getIntent());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
