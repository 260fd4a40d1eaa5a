/*
 * Passes only a non-null Number whose double value is not zero. Strings such as "5" fail the
 * instanceof check.
 */
package com.velmeren.UI.Shared.Forms.Validation;

public class NonZeroValidator extends NonEmptyObjectValidator {

    @Override
    public boolean validate(Object value) {
        return super.validate(value) && value instanceof Number && ((Number) value).doubleValue() != 0;
    }
}
