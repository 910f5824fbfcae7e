/*
 * Pairs an optional value with an optional exception; success depends only on whether an exception
 * was set, so a null result can still count as successful.
 */
package com.cytario.forms.activitytasks;

public class ServiceResult<T> {

    private T mResult;
    private Exception mException;

    public ServiceResult() {
    }

    public void setResult(T result) {
        mResult = result;
    }

    public T getResult() { return mResult; }

     public void setException(Exception exception) {
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }

    public boolean isSuccessful() {
        return mException == null;
    }
}
