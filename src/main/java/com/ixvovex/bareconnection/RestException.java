package com.ixvovex.bareconnection;

/**
 * A REST call that failed: either the server answered with a non-2xx status (kept with the
 * response body), or the call itself failed (status -1, with the cause).
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mStatusCode;
    private final String mBody;

    public RestException(int statusCode, String message, String body) {
        super(statusCode + " " + message);
        mStatusCode = statusCode;
        mBody = body;
    }

    public RestException(Throwable cause) {
        super(cause);
        mStatusCode = -1;
        mBody = null;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getBody() {
        return mBody;
    }
}
