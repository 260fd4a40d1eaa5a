package com.velmeren.Helpers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UrlHelper {

    /**
     * The whole URL is decoded before splitting, so an encoded "&", "=" or "?" inside a value
     * breaks the split.
     */
    public static Map<String, String> getParameters(String url) {
        url = urlDecode(url);

        String[] parts = url.split("\\?");
        String[] queryParameters = new String[0];

        // A URL with more than one "?" yields no parameters.
        if (parts.length == 2) {
            queryParameters = parts[1].split("&");
        }

        Map<String, String> queryMap = new HashMap<>();
        for (String parameterString : queryParameters) {
            String[] pair = parameterString.split("=");
            // Parameters without a value or with "=" inside the value are dropped; a repeated key
            // keeps its last value.
            if (pair.length == 2) {
                queryMap.put(pair[0], pair[1]);
            }
        }
        return queryMap;
    }

    private static String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to the raw URL when decoding fails, for example on a malformed "%" escape.
        return url;
    }
}
