/*
 * Only delegates to FieldSplitter.getField, so the same rules and the same empty-string results
 * apply.
 */
package com.pax.poslink.device;

/**
 * Segments of a logged message, whose separators are written as text such as "[1c]".
 */
public class SegmentUtil {

    public static String segment(String text, String separator, int start, int count) {
        return FieldSplitter.getField(text, separator, start, count);
    }
}
