/*
 * Picks the grid's span count at layout time from a target column width. The count is the
 * available space divided by that width, at least 1. A column count given to the constructor
 * overrides this count or caps it. The work runs once per width change, after the view has a size.
 * The attribute-set constructor leaves the column width at 0, so that path never recomputes the
 * span count.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class NpaGridLayoutManager extends GridLayoutManager {
    private int mColumnWidth;
    private int mNumberOfColumns;
    private boolean mIsDynamicColumnWidth = true;
    /**
     * Starts true so the first layout computes a span count.
     */
    private boolean mColumnWidthChanged = true;
    private DisplayMetrics mDisplayMetrics;

    public NpaGridLayoutManager(Context context, int columnWidth) {
        super(context, 1);

        setColumnWidth(checkedColumnWidth(context, columnWidth));
    }

    public NpaGridLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout) {
        super(context, 1, orientation, reverseLayout);
        setColumnWidth(checkedColumnWidth(context, columnWidth));
    }

    public NpaGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NpaGridLayoutManager(Context context, int columnWidth, int columnCount) {
        this(context, columnWidth);
        mNumberOfColumns = columnCount;
    }

    /**
     * A non-positive width is replaced by 48dp converted to pixels with the screen's display
     * metrics.
     */
    private int checkedColumnWidth(Context context, int columnWidth) {
        mDisplayMetrics = context.getResources().getDisplayMetrics();
        if (columnWidth <= 0) {
            // Default column width of 48dp.
            columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, mDisplayMetrics);
        }
        return columnWidth;
    }

    private void setColumnWidth(int newColumnWidth) {
        // Ignores non-positive and unchanged widths, so layout does not recompute the span count
        // needlessly.
        if (newColumnWidth > 0 && newColumnWidth != mColumnWidth) {
            mColumnWidth = newColumnWidth;
            mColumnWidthChanged = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        // Waits until the view has been measured; before that, width and height are 0 and the
        // division would be meaningless.
        if (mColumnWidthChanged && mColumnWidth > 0 && width > 0 && height > 0) {
            int totalSpace;
            if (getOrientation() == VERTICAL) {
                totalSpace = width - getPaddingRight() - getPaddingLeft();
            } else {
                totalSpace = height - getPaddingTop() - getPaddingBottom();
            }
            // For example, 1000px of space with 48dp at density 2 (96px) gives 1000 / 96 = 10
            // spans; space narrower than one column still gives 1.
            int spanCount = Math.max(1, totalSpace / mColumnWidth);
            // Only the three-argument constructor sets mNumberOfColumns; zero keeps the
            // width-based count.
            if (mNumberOfColumns > 0) {
                if (mIsDynamicColumnWidth) {
                    // In dynamic mode the available space is shared evenly by mNumberOfColumns
                    // spans.
                    spanCount = mNumberOfColumns;
                } else {
                    spanCount = Math.min(spanCount, mNumberOfColumns);
                }
            }

            setSpanCount(spanCount);
            mColumnWidthChanged = false;
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Turns off RecyclerView's predictive pre-layout pass for item animations.
        return false;
    }
}
