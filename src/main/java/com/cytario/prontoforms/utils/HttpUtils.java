package com.cytario.prontoforms.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values out of HTTP headers.
 */
public final class HttpUtils {

    /** filename*=charset'lang'percent-encoded (RFC 6266 / 5987). */
    private static final Pattern FILENAME_EXT = Pattern.compile("filename\\*\\s*=\\s*([^';]*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    /** filename="quoted" or filename=token. */
    private static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;]+))", Pattern.CASE_INSENSITIVE);

    private HttpUtils() {
    }

    /**
     * The media type of a Content-Type header without its parameters, in lower case: "text/xml;
     * charset=UTF-8" gives "text/xml". Null or an empty type gives null.
     */
    public static String extractMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String mimeType = (semicolon == -1 ? contentType : contentType.substring(0, semicolon)).trim();
        return mimeType.isEmpty() ? null : mimeType.toLowerCase(Locale.US);
    }

    /**
     * The file name of a Content-Disposition header: 'attachment; filename="a b.pdf"' gives "a
     * b.pdf". An encoded filename* is preferred. Null when the header names no file.
     */
    public static String extractFilename(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        Matcher ext = FILENAME_EXT.matcher(contentDisposition);
        if (ext.find()) {
            String charset = ext.group(1).trim();
            try {
                String name = URLDecoder.decode(ext.group(2).trim().replace("+", "%2B"), charset.isEmpty() ? "UTF-8" : charset);
                if (!name.isEmpty()) {
                    return name;
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // fall back to the plain filename parameter
            }
        }
        Matcher plain = FILENAME.matcher(contentDisposition);
        if (plain.find()) {
            String name = plain.group(1) != null ? plain.group(1).replaceAll("\\\\(.)", "$1") : plain.group(2).trim();
            return name.isEmpty() ? null : name;
        }
        return null;
    }
}
