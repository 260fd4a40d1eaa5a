/*
 * Holds the fixed registry of app modules and decides which ones are shown for the current
 * company, device configuration and employee. Each module pairs a Type with a page fragment class,
 * a localized title and an icon. The static block builds ALL_MODULES once, in order.
 * getEnabledModules filters that list through each module's isAvailable and caches the result
 * until reloadEnabledModules clears it, so anything that changes availability must be followed by
 * a reload. getModuleIndex and getModuleByType look modules up in that cached enabled list. Each
 * module lazily creates one page fragment and keeps it until reset, resetAll or the session-change
 * receiver discards it.
 */
package com.velmeren.Configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.BackOffice.BackOfficeFragment;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UI.Modules.CustomerDisplay.CustomerDisplayFragment;
import com.velmeren.UI.Modules.Customers.CustomersFragment;
import com.velmeren.UI.Modules.Delivery.DeliveryModuleFragment;
import com.velmeren.UI.Modules.DeliveryMap.DeliveryMapFragment;
import com.velmeren.UI.Modules.EZTeePro.EZTeeProModuleFragment;
import com.velmeren.UI.Modules.HostView.HostViewFragment;
import com.velmeren.UI.Modules.KitchenDisplay.KitchenDisplayFragment;
import com.velmeren.UI.Modules.Messages.MessagesFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;
import com.velmeren.UI.Modules.Pickup.PickupFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Modules.SelfCheckout.SelfCheckoutFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingModuleFragment;
import com.velmeren.UI.Modules.Settings.SettingsFragment;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetDialog;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetFragment;
import com.velmeren.UI.Modules.TimeClock.TimeClockFragment;
import com.velmeren.UI.Modules.Walkin.WalkInModuleFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.WebViewBasedDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.velmeren.UserSession;
/**
 * Subclasses decide how the page fragment reaches the screen through
 * showModuleFragmentInRootActivity; the static block also overrides isAvailable, titles and dialog
 * creation per module.
 */
public abstract class Module {

    /**
     * fromId matches the numeric id, not the ordinal, so ids must stay unique; titleId is a string
     * resource resolved on demand.
     */
    public enum Type {
        USER_PROFILE(1, R.string.app_name_user_profile),
        REGISTER(2, R.string.app_name_register),
        CUSTOMERS(3, R.string.app_name_customers),
        BOOKING(4, R.string.app_name_booking),
        SETTINGS(5, R.string.app_name_settings),
        BACK_OFFICE(6, R.string.app_name_back_office),
        SELF_CHECKOUT(7, R.string.app_name_self_checkout),
        HELP(8, R.string.app_name_help),
        TIME_CLOCK(9, R.string.time_clock),
        WALK_IN(10, R.string.app_name_walk_in),
        CUSTOMER_DISPLAY(11, R.string.app_name_customer_display),
        KITCHEN_DISPLAY(12, R.string.app_name_kitchen_display),
        /**
         * LINEAR and RESTAURANT reuse the register title, and EZTEE_PRO reuses the tee sheet
         * title, so toString cannot tell these types apart from REGISTER or TEE_SHEET.
         */
        LINEAR(13, R.string.app_name_register),
        TABLE_VIEW(14, R.string.app_name_table_view),
        RESTAURANT(15, R.string.app_name_register),
        ORDERS(16, R.string.app_name_orders),
        TEE_SHEET(17, R.string.tee_sheet),
        EZTEE_PRO(18, R.string.tee_sheet),
        SELF_ORDERING(19, R.string.app_name_self_ordering),
        DELIVERY(20, R.string.delivery),
        DELIVERY_MAP(21, R.string.delivery_map),
        DELIVERY_PICKUP_ORDERS(22, R.string.pick_up),
        MESSAGES(23, R.string.app_name_messages);

        public int id;
        public int titleId;

        Type(int id, int titleId) {
            this.id = id;
            this.titleId = titleId;
        }

        @Override
        public String toString() {
            // Looked up through LocalizationManager on every call, so the text follows the current
            // language, unlike a Module's description, which is fixed at construction.
            return LocalizationManager.getString(titleId);
        }

        /**
         * Linear scan over all values; an unknown id such as 0 or 99 yields REGISTER rather than
         * null, so a bad id cannot be detected from the result.
         */
        public static Type fromId(int typeId) {
            for (Type type : Type.values()) {
                if (typeId == type.id) {
                    return type;
                }
            }

            return Type.REGISTER;
        }

