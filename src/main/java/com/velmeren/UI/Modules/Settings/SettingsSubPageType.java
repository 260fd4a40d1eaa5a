/*
 * Describes the rows of the settings master list, each carrying the detail page class it opens and
 * string resource ids for its title and its icon glyph. Unlike the peripheral rows, the page class
 * is fixed when the enum loads, so every row is always present.
 */
package com.velmeren.UI.Modules.Settings;

import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.CreditCardSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.FeaturesTabContainer;
import com.velmeren.UI.Modules.Settings.Detail.OnlineOrderFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevicesFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

/**
 * The rows of the settings master list, in the order they are shown: each names the detail page
 * it opens, its title and its icon glyph.
 */
public enum SettingsSubPageType {
    Features(FeaturesTabContainer.class, R.string.settings_features, R.string.ic_settings),
    PeripheralDevices(PeripheralDevicesFragment.class, R.string.settings_peripheral_devices, R.string.ic_usb),
    CreditCardServices(CreditCardSettingsFragment.class, R.string.settings_credit_card_services, R.string.ic_credit_card),
    OnlineOrder(OnlineOrderFragment.class, R.string.settings_online_order, R.string.ic_language);

    /**
     * Read directly by callers; there is no selector step, so the class never changes at run time.
     */
    public final Class<? extends SettingsSubPageFragment> fragmentClass;
    public final int title;
    /**
     * A string resource holding the glyph, not a drawable id.
     */
    public final int icon;

    SettingsSubPageType(Class<? extends SettingsSubPageFragment> fragmentClass, int title, int icon) {
        this.fragmentClass = fragmentClass;
        this.title = title;
        this.icon = icon;
    }
}
