/*
 * Checks a value against Android's Patterns.EMAIL_ADDRESS. By default the field is required, and
 * then an empty value fails; an optional field also accepts an empty value.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailValidator implements Validator<String> {
    private boolean mIsRequired = true;

    public EmailValidator(boolean isRequired) {
        mIsRequired = isRequired;
    }

    public EmailValidator() {
        this(true);
    }

    @Override
    public boolean validate(String value) {
        if (!mIsRequired) {
            return TextUtils.isEmpty(value) || Patterns.EMAIL_ADDRESS.matcher(value).matches();
        }

        // Equivalent to non-empty and matching the pattern.
        return !(TextUtils.isEmpty(value) || !Patterns.EMAIL_ADDRESS.matcher(value).matches());
    }
}
