// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services): makes tasks that are
// already complete, with a result or with a failure. Used by the other Play services stand-ins.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new CompletedTask<>(null, e);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {

        private final TResult mResult;
        private final Exception mException;

        CompletedTask(TResult result, Exception exception) {
            mResult = result;
            mException = exception;
        }

        @Override
        public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
            if (mException != null) {
                if (exceptionType.isInstance(mException)) {
                    throw exceptionType.cast(mException);
                }
                throw new IllegalStateException(mException);
            }
            return mResult;
        }
    }
}
