/*
 * GridView that reports whether a layout pass has followed the latest measure, so callers can tell
 * when child positions have been laid out.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ICGridView extends GridView {

    private boolean isMeasured;

    public ICGridView(Context context) {
        super(context);
    }

    public ICGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ICGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isMeasured() {
        return isMeasured;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each measure clears the flag, because new sizes make the previous layout stale.
        this.isMeasured = false;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Set before the superclass lays out children, so the flag already reads true inside that
        // layout.
        this.isMeasured = true;
        super.onLayout(changed, left, top, right, bottom);
    }
}
