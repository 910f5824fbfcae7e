/*
 * Holds either the raw body text or the RestException from a request, and can parse the body from
 * JSON into a requested type.
 */
package com.ixvovex.baretask.rest;

import com.ixvovex.bareconnection.RestException;
import com.ixvovex.bareconnection.RestUtils;

public class HttpResponse {

    private String mResponse;
    private RestException mException;
    
    public void setResponse(String response) {
        mResponse = response;
    }
    
    public String getResponse() {
        return mResponse;
    }
    
    /**
     * Parses on every call. After a failed request the body was never set and stays null.
     */
    public <T> T getResponse(Class<T> returnType) {
        return RestUtils.fromJson(mResponse, returnType);
    }
    
    public void setException(RestException ex) {
        mException = ex;
    }
    
    public RestException getException() {
        return mException;
    }
    
    public boolean isSuccessful() {
        // Success means only that no exception was recorded, so a new instance with nothing set
        // also reports success.
        return mException == null;
    }
}
