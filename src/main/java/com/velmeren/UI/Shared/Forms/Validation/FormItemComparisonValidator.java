/*
 * A base for validators that judge a value against the current value of another form item.
 * validate reads that item's value at call time and passes both values to compareValues in
 * subclasses. The item can be swapped later through the setter.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import com.velmeren.UI.Shared.Forms.FormItem;

public abstract class FormItemComparisonValidator implements Validator {
    private FormItem mFormItemToCompare;

    public FormItem getFormItemToCompare() {
        return mFormItemToCompare;
    }

    public void setFormItemToCompare(FormItem formItemToCompare) {
        mFormItemToCompare = formItemToCompare;
    }

    public FormItemComparisonValidator(FormItem formItemToCompare) {
        mFormItemToCompare = formItemToCompare;
    }

    @Override
    public boolean validate(Object value) {
        FormItem formItemToCompare = getFormItemToCompare();
        // Without an item to compare against, validation always fails.
        if (formItemToCompare == null) {
            return false;
        }

        return compareValues(value, formItemToCompare.getValue());
    }

    /**
     * value is the field under validation; valueToCompare is the other item's current value, and
     * either may be null.
     */
    protected abstract boolean compareValues(Object value, Object valueToCompare);
}
