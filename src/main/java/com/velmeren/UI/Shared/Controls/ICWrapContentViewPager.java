/*
 * ViewPager that sizes its height to one child. Before measuring, it measures the child at the
 * stored index with unlimited height and then forces its own height to that value.
 * reMeasureCurrentPage sets the index and requests layout, so the height follows whichever page
 * the caller names.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ICWrapContentViewPager extends ICViewPager {
    private int mCurrentPagePosition = 0;

    public ICWrapContentViewPager(Context context) {
        super(context);
    }

    public ICWrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The index refers to the pager's child views; when no child exists there, the
            // original height spec is kept.
            View child = this.getChildAt(mCurrentPagePosition);
            if (child != null) {
                // An UNSPECIFIED height lets the child report its natural height, e.g. 420 px,
                // which then becomes an EXACTLY 420 spec.
                child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int height = child.getMeasuredHeight();
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void reMeasureCurrentPage(int position) {
        mCurrentPagePosition = position;

        requestLayout();
    }
}
