/*
 * Lays out a titled section whose items alternate between a left and a right column, both found
 * among the child views after inflation. setTitle only stores the title. The title reaches its
 * text view when invalidate runs, which onAttachedToWindow triggers.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.R;

public class CustomerInfoSection extends LinearLayout {

    private String mTitle;
    private TextView mTitleTextView;

    private LinearLayout mLeftContentLayout;
    private LinearLayout mRightContentLayout;

    /**
     * Flips after each added item, so items A, B, C land left, right, left.
     */
    private boolean shouldAddFieldToLeft = true;

    public CustomerInfoSection(Context context) {
        super(context);
    }

    public CustomerInfoSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomerInfoSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addItem(View item) {
        // Items are silently dropped until onFinishInflate has found both columns, or for good if
        // the layout lacks them.
        if (mLeftContentLayout == null || mRightContentLayout == null) {
            return;
        }

        ViewGroup container = shouldAddFieldToLeft ? mLeftContentLayout : mRightContentLayout;
        container.addView(item, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shouldAddFieldToLeft = !shouldAddFieldToLeft;
    }

    private void setup() {
        mTitleTextView = (TextView) findViewById(R.id.title);

        mLeftContentLayout = (LinearLayout) findViewById(R.id.leftContentLayout);
        mRightContentLayout = (LinearLayout) findViewById(R.id.rightContentLayout);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setup();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
    }

    /**
     * Also copies the stored title into its text view, so call invalidate after setTitle on an
     * already attached view to show the new title.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        if (mTitleTextView != null) {
            mTitleTextView.setText(getTitle());
        }
    }

    //region Getters & Setters
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
    //endregion
}
