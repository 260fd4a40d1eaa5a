/*
 * Phone-number text input: the base text item is set up first, then the field's keyboard is
 * switched to the phone keypad.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Text input form item for a phone number, typed on the phone keypad.
 */
public class PhoneInputFormItem extends TextInputFormItem {
    public PhoneInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);
        // Set after super, so it replaces any inputType the placing layout gave in its attributes.
        setInputType(InputType.TYPE_CLASS_PHONE);
    }
}
