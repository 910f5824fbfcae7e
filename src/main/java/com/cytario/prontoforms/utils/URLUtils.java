/*
 * Small static helpers for URL strings. They form-encode a value as UTF-8, split a query-style
 * string into a key/value map, and check whether a string parses as a URL; none of them keeps
 * state.
 */
package com.cytario.prontoforms.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.event.Level;

public class URLUtils
{
    public static final String UTF8 = "utf-8";
    
    public static String encode(final String value)
    {
        try
        {
            return URLEncoder.encode(value, UTF8);
        }
        catch (final UnsupportedEncodingException e)
        {
            // If the charset were rejected, the value is logged and returned unencoded, so callers
            // always get a string back.
            LogUtils.log(URLUtils.class, Level.INFO, "Failed to encode value: " + value, e);
            return value;
        }
    }
    
    public static Map<String, String> parseParameters(final String parameters)
    {
        final Map<String, String> parameterMap = new HashMap<>();
        if (parameters != null)
        {
            // A pair is kept only if it has both a key and a value. Only the text between the
            // first and second "=" is used, values are not URL-decoded, and a repeated key keeps
            // its last value; e.g. "a=1&b=&=2&c&a=3=4" gives {a=3}. Null input gives an empty map.
            for (final String parameter : parameters.split("&"))
            {
                final String[] parts = parameter.split("=");
                if (parts.length > 1)
                {
                    final String key = parts[0];
                    final String value = parts[1];
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
                    {
                        parameterMap.put(key, value);
                    }
                }
            }
        }
        return parameterMap;
    }
    
    public static boolean isValidUrl(final String url)
    {
        try
        {
            // Only the URL constructor's parsing is used: a string with a known scheme passes, and
            // no connection is made.
            new URL(url);
            return true;
        }
        catch (final MalformedURLException e)
        {
            return false;
        }
    }
}
