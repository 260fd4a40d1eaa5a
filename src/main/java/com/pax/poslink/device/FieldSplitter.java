/*
 * Extracts a run of consecutive fields from separated text by splitting on the literal separator
 * and rejoining the chosen fields with it.
 */
package com.pax.poslink.device;

/**
 * Reads fields out of a separated message text.
 */
public class FieldSplitter {

    /**
     * count fields from position start (0-based), joined by the separator, or "" when the text
     * has no field there.
     */
    public static String getField(String text, String separator, int start, int count) {
        // Invalid arguments return "" instead of throwing.
        if (text == null || separator == null || separator.isEmpty() || start < 0 || count <= 0) {
            return "";
        }
        // Pattern.quote makes the separator literal, and limit -1 keeps trailing empty fields, so
        // "a|b|" has three fields.
        String[] fields = text.split(java.util.regex.Pattern.quote(separator), -1);
        if (start >= fields.length) {
            return "";
        }
        StringBuilder sb = new StringBuilder(fields[start]);
        // Stops at the last field when count runs past it: in "a|b|c", start 1 with count 5 gives
        // "b|c".
        for (int i = start + 1; i < Math.min(fields.length, start + count); i++) {
            sb.append(separator).append(fields[i]);
        }
        return sb.toString();
    }

    public static String extractField(String text, String separator, int group, int count) {
        return getField(text, separator, group, count);
    }
}
