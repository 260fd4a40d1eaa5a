package com.velmeren.Helpers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UrlHelper {

    /**
     * Keys and values are decoded after splitting, so an encoded "&", "=" or "?" inside a value
     * stays in that value.
     */
    public static Map<String, String> getParameters(String url) {
        String[] parts = url.split("\\?", 2);
        String[] queryParameters = new String[0];

        // Everything after the first "?" is the query.
        if (parts.length == 2) {
            queryParameters = parts[1].split("&");
        }

        Map<String, String> queryMap = new HashMap<>();
        for (String parameterString : queryParameters) {
            String[] pair = parameterString.split("=", 2);
            // Parameters without "=" are dropped; a repeated key
            // keeps its last value.
            if (pair.length == 2) {
                queryMap.put(urlDecode(pair[0]), urlDecode(pair[1]));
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
