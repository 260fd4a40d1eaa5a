/*
 * List view whose measured height can be capped by a maximum set in pixels.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.isskit.UI.Components.ICListView;

public class LimitedHeightList extends ICListView {
    /**
     * Zero or negative means no cap.
     */
    private int mMaxHeight;

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setMaxHeight(int value) {
        mMaxHeight = value;
    }

    public LimitedHeightList(Context context) {
        super(context);
    }

    public LimitedHeightList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedHeightList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = getMaxHeight();

        // Replaces the parent's height spec with AT_MOST. For example, maxHeight 400 lets the list
        // measure up to 400 px, whatever limit the parent offered, smaller or exact.
        if (maxHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
