/*
 * Text input for short secret digits: the base text item is set up first, then the field takes
 * digits only and masks them.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Text input form item for a short secret number (PIN, card security code), typed on the number
 * keypad and shown masked.
 */
public class PinInputFormItem extends TextInputFormItem {
    public PinInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);
        // The number class with the password variation limits typing to digits and masks what is
        // shown.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }
}
