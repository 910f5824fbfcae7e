/*
 * Stands in for the app's server: the device API the Retrofit service in Reconciler calls, the single
 * sign-on page, the web portal login and the S3-style object storage that uploads go to. Everything is
 * kept in memory, seeded from the JSON files of a data folder (see stubs/server/README.md).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage: {@code java stubserver.StubServer port [dataDir]} (dataDir defaults to stubs/server/data), or from a
 * test: {@code StubServer server = StubServer.start(0, dataDir); ... server.stop();}. Binds 127.0.0.1 only.
 */
public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final State mState;
    private final DeviceApi mDeviceApi;
    private final ObjectStore mObjectStore;

    private StubServer(int port, File dataDir) throws IOException {
        mState = State.load(dataDir);
        mObjectStore = new ObjectStore(mState);
        mDeviceApi = new DeviceApi(mState, mObjectStore);
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttp.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        mHttp.setExecutor(mExecutor);
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer server = new StubServer(port, dataDir);
        server.mHttp.start();
        return server;
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", the value for the app's server setting and the storage endpoint. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    /** The in-memory state: users, seats, devices, items, uploads, sent items, mails. Lock it to change it. */
    public State getState() {
        return mState;
    }

    /** Objects received by the storage, keyed "bucket/key". */
    public Map<String, byte[]> getStoredObjects() {
        return mObjectStore.snapshot();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer port [dataDir]");
            System.exit(2);
        }
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer server = start(Integer.parseInt(args[0]), dataDir);
        System.out.println("Listening on " + server.getBaseUrl() + " with data from " + dataDir.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = readAll(exchange.getRequestBody());
            try {
                if (path.startsWith("/device/")) {
                    mDeviceApi.handle(exchange, path, body);
                } else if (path.startsWith("/security/login/saml/device/") || path.startsWith("/portal/")) {
                    mDeviceApi.handlePage(exchange, path);
                } else {
                    mObjectStore.handle(exchange, path, body);
                }
            } catch (ApiError e) {
                JsonObject error = new JsonObject();
                error.addProperty("type", e.type);
                error.addProperty("message", e.getMessage());
                sendJson(exchange, e.status, error);
            } catch (RuntimeException e) {
                e.printStackTrace();
                JsonObject error = new JsonObject();
                error.addProperty("type", "InternalError");
                error.addProperty("message", String.valueOf(e));
                sendJson(exchange, 500, error);
            }
        } finally {
            exchange.close();
        }
    }

    /** An error answered as ServerError JSON {type, message} with the given HTTP status. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String type;

        ApiError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    // region HTTP helpers

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body == null || body.length == 0 || status == 204 || status == 304
                || "HEAD".equals(exchange.getRequestMethod());
        if (noBody && body != null && "HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers 304 when If-None-Match names the body's tag, else the body with its ETag. */
    static void sendJsonWithEtag(HttpExchange exchange, JsonElement json) throws IOException {
        byte[] body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + md5Hex(body) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null, null);
        } else {
            send(exchange, 200, "application/json; charset=UTF-8", body);
        }
    }

    /** Parses an application/x-www-form-urlencoded body (or query string). */
    static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            form.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return form;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // endregion
}
