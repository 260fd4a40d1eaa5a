/*
 * Checks that a non-blank string's length lies within optional bounds, where a null bound skips
 * that check. A blank value passes only when the field is not required. Subclasses fix the bounds
 * or change the input before it reaches these checks.
 */
package com.velmeren.UI.Shared.Forms.Validation;

public class StringLengthValidator extends NonEmptyStringValidator {
    private final boolean mIsRequired;
    private final Integer mMinLength;
    private final Integer mMaxLength;

    public StringLengthValidator(boolean isRequired, Integer minLength, Integer maxLength ) {
        mIsRequired = isRequired;
        mMinLength = minLength;
        mMaxLength = maxLength;
    }

    @Override
    public boolean validate(String value) {
        Boolean valid = super.validate(value);
        if (valid) {
            return validateLength(value);
        }

        // Here valid is false, so this returns true only for a blank value in an optional field.
        return valid || !mIsRequired;
    }

    private boolean validateLength(String value) {
        if (!super.validate(value) && mIsRequired) {
            return false;
        }

        // Length is measured on the untrimmed value, so leading and trailing spaces count. With a
        // minimum of 3 and a maximum of 10, "ab" fails, while "abc" and a 10-character value pass.
        if (mMinLength != null) {
            if (value == null || value.length() < mMinLength) {
                return false;
            }
        }

        if (mMaxLength != null) {
            // Both bounds are inclusive; an 11-character value fails when the maximum is 10.
            if (value != null && value.length() <= mMaxLength) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }
}
