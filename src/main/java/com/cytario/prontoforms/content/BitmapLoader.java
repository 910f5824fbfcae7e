/*
 * Decodes an image file at a path into a mutable bitmap off the main thread, scaled to fit a
 * maximum width and height. A missing or unreadable file gives null and a zero-length file gives a
 * blank bitmap of the requested size. A failed decode gives null after diagnostics are logged and
 * an exception report is saved.
 */
package com.cytario.prontoforms.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.prontoforms.requests.ActivityCameraRequest;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;

import net.hockeyapp.android.ExceptionHandler;

import org.slf4j.event.Level;

public class BitmapLoader extends AbstractAsyncTaskLoader<Bitmap> {

    private final String mBitmapPath;
    /**
     * Serves both as the decode bound and as the size of the blank bitmap returned for an empty
     * file.
     */
    private int mWidth;
    private int mHeight;

    public BitmapLoader(Context context, String bitmapPath, int width, int height) {
        super(context);
        mBitmapPath = bitmapPath;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public Bitmap loadInBackground() {

        File bitmapFile = new File(mBitmapPath);
        // Validate the file before decoding it

        if (bitmapFile.exists() && bitmapFile.canRead()) {
            if (bitmapFile.length() > 0) {
                Bitmap bitmap = null;
                com.cytario.prontoforms.utils.ImageUtil.Size maxSize = new com.cytario.prontoforms.utils.ImageUtil.Size(mWidth, mHeight);
                // The true flag is used for both the size and the bitmap decode; the diagnostic
                // pass below repeats them with false, which its log labels non encrypted.
                com.cytario.prontoforms.utils.ImageUtil.Size size = com.cytario.prontoforms.utils.ImageUtil.decodeImageSize(mBitmapPath, true);
                bitmap = com.cytario.prontoforms.utils.ImageUtil.decodeBitmap(mBitmapPath, true, size, maxSize, 0);
                if (bitmap != null) {
                    // Bitmap.copy with mutable set to true returns a new ARGB_8888 bitmap that can
                    // be drawn on, whatever config the decoder produced.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    Class<?> c = ActivityCameraRequest.class;
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // Logs which installed apps answer an image capture intent, as context for the
                    // failed decode.
                    LogUtils.log(c, Level.INFO, String.format("Camera supported applications: %s", FeatureUtils.getAllSupportedPackages(getContext(), intent)));

                    // Try decoding without decryption to gather diagnostics
                    com.cytario.prontoforms.utils.ImageUtil.Size plainSize = com.cytario.prontoforms.utils.ImageUtil.decodeImageSize(mBitmapPath, false);
                    Bitmap plainBitmap = com.cytario.prontoforms.utils.ImageUtil.decodeBitmap(mBitmapPath, false, plainSize, maxSize, 0);
                    LogUtils.log(BitmapLoader.class, Level.INFO, String.format(" encrypted: { mBitmapPath: %s, size: %s, maxSize: %s }, non encrypted: { bitmap: %s, size: %s }", mBitmapPath, size, maxSize, plainBitmap, plainSize));
                    IllegalStateException exception = new IllegalStateException("DEBUG: Bitmap in BitmapLoader.loadInBackground() is null");
                    // The exception is never thrown; it is only handed to the HockeyApp handler,
                    // so the failure is reported while the loader still returns null.
                    ExceptionHandler.saveException(exception, Thread.currentThread(), ApplicationManager.getInstance());
                }

                return bitmap;
            } else {
                // Empty file: return a blank bitmap of the requested size
                return com.cytario.prontoforms.utils.ImageUtil.createBitmap(mWidth, mHeight);
            }
        }

        // Reached only when the file does not exist or cannot be read, unlike an empty file, which
        // gets a blank bitmap.
        return null;
    }
}
