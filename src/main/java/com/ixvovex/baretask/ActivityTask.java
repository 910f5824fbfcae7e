package com.ixvovex.baretask;

import android.content.Context;

/**
 * Work that {@link TaskManager} runs off the main thread for an activity. P is the parameter type
 * of the task (unused by the manager), R its result.
 */
public abstract class ActivityTask<P, R> {

    private final Context mContext;

    public ActivityTask(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Runs on a background thread; its result goes to the callbacks on the main thread.
     */
    public abstract R doInBackground();

    /**
     * Called on the main thread instead of delivering the result when the task was killed (its
     * activity went away for good while it ran).
     */
    public void onCancelled(R result) {
    }
}
