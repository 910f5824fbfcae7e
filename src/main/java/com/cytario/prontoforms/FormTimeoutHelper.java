package com.cytario.prontoforms;

import android.app.Activity;

import com.cytario.forms.manage.ApplicationStore;

import java.lang.ref.WeakReference;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Closes the opened form activities and discards the in-memory data record once the timeout runs out
 */
public class FormTimeoutHelper {
    private static FormTimeoutHelper instance = new FormTimeoutHelper();
    private static final int DEFAULT_TIMEOUT_SECONDS = 300;

    public static FormTimeoutHelper getInstance() {
        return instance;
    }

    private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mFuture;
    // Hold weak references to prevent the Activities from being actually destroyed by the ScheduledFuture reference
    private Stack<WeakReference<Activity>> mActivityReferences = new Stack<>();

    private FormTimeoutHelper() {
    }

    /**
     * Each call tracks one more activity and schedules a fresh timeout. The field keeps only the
     * most recently scheduled task.
     */
    public void start(Activity a, int timeoutInSeconds) {
        synchronized (mActivityReferences) {
            // Zero or negative means no timeout was given, so fall back to 300 seconds.
            if (timeoutInSeconds <= 0) {
                timeoutInSeconds = DEFAULT_TIMEOUT_SECONDS;
            }

            stop();
            mActivityReferences.add(new WeakReference(a));
            mFuture = mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread. It takes the same lock as start and reset, so
                    // the stack cannot change while it is being drained.
                    synchronized (mActivityReferences) {
                        // Close all of the opened forms when timer runs out and reset data record
                        while(!mActivityReferences.empty()) {
                            // The activity may already be collected, and such entries are simply
                            // dropped.
                            Activity a = mActivityReferences.pop().get();
                            if (a != null) {
                                a.finish();
                            }
                        }

                        ApplicationStore.getInstance().discardInMemoryDataRecord();
                    }
                }
            }, timeoutInSeconds, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        // cancel(false) lets a run already in progress finish. A future that is already done is
        // left in place.
        if (mFuture != null && !mFuture.isDone()) {
            mFuture.cancel(false);
            mFuture = null;
        }
    }

    public void reset() {
        // Clears and cancels under the lock the timeout task takes, so the task cannot see a
        // half-cleared stack.
        synchronized (mActivityReferences) {
            mActivityReferences.clear();
            stop();
        }
    }
}
