/*
 * Binds a string value to the text view of a read-only title/value form row. The superclass uses
 * the layout named here, instanceInitialize then finds the value view, and each invalidateView
 * writes the current value into it.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velmeren.R;

/**
 * Read-only form item that shows a title and a text value.
 */
public class TextViewFormItem extends TitleValueFormItem<String> {
    private TextView mValueTextView;

    public TextViewFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_text_view;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mValueTextView = (TextView) findViewById(R.id.valueTextView);
    }

    public TextView getValueTextView() {
        return mValueTextView;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // The field is null until instanceInitialize has looked the view up, so an invalidation
        // before then changes nothing.
        if (mValueTextView != null) {
            mValueTextView.setText(getValue());
        }
    }
}
