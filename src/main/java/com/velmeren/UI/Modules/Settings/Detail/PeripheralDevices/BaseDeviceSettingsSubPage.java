/*
 * Returns the device-management permission id as the editing permission and a matching read-only
 * message resource, so every settings page that extends this class reports the same access rule.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

public class BaseDeviceSettingsSubPage extends SettingsSubPageFragment {
    @Override
    protected int getEditingAccessPermissionId() {
        return DBAccessPermissionRules.ACCESS_DEVICE_MANAGEMENT_IN_APP;
    }

    @Override
    protected int getReadOnlyMessageId() {
        return R.string.check_access_device_management;
    }
}
