/*
 * A mutable holder whose setters each store their value and then run the single change callback,
 * if one is set. Only one callback is held at a time: NavigationFragment sets it on the top page's
 * item so that each setter redraws the bar, and clears it when the page is popped or the view is
 * destroyed.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.widget.Button;

import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * What the navigation bar shows for one page: the title, the left and right buttons (with their
 * padding) and whether the bar is visible at all.
 */
public class NavigationItem {
    private CharSequence mTitle;
    private CharSequence mOriginalTitle;
    private Button mLeftButton;
    private Button mRightButton;
    private int mLeftPaddingDimenRes;
    private int mRightPaddingDimenRes;
    private boolean mVisible = true;
    /**
     * Set only from this package, since setOnChange is package-private; null makes changed() do
     * nothing.
     */
    private Runnable mOnChange;

    void setOnChange(Runnable onChange) {
        mOnChange = onChange;
    }

    private void changed() {
        if (mOnChange != null) {
            mOnChange.run();
        }
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    /**
     * The first title the page was given; later titles do not change it.
     */
    public CharSequence getOriginalTitle() {
        return mOriginalTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        // The first non-null title is kept. For example, setTitle("A") then setTitle("B") leaves
        // the original title "A", while a null title leaves it unset.
        if (mOriginalTitle == null) {
            mOriginalTitle = title;
        }
        changed();
    }

    public void setTitle(int titleResId) {
        // The resource id is looked up through LocalizationManager, and the resulting text goes
        // through the text overload.
        setTitle(LocalizationManager.getString(titleResId));
    }

    public Button getLeftButton() {
        return mLeftButton;
    }

    public void setLeftButton(Button leftButton) {
        mLeftButton = leftButton;
        changed();
    }

    public Button getRightButton() {
        return mRightButton;
    }

    public void setRightButton(Button rightButton) {
        mRightButton = rightButton;
        changed();
    }

    int getLeftPaddingDimenRes() {
        return mLeftPaddingDimenRes;
    }

    public void setLeftPaddingDimenRes(int leftPaddingDimenRes) {
        mLeftPaddingDimenRes = leftPaddingDimenRes;
        changed();
    }

    int getRightPaddingDimenRes() {
        return mRightPaddingDimenRes;
    }

    public void setRightPaddingDimenRes(int rightPaddingDimenRes) {
        mRightPaddingDimenRes = rightPaddingDimenRes;
        changed();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        changed();
    }
}
