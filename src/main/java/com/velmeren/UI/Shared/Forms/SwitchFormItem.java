/*
 * Keeps a Boolean value and a switch in step, treating null as false on both read and write. The
 * value starts as false and is set with fireEvent false; user toggles come back through
 * onCheckedChanged as the new value. The switch is enabled only when the item is enabled and also
 * in its editable state.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.velmeren.R;

/**
 * Form item with a title and an on/off switch; the value is never null (false until set).
 */
public class SwitchFormItem extends TitleValueFormItem<Boolean> implements CompoundButton.OnCheckedChangeListener {
    private CompoundButton mSwitch;

    public SwitchFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_switch;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mSwitch = (CompoundButton) findViewById(R.id.switch_control);
        mSwitch.setOnCheckedChangeListener(this);
        // Passes false for checkForEquality and fireEvent and true for invalidateView, so the
        // switch shows off from the start.
        setValue(false, false, true, false);
    }

    @Override
    public Boolean getValue() {
        // A null stored value reads as false.
        return super.getValue() != null && super.getValue();
    }

    @Override
    protected void setValue(Boolean value, boolean checkForEquality, boolean invalidateView, boolean fireEvent) {
        // null is taken as off.
        super.setValue(value != null && value, checkForEquality, invalidateView, fireEvent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mSwitch != null) {
            // The switch is enabled only if the item is both enabled and editable; the check on
            // mSwitch covers calls made before instanceInitialize.
            mSwitch.setEnabled(enabled && isInEditableState());
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mSwitch != null) {
            // setChecked is called only when the two differ. A call here reaches onCheckedChanged
            // with the value the item already holds.
            if (mSwitch.isChecked() != getValue()) {
                mSwitch.setChecked(getValue());
            }
            mSwitch.setEnabled(isEnabled() && isInEditableState());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setValue(isChecked);
    }
}
