/*
 * Sends a REST POST from a background task and returns the outcome as an HttpResponse. The
 * constructors differ only in how the connection builder is prepared: from a URL path, from
 * RestProperties, or passed in ready-made. doInBackground builds the connection, posts the value
 * and expects a string body back.
 */
package com.ixvovex.baretask.rest;

import android.content.Context;

import com.ixvovex.bareconnection.RestConnection;
import com.ixvovex.bareconnection.RestException;
import com.ixvovex.bareconnection.RestProperties;
import com.ixvovex.baretask.ActivityTask;

public class HttpPostTask extends ActivityTask<Void, HttpResponse> {

    private final RestConnection.Builder mBuilder;
    private Object mValue;
    
    public HttpPostTask(Context context, String urlPath, Object value) {
        this(context, new RestConnection.Builder().url(urlPath), value);
    }

    public HttpPostTask(Context context, RestProperties properties, Object value) {
        this(context, new RestConnection.Builder().properties(properties), value);
    }
    
    public HttpPostTask(Context context, RestConnection.Builder builder, Object value) {
        super(context);
        mBuilder = builder;
        mValue = value;
    }

    @Override
    public HttpResponse doInBackground() {
        HttpResponse response = new HttpResponse();
        try {
            // A RestException is stored in the response instead of being thrown, so callers check
            // isSuccessful.
            String body = mBuilder.build().post(String.class, mValue);
            response.setResponse(body);
        } catch (RestException e) {
            response.setException(e);
        }
        
        return response;
    }

    @Override
    public void onCancelled(HttpResponse result) {
    }
}
