package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Path-style S3 object storage: PUT, GET, HEAD and DELETE of /{bucket}/{key}, and GET /{bucket}?location.
 * Writes need the access key handed out by the device API and one of its session tokens.
 */
class ObjectStore {

    static class StoredObject {
        final byte[] data;
        final String contentType;
        final String etag;

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
            this.etag = "\"" + StubServer.md5Hex(data) + "\"";
        }
    }

    private final State mState;
    private final Map<String, StoredObject> mObjects = new LinkedHashMap<>();

    ObjectStore(State state) {
        mState = state;
    }

    synchronized byte[] get(String bucket, String key) {
        StoredObject object = mObjects.get(bucket + "/" + key);
        return object == null ? null : object.data;
    }

    synchronized Map<String, byte[]> snapshot() {
        Map<String, byte[]> copy = new LinkedHashMap<>();
        for (Map.Entry<String, StoredObject> entry : mObjects.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().data);
        }
        return copy;
    }

    void handle(HttpExchange exchange, String rawPath, byte[] body) throws IOException {
        String path = StubServer.decode(rawPath.substring(1));
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        String method = exchange.getRequestMethod();
        if (bucket.isEmpty() || !bucket.equals(mState.storage.bucket)) {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
            return;
        }
        if (key.isEmpty()) {
            String query = exchange.getRequestURI().getRawQuery();
            // Unlike S3, where a GET on a bucket without ?location lists its objects, only the
            // location query is answered here, and always with an empty LocationConstraint, which
            // S3 gives only for buckets in us-east-1.
            if ("GET".equals(method) && query != null && query.startsWith("location")) {
                StubServer.send(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"/>").getBytes(StandardCharsets.UTF_8));
            } else if ("HEAD".equals(method)) {
                StubServer.send(exchange, 200, null, null);
            } else {
                error(exchange, 400, "InvalidRequest", "Only ?location is served on a bucket");
            }
            return;
        }
        switch (method) {
            case "PUT":
                put(exchange, bucket, key, body);
                break;
            case "GET":
            case "HEAD":
                // Object reads need no credentials here, while S3 refuses unsigned reads of a
                // private bucket; Range and If-None-Match headers are also ignored, where S3
                // answers 206 or 304.
                StoredObject object;
                synchronized (this) {
                    object = mObjects.get(bucket + "/" + key);
                }
                if (object == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    exchange.getResponseHeaders().set("ETag", object.etag);
                    StubServer.send(exchange, 200, object.contentType, object.data);
                }
                break;
            case "DELETE":
                if (authorized(exchange)) {
                    synchronized (this) {
                        mObjects.remove(bucket + "/" + key);
                    }
                    StubServer.send(exchange, 204, null, null);
                }
                break;
            default:
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private void put(HttpExchange exchange, String bucket, String key, byte[] body) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        byte[] data = body;
        if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
            data = decodeAwsChunked(body);
            if (data == null) {
                error(exchange, 400, "IncompleteBody", "The aws-chunked body is malformed.");
                return;
            }
        }
        String decodedLength = exchange.getRequestHeaders().getFirst("x-amz-decoded-content-length");
        if (decodedLength != null && Long.parseLong(decodedLength) != data.length) {
            error(exchange, 400, "IncompleteBody", "Received " + data.length + " bytes, expected " + decodedLength + ".");
            return;
        }
        // S3 stores binary/octet-stream when no Content-Type is sent and rejects a body whose
        // Content-MD5 does not match; this stub keeps a null type and reads no Content-MD5.
        StoredObject object = new StoredObject(data, exchange.getRequestHeaders().getFirst("Content-Type"));
        synchronized (this) {
            mObjects.put(bucket + "/" + key, object);
        }
        exchange.getResponseHeaders().set("ETag", object.etag);
        String sse = exchange.getRequestHeaders().getFirst("x-amz-server-side-encryption");
        if (sse != null) {
            exchange.getResponseHeaders().set("x-amz-server-side-encryption", sse);
        }
        StubServer.send(exchange, 200, null, null);
    }

    /** The request must be signed with the storage access key and carry a session token the API issued. */
    private boolean authorized(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = exchange.getRequestHeaders().getFirst("x-amz-security-token");
        // Unlike S3, the signature itself is never verified: the access key appearing in the
        // header is enough.
        boolean keyOk = authorization != null && (authorization.contains("Credential=" + mState.storage.accessKey + "/")
                || authorization.startsWith("AWS " + mState.storage.accessKey + ":"));
        boolean tokenOk;
        synchronized (mState) {
            tokenOk = token != null && mState.storageTokens.contains(token);
        }
        if (!keyOk || !tokenOk) {
            error(exchange, 403, keyOk ? "InvalidToken" : "InvalidAccessKeyId", "Access Denied");
            return false;
        }
        return true;
    }

    /** Undoes aws-chunked framing: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with a 0-size chunk. */
    static byte[] decodeAwsChunked(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) {
                eol++;
            }
            if (eol + 1 >= in.length) {
                return null;
            }
            String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size;
            try {
                // The chunk signature after the semicolon is dropped unchecked, whereas S3
                // verifies each one.
                size = Integer.parseInt((semicolon < 0 ? header : header.substring(0, semicolon)).trim(), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            pos = eol + 2;
            if (size == 0) {
                return out.toByteArray();
            }
            if (pos + size > in.length) {
                return null;
            }
            out.write(in, pos, size);
            pos += size + 2;
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + StubServer.html(message) + "</Message><RequestId>stub</RequestId></Error>";
        StubServer.send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
