/*
 * Base loader callbacks for inter-app requests identified by mUri. A finished load with null data
 * counts as failure: the exception is read from the loader, which must be an
 * AbstractAsyncTaskLoader, and an error dialog is shown. Subclasses handle non-null data and can
 * call setErrorCallbackResult to report an error to the calling app and close the activity.
 */
package com.cytario.prontoforms.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.cytario.prontoforms.InterAppErrorDialog;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.ui.interapp.XCallbackUrl;
import com.cytario.prontoforms.utils.DialogUtils;

public abstract class SendLoaderCallback<D> implements LoaderManager.LoaderCallbacks<D> {

    protected FragmentActivity mActivity;
    protected Uri mUri;

    public SendLoaderCallback(FragmentActivity activity, Uri uri){
        mActivity = activity;
        mUri = uri;
    }

    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        if (data == null) {
            // This cast throws ClassCastException if the callbacks are used with any other loader
            // type.
            final Exception exception = ((AbstractAsyncTaskLoader) loader).getException();
            // Posted to a Handler instead of shown directly because fragment transactions are not
            // allowed inside onLoadFinished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    InterAppErrorDialog dialog = InterAppErrorDialog.newInstance(mActivity, exception, XCallbackUrl.getFormLoadError(exception));
                    DialogUtils.show(mActivity.getSupportFragmentManager(), dialog, InterAppErrorDialog.class.getName());
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<D> loader) {
    }

    protected void setErrorCallbackResult(int errorCode, String errorMessage) {
        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();

        // When XCallbackUrl returns no error callback URI, no result is set here, and the activity
        // finishes with whatever result it already had.
        Uri errorCallbackUri = XCallbackUrl.getErrorCallbackUri(mUri, errorCode, errorMessage);
        if(errorCallbackUri != null) {
            mActivity.setResult(FragmentActivity.RESULT_OK, new Intent().setData(errorCallbackUri));
        }

        // Finishing happens whether or not a callback URI exists.
        mActivity.finish();
    }
}
