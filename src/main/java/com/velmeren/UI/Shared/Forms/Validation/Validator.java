/*
 * A single-method contract that returns whether a value is acceptable.
 */
package com.velmeren.UI.Shared.Forms.Validation;

public interface Validator<T> {
    public boolean validate(T value);
}
