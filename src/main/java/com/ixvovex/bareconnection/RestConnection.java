/*
 * Sends one JSON body by POST or PUT over a new HttpURLConnection and parses the answer into the
 * requested type. The Builder fixes a RestProperties whose URL and headers each call reads.
 * RestUtils converts the JSON both ways. A non-2xx status and any thrown error both leave as a
 * RestException.
 */
package com.ixvovex.bareconnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One JSON call over HttpURLConnection: the value is sent as the JSON body and the answer parsed
 * into the type asked for. Build it with {@link Builder}.
 */
public class RestConnection {

    /**
     * In milliseconds, used for both the connect and the read timeout, so each phase may wait up
     * to 45 s.
     */
    private static final int TIMEOUT = 45000;
    private static final String CHARSET = "UTF-8";

    private final RestProperties mProperties;

    private RestConnection(RestProperties properties) {
        mProperties = properties;
    }

    public <T> T post(Class<T> returnType, Object value) throws RestException {
        return send("POST", returnType, value);
    }

    public <T> T put(Class<T> returnType, Object value) throws RestException {
        return send("PUT", returnType, value);
    }

    private <T> T send(String method, Class<T> returnType, Object value) throws RestException {
        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL fails this cast with a ClassCastException, which the RuntimeException
            // catch below turns into a RestException with status -1.
            connection = (HttpURLConnection) new URL(mProperties.getUrl()).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Content-Type", "application/json; charset=" + CHARSET);
            connection.setRequestProperty("Accept", "application/json");
            // These are set after the defaults, so a header with the same name, e.g. Content-Type,
            // replaces the default.
            for (Map.Entry<String, String> header : mProperties.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            byte[] body = RestUtils.toJson(value).getBytes(CHARSET);
            connection.setDoOutput(true);
            // The body is encoded up front so its length is known. Fixed-length mode must be set
            // before getOutputStream.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }

            int code = connection.getResponseCode();
            boolean success = code >= 200 && code < 300;
            // getErrorStream may be null when the server sent no error body; read then returns
            // null.
            String text = read(success ? connection.getInputStream() : connection.getErrorStream());
            if (!success) {
                // RestException is checked and is neither an IOException nor a RuntimeException,
                // so it passes the catch below unchanged.
                throw new RestException(code, connection.getResponseMessage(), text);
            }
            return RestUtils.fromJson(text, returnType);
        } catch (IOException | RuntimeException e) {
            throw new RestException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        // Closes the stream when done. Bytes are decoded once at the end, so a character split
        // across two 4096-byte reads still decodes.
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(CHARSET);
        }
    }

    public static class Builder {
        private RestProperties mProperties;

        /**
         * url and properties each replace the held properties, so the last call wins; url gives no
         * headers.
         */
        public Builder url(String url) {
            mProperties = new RestProperties(url);
            return this;
        }

        public Builder properties(RestProperties properties) {
            mProperties = properties;
            return this;
        }

        public RestConnection build() {
            if (mProperties == null || mProperties.getUrl() == null) {
                throw new IllegalStateException("No URL given");
            }
            return new RestConnection(mProperties);
        }
    }
}
