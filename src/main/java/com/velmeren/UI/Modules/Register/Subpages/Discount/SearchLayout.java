/*
 * Search bar layout that finds its ClearableEditText after inflation, makes it single-line, and
 * labels its keyboard action as search. It watches key events passing through the layout: when a
 * listener is set and Enter is released, it calls onSearch instead of passing that key-up on.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Children come from XML, so the setup waits for onFinishInflate and none of the constructors do
 * anything extra.
 */
public class SearchLayout extends RelativeLayout {

    public interface SearchListener {
        void onSearch();
    }

    private ClearableEditText mSearchEditText;
    private SearchListener mSearchListener;

    public SearchLayout(Context context) {
        super(context);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchListener getSearchListener() {
        return mSearchListener;
    }

    public void setSearchListener(SearchListener searchListener) {
        mSearchListener = searchListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs here because findViewById can only find the inflated children after inflation has
        // finished.
        instanceInitialize(getContext());
    }

    private void instanceInitialize(Context context) {
        mSearchEditText = (ClearableEditText) findViewById(R.id.searchEditText);
        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        mSearchEditText.setSingleLine();
        // The action keeps the IME_ACTION_DONE id and only its label is localized.
        mSearchEditText.setImeActionLabel(LocalizationManager.getString(R.string.app_general_search), EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up is intercepted, so the Enter key-down still reaches the children; with no
        // listener every key passes through unchanged.
        if (mSearchListener != null && event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                mSearchListener.onSearch();
                // Returns without calling super, so the Enter key-up never reaches the edit text.
                return false;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