        public static List<Type> getDefaultTypes() {
            List<Type> result = new ArrayList<>();

            // With no current company the business type falls back to Retail. Example: a
            // FullServiceRestaurant gets [TABLE_VIEW, REGISTER, ORDERS, CUSTOMERS]; any other
            // type, or no company, gets only the last three.
            DBCompany company = DBCompany.currentCompany();
            DBCompany.BusinessType businessType = company == null ? DBCompany.BusinessType.Retail : company.getBusinessType();
            if (businessType == DBCompany.BusinessType.FullServiceRestaurant) {
                result.add(TABLE_VIEW);
            }
            result.add(REGISTER);
            result.add(ORDERS);
            result.add(CUSTOMERS);

            return result;
        }
    }


    public static final String ACTIVATE_MODULE_BROADCAST = "ACTIVATE_MODULE_BROADCAST";
    public static final String ACTIVATE_MODULE_KEY_FOR_TYPE = "ACTIVATE_MODULE_KEY_FOR_TYPE";
    public static final String ACTIVATE_MODULE_USER_INFO = "ACTIVATE_MODULE_USER_INFO";
    public static final String DISPLAY_LAST_SYNC_ERROR = "DISPLAY_LAST_SYNC_ERROR";

    /**
     * Every module defined, in the order the static block adds them; that order fixes the order of
     * getEnabledModules and so the indexes getModuleIndex returns.
     */
    private static final List<Module> ALL_MODULES = new ArrayList<>();

