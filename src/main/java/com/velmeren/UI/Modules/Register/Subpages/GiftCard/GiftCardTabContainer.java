/*
 * Hosts the gift card screens inside a register sub page: a balance check and, when the current
 * company's gift card provider supports refunds, a cash-out page. Both page fragments are built
 * once in onCreate and kept in a list whose order matches the Subpage enum, so an enum ordinal
 * doubles as a list index and a pager position. Tabs carry their Subpage as a tag. The pager
 * adapter and the tab listener use that tag to pick pages. A completed cash out is forwarded to
 * this container's listener, after which the screen resets and closes.
 */
package com.velmeren.UI.Modules.Register.Subpages.GiftCard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.ICViewPager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class GiftCardTabContainer extends RegisterSubPageFragment implements GiftCardCashOutFragment.CashOutGiftCardListener {
    public enum Subpage {
        Balance,
        CashOut
    }

    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onGiftCardCashOut(String pureCode, double balance);
    }

    /**
     * Serves pages by reading the tag of the tab at the same position. Only as many pages exist as
     * there are tabs, so the CashOut page is reachable only when its tab was added.
     */
    final class PageAdapter extends FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            TabLayout.Tab tab = mTabLayout.getTabAt(position);
            if (tab == null) {
                return null;
            }

            Object tag = tab.getTag();
            if (tag == null) {
                return null;
            }

            // The Subpage ordinal indexes the sub-page list, which onCreate fills in enum order:
            // Balance at 0, CashOut at 1.
            return getSubPages().get(((Subpage) tag).ordinal());
        }

        @Override
        public int getCount() {
            return mTabLayout.getTabCount();
        }

        @Override
        public Parcelable saveState() {
            // Page state is not saved
            return null;
        }
    }

    private TabLayout mTabLayout;
    private ICViewPager mViewPager;
    private RelativeLayout mNavBarLayout;
    private TextView mTitleTextView;
    private Button mCancelButton;

    /**
     * Filled in onCreate and never cleared here. Its order must stay aligned with the Subpage enum
     * and the tab order.
     */
    private List<GiftCardBalanceFragment> mSubPages = new ArrayList<>();

    public GiftCardTabContainer() {
        this.setTitleResId(R.string.ic_card_giftcard);
    }

    public List<GiftCardBalanceFragment> getSubPages() {
        return mSubPages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The container listens for cash-out events so it can forward them and then reset and
        // close the screen.
        GiftCardCashOutFragment cashOutFragment = new GiftCardCashOutFragment();
        cashOutFragment.setCashOutGiftCardListener(this);

        getSubPages().add(new GiftCardBalanceFragment());
        getSubPages().add(cashOutFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gift_card_tabs, container, false);
        mTabLayout = (TabLayout) view.findViewById(R.id.gift_card_tab_layout);
        mViewPager = (ICViewPager) view.findViewById(R.id.pager);


        mNavBarLayout = (RelativeLayout) view.findViewById(R.id.nav_bar_layout);
        mTitleTextView = (TextView) view.findViewById(R.id.title_textview);
        mCancelButton = (Button) view.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });


        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Tabs built by initTab always get a custom view and a tag. A tab missing either
                // is ignored.
                if (tab.getCustomView() == null) {
                    return;
                }

                Subpage subpage = (Subpage) tab.getTag();
                if (subpage == null) {
                    return;
                }

                int position = subpage.ordinal();

                // Returning early when the pager is already on this page keeps the page's input
                // from being reset. It also makes a reselect of the current tab a no-op.
                if (mViewPager.getCurrentItem() == position) {
                    return;
                }

                hideKeyboard();
                // Jumps without a smooth scroll. The page just shown is then reset so it opens
                // empty.
                mViewPager.setCurrentItem(position, false);

                GiftCardBalanceFragment subPage = getSubPages().get(position);
                subPage.resetToInitialState();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Keeps the custom tab view drawn as selected, then runs the same path as a fresh
                // selection.
                if (tab.getCustomView() != null) {
                    tab.getCustomView().setSelected(true);
                }
                onTabSelected(tab);
            }
        });

        updateTabsSettings();

        return view;
    }

    /**
     * Rebuilds the tabs and the pager adapter from the current company's settings. It does nothing
     * before the view exists.
     */
    private void updateTabsSettings() {
        if (mTabLayout == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        // The cash-out tab is shown only when a current company exists and its gift card provider
        // reports refund support.
        boolean isShowTab = company != null && company.getGiftCardProvider().isRefundSupported();

        // The old adapter is detached before the tabs it reads from are removed. A new adapter is
        // attached only at the end, once the final tab count is known.
        mViewPager.setAdapter(null);
        mTabLayout.removeAllTabs();

        initTab(Subpage.Balance, LocalizationManager.getString(R.string.gift_card_check_balance));

        if (isShowTab) {
            initTab(Subpage.CashOut, LocalizationManager.getString(R.string.gift_card_cash_out));
        } else {
            mTitleTextView.setText(LocalizationManager.getString(R.string.gift_card_check_balance));
        }

        mTabLayout.setVisibility(isShowTab ? View.VISIBLE : View.GONE);
        mNavBarLayout.setVisibility(isShowTab ? View.GONE : View.VISIBLE);
        mViewPager.setAdapter(new PageAdapter(getChildFragmentManager()));
    }

    /**
     * Adds a tab whose custom layout shows the title and whose tag is the Subpage used for page
     * lookup. If inflation yields no custom view, no tab is added.
     */
    protected void initTab(Subpage page, String title) {
        TabLayout.Tab defaultTab = mTabLayout.newTab();
        defaultTab.setCustomView(R.layout.tab_gift_card);

        View rootView = defaultTab.getCustomView();
        if (rootView == null) {
            return;
        }

        TextView tabName = (TextView) rootView.findViewById(R.id.tab_name);
        tabName.setText(title);

        defaultTab.setTag(page);

        mTabLayout.addTab(defaultTab);
    }

    @Override
    public EventListener getListener() {
        // The cast assumes any listener set on this container implements this EventListener.
        return (EventListener) super.getListener();
    }

    @Override
    public void onGiftCardCashOut(String pureCode, double balance) {
        if (getListener() != null) {
            getListener().onGiftCardCashOut(pureCode, balance);
        }

        GiftCardBalanceFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        fragment.resetToInitialState();
        notifyListenerOnCloseEvent();
    }

    /**
     * Returns the sub page at the pager's current position. It returns null before the view exists
     * or when the position falls outside the list.
     */
    public GiftCardBalanceFragment getCurrentFragment() {
        if (mViewPager == null) {
            return null;
        }
        List<GiftCardBalanceFragment> subPages = getSubPages();

        int position = mViewPager.getCurrentItem();
        if (position < 0 || position >= subPages.size()) {
            return null;
        }

        return subPages.get(position);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the container becomes visible, its current page is reset to its initial state.
        if (isVisibleToUser) {
            didAppear();
        }
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        didAppear();
    }

    /**
     * Resets the current page after closing, so the next opening starts clean.
     */
    @Override
    protected void notifyListenerOnCloseEvent() {
        super.notifyListenerOnCloseEvent();
        didAppear();
    }

    /**
     * Resetting, closing and becoming visible all end here, and each resets only the page the
     * pager currently shows.
     */
    @Override
    public void didAppear() {
        GiftCardBalanceFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        fragment.resetToInitialState();
    }

    /**
     * Activation is passed only to the current page.
     */
    @Override
    public void activated() {
        GiftCardBalanceFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        fragment.activated();
    }
}
