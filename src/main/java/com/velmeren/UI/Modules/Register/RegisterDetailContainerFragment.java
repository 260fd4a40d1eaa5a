/*
 * Hosts the register's side panel: a ViewPager of RegisterSubPageFragment pages with a TabLayout
 * strip whose tabs carry, as their tag, the page's index in mSubPages. Pages are created from
 * classes on demand by addRegisterSubPage, which appends the instance, builds or reuses a tab and
 * selects it. selectSubPageType is the common path: it moves the pager, syncs the tab, hands the
 * page the current order and this fragment as listener, and calls activated or selected. Page
 * events are mostly forwarded to the host's EventListener, while page closes, permission changes
 * and company data changes rebuild the tabs and return to the last chosen or home page.
 */
package com.velmeren.UI.Modules.Register;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.GiftCard.GiftCardTabContainer;
import com.velmeren.UI.Modules.Register.Subpages.Installments.InstallmentsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment.SubPage;
import com.velmeren.UI.Modules.Register.Subpages.SearchInventory.SearchInventoryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.WalkInRegisterSubpage;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements each subpage's listener interface so pages report back here; selectSubPageType
 * registers this fragment as listener on every page it selects.
 */
public class RegisterDetailContainerFragment extends ICFragment implements
    InventoryFragment.EventListener,
    RegisterCustomersListContainerFragment.EventListener,
    ProductAttributesContainerFragment.EventListener,
    GiftCardTabContainer.EventListener,
    OrderTypeContainerFragment.EventListener,
    WalkInRegisterSubpage.EventListener,
    TipsContainerFragment.EventListener,
    InstallmentsContainerFragment.EventListener {
    /**
     * Backs PageAdapter; a page's position here is the index stored in its tab's tag. Within this
     * class entries are only appended, so an index keeps naming the same page for the fragment's
     * life.
     */
    private ArrayList<RegisterSubPageFragment> mSubPages = new ArrayList<>();
    private DBOrder mOrder;
    private TabLayout mSectionTabLayout;
    private ViewPager mViewPager;
    /**
     * Class of the last page chosen by a tab tap or by the fallback in restoreLastSelectedPage;
     * saveLastSelectedPage only stores classes whose SubPage entry exists and is available, and
     * the field stays null until the first store.
     */
    private Class<? extends RegisterSubPageFragment> mLastSelectedPageClass;

    public List<RegisterSubPageFragment> getSubPages() {
        return mSubPages;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Pushes the order to every existing page; pages added later get it from selectSubPageType,
     * which sets the order on each page it selects.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        for (RegisterSubPageFragment fragment : getSubPages()) {
            fragment.setOrder(order);
        }
    }

    /**
     * Callbacks to the host; most are relayed one-to-one from subpage events, while onOrderChanged
     * gathers the tips, installments and shipping change events.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSubPageSelected(RegisterSubPageFragment subPage);
        void onCustomerSelected(DBCustomer customer);
        void onOrderItemCreated(DBCustomer customer, DBOrderItem item);
        void onCustomerDeselected();
        void onSubPageClosed();
        void onOrderItemAttributesChanged(DBOrderItem orderItem);
        void onOrderItemDeleteRequest(DBOrderItem orderItem);
        void onProductServiceSelected(DBProductService prodService, DBEmployee selectedEmployee, DBCustomer customer, boolean isReservation, boolean isNewCustomer, boolean reloadStatus);
        void onOrderItemApplySalesPersonToAllItems(DBEmployee employee, boolean onlySalesPersonEmpty);
        void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory taxCategory, boolean onlyTaxCategoryUndefined);
        void onOrderChanged();
        void onGiftCardCashOut(String cardNumber, double amount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_detail, container, false);

        mSectionTabLayout = (TabLayout) view.findViewById(R.id.sectionTabLayout);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);

        // Tab taps drive the pager. A tab's tag is an index into mSubPages, not the tab's
        // position, since the shared tab for on-demand pages can be retagged.
        mSectionTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tab is built with a custom view in updateSegmentForPage; a tab without one
                // is ignored.
                if (tab.getCustomView() == null) {
                    return;
                }

                int index = tab.getTag() == null ? -1 : (Integer) tab.getTag();
                int selectedIndex = mViewPager.getCurrentItem();
                // Acts only when the pager shows a different page; a missing tag becomes -1 and is
                // ignored.
                if (index != -1 && selectedIndex != index) {
                    hideKeyboard();

                    // Don't animate tab switching.
                    mViewPager.setCurrentItem(index, false);

                    RegisterSubPageFragment newPage = getSubPages().get(index);

                    // Records the page for restoreLastSelectedPage; pages reached without a tab
                    // are not recorded here.
                    saveLastSelectedPage(newPage.getClass());

                    newPage.didAppear();
                    newPage.selected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // selectSubPageType clears this view's selected state when it shows a page without
                // a title, yet TabLayout still treats the tab as selected, so tapping it arrives
                // here; re-marking the view and running the selection logic switches back to the
                // tab's page.
                if (tab.getCustomView() != null) {
                    tab.getCustomView().setSelected(true);
                }
                onTabSelected(tab);
            }
        });

        // Must be attached before setupSubpages, since addPageToContainer calls
        // notifyDataSetChanged on the pager's adapter.
        PageAdapter pageAdapter = new PageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(pageAdapter);

        // Each add selects its page, so the last available page ends up shown; selectHomePage then
        // switches to the home page without notifying the host.
        setupSubpages();
        selectHomePage();

        return view;
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Both event groups route to the same receiver, which resets the whole panel.
        IntentActionsGroup events = new IntentActionsGroup();
        events.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        events.addActions(SyncableEntity.getDataDidChangeEventName(DBCompany.class));

        BroadcastManager.observeBroadcasts(observe, mSubpageListDidChangeReceiver, events.toArray());
    }

    private BroadcastReceiver mSubpageListDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // resetToInitialState returns early when the view is gone, so broadcasts arriving
            // without a view change nothing.
            resetToInitialState();
        }
    };

    /**
     * Items whose source forbids edits open nothing. Otherwise the attributes page is created or
     * reused and selected, notifying the host, before it receives the item, so the item is set
     * after activated has already run on it.
     */
    public void showDetailsForOrderItem(DBOrderItem orderItem) {
        DBOrderItem.ItemSource itemSource = DBOrderItem.ItemSource.fromValue(orderItem.itemSource);
        if (!itemSource.allowToChangeItemDetails()) {
            return;
        }

        int pageIndex = addRegisterSubPage(ProductAttributesContainerFragment.class);
        if (pageIndex == -1) {
            return;
        }

        ProductAttributesContainerFragment productAttributesFragment =
            (ProductAttributesContainerFragment) getSubPages().get(pageIndex);
        productAttributesFragment.setOrderItem(orderItem);
    }

    /**
     * Same pattern as showDetailsForOrderItem: the search page is shown first, then given the
     * query; -1 means the page could not be created.
     */
    public void searchInOtherStores(String query) {
        int pageIndex = addRegisterSubPage(SearchInventoryContainerFragment.class);
        if (pageIndex == -1) return;

        SearchInventoryContainerFragment searchFragment =
            (SearchInventoryContainerFragment) getSubPages().get(pageIndex);
        searchFragment.setSearchQuery(query);
    }

    /**
     * Clears the object from DeviceManager.getCfdManager() if there is one, resets each page, adds
     * pages for newly available SubPage entries through setupSubpages, rebuilds the tab strip and
     * finally shows the home page. Without a view there is no pager or tab strip to rebuild, so
     * nothing happens.
     */
    public void resetToInitialState() {
        if (getView() == null) return;

        if (DeviceManager.getCfdManager() != null) {
            DeviceManager.getCfdManager().clear();
        }

        for (RegisterSubPageFragment subPage : getSubPages()) {
            subPage.resetToInitialState();
        }

        setupSubpages();
        resetSubPagesToHome();
        selectHomePage();
    }

    /**
     * Resets the customers page if it exists; if that page is the one showing, the tabs are
     * rebuilt and the recorded page is restored, so the view moves off it.
     */
    public void resetCustomersSubpage() {
        RegisterSubPageFragment page =
            getSubpageWithClass(RegisterCustomersListContainerFragment.class);

        if (page == null) return;

        page.resetToInitialState();

        // getCurrentSubPage is safe to index here because the customers page was found, so the
        // list is not empty.
        if (getCurrentSubPage().getClass() == RegisterCustomersListContainerFragment.class) {
            resetSubPagesToHome();
        }
    }

    private void selectHomePage() {
        SubPage homePage = SubPage.getAvailableHomePage();
        selectSubPageType(homePage.subPageClass, false);
    }

    /**
     * Matches exact classes only, so a subclass never matches its parent. The counter starts at -1
     * and is bumped before each check, so the first page yields 0; e.g. pages [A, B, C] with C
     * requested return 2. A null class never matches, since getClass is never null.
     */
    public int getSubPageIndexWithClass(Class<? extends RegisterSubPageFragment> pageClass) {
        int pageIndex = -1;
        for (RegisterSubPageFragment page : getSubPages()) {
            if (page.getClass() == pageClass) {
                return ++pageIndex;
            }
            ++pageIndex;
        }

        return -1;
    }

    private RegisterSubPageFragment getSubpageWithClass(Class<? extends RegisterSubPageFragment> pageClass) {
        int pageIndex = getSubPageIndexWithClass(pageClass);
        if (pageIndex == -1) return null;

        return getSubPages().get(pageIndex);
    }

    /**
     * currentPage is read before the pager moves, so it names the page shown before this call;
     * unknown classes are ignored.
     */
    public void selectSubPageType(Class<? extends RegisterSubPageFragment> requestedPageClass,
                                  boolean notifyListener) {
        int requestedPageIndex = getSubPageIndexWithClass(requestedPageClass);
        if (requestedPageIndex == -1) return; // Invalid request

        RegisterSubPageFragment requestedPage = getSubPages().get(requestedPageIndex);
        RegisterSubPageFragment currentPage = getCurrentSubPage();

        // A title resource of 0 means the page has no tab, since updateSegmentForPage skips it, so
        // only the highlighted tab's view is cleared.
        if (requestedPage.getTitleResId() == 0) {
            // We should unselect previously selected tab.
            int tabIndex = mSectionTabLayout.getSelectedTabPosition();
            if (tabIndex != -1) {
                TabLayout.Tab tab = mSectionTabLayout.getTabAt(tabIndex);
                // If the selected tab lacks a custom view the method returns here, before the
                // pager is moved.
                if (tab == null || tab.getCustomView() == null) {
                    return;
                }

                final View customView = tab.getCustomView();
                customView.setSelected(false);
            }
        } else {
            // We should select appropriate tab for requested page.
            for (int i = 0; i < mSectionTabLayout.getTabCount(); i++) {
                final TabLayout.Tab tab = mSectionTabLayout.getTabAt(i);
                // Tags hold boxed Integer indexes, so equals compares by value; tab.select() fires
                // the tab listener, which may already move the pager.
                if (tab == null || tab.getCustomView() == null || tab.getTag() == null||
                    !tab.getTag().equals(requestedPageIndex)) {
                    continue;
                }

                tab.select();
            }
        }

        // Without animation, matching tab taps.
        mViewPager.setCurrentItem(requestedPageIndex, false);
        requestedPage.setOrder(getOrder());
        requestedPage.setListener(this);

        // If page is current then we just select it again, else we activate it
        if (currentPage != null && currentPage.equals(requestedPage)) {
            requestedPage.selected();
        } else {
            requestedPage.activated();
        }

        // The host is told only when asked; internal calls such as selectHomePage and
        // restoreLastSelectedPage pass false.
        if (notifyListener && getListener() != null) {
            getListener().onSubPageSelected(requestedPage);
        }
    }

    public void selectSubPageType(Class<? extends RegisterSubPageFragment> requestedPageClass) {
        selectSubPageType(requestedPageClass, true);
    }

    /**
     * Shows the customers page with host notification and then opens its packages tab; nothing
     * happens if that page was never added.
     */
    public void openCustomerPackagesTab(DBCustomer customer) {
        final int index = getSubPageIndexWithClass(RegisterCustomersListContainerFragment.class);
        if (index >= 0) {
            final RegisterSubPageFragment registrySubpage = getSubPages().get(index);
            if (registrySubpage instanceof RegisterCustomersListContainerFragment) {
                selectSubPageType(RegisterCustomersListContainerFragment.class);
                ((RegisterCustomersListContainerFragment) registrySubpage).openCustomerPackagesTab(customer);
            }
        }
    }

    /**
     * Ignores classes with no SubPage entry or whose entry is unavailable, keeping the earlier
     * value.
     */
    private void saveLastSelectedPage(Class<? extends RegisterSubPageFragment> pageClass) {
        SubPage subPage = SubPage.getSubPageForClass(pageClass);
        if (subPage == null || !subPage.isAvailable()) return;

        mLastSelectedPageClass = pageClass;
    }

    /**
     * Falls back to the default home page when the recorded class has no page instance, no SubPage
     * entry or is no longer available; e.g. a null recorded class finds no page, so the default
     * home page is stored, provided it is available. It then selects the recorded page without
     * notifying the host, if a page of that class exists.
     */
    private void restoreLastSelectedPage() {
        RegisterSubPageFragment subPage = getSubpageWithClass(mLastSelectedPageClass);
        SubPage lastPage = SubPage.getSubPageForClass(mLastSelectedPageClass);
        if (subPage == null || lastPage == null || !lastPage.isAvailable()) {
            saveLastSelectedPage(SubPage.getDefaultHomePage().subPageClass);
        }

        if (getSubPageIndexWithClass(mLastSelectedPageClass) != -1) {
            selectSubPageType(mLastSelectedPageClass, false);
        }
    }

    /**
     * Creates pages for available SubPage entries that lack one and refreshes the tabs of those
     * that exist; each call also selects its page, without host notification.
     */
    public void setupSubpages() {
        for (SubPage subPage : SubPage.getAllAvailable()) {
            addRegisterSubPage(subPage.subPageClass, false);
        }
    }

    /**
     * Returns early before onCreateView has set the tab layout. Otherwise rebuilds the strip from
     * scratch in SubPage order, so tabs for pages whose class is not among the available entries
     * are not recreated, though the pages stay in mSubPages; then returns to the recorded page.
     */
    public void resetSubPagesToHome() {
        if (mSectionTabLayout == null) return;

        mSectionTabLayout.removeAllTabs();
        for (SubPage subPage : SubPage.getAllAvailable()) {
            RegisterSubPageFragment fragment = getSubpageWithClass(subPage.subPageClass);
            if (fragment == null) continue;

            updateSegmentForPage(fragment);
        }

        saveLastSelectedPage(mLastSelectedPageClass);
        restoreLastSelectedPage();
    }

    /**
     * Returns the page's index in mSubPages, or -1 when the class is null or cannot be
     * instantiated. An existing page is reused rather than duplicated, so each class appears at
     * most once.
     */
    public int addRegisterSubPage(Class<? extends RegisterSubPageFragment> pageClass,
                                  boolean notifyListener) {
        int pageIndex = getSubPageIndexWithClass(pageClass);
        if (pageIndex != -1) {
            // Page already exists: refresh its tab and select it
            updateSegmentForPage(getSubPages().get(pageIndex));
            selectSubPageType(pageClass, notifyListener);

            return pageIndex;
        }

        // The lookup above already yields -1 for null, so null is caught here before newInstance.
        if (pageClass == null) {
            LogManager.log("Invalid Register subpage requested!");
            return -1;
        }

        RegisterSubPageFragment fragment;
        try {
            // Needs an accessible no-argument constructor; any failure is logged and reported as
            // -1.
            fragment = pageClass.newInstance();
        } catch (Exception e) {
            LogManager.log(e);
            return -1;
        }

        addPageToContainer(fragment);
        updateSegmentForPage(fragment);
        selectSubPageType(pageClass, notifyListener);
        // The new page was appended, so its index is the last one; e.g. with three existing pages
        // it returns 3.
        return getSubPages().size() - 1;
    }

    public int addRegisterSubPage(Class<? extends RegisterSubPageFragment> pageClass) {
        return addRegisterSubPage(pageClass, true);
    }

    /**
     * Creates or refreshes a page's tab: title from getTitleResId, tag set to the page's index,
     * badge from getBadgesCount. Pages without a title get no tab, and nothing happens without an
     * activity.
     */
    private void updateSegmentForPage(RegisterSubPageFragment fragment) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (fragment.getTitleResId() == 0) return;

        TabLayout.Tab otherItemsTab = null;
        // Positions below the number of available SubPage entries are taken to hold their own
        // tabs; the tab at exactly this position, if present, is a shared slot for later pages.
        // E.g. with four available entries, all titled, a page at index 4 gets a new tab at
        // position 4; a later page at index 5 finds five tabs, takes that tab and retags it 5.
        int otherItemsTabIndex = SubPage.getAllAvailable().size();

        if (mSectionTabLayout.getTabCount() > otherItemsTabIndex) {
            otherItemsTab = mSectionTabLayout.getTabAt(otherItemsTabIndex);
        }

        int pageIndex = getSubPageIndexWithClass(fragment.getClass());

        // But if there is already a tab for this page?
        for (int i = 0; i < mSectionTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mSectionTabLayout.getTabAt(i);
            // A tab already tagged with this index wins over the shared slot, so refreshing a page
            // updates its own tab.
            if (tab != null && Objects.equals(tab.getTag(), pageIndex)) {
                otherItemsTab = tab;
                break;
            }
        }

        if (otherItemsTab == null) {
            otherItemsTab = mSectionTabLayout.newTab();
            otherItemsTab.setCustomView(R.layout.item_tab_icon_with_badge);
            otherItemsTab.setTag(pageIndex);
            mSectionTabLayout.addTab(otherItemsTab);
        }
        // Set again because a reused shared tab may still carry another page's index.
        otherItemsTab.setTag(pageIndex);
        otherItemsTab.setText(fragment.getTitleResId());
        updateTabBadge(otherItemsTab, fragment.getBadgesCount());
    }

    /**
     * The previous count lives in the badge view's tag, so the shake runs only when the count
     * rises: 2 to 3 shakes, 3 to 1 does not. A count of 0 hides the badge; tabs without a custom
     * view or badge view are left alone.
     */
    private void updateTabBadge(TabLayout.Tab tab, int badgesCount) {
        if (tab.getCustomView() != null) {
            TextView badgeView = tab.getCustomView().findViewById(R.id.badge1);
            if (badgeView != null) {
                badgeView.setVisibility(badgesCount == 0 ? View.GONE : View.VISIBLE);

                int oldBadgesCount = 0;
                Object oldBadgesCountObj = badgeView.getTag();
                if (oldBadgesCountObj != null) {
                    oldBadgesCount = (int) oldBadgesCountObj;
                }
                //add shake if badges are added
                if (badgesCount > oldBadgesCount) {
                    badgeView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
                }

                badgeView.setText(String.valueOf(badgesCount));
                badgeView.setTag(badgesCount);
            }
        }
    }

    /**
     * Assumes mSubPages is not empty; ArrayList.get throws IndexOutOfBoundsException otherwise.
     */
    public RegisterSubPageFragment getCurrentSubPage() {
        int pageIndex = mViewPager.getCurrentItem();
        return getSubPages().get(pageIndex);
    }

    /**
     * The offscreen limit equals the page count, so ViewPager keeps every page's fragment alive
     * instead of destroying distant ones.
     */
    private void addPageToContainer(RegisterSubPageFragment fragment) {
        getSubPages().add(fragment);
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPager.setOffscreenPageLimit(getSubPages().size());
    }

    @Override
    public void onCustomerDetailsRequested(DBCustomer customer) {
        onCustomerDetailsRequested(customer, null);
    }

    /**
     * Switches to the customers page, notifying the host, then asks it to show the customer's
     * details; the one-argument overload passes null for startingTab.
     */
    public void onCustomerDetailsRequested(DBCustomer customer, CustomerDetailFragment.Subpage startingTab) {
        selectSubPageType(RegisterCustomersListContainerFragment.class);

        RegisterSubPageFragment page =
                getSubpageWithClass(RegisterCustomersListContainerFragment.class);
        if (page != null) {
            RegisterCustomersListContainerFragment fragment =
                    (RegisterCustomersListContainerFragment) page;
            fragment.showCustomerDetails(customer, startingTab);
        }
    }

    @Override
    public void onCustomerSelected(DBCustomer customer) {
        if (getListener() != null) {
            getListener().onCustomerSelected(customer);
        }
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemCreated(customer, orderItem);
        }
    }

    @Override
    public void onCustomerDeselected() {
        if (getListener() != null) {
            getListener().onCustomerDeselected();
        }
    }

    /**
     * Forwards to the host with reloadStatus always true; the two-argument overload passes null
     * employee and customer.
     */
    @Override
    public void onProductServiceSelected(DBProductService prodService, DBEmployee selectedEmployee, DBCustomer customer, boolean isReservation) {
        if (getListener() != null) {
            getListener().onProductServiceSelected(prodService, selectedEmployee, customer, false, isReservation, true);
        }
    }

    @Override
    public void onProductServiceSelected(DBProductService prodService, boolean isReservation) {
        onProductServiceSelected(prodService, null, null, isReservation);
    }

    /**
     * Tips, installments and shipping changes all map to the single onOrderChanged callback.
     */
    @Override
    public void onTipsDataDidChange() {
        if (getListener() != null) {
            getListener().onOrderChanged();
        }
    }

    @Override
    public void onInstallmentsDataDidChange() {
        if (getListener() != null) {
            getListener().onOrderChanged();
        }
    }

    @Override
    public void onGiftCardCashOut(String code, double amount) {
        if (getListener() != null) {
            getListener().onGiftCardCashOut(code, amount);
        }
    }

    /**
     * Only pages with a tab show a badge; a page without a tab, or not in mSubPages, is ignored.
     */
    @Override
    public void onBadgeCountChanged(RegisterSubPageFragment subPage, int badgesCount) {
        int pageIndex = getSubPageIndexWithClass(subPage.getClass());
        if (pageIndex != -1) {
            TabLayout.Tab tab = getTabByPageIndex(pageIndex);
            if (tab != null) {
                updateTabBadge(tab, badgesCount);
            }
        }
    }

    /**
     * Skips tabs without a custom view, since the badge lives in that view; returns null when no
     * tab carries the index.
     */
    private TabLayout.Tab getTabByPageIndex(int pageIndex) {
        for (int i = 0; i < mSectionTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mSectionTabLayout.getTabAt(i);
            if (tab == null || tab.getCustomView() == null) {
                continue;
            }

            if (Objects.equals(tab.getTag(), pageIndex)) {
                return tab;
            }
        }

        return null;
    }

    /**
     * Closing the attributes page returns straight to the recorded page and keeps the tab strip;
     * closing any other page rebuilds the tabs, dropping tabs of pages outside the available
     * SubPage entries, before restoring.
     */
    @Override
    public void onSubPageClosed(RegisterSubPageFragment subPageFragment) {
        if (getListener() != null) {
            getListener().onSubPageClosed();
        }

        if (subPageFragment.getClass() == ProductAttributesContainerFragment.class) {
            restoreLastSelectedPage();
            return;
        }

        resetSubPagesToHome();
    }

    @Override
    public void onOrderItemAttributesChanged(DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemAttributesChanged(orderItem);
        }
    }

    @Override
    public void onOrderItemDeleteRequest(DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemDeleteRequest(orderItem);
        }
    }

    @Override
    public void onOrderItemApplySalesPersonToAllItems(DBEmployee employee, boolean onlySalesPersonEmpty) {
        if (getListener() != null) {
            getListener().onOrderItemApplySalesPersonToAllItems(employee, onlySalesPersonEmpty);
        }
    }

    @Override
    public void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory taxCategory, boolean onlyTaxCategoryUndefined) {
        if (getListener() != null) {
            getListener().onOrderItemApplyTaxCategoryToAllItems(taxCategory, onlyTaxCategoryUndefined);
        }
    }

    @Override
    public void onSearchProductInOtherLocations(String query) {
        searchInOtherStores(query);
    }

    @Override
    public void onOrderShippingDidChange(DBOrder order) {
        if (getListener() != null) {
            getListener().onOrderChanged();
        }
    }

    /**
     * Relays the appearance to every page, not only the current one.
     */
    public void didAppear() {
        for (RegisterSubPageFragment page : getSubPages()) {
            page.didAppear();
        }
    }

    /**
     * Serves the existing instances from mSubPages instead of creating fragments, so getItem
     * returns the same object for an index each time.
     */
    final class PageAdapter extends FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return getSubPages().get(i);
        }

        @Override
        public int getCount() {
            return getSubPages().size();
        }

        /**
         * Returning null means the adapter stores no fragment state in the pager's saved state.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Casts the base listener; a listener that does not implement this EventListener throws
     * ClassCastException.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

}