    static {
        // USER_PROFILE has no fragment class, so getModulePageFragment hits its catch branch
        // (newInstance on a null reference throws) and gets a bare ModuleDetailFragment; it keeps
        // the default isAvailable.
        addItem(new ReplaceModule(Type.USER_PROFILE, null, R.string.app_name_user_profile, R.string.ic_person));
        addItem(new ReplaceModule(Type.REGISTER, RegisterFragment.class, R.string.app_name_register, R.string.ic_shopping_cart) {
            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                // The single & evaluates every operand, so the settings and permission lookups run
                // even when an earlier check is already false.
                boolean isEnabled = super.isAvailable() &
                        Settings.isCheckoutCapableAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_REGISTER_PAGE);

                // & binds tighter than &&, so this reads (isEnabled & company != null) && ...; the
                // && short-circuit keeps getBusinessType off a null company. Both restaurant types
                // and Timeshare are excluded here; RESTAURANT takes over for the restaurant types.
                return isEnabled & company != null
                        && company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant
                        && company.getBusinessType() != DBCompany.BusinessType.Timeshare
                        && company.getBusinessType() != DBCompany.BusinessType.FullServiceRestaurant;
            }
        });
        addItem(new ReplaceModule(Type.TABLE_VIEW, HostViewFragment.class, R.string.app_name_table_view, R.string.ic_restaurant) {
            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                boolean isEnabled = super.isAvailable() &
                        Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_TABLE_VIEW);

                // Only full-service restaurants get the table view, matching the extra default
                // type in getDefaultTypes.
                return isEnabled & company != null
                        && company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
            }
        });
        addItem(new ReplaceModule(Type.RESTAURANT, RestaurantFragment.class, R.string.app_name_register, R.string.ic_shopping_cart) {
            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                boolean isEnabled = super.isAvailable() & Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_REGISTER_PAGE);

                // Enabled exactly for quick-service and full-service restaurants, the types
                // REGISTER excludes; getTypeForCompany relies on this to redirect REGISTER here.
                return isEnabled & company != null &&
                        (company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant
                                || company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant);
            }
        });
        addItem(new ReplaceModule(Type.ORDERS, TicketsMasterFragment.class, R.string.app_name_orders, R.string.ic_receipt) {
            @Override
            public boolean isAvailable() {
                return super.isAvailable() &
                        Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_TICKETS_PAGE);
            }

            @Override
            public String getDescriptionKey() {
                // Restaurants keep the orders title given at construction; every other business
                // type sees the tickets string instead.
                DBCompany.BusinessType type = DBCompany.getCurrentBusinessType();
                if (type.isRestaurant()) {
                    return super.getDescriptionKey();
                } else {
                    return LocalizationManager.getString(R.string.tickets);
                }
            }
        });
        addItem(new ReplaceModule(Type.DELIVERY_PICKUP_ORDERS, PickupFragment.class, R.string.pick_up, R.string.ic_traffic) {
            @Override
            public boolean isAvailable() {
                boolean isEnabled = super.isAvailable() & Settings.isRegisterAppConfig();
                DBCompany company = DBCompany.currentCompany();
                // Needs store pickup enabled on the company plus tickets-page permission; a null
                // company turns the middle term false.
                return isEnabled &
                        (company != null && company.enableStorePickup) &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_TICKETS_PAGE);
            }
        });
        addItem(new ReplaceModule(Type.BOOKING, BookingFragment.class, R.string.app_name_booking, R.string.ic_event) {
            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                // Each company term carries its own null check because & evaluates all operands;
                // booking is also hidden from quick-service restaurants.
                return super.isAvailable() &
                        Settings.isRegisterAppConfig() &
                        (company != null && company.bookingEnabled) &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_BOOKING_PAGE) &
                        (company != null && company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant);
            }
        });
        addItem(new ReplaceModule(Type.CUSTOMERS, CustomersFragment.class, R.string.app_name_customers, R.string.ic_people) {
            @Override
            public boolean isAvailable() {
                // Needs only the register config and the view-customer permission, with no company
                // condition.
                return super.isAvailable() &
                        Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);
            }
        });
        addItem(new ReplaceModule(Type.MESSAGES, MessagesFragment.class, R.string.app_name_messages, R.string.ic_message) {
            @Override
            public boolean isAvailable() {
                boolean isEnabled = super.isAvailable() &
                        Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_COMMUNICATION_PAGE);
                DBCompany company = DBCompany.currentCompany();
                // The company must have marketing enabled; with no company the module is hidden.
                return isEnabled & (company != null && company.enableMarketing);
            }
        });
        addItem(new FullscreenDialogModule(Type.DELIVERY_MAP, DeliveryMapFragment.class, R.string.app_name_delivery_map, R.string.ic_map) {
            @Override
            public boolean isAvailable() {
                boolean isEnabled = super.isAvailable() &
                        Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_REGISTER_PAGE);
                DBCompany company = DBCompany.currentCompany();
                // Shown only when the company has delivery zones configured.
                return isEnabled & (company != null && company.hasDeliveryZones);
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new DialogFragment();
            }
        });
        addItem(new ReplaceModule(Type.TIME_CLOCK, TimeClockFragment.class, R.string.time_clock, R.string.ic_schedule) {
            @Override
            public boolean isAvailable() {
                // Uses the checkout-capable config, like REGISTER, rather than the register config
                // the other pages check.
                return super.isAvailable() &
                        Settings.isCheckoutCapableAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_CLOCK_IN_OUT_ON_REGISTER);
            }
        });
        addItem(new ReplaceModule(Type.SETTINGS, SettingsFragment.class, R.string.app_name_settings, R.string.ic_settings) {
            @Override
            public boolean isAvailable() {
                // Skips the base check entirely; settings is hidden only under the delivery app
                // config, the same config DELIVERY requires, so the two never appear together.
                return !Settings.isAppConfig("delivery");
            }
        });
        addItem(new FullscreenDialogModule(Type.BACK_OFFICE, BackOfficeFragment.class, R.string.app_name_back_office, R.string.ic_cloud) {
            @Override
            public boolean isAvailable() {
                // Back-office access is a separate permission from the register page.
                return super.isAvailable() &
                        Settings.isRegisterAppConfig() &
                        DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_BACK_OFFICE);
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new WebViewBasedDialog();
            }
        });
        addItem(new FullscreenDialogModule(Type.TEE_SHEET, TeeSheetFragment.class, R.string.tee_sheet, R.string.ic_golf_course) {
            @Override
            public boolean isAvailable() {
                DBEmployee employee = DBEmployee.getCurrentUser();
                DBCompany company = DBCompany.currentCompany();

                // Here super.isAvailable() is joined with &&, so a false base skips the rest. The
                // bracketed term needs a logged-in employee, golf enabled and the web tee sheet
                // type.
                return super.isAvailable() &&
                        Settings.isRegisterAppConfig() &
                        (employee != null && company != null && company.isGolfEnabled()
                                && company.getTeeSheetType() == DBCompany.TeeSheetType.WebTeeSheet);
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new TeeSheetDialog();
            }
        });
        addItem(new ReplaceModule(Type.EZTEE_PRO, EZTeeProModuleFragment.class, R.string.tee_sheet, R.string.ic_golf_course) {
            @Override
            public boolean isAvailable() {
                DBEmployee employee = DBEmployee.getCurrentUser();
                DBCompany company = DBCompany.currentCompany();

                // Same gate as TEE_SHEET but for the desktop tee sheet type; a company has one tee
                // sheet type, so at most one of the two is enabled.
                return super.isAvailable() &&
                        Settings.isRegisterAppConfig() &
                        (employee != null && company != null && company.isGolfEnabled()
                                && company.getTeeSheetType() == DBCompany.TeeSheetType.EZTeeProDesktop);
            }
        });
        addItem(new ReplaceModule(Type.DELIVERY, DeliveryModuleFragment.class, R.string.delivery, R.string.ic_receipt) {
            @Override
            public boolean isAvailable() {
                return super.isAvailable() & Settings.isAppConfig("delivery");
            }
        });
        addItem(new FullscreenDialogModule(Type.SELF_CHECKOUT, SelfCheckoutFragment.class, R.string.app_name_self_checkout, R.string.ic_desktop_mac) {
            @Override
            public String getPageTitle() {
                DBSelfCheckout self = DBSelfCheckout.currentSelfCheckout();
                // Falls back to the base title when there is no self-checkout record or its
                // applicationTitle is null or empty.
                return self != null && !TextUtils.isEmpty(self.applicationTitle) ? self.applicationTitle : super.getPageTitle();
            }

            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                // Needs both the selfCheckout app config and the company's enableSelfCheckout
                // flag.
                boolean isEnabled = super.isAvailable() & Settings.isAppConfig("selfCheckout");

                return isEnabled & (company != null && company.enableSelfCheckout);
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new SelfCheckoutFragment.DialogFragment();
            }
        });
        addItem(new FullscreenDialogModule(Type.WALK_IN, WalkInModuleFragment.class, R.string.app_name_walk_in, R.string.ic_directions_walk) {
            @Override
            public boolean isAvailable() {
                // Depends only on the walkin app config, with no base, company or permission
                // check.
                return Settings.isAppConfig("walkin");
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new ClosableCustomerFacingDialogFragment();
            }
        });
        addItem(new FullscreenDialogModule(Type.CUSTOMER_DISPLAY, CustomerDisplayFragment.class, R.string.app_name_customer_display, R.string.ic_shopping_cart) {
            @Override
            public boolean isAvailable() {
                // Depends only on the customer-display app config.
                return Settings.isCustomerDisplayAppConfig();
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new LogOutableCustomerFacingDialogFragment();
            }
        });
        // The title is chosen once, when the static block runs, from the business type at that
        // moment, so a later company switch does not change it.
        addItem(new FullscreenDialogModule(Type.KITCHEN_DISPLAY, KitchenDisplayFragment.class, DBCompany.getCurrentBusinessType().isFoodBusiness() ? R.string.app_name_kitchen_display : R.string.app_name_kitchen_display_retail, R.string.ic_local_shipping) {
            @Override
            public boolean isAvailable() {
                // Depends only on the kitchenDisplay app config.
                return Settings.isAppConfig("kitchenDisplay");
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new LogOutableDialogFragment();
            }
        });
        addItem(new FullscreenDialogModule(Type.SELF_ORDERING, SelfOrderingModuleFragment.class, R.string.app_name_self_ordering, R.string.ic_desktop_mac) {
            @Override
            public String getPageTitle() {
                // Returns the fixed self-ordering string, ignoring any self-checkout
                // applicationTitle.
                return LocalizationManager.getString(R.string.app_name_self_ordering);
            }

            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                boolean isEnabled = super.isAvailable();

                // Reuses the company's enableSelfCheckout flag and has no app-config check of its
                // own.
                return isEnabled & (company != null && company.enableSelfCheckout);
            }

            @Override
            public DialogFragment createDialogFragment() {
                return new SelfOrderingModuleFragment.DialogFragment();
            }
        });
    }

    private static void addItem(Module item) {
        ALL_MODULES.add(item);
    }

    /**
     * Null means not yet computed; getEnabledModules fills it and reloadEnabledModules clears it.
     */
    private static ArrayList<Module> sEnabledModulesCache = null;

    /**
     * Created on first request and reused by every later show until reset or a session change
     * drops it.
     */
    private ModuleDetailFragment mModulePageFragment = null;

    /**
     * Localized once in the constructor, so it does not follow later language changes.
     */
    private String descriptionKey;
    public int iconResourceId;
    public Class<? extends ModuleDetailFragment> fragmentClass;
    public Type type;

    // Drops the cached page fragment when the company switches or the session is restored
    private final BroadcastReceiver mSessionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mModulePageFragment = null;
        }
    };

    /**
     * Every instance registers its own receiver, so each module drops its fragment on company
     * switch and on session restore.
     */
    public Module(Type type, Class<? extends ModuleDetailFragment> fragmentClass, int descriptionKeyId, int iconResourceId) {
        this.type = type;
        this.fragmentClass = fragmentClass;
        this.descriptionKey = LocalizationManager.getString(descriptionKeyId);
        this.iconResourceId = iconResourceId;

        BroadcastManager.observeBroadcasts(true, mSessionChangeReceiver, UserSession.COMPANY_WILL_SWITCH_EVENT,
                UserSession.SESSION_RESTORED_EVENT);
    }

    private static ArrayList<Module> getEnabledModulesCache() {
        return sEnabledModulesCache;
    }

    private static void setEnabledModulesCache(ArrayList<Module> cache) {
        sEnabledModulesCache = cache;
    }

    /**
     * Clears only the list; the next getEnabledModules call runs every isAvailable again. Without
     * it, a change of company, settings or permissions leaves the old module set in place.
     */
    public static void reloadEnabledModules() {
        setEnabledModulesCache(null);
    }

    /**
     * Covers every registered module, enabled or not.
     */
    public static void resetAll() {
        for (Module module : ALL_MODULES) {
            module.reset();
        }
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public boolean isModulePageFragmentLoaded() { return mModulePageFragment != null; }

    /**
     * Builds the fragment through its no-argument constructor on first use. Any failure, including
     * a null fragmentClass, is printed and replaced by a bare ModuleDetailFragment. That fallback
     * is cached too, so creation is not retried until reset.
     */
    public ModuleDetailFragment getModulePageFragment() {
        if (mModulePageFragment == null) {
            try {
                mModulePageFragment = fragmentClass.newInstance();
            } catch (Exception ex) {
                mModulePageFragment = new ModuleDetailFragment();
                ex.printStackTrace();
            }
        }
        return mModulePageFragment;
    }

    public boolean isAvailable() {
        return true;
    }

    @Override
    public String toString() {
        return descriptionKey;
    }

    /**
     * Returns the cached list itself, so a caller that modifies it changes what every later caller
     * sees.
     */
    public static List<Module> getEnabledModules() {
        if (getEnabledModulesCache() != null) {
            return getEnabledModulesCache();
        }

        // Keeps the modules whose isAvailable is true at this moment, in registration order.
        ArrayList<Module> enabledModules = new ArrayList<>();
        for (Module module : ALL_MODULES) {
            if (module.isAvailable()) {
                enabledModules.add(module);
            }
        }
        setEnabledModulesCache(enabledModules);
        return enabledModules;
    }

    /**
     * Returns null when the type has no enabled module. The index and the list both come from the
     * same cached list, so they agree.
     */
    public static Module getModuleByType(Type type) {
        int index = getModuleIndex(type);
        if (index != -1) {
            return getEnabledModules().get(index);
        }
        return null;
    }

    /**
     * Only REGISTER is remapped. When the register module is not enabled but RESTAURANT is, as for
     * quick- and full-service restaurants, RESTAURANT is returned. Every other type, and REGISTER
     * otherwise, comes back unchanged.
     */
    public static Type getTypeForCompany(Type type) {
        switch (type) {
            case REGISTER:
                if (Module.getModuleByType(Type.REGISTER) == null
                        && Module.getModuleByType(Type.RESTAURANT) != null) {
                    type = Type.RESTAURANT;
                }
                break;
                default:
                    break;
        }

        return type;
    }

    /**
     * Gives the position within the enabled list, or -1 when the type is not enabled. Indexes
     * shift whenever the enabled set changes, so an index is only valid against the list it came
     * from.
     */
    public static int getModuleIndex(Type type) {
        List<Module> enabledModules = getEnabledModules();
        for (Module module : enabledModules) {
            if (module.type == type) {
                return enabledModules.indexOf(module);
            }
        }
        return -1;
    }

    abstract public void showModuleFragmentInRootActivity(RootActivity rootActivity, Map<String, Object> userInfo);

    /**
     * The fragment gets onModuleReset before the reference is dropped, and the next
     * getModulePageFragment builds a new one. The session-change receiver drops the reference
     * without this call.
     */
    public void reset() {
        if (mModulePageFragment != null) {
            mModulePageFragment.onModuleReset();
        }
        mModulePageFragment = null;
    }

    /**
     * Forwards only to a fragment that already exists and never creates one.
     */
    public void onActivated() {
        if (mModulePageFragment != null) {
            mModulePageFragment.onActivated();
        }
    }
}
