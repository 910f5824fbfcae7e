package com.cytario.prontoforms.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.event.Level;

/**
 * Logs each server call: method, URL, status and time taken. Headers and bodies are not logged,
 * so no credentials reach the log, and streamed bodies are left unread.
 */
public class ReconcilerLoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        try {
            Response response = chain.proceed(request);
            LogUtils.log(ReconcilerLoggingInterceptor.class, Level.INFO, request.method() + " " + request.url()
                    + " -> " + response.code() + " (" + (System.currentTimeMillis() - start) + "ms)");
            return response;
        } catch (IOException e) {
            LogUtils.log(ReconcilerLoggingInterceptor.class, Level.INFO, request.method() + " " + request.url()
                    + " failed (" + (System.currentTimeMillis() - start) + "ms)", e);
            throw e;
        }
    }
}
