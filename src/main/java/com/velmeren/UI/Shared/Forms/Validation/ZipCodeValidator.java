/*
 * Applies StringLengthValidator with a minimum of 3 and a maximum of 10 characters. The default
 * constructor makes the field required.
 */
package com.velmeren.UI.Shared.Forms.Validation;

public class ZipCodeValidator extends StringLengthValidator {
    public static final int ZIP_MIN_LENGTH = 3;
    public static final int ZIP_MAX_LENGTH = 10;

    public ZipCodeValidator() {
        this(true);
    }

    public ZipCodeValidator(boolean isRequired) {
        super(isRequired, ZIP_MIN_LENGTH, ZIP_MAX_LENGTH);
    }
}
