package com.ixvovex.baretask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

/**
 * Runs {@link ActivityTask}s off the main thread for one activity and keeps them across
 * configuration changes: it is a retained headless fragment, found or added by tag. Results are
 * delivered on the main thread to the callbacks registered for the task id; a result that arrives
 * while no callbacks are registered (e.g. during a rotation) is kept and delivered on the next
 * registerCallbacks.
 */
public class TaskManager extends Fragment {

    private static final String TAG = "com.ixvovex.baretask.TaskManager";

    private final SparseArray<TaskCallbacks> mCallbacks = new SparseArray<>();
    private final SparseArray<Runner> mRunning = new SparseArray<>();
    private final SparseArray<Runner> mFinished = new SparseArray<>();

    public static TaskManager findOrCreate(FragmentManager fragmentManager) {
        TaskManager manager = (TaskManager) fragmentManager.findFragmentByTag(TAG);
        if (manager == null) {
            manager = new TaskManager();
            fragmentManager.beginTransaction().add(manager, TAG).commitNowAllowingStateLoss();
        }
        return manager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void registerCallbacks(int id, TaskCallbacks callbacks) {
        mCallbacks.put(id, callbacks);
        Runner finished = mFinished.get(id);
        if (finished != null) {
            mFinished.remove(id);
            callbacks.onTaskFinished(finished.mTask, finished.mResult);
        }
    }

    public void unregisterCallbacks(int id) {
        mCallbacks.remove(id);
    }

    public boolean isTaskRunning(int id) {
        return mRunning.get(id) != null;
    }

    /**
     * Creates the task through the registered callbacks' onCreateTask and starts it.
     */
    @SuppressWarnings("unchecked")
    public void startTask(int id) {
        TaskCallbacks callbacks = mCallbacks.get(id);
        if (callbacks == null) {
            throw new IllegalStateException("No callbacks registered for task " + id);
        }
        Runner runner = new Runner(id, callbacks.onCreateTask(id));
        mRunning.put(id, runner);
        mFinished.remove(id);
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The retained fragment is destroyed only when its activity finishes for good: running tasks
     * are killed (their work completes, but the result goes to onCancelled).
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < mRunning.size(); i++) {
            Runner runner = mRunning.valueAt(i);
            runner.cancel(false);
            TaskCallbacks callbacks = mCallbacks.get(runner.mId);
            if (callbacks != null) {
                callbacks.onTaskKilled(runner.mTask);
            }
        }
        mRunning.clear();
        mFinished.clear();
    }

    private class Runner extends AsyncTask<Void, Void, Object> {
        private final int mId;
        private final ActivityTask mTask;
        private Object mResult;

        Runner(int id, ActivityTask task) {
            mId = id;
            mTask = task;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return mTask.doInBackground();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            mResult = result;
            if (mRunning.get(mId) == this) {
                mRunning.remove(mId);
            }
            TaskCallbacks callbacks = mCallbacks.get(mId);
            if (callbacks != null) {
                callbacks.onTaskFinished(mTask, result);
            } else {
                mFinished.put(mId, this);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onCancelled(Object result) {
            mTask.onCancelled(result);
        }
    }

    /**
     * What an activity registers for a task id: it creates the task and receives its outcome.
     */
    public interface TaskCallbacks<P, R> {

        ActivityTask<P, R> onCreateTask(int id);

        void onTaskFinished(ActivityTask<P, R> task, R result);

        void onTaskKilled(ActivityTask<P, R> task);
    }

    /**
     * TaskCallbacks with nothing done on finish or kill; only onCreateTask must be written.
     */
    public abstract static class TaskCallbacksAdapter<P, R> implements TaskCallbacks<P, R> {

        @Override
        public void onTaskFinished(ActivityTask<P, R> task, R result) {
        }

        @Override
        public void onTaskKilled(ActivityTask<P, R> task) {
        }
    }
}
