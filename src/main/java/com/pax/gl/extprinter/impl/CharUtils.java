/*
 * Tells the text layout code whether a character is in a Unicode block that prints double width.
 */
package com.pax.gl.extprinter.impl;

/**
 * Character classes that decide a character's printed width.
 */
class CharUtils {

    /**
     * True for CJK ideographs, CJK punctuation and full-width forms, which print double width.
     */
    static boolean isChinese(char c) {
        // UnicodeBlock.of works on a single UTF-16 unit. A surrogate half falls in a surrogate
        // block, so characters outside the BMP never match. A null block also compares false.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
}
