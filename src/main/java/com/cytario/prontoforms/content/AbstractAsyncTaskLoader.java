package com.cytario.prontoforms.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that keeps its last result, hands it out again on restart and releases it when replaced
 * or reset. A subclass that fails stores the cause in mException and returns null; a null result
 * is kept too, so a failed load is not repeated on every start.
 */
public abstract class AbstractAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    protected Exception mException;

    private D mData;
    private boolean mHasResult;

    public AbstractAsyncTaskLoader(Context context) {
        super(context);
    }

    /**
     * The failure of the last load, or null.
     */
    public Exception getException() {
        return mException;
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            // The loader was stopped: nobody takes this result.
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }

        D oldData = mData;
        mData = data;
        mHasResult = true;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null && oldData != data) {
            onReleaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mHasResult) {
            deliverResult(mData);
        }

        if (takeContentChanged() || !mHasResult) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(D data) {
        super.onCanceled(data);
        if (data != null && data != mData) {
            onReleaseResources(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mData != null) {
            onReleaseResources(mData);
        }
        mData = null;
        mHasResult = false;
    }

    /**
     * Frees what a result holds (e.g. closes it) once the result is no longer used.
     */
    protected void onReleaseResources(D data) {
    }
}
