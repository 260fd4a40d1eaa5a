/*
 * Range check for any Number type, compared as doubles against bounds fixed at construction.
 */
package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a number within the bounds, both inclusive; null fails.
 */
public class NumberValidator implements Validator<Number> {
    private final double mMinValue;
    private final double mMaxValue;

    public NumberValidator(double minValue, double maxValue) {
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    @Override
    public boolean validate(Number value) {
        if (value == null) {
            return false;
        }

        // Converting to double lets Integer, Long and Float share one comparison: bounds 1 and
        // 65535 accept 65535 and reject 65536, and NaN fails both comparisons.
        double doubleValue = value.doubleValue();
        return doubleValue >= mMinValue && doubleValue <= mMaxValue;
    }
}
