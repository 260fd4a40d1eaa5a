/*
 * Checks barcode text with the whole-string regex match of java.util.regex.
 */
package com.pax.gl.extprinter.impl;

import java.util.regex.Pattern;

/**
 * Checks barcode data against the pattern of its barcode type.
 */
class InputValidator {

    static boolean checkInput(String input, String regex) {
        // Pattern.matches must match the entire input, not just part of it; a null input gives
        // false and the regex is never compiled.
        return input != null && Pattern.matches(regex, input);
    }
}
