/*
 * Null-tolerant string helpers: an emptiness test, lenient int parsing, and counting of
 * non-overlapping occurrences.
 */
package com.pax.poslink.internal.util;

/**
 * String checks shared by the packers and the log filters.
 */
public class HexUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The trimmed text as an int, or 0 when it is not a number.
     */
    public static int parseIntSafe(String str) {
        if (str == null) {
            return 0;
        }
        try {
            // " 42 " gives 42; "4x", or a value beyond the int range, gives 0.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int countOccurrences(String text, String part) {
        if (isEmpty(text) || isEmpty(part)) {
            return 0;
        }
        int count = 0;
        // The search resumes after each match, so matches never overlap: "aaaa" with "aa" counts
        // 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }
}
