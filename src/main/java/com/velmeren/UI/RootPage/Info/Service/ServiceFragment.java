/*
 * Shows the service pages as tabs over a view pager, with one tab for each PageType in declaration
 * order. Each tab stores its PageType as its tag. The adapter turns a pager position into a tab,
 * then the tab's tag, then the matching page from a map that is filled before the adapter is set.
 * A dismiss request from any page is passed through this fragment to its own EventListener.
 */
package com.velmeren.UI.RootPage.Info.Service;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.R;
import com.velmeren.UI.RootPage.Info.Service.Pages.DatabaseServicePageFragment;
import com.velmeren.UI.RootPage.Info.Service.Pages.ForceDownloadServiceFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.HashMap;
import java.util.Map;

public class ServiceFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onDismiss();
    }

    /**
     * Each constant is one tab: the order of the constants sets the tab order, and titleId gives
     * the tab label.
     */
    enum PageType {
        Database(R.string.service_database),
        ForceDownloadData(R.string.data_reset);

        private final int titleId;

        PageType(int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return titleId;
        }
    }

    private TabLayout mTabLayout;

    /**
     * The pages are created on each onCreateView and looked up by PageType; the adapter hands out
     * these same instances instead of creating new ones.
     */
    private final Map<PageType, Fragment> mSubPages = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service, container, false);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        mTabLayout = view.findViewById(R.id.tab_layout);

        // The pages and tabs must exist before the adapter is attached, because getItem reads this
        // map and getCount reads the tab count.
        initSubPages();

        for (PageType pageType : PageType.values()) {
            initTab(pageType);
        }

        viewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
        // Tab selection drives the pager, and swiping the pager moves the selected tab.
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        return view;
    }

    private void initSubPages() {
        mSubPages.put(PageType.Database, DatabaseServicePageFragment.getInstance(new DatabaseServicePageFragment.EventListener() {
            @Override
            public void onDismiss() {
                ServiceFragment.this.dismiss();
            }
        }));

        mSubPages.put(PageType.ForceDownloadData, ForceDownloadServiceFragment.getInstance(new ForceDownloadServiceFragment.EventListener() {
            @Override
            public void onDismiss() {
                ServiceFragment.this.dismiss();
            }
        }));
    }

    private void initTab(PageType pageType) {
        TabLayout.Tab tab = mTabLayout.newTab();
        tab.setText(pageType.getTitleId());
        tab.setTag(pageType);
        mTabLayout.addTab(tab);
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps a position to a page through the tab's tag; for example, position 1 gives the
         * ForceDownloadData tab and its page. A missing tab or tag gives null.
         */
        @Override
        public Fragment getItem(int position) {
            TabLayout.Tab tab = mTabLayout.getTabAt(position);
            if (tab == null){
                return null;
            }

            PageType pageType = (PageType)tab.getTag();
            return pageType != null ? mSubPages.get(pageType) : null;
        }

        @Override
        public int getCount() {
            return mTabLayout.getTabCount();
        }

        /**
         * Returning null means the adapter saves no page state for later restoring.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Passes the request on to the listener; nothing happens when no listener is set.
     */
    private void dismiss() {
        if (getListener() != null) {
            getListener().onDismiss();
        }
    }

    /**
     * Narrows the base listener type, so the listener that was set must implement this
     * EventListener or the cast throws ClassCastException.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }
}
