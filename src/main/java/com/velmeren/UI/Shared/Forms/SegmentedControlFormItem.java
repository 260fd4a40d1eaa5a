/*
 * Shows a list of option models as TabLayout tabs, each tab tagged with its model, and keeps the
 * selected tab matched to the value. setOptionsModels rebuilds the tabs, either from the optional
 * adapter or as text, and then invalidateView selects the tab at the value's index in the list. A
 * user's tap reaches onTabSelected and sets the tab's tag as the value, while the mIsUpdatingTabs
 * flag screens out selection callbacks caused by code. Taps are also turned off while the item is
 * not editable.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Form item that picks one of a few options shown side by side as tabs; the value is the option
 * model of the selected tab.
 */
public class SegmentedControlFormItem extends TitleValueFormItem<Object> implements TabLayout.OnTabSelectedListener {

    /**
     * Builds the view of each tab; without one a tab shows its option's text.
     */
    public interface TabsAdapter {
        View createView(int position, Object item);
    }

    private TabLayout mTabLayout;
    private TabsAdapter mTabsAdapter;
    /**
     * Null until setOptionsModels is first called; until then invalidateView leaves the tabs
     * alone.
     */
    private List<?> mOptionModels;
    /**
     * Set while tabs are rebuilt or selected by code, so that only a user's pick changes the value.
     */
    private boolean mIsUpdatingTabs;

    public SegmentedControlFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_segmented_control;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.addOnTabSelectedListener(this);
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    /**
     * The adapter is read only while tabs are built, so it must be set before setOptionsModels to
     * take effect.
     */
    public void setTabsAdapter(TabsAdapter tabsAdapter) {
        mTabsAdapter = tabsAdapter;
    }

    public void setOptionsModels(List<?> optionModels) {
        // A null list is taken as empty, which leaves no tabs.
        mOptionModels = optionModels == null ? new ArrayList<>() : optionModels;

        mIsUpdatingTabs = true;
        mTabLayout.removeAllTabs();
        for (int i = 0; i < mOptionModels.size(); i++) {
            Object option = mOptionModels.get(i);
            TabLayout.Tab tab = mTabLayout.newTab().setTag(option);
            if (mTabsAdapter != null) {
                tab.setCustomView(mTabsAdapter.createView(i, option));
            } else {
                tab.setText(String.valueOf(option));
            }
            // Tabs are added unselected, so a rebuild leaves no tab selected until invalidateView
            // picks the value's tab.
            mTabLayout.addTab(tab, false);
        }
        mIsUpdatingTabs = false;

        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mTabLayout == null || mOptionModels == null) {
            return;
        }

        mIsUpdatingTabs = true;
        // indexOf matches with equals, so the value must equal an option in the list; a null value
        // or one not in the list gives -1.
        int index = mOptionModels.indexOf(getValue());
        TabLayout.Tab tab = index < 0 ? null : mTabLayout.getTabAt(index);
        if (tab != null && !tab.isSelected()) {
            tab.select();
        } else if (tab == null && mTabLayout.getSelectedTabPosition() >= 0) {
            setOptionsModels(mOptionModels);
        }
        mIsUpdatingTabs = false;

        // Tabs take no taps while the item is not editable.
        boolean editable = isInEditableState();
        // The first child of the TabLayout is taken as the strip that holds the tab views.
        ViewGroup tabStrip = (ViewGroup) mTabLayout.getChildAt(0);
        for (int i = 0; tabStrip != null && i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setEnabled(editable);
            tabStrip.getChildAt(i).setClickable(editable);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (!mIsUpdatingTabs) {
            // The tag is the option model attached when the tab was built.
            setValue(tab.getTag());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
