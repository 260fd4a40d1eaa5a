/*
 * ViewPager whose user paging can be switched off. While swiping is disabled it neither intercepts
 * nor handles touches, and while arrow scrolling is disabled arrowScroll does nothing. Both start
 * off after construction, so pages change only through code until the setters enable them.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ICViewPager extends ViewPager {
    private boolean mIsSwipingEnabled;
    private boolean  mIsScrollByArrowEnabled;

    public ICViewPager(Context context) {
        // Delegating keeps the defaults for both flags in a single constructor.
        this(context, null);
    }

    public ICViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIsSwipingEnabled = false;
        mIsScrollByArrowEnabled = false;
    }

    public boolean isSwipingEnabled() {
        return mIsSwipingEnabled;
    }

    public void setSwipingEnabled(boolean isSwipingEnabled) {
        mIsSwipingEnabled = isSwipingEnabled;
    }

    public boolean isScrollByArrowEnabled() {
        return mIsScrollByArrowEnabled;
    }

    public void setScrollByArrowEnabled(boolean isScrollByArrowEnabled) {
        mIsScrollByArrowEnabled = isScrollByArrowEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(mIsSwipingEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            // Returning false lets touches reach the child pages instead of starting a drag.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mIsSwipingEnabled) {
            return super.onTouchEvent(event);
        } else {
            // Touches that are not handled here go back up to the parent views.
            return false;
        }
    }

    @Override
    public boolean arrowScroll(int direction) {
        if(mIsScrollByArrowEnabled) {
            return super.arrowScroll(direction);
        }

        // Returning false reports that no page change happened, so the key event is not consumed
        // here.
        return false;
    }
}
