/*
 * Holds the target URL and the extra headers that RestConnection applies on each call.
 */
package com.ixvovex.bareconnection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where a {@link RestConnection} goes: the URL and extra request headers.
 */
public class RestProperties {

    private final String mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();

    public RestProperties(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public RestProperties addHeader(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    /**
     * Returns the live map that the Builder's instance shares, so headers added after build apply
     * to later calls.
     */
    public Map<String, String> getHeaders() {
        return mHeaders;
    }
}
