/*
 * Decodes an image path on a background thread, then on the UI thread puts the result into an
 * ImageView that is held only weakly. A view that has been garbage collected in the meantime is
 * skipped, as is a null bitmap.
 */
package com.cytario.prontoforms.content;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.Matcher;

import java.lang.ref.WeakReference;

public class BitmapLoaderTask extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> mImageViewWeakReference;
    private final boolean mEncoded;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private Matcher<ImageView> mImageViewMatcher;

    public BitmapLoaderTask(ImageView imageView, int maxWidth, int maxHeight, boolean encoded) {
        mImageViewWeakReference = new WeakReference<>(imageView);
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mEncoded = encoded;
    }

    /**
     * Read when the result is delivered. With no matcher set, any view that is still reachable
     * gets the bitmap; otherwise only a view the matcher accepts gets it.
     */
    public void setImageViewMatcher(Matcher<ImageView> imageViewMatcher) {
        mImageViewMatcher = imageViewMatcher;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first argument is used as the path, so the task must be executed with at least
        // one.
        return ImageUtil.decode(params[0], mMaxWidth, mMaxHeight, mEncoded);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            ImageView imageView = mImageViewWeakReference.get();
            if (imageView != null) {
                if (mImageViewMatcher == null || mImageViewMatcher.matches(imageView)) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
