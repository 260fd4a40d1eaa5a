/*
 * Accepts a date only if it is strictly later than the current time. A null date passes only when
 * the field is not required.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import java.util.Date;

public class FutureDateValidator implements Validator<Date> {
    private final boolean mIsRequired;

    public FutureDateValidator() {
        this(true);
    }

    public FutureDateValidator(boolean isRequired) {
        mIsRequired = isRequired;
    }

    @Override
    public boolean validate(Date value) {
        Boolean isNotNull = value != null;
        if (isNotNull) {
            return validateDate(value);
        }

        // isNotNull is always false here, so this reduces to !mIsRequired.
        return isNotNull || !mIsRequired;
    }

    private boolean validateDate(Date value) {
        if (value == null && mIsRequired) {
            return false;
        }

        // The current time is read on each call, so a date that passed earlier can fail later.
        return new Date().getTime() < value.getTime();
    }
}
