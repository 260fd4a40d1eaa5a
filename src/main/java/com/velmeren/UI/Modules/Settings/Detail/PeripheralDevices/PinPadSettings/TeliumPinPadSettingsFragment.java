/*
 * Telium PIN pad variant: loads and stores only the IP address and port in Settings, with port
 * 9999 when none is stored, always shows the IP, port, find-by-serial and test controls, and
 * enables testing only when the IP validates.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import android.view.View;

import com.velmeren.Helpers.Settings;

public class TeliumPinPadSettingsFragment extends PinPadSettingsFragment {

	@Override
	protected void modelToForm() {
		mIpAddressItem.setValue(Settings.getString("TELIUM_PINPAD_IP_ADDRESS_KEY"));
		mPortNumberItem.setValue(Settings.getInt("TELIUM_PINPAD_PORT_KEY", 9999));
	}

	@Override
	protected void updateItemsVisibility() {
		// Runs on each IP change, so the test button follows the IP's validity.
		boolean confirmEnabled = mIpAddressItem.validateValue();

		mIpAddressItem.setVisible(true);
		mPortNumberItem.setVisible(true);
		mFindBySNButton.setVisibility(View.VISIBLE);
		mTestConnectionButton.setVisibility(View.VISIBLE);

		mTestConnectionButton.setEnabled(confirmEnabled);
		mSerialNumberItem.getEditText().setEnabled(true);
	}

	@Override
	protected boolean onSave() {
        // Values are stored only after the base validation and merchant-type check pass.
        if (!super.onSave()) {
            return false;
        }

		Settings.putString("TELIUM_PINPAD_IP_ADDRESS_KEY", mIpAddressItem.getValue());
		Settings.putInt("TELIUM_PINPAD_PORT_KEY", mPortNumberItem.getValue().intValue());

        return true;
	}
}
