/*
 * Clearable text field that reports itself as not a text editor, so focusing it does not raise the
 * soft keyboard.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

public class ScannerEditText extends ClearableEditText {
    public ScannerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }
}
