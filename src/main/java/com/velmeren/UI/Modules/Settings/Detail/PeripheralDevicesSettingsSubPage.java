/*
 * Lists the rows of the peripheral devices settings page, each with a title string resource, an
 * icon glyph string resource and a way to find the page it opens. Every row holds a
 * FragmentClassSelector, and getFragmentClass asks it again on each call rather than caching the
 * answer. The constructor that takes a plain class wraps it in a selector that always returns that
 * class. getAvailableSubPages keeps, in declaration order, the rows whose selector gives a class
 * at that moment. getPinPadSettingsFragmentClass maps the current company's merchant type to one
 * of the pin pad pages.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CashMachineFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CustomerDisplaySettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.EVIMSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.KitchenDevicesFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.LocalSyncSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.EMoneyPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.PaxPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.TeliumPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.ScannerSettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the peripheral devices list. A row either opens a fixed page or asks a selector,
 * which lets the pin pad row open the page of the company's merchant type.
 */
public enum PeripheralDevicesSettingsSubPage {
    /**
     * Declaration order is the order getAvailableSubPages returns the rows in.
     */
    Printers(PrintersFragment.class, R.string.settings_printers, R.string.ic_receipt),
    /**
     * The only row built from a selector instead of a fixed class, so whether it appears and which
     * page it opens are settled each time they are asked.
     */
    PinPad(new PeripheralDevicesSettingsSubPageClosure(), R.string.settings_pin_pad, R.string.ic_credit_card),
    Scanner(ScannerSettingsFragment.class, R.string.register_barcode_scanner, R.string.ic_view_list),
    CustomerDisplay(CustomerDisplaySettingsFragment.class, R.string.app_name_customer_display, R.string.ic_desktop_mac),
    KitchenDevices(KitchenDevicesFragment.class, R.string.app_name_kitchen_display, R.string.ic_local_shipping),
    CashMachine(CashMachineFragment.class, R.string.settings_cash_machine, R.string.ic_attach_money),
    EVIM(EVIMSettingsFragment.class, R.string.settings_evim, R.string.ic_golf_course),
    LocalSync(LocalSyncSettingsFragment.class, R.string.settings_local_sync, R.string.ic_sync);

    /**
     * Gives the page class for a row; a null result means the row has no page and isAvailable
     * reports false.
     */
    interface FragmentClassSelector {
        Class<? extends SettingsSubPageFragment> getFragmentClass();
    }

    private final FragmentClassSelector mSelector;
    public final int title;
    public final int icon;

    /**
     * Wraps the fixed class in a selector that returns it on every call; a null class here would
     * make the row never available.
     */
    PeripheralDevicesSettingsSubPage(final Class<? extends SettingsSubPageFragment> fragmentClass, int title, int icon) {
        this(new FragmentClassSelector() {
            @Override
            public Class<? extends SettingsSubPageFragment> getFragmentClass() {
                return fragmentClass;
            }
        }, title, icon);
    }

    PeripheralDevicesSettingsSubPage(FragmentClassSelector selector, int title, int icon) {
        mSelector = selector;
        this.title = title;
        this.icon = icon;
    }

    public Class<? extends SettingsSubPageFragment> getFragmentClass() {
        return mSelector.getFragmentClass();
    }

    /**
     * A row without a page, such as the pin pad of a company with no known merchant type, is
     * left out.
     */
    public boolean isAvailable() {
        return getFragmentClass() != null;
    }

    /**
     * Builds a new list on every call, so a row whose selector now gives null is skipped even if
     * an earlier list held it.
     */
    public static List<PeripheralDevicesSettingsSubPage> getAvailableSubPages() {
        List<PeripheralDevicesSettingsSubPage> result = new ArrayList<>();
        for (PeripheralDevicesSettingsSubPage subPage : values()) {
            if (subPage.isAvailable()) {
                result.add(subPage);
            }
        }
        return result;
    }

    /**
     * The settings page of the current company's pin pad, or null when its merchant type has none.
     */
    public static Class<? extends SettingsSubPageFragment> getPinPadSettingsFragmentClass() {
        DBCompany company = DBCompany.currentCompany();
        // A missing current company is treated as Unknown, which falls through to the default
        // branch and gives null.
        DBCompany.MerchantType merchantType = company != null ? company.getMerchantType() : DBCompany.MerchantType.Unknown;
        switch (merchantType) {
            case PAX:
                return PaxPinPadSettingsFragment.class;
            case Telium:
                return TeliumPinPadSettingsFragment.class;
            case Emoney:
                return EMoneyPinPadSettingsFragment.class;
            default:
                return null;
        }
    }
}
