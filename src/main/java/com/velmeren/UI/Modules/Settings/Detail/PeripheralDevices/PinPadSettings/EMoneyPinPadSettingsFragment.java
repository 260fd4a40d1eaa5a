/*
 * Loads the eMoney terminal id from the current company and the PIN pad timeout (default 60) from
 * Settings into the form, shows just those two items, and on save writes both back only after the
 * base class save succeeds.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Settings;

public class EMoneyPinPadSettingsFragment extends PinPadSettingsFragment {
    @Override
    protected void modelToForm() {
        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            mTerminalIdItem.setValue(company.getEMoneyTerminalId());
        }

        mTimeoutNumberItem.setValue(Settings.getInt("PAX_PINPAD_TIMEOUT_KEY", 60));
    }

    @Override
    protected void updateItemsVisibility() {
        mTerminalIdItem.setVisible(true);
        mTimeoutNumberItem.setVisible(true);
    }

    @Override
    protected boolean onSave() {
        if (!super.onSave()) {
            return false;
        }

        // With no current company, the terminal id is dropped, but the timeout is still saved.
        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            company.setEMoneyTerminalId(mTerminalIdItem.getValue());
        }

        Settings.putInt("PAX_PINPAD_TIMEOUT_KEY", mTimeoutNumberItem.getValue().intValue());

        return true;
    }
}
