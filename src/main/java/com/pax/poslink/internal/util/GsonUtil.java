/*
 * Each call builds a new Gson with HTML escaping disabled, so characters such as = and < are
 * written literally instead of as unicode escapes.
 */
package com.pax.poslink.internal.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One Gson set-up for the JSON messages: no HTML escaping, so "=" and "<" travel as they are.
 */
public class GsonUtil {

    public static Gson createGson() {
        return new GsonBuilder().disableHtmlEscaping().create();
    }
}
