// Stand-in for com.google.android.gms.tasks.Task (Google Play services): the result of an
// asynchronous call. Listeners added to it are called on the main thread once it is complete.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult> {

    /** The result, or the failure rethrown as the given type (wrapped otherwise). */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    /** Calls the listener on the main thread once the task is complete. */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
