/*
 * Supplies a sub-page fragment class by returning
 * PeripheralDevicesSettingsSubPage.getPinPadSettingsFragmentClass on every call.
 */
package com.velmeren.UI.Modules.Settings.Detail;

class PeripheralDevicesSettingsSubPageClosure implements PeripheralDevicesSettingsSubPage.FragmentClassSelector {
    @Override
    public Class<? extends SettingsSubPageFragment> getFragmentClass() {
        return PeripheralDevicesSettingsSubPage.getPinPadSettingsFragmentClass();
    }
}
