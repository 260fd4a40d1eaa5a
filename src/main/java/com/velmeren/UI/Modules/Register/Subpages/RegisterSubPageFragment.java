/*
 * Base class for the register's side pages, plus an enum listing every page type. The enum pairs
 * each page with its fragment class and title, filters pages by availability and resolves the home
 * page from settings. Each page fragment keeps a title resource, a badge count and an order. It
 * tells its listener when the badge count changes or when the page closes. The lifecycle hooks are
 * empty so that subclasses override only what they need.
 */
package com.velmeren.UI.Modules.Register.Subpages;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.WalkInRegisterSubpage;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class RegisterSubPageFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int badgesCount);
        void onSubPageClosed(RegisterSubPageFragment subPageFragment);
    }

    public static final int SUBPAGE_INDEX_NOT_FOUND = -1;

    /**
     * Declaration order sets the order of getAllAvailable's result and decides which page wins in
     * getSubPageForClass.
     */
    public enum SubPage {
        Customers(RegisterCustomersListContainerFragment.class, R.string.app_name_customers),
        Products(InventoryFragment.class, R.string.register_subpage_inventory) {
            @Override
            public boolean isAvailable() {
                // Inventory is only offered on tablets.
                return ICDevice.isTablet();
            }
        },
        Walkin(WalkInRegisterSubpage.class, R.string.app_name_walk_in) {
            @Override
            public boolean isAvailable() {
                // Walk-in availability depends on the current company.
                return DBWalkIn.isAvailableInCurrentCompany();
            }
        };

        public final Class<? extends RegisterSubPageFragment> subPageClass;
        public final int pageNameResId;

        SubPage(Class<? extends RegisterSubPageFragment> subPageClass, int pageNameResId) {
            this.subPageClass = subPageClass;
            this.pageNameResId = pageNameResId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(this.pageNameResId);
        }

        public boolean isAvailable() {
            return true;
        }

        public static List<SubPage> getAllAvailable() {
            List<SubPage> result = new ArrayList<>();
            for (SubPage sp: SubPage.values()) {
                if (sp.isAvailable()) {
                    result.add(sp);
                }
            }
            return result;
        }

        public static SubPage getSubPageForClass(Class<? extends RegisterSubPageFragment> subPageClass) {
            for (SubPage subPage: SubPage.values()) {
                // Compares classes by identity, so a subclass of a listed class does not match;
                // returns null when no page matches.
                if (subPage.subPageClass == subPageClass) {
                    return subPage;
                }
            }
            return null;
        }

        public static SubPage getDefaultHomePage() {
            // Example: a tablet defaults to Products, any other device to Customers.
            return ICDevice.isTablet() ? SubPage.Products : SubPage.Customers;
        }

        public static SubPage getAvailableHomePage() {
            SubPage defaultSubPage = getDefaultHomePage();
            // The setting holds an enum constant name; valueOf throws IllegalArgumentException for
            // any stored string that is not exactly one of those names.
            SubPage subPage = SubPage.valueOf(
                Settings.getString(Settings.REGISTER_HOME_PAGE, defaultSubPage.name())
            );
            // Example: on a tablet with "Walkin" stored while walk-ins are unavailable, this
            // returns Products.
            return subPage.isAvailable() ? subPage : defaultSubPage;
        }
    }

    private int mTitleResId;
    private int mBadgesCount = 0;
    private DBOrder mOrder;

    public void activated() {
    }

    /**
     * The listener is told only on a real change: setting 2 when already 2 is silent, while 2 to 3
     * reports 3.
     */
    public void setBadgesCount(int badgesCount) {
        int oldBadgesCount = mBadgesCount;
        mBadgesCount = badgesCount;
        if (oldBadgesCount != badgesCount && getListener() != null) {
            getListener().onBadgeCountChanged(this, getBadgesCount());
        }
    }

    public int getBadgesCount() {
        return this.mBadgesCount;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public void setTitleResId(int titleResId) {
        this.mTitleResId = titleResId;
    }

    public void didAppear() {
    }

    public void resetToInitialState() {
    }

    public void selected() {
    }

    /**
     * The keyboard is hidden before the listener hears about the close.
     */
    protected void notifyListenerOnCloseEvent() {
        hideKeyboard();
        if (getListener() != null) {
            getListener().onSubPageClosed(this);
        }
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        this.mOrder = order;
    }

    /**
     * The cast fails if the listener that was set does not implement
     * RegisterSubPageFragment.EventListener.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }
}
