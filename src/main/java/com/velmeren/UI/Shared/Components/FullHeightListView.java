package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.isskit.UI.Components.ICListView;

/**
 * ListView that has an adjusted height for its items, so that its content is not scrollable.
 * For more compact UI representation
 */
public class FullHeightListView extends ICListView {

    public FullHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullHeightListView(Context context) {
        super(context);
    }

    public FullHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Measures with the largest AT_MOST height so every row is laid out, then fixes the layout
     * height to that size so the list never scrolls.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        // The 5 extra pixels are a margin on top of the measured content height. getLayoutParams()
        // must be non-null, so the view has to be attached to a parent with params.
        getLayoutParams().height = getMeasuredHeight() + 5;
    }
}
