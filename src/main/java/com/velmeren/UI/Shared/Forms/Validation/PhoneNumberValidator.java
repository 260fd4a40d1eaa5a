/*
 * Validates a phone number by stripping the input to its digits and matching them against a regex.
 * The regex defaults to ten digits whose first digit is 2–9. Blank input passes only when the
 * field is not required.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import com.velmeren.isskit.Helpers.LocalizationManager;

public class PhoneNumberValidator extends NonEmptyStringValidator {
    /**
     * Anchored at both ends, so for example "2125550100" matches, while "1125550100" or an
     * 11-digit string does not.
     */
    private static final String USA_PHONE_PATTERN = "^([2-9]\\d{9})$";

    private final boolean mIsRequired;
    private final String mRegexPattern;

    public PhoneNumberValidator() {
        this(true);
    }

    public PhoneNumberValidator(boolean isRequired) {
        mIsRequired = isRequired;
        mRegexPattern = USA_PHONE_PATTERN;
    }

    public PhoneNumberValidator(boolean isRequired, String regexPattern) {
        mIsRequired = isRequired;
        mRegexPattern = regexPattern;
    }

    @Override
    public boolean validate(String value) {
        if (super.validate(value)) {
            String numericValue = LocalizationManager.getNumericString(value);
            // The blank check runs on the raw input. A non-blank value with no digits is therefore
            // still judged by the regex, not treated as blank.
            return numericValue.matches(mRegexPattern);
        }

        return !mIsRequired;
    }
}
