/*
 * Accepts a trimmed, non-empty string that is a MAC address of six hexadecimal pairs.
 */
package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Six hexadecimal pairs separated by ':' or '-': "00:1A:2b:3C:4d:5E" passes, "00:1A:2B:3C:4D"
 * fails.
 */
public class MacAddressValidator extends NonEmptyStringValidator {
    /**
     * The separator is matched separately for each pair, so mixed forms such as
     * "00:1A-2B:3C-4D:5E" also pass.
     */
    private static final String MAC_PATTERN = "^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}$";

    @Override
    public boolean validate(String value) {
        return super.validate(value) && value.trim().matches(MAC_PATTERN);
    }
}
