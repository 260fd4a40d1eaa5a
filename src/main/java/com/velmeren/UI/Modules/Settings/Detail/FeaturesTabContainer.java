/*
 * Shows the features settings as General and Advanced tabs over a view pager. Each tab holds a
 * FeaturesPageContainer wrapping the matching page fragment. Each tab is tagged with its Subpage
 * value, and the pager adapter maps a tab position to a page through that tag's ordinal. The
 * navigation save button clears focus on every sub page.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.ICViewPager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class FeaturesTabContainer extends SettingsSubPageFragment {
    /**
     * Declaration order matters: each ordinal indexes mSubPages, so General must stay 0 and
     * Advanced 1.
     */
    public enum Subpage {
        General,
        Advanced,
    }

    private TabLayout mTabLayout;
    private ICViewPager mViewPager;
    /**
     * Filled in onCreate, before onCreateView builds the adapter that reads it. Its order must
     * match Subpage ordinals.
     */
    private List<SettingsSubPageFragment> mSubPages = new ArrayList<>();
    private boolean mHideSubPagesTabs = false;
    /**
     * Holds the tab to select next. It is set back to null once that tab has been selected.
     */
    private Subpage mSubpageToSelect = null;

    public List<SettingsSubPageFragment> getSubPages() {
        return mSubPages;
    }

    public Subpage getSubpageToSelect() {
        return mSubpageToSelect;
    }

    public void setSubpageToSelect(Subpage subpageToSelect) {
        this.mSubpageToSelect = subpageToSelect;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSubPages().add(new FeaturesPageContainer(new FeaturesGeneralFragment()));
        getSubPages().add(new FeaturesPageContainer(new FeaturesAdvancedFragment()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings_new_features, container, false);
        mTabLayout = (TabLayout) rootView.findViewById(R.id.setting_tab_layout);
        mViewPager = (ICViewPager)rootView.findViewById(R.id.pager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        setSubpageToSelect(Subpage.General);
        updateTabsSettings();
        selectInitialTab();
        initNavigationButton();

        return rootView;
    }

    private void initNavigationButton() {
        Button doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setText(R.string.action_save);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sub page is a FeaturesPageContainer, which forwards clearFocus to its
                // wrapped page fragment.
                for(ICFragment fragment : getSubPages()) {
                    fragment.clearFocus();
                }
            }
        });
        getNavigationItem().setRightButton(doneButton);
    }

    private void updateTabsSettings() {
        if (mTabLayout == null) {
            return;
        }

        // The adapter is detached and the tabs removed before rebuilding. The new adapter is set
        // only after both tabs exist, because its page count is read from the tab count.
        mTabLayout.setVisibility(mHideSubPagesTabs ? View.GONE : View.VISIBLE);
        mViewPager.setAdapter(null);
        mTabLayout.removeAllTabs();

        initTab(Subpage.General, LocalizationManager.getString(R.string.general), true);
        initTab(Subpage.Advanced, LocalizationManager.getString(R.string.advanced), true);

        mViewPager.setAdapter(new FeaturesTabContainer.PageAdapter(getChildFragmentManager()));
    }

    private void selectInitialTab() {
        if (getView() == null || !isResumed()) {
            return;
        }

        // On a match, the pending subpage is cleared so the same tab is not selected again later.
        TabLayout.Tab tabToSelect = getTabForSubpage(getSubpageToSelect());
        if (tabToSelect != null) {
            tabToSelect.select();
            setSubpageToSelect(null);
        }
    }

    /**
     * Passing enabled as false skips the tab. The adapter resolves pages by tag ordinal, not by
     * position, so remaining tabs still get their own pages.
     */
    protected void initTab(Subpage subpage, String tabText, boolean enabled) {
        if (!enabled) {
            return;
        }

        TabLayout.Tab tab = mTabLayout.newTab();
        tab.setCustomView(R.layout.tab_feature_setting);
        View tabView = tab.getCustomView();
        // A tab whose custom view did not inflate is never added.
        if (tabView == null) {
            return;
        }

        TextView tabName = (TextView) tabView.findViewById(R.id.tab_name);
        tabName.setText(tabText);

        tab.setTag(subpage);

        mTabLayout.addTab(tab);
    }

    private TabLayout.Tab getTabForSubpage(Subpage subpage) {
        if (subpage == null || mTabLayout == null) {
            return null;
        }

        int count = mTabLayout.getTabCount();
        if (count <= 0) {
            return null;
        }
        TabLayout.Tab result;
        for (int i = 0; i < count; i++) {
            result = mTabLayout.getTabAt(i);
            // Tags are compared by reference, which is valid here because they are enum constants.
            if (result != null && result.getTag() == subpage) {
                return result;
            }
        }
        return null;
    }

    /**
     * Serves pages through the child fragment manager, using the current tabs as the source.
     */
    final class PageAdapter extends FragmentStatePagerAdapter {
        public PageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return mTabLayout.getTabCount();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result;

            TabLayout.Tab tab = mTabLayout.getTabAt(position);
            if (tab == null) {
                return null;
            }

            Subpage section = (Subpage) tab.getTag();
            if (section != null) {
                // For example, the tab at position 1 is tagged Advanced, whose ordinal is 1. That
                // gives mSubPages.get(1), the container wrapping FeaturesAdvancedFragment.
                result = getSubPages().get(section.ordinal());
            } else {
                return null;
            }
            return result;
        }

        @Override
        public Parcelable saveState() {
            // No page state is saved
            return null;
        }
    }

}
