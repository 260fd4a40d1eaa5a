/*
 * Applies the string length rules to the digits of a phone number only. The input is reduced with
 * LocalizationManager.getNumericString before the inherited checks run, so formatting characters
 * do not count toward the minimum or maximum.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import com.velmeren.isskit.Helpers.LocalizationManager;

public class PhoneLengthValidator extends StringLengthValidator {

    public PhoneLengthValidator(boolean isRequired, Integer minLength, Integer maxLength) {
        super(isRequired, minLength, maxLength);
    }

    @Override
    public boolean validate(String value) {
        // Use only numeric values as phone number for validation
        String numericValue = LocalizationManager.getNumericString(value);
        return super.validate(numericValue);
    }
}
