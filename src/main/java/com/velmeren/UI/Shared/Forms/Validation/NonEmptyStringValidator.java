/*
 * Passes a string that has at least one non-whitespace character.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import android.text.TextUtils;

public class NonEmptyStringValidator implements Validator<String> {

    @Override
    public boolean validate(String value) {
        if (value == null) {
            return false;
        }

        // Trimming makes whitespace-only input, such as "   ", count as empty.
        return !TextUtils.isEmpty(value.trim());
    }
}
