/*
 * Check box drawn as a material glyph button. Each click flips the state, and the text switches
 * between two icon string resources. Every setChecked call, whether from a click or from code,
 * notifies the listener, even when the value does not change.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velmeren.R;

public class MaterialCheckBox extends MaterialGlyphButton implements View.OnClickListener {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(MaterialCheckBox checkBox, boolean checked);
    }

    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
        // Shows the unchecked glyph from the start; no listener is set yet, so nothing is
        // notified.
        setChecked(mChecked);
        // Both calls clear the button background; the second one is the older name of the same
        // setter.
        setBackground(null);
        setBackgroundDrawable(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A non-clickable box ignores touches entirely, so they pass on to the parent.
        if(isClickable()) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        setChecked(!mChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        setText(mChecked ? R.string.ic_check_box : R.string.ic_check_box_outline_blank);

        if(mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        }
    }

    public boolean isChecked() {
        return mChecked;
    }
}
