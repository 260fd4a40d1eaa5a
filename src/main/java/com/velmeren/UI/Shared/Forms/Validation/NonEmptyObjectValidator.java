/*
 * Passes any non-null value.
 */
package com.velmeren.UI.Shared.Forms.Validation;

public class NonEmptyObjectValidator implements Validator<Object> {

    @Override
    public boolean validate(Object value) {
        return value != null;
    }
}
