/*
 * Edits one tip level as a whole number and a level type chosen from a segmented control.
 * setTipLevel copies a level into both inputs, and getTipLevel writes the current inputs back into
 * that same level object.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.DB.Models.DBTip;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;

import java.util.Arrays;

public class TipLevelFormItem  extends NumberInputFormItem {

    private DBTip.Level mTipLevel;
    private SegmentedControlFormItem mTipTypeFormItem;

    public DBTip.Level getTipLevel() {
        // Returns null until setTipLevel has been called, and otherwise changes the held object in
        // place before returning it.
        if(mTipLevel == null) return null;

        mTipLevel.setValue(getValue().intValue());
        mTipLevel.setType((DBTip.Level.Type) mTipTypeFormItem.getValue());

        return mTipLevel;
    }
    public void setTipLevel(DBTip.Level level) {
        mTipLevel = level;
        // Needs a non-null level, and instanceInitialize must have found the type control first.
        setValue(mTipLevel.getValue());
        mTipTypeFormItem.setValue(mTipLevel.getType());
    }

    /*************************************************
     *              Constructor and initialize
     *************************************************/

    public TipLevelFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mTipTypeFormItem = (SegmentedControlFormItem)findViewById(R.id.tip_type_form_item);
        // The control offers every DBTip.Level.Type value, in declaration order.
        mTipTypeFormItem.setOptionsModels(Arrays.asList(DBTip.Level.Type.values()));
    }

    /*************************************************
     *                  Layout
     *************************************************/
    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_tip_level;
    }
}
