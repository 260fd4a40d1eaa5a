/*
 * Accepts a string that, after trimming surrounding whitespace, is a dotted-quad IPv4 address, in
 * addition to the inherited non-empty check.
 */
package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Four dot-separated decimal parts of 0–255: "192.168.1.20" passes, "192.168.1.256" and
 * "192.168.1" fail.
 */
public class IPv4AddressValidator extends NonEmptyStringValidator {
    /**
     * A part cannot have a leading zero: "01" fails because [1-9]?\d allows a second digit only
     * after a non-zero first one, while "0" passes.
     */
    private static final String IPV4_PATTERN =
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$";

    @Override
    public boolean validate(String value) {
        // The super check runs first and short-circuits, so trim and the pattern are reached only
        // for values it accepts.
        return super.validate(value) && value.trim().matches(IPV4_PATTERN);
    }
}
