/*
 * Replaces the first literal occurrence of a text, without regex.
 */
package com.pax.posproto.utils;

/**
 * String replacement of literal text.
 */
public class PaxStringUtil {

    /**
     * src with the first occurrence of target replaced; src unchanged when it has none.
     */
    public static String replace(String src, String target, String replacement) {
        int index = src.indexOf(target);
        // Example: replace("a-b-c", "-", "+") gives "a+b-c"; an empty target matches at 0, so the
        // replacement is prepended, and a null src or target throws.
        return index < 0 ? src : src.substring(0, index) + replacement + src.substring(index + target.length());
    }
}
