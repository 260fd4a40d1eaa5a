/*
 * Edits the PAX PIN pad configuration. modelToForm fills the form items from Settings and the
 * current company, and updateItemsVisibility shows or hides items by connection type, terminal
 * family and IP or MAC validity. onSave writes the values back, but only after the base class save
 * succeeds. The connection type is detected again, and visibility recomputed, on resume and
 * whenever a USB permission, connect or disconnect broadcast arrives. Both steps return early
 * while the fragment has no view. Gift card support cannot be switched off while the company's
 * provider is terminal based.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UsbService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import com.velmeren.Devices.PaymentDeviceController;
public class PaxPinPadSettingsFragment extends PinPadSettingsFragment {

    /**
     * The update runs through runOnUiThread. Connection type is refreshed before visibility
     * because updateItemsVisibility reads the type back from mConnectionTypeItem.
     */
    private final BroadcastReceiver mUsbStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PaxPinPadSettingsFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectionType();
                    updateItemsVisibility();
                }
            });
        }
    };

    /**
     * Adds the three USB actions to whatever the base class observes, all routed to
     * mUsbStatusReceiver, so the one observe flag registers or unregisters both sets together.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        String[] actions = {
                UsbService.ACTION_USB_SERVICE_PERMISSION_GRANTED,
                UsbService.ACTION_USB_SERVICE_DEVICE_CONNECTED,
                UsbService.ACTION_USB_SERVICE_DEVICE_DISCONNECTED,
        };
        BroadcastManager.observeBroadcasts(observe, mUsbStatusReceiver, actions);
    }

    /**
     * Falls back to None when there is no current company, so callers can query the provider
     * without a null check.
     */
    private DBCompany.GiftCardProvider getGiftCardProvider() {
        DBCompany company = DBCompany.currentCompany();
        return company != null ? company.getGiftCardProvider() : DBCompany.GiftCardProvider.None;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateConnectionType();
        updateItemsVisibility();
    }

    private void updateConnectionType() {
        if (getView() == null) {
            return;
        }

        // The cache is cleared so getConnectionType detects the type again after a USB change
        // instead of returning an earlier result.
        PaxDeviceController.resetConnectionTypeCache();
        mConnectionTypeItem.setValue(PaxDeviceController.getConnectionType());
    }

    @Override
    protected void modelToForm() {

        updateConnectionType();

        mTimeoutNumberItem.setValue(Settings.getInt("PAX_PINPAD_TIMEOUT_KEY", 60));

        // The box shows checked if the stored flag is true or the provider is terminal based. For
        // example, a stored false with a terminal based provider still shows true.
        mGiftCardSupportItem.setValue(Settings.getBool(PaymentDeviceController.GIFT_CARD_SUPPORT_KEY, false) ||
                getGiftCardProvider().isTerminalBased());

        mSerialNumberItem.setValue(Settings.getString("SERIAL_NUMBER_KEY"));
        mIpAddressItem.setValue(Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY"));
        mMacAddressItem.setValue(Settings.getString("BT_DEVICE_MAC_ADDRESS_KEY"));
        mPortNumberItem.setValue(Settings.getInt("PAX_PINPAD_PORT_KEY", 10009));
        mAutoRecoveryIpItem.setValue(Settings.getBool("AUTO_RECOVERY_KEY", true));
        mNeedToSelectCardTypeItem.setValue(Settings.getBool("ENABLE_DEBIT_PAYMENTS_KEY", false));
        mTokenizationItem.setValue(Settings.getBool("PAX_PINPAD_REQUEST_TOKEN"));
        mRequestSignatureItem.setValue(Settings.getBool("REQUEST_SIGNATURE_KEY", DBCompany.requireSignature()));

        // Tips on device default to true only on a PAX E-series terminal whose model is not E800
        // and whose company has tips enabled. A value already stored under the key overrides this
        // default.
        boolean tipsOnDeviceDefaultValue = false;
        if (ICDevice.isPaxESeriesTerminal() && !"E800".equals(Build.MODEL)) {
            DBCompany company = DBCompany.currentCompany();
            if (company != null && company.tipsEnabled) {
                tipsOnDeviceDefaultValue = true;
            }
        }
        boolean tipsOnDeviceEnabled = Settings.getBool("TIPS_ON_DEVICE_KEY", tipsOnDeviceDefaultValue);
        mTipsOnDeviceItem.setValue(tipsOnDeviceEnabled);

        mLineItemsDisplayItem.setValue(Settings.getBool("POLE_DISPLAY_KEY"));

        mAutoRecoveryIpItem.setTooltipText(LocalizationManager.getString(R.string.auto_recovery_item_hint));
    }

    @Override
    protected void updateItemsVisibility() {
        if (getView() == null) {
            return;
        }

        UsbService usbService = UsbService.getCurrentService();

        // Items on the resulting form depend on the current connection type
        boolean isIpValid = mIpAddressItem.validateValue();
        boolean isMacAddressValid = mMacAddressItem.validateValue();
        // With no current USB service, or no serial device matching the two ids, the USB
        // connection counts as not working.
        boolean isPortWorking = usbService != null && usbService.findSerialPortDevice(4660, 0x101) != null;

        PaxDeviceController.ConnectionType connectionType = (PaxDeviceController.ConnectionType) mConnectionTypeItem.getValue();
        boolean isLanConnectionType = connectionType == PaxDeviceController.ConnectionType.LAN;
        boolean isBluetoothConnectionType = connectionType == PaxDeviceController.ConnectionType.Bluetooth;
        boolean isUsbConnectionType = connectionType == PaxDeviceController.ConnectionType.USB;

        // Standalone payment terminal
        boolean isStandaloneType = connectionType.isStandaloneType();

        // PAX SmartPOS terminal
        boolean paxSmartPosTerminal = ICDevice.isPaxSmartPosTerminal();
        // PAX E-series terminal
        boolean paxESeriesTerminal = ICDevice.isPaxESeriesTerminal();

        // Common settings appear on a SmartPOS terminal, or when the selected connection has a
        // usable endpoint: a valid IP for LAN, a valid MAC for Bluetooth, a found serial device
        // for USB. For example, LAN with an invalid IP on another device hides them and disables
        // Test Connection.
        boolean showCommonSettings = (paxSmartPosTerminal ||
                (isLanConnectionType && isIpValid) ||
                (isBluetoothConnectionType && isMacAddressValid) ||
                (isUsbConnectionType && isPortWorking));

        boolean showGiftCardSupport = getGiftCardProvider().isTerminalBased() ||
                getGiftCardProvider().isTerminalProcessingConfigurable();

        boolean showCustomerDisplay = DBCustomerDisplay.isAvailable();

        // Tips are hidden only on SmartPOS terminals that are not also E-series.
        boolean showTips = !paxSmartPosTerminal || paxESeriesTerminal;

        mConnectionTypeItem.setVisible(true);
        mTimeoutNumberItem.setVisible(true);
        // Tokenization is never shown here, yet it is still loaded and saved with the other
        // values.
        mTokenizationItem.setVisible(false);

        mSerialNumberItem.setVisible(isLanConnectionType);
        mIpAddressItem.setVisible(isLanConnectionType);
        mPortNumberItem.setVisible(isLanConnectionType);
        mMacAddressItem.setVisible(isBluetoothConnectionType);

        mAutoRecoveryIpItem.setVisible(showCommonSettings && isLanConnectionType);
        mNeedToSelectCardTypeItem.setVisible(showCommonSettings);
        mGiftCardSupportItem.setVisible(showCommonSettings && showGiftCardSupport);
        // Signature, tips on device and line items display are all hidden whenever a customer
        // display is available.
        mRequestSignatureItem.setVisible(showCommonSettings && isStandaloneType && !showCustomerDisplay);
        mTipsOnDeviceItem.setVisible(showCommonSettings && showTips && !showCustomerDisplay);
        mLineItemsDisplayItem.setVisible(showCommonSettings && isStandaloneType && !showCustomerDisplay);

        mFindBySNButton.setVisibility(isLanConnectionType ? View.VISIBLE : View.GONE);

        mTestConnectionButton.setVisibility(View.VISIBLE);
        mTestConnectionButton.setEnabled(showCommonSettings);
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        super.onFormItemValueChanged(formItem, value);

        // For a terminal based provider, an uncheck is reverted to true and the item flashes its
        // failed validation state instead.
        if (formItem == mGiftCardSupportItem && getGiftCardProvider().isTerminalBased() && !(Boolean)value) {
            mGiftCardSupportItem.setValue(true);
            mGiftCardSupportItem.showFailedValidationState(1000);
        }
    }

    @Override
    protected boolean onSave() {
        if (!super.onSave()) {
            return false;
        }

        // The item value is cast to ConnectionType and its standalone flag is read here, so the
        // same value drives both the stored type and the pole display key below.
        PaxDeviceController.ConnectionType connectionType = (PaxDeviceController.ConnectionType) mConnectionTypeItem.getValue();
        boolean isStandaloneType = connectionType.isStandaloneType();

        PaxDeviceController.setConnectionType(connectionType);
        PaxDeviceController.setLineItemsDisplayEnabled(mLineItemsDisplayItem.getValue());

        Settings.putBool(PaymentDeviceController.GIFT_CARD_SUPPORT_KEY, mGiftCardSupportItem.getValue());
        Settings.putInt("PAX_PINPAD_TIMEOUT_KEY", mTimeoutNumberItem.getValue().intValue());
        Settings.putString("SERIAL_NUMBER_KEY", mSerialNumberItem.getValue());
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", mIpAddressItem.getValue());
        Settings.putString("BT_DEVICE_MAC_ADDRESS_KEY", mMacAddressItem.getValue());
        Settings.putInt("PAX_PINPAD_PORT_KEY", mPortNumberItem.getValue().intValue());
        Settings.putBool("AUTO_RECOVERY_KEY", mAutoRecoveryIpItem.getValue());
        Settings.putBool("REQUEST_SIGNATURE_KEY", mRequestSignatureItem.getValue());
        Settings.putBool("TIPS_ON_DEVICE_KEY", mTipsOnDeviceItem.getValue());
        Settings.putBool("ENABLE_DEBIT_PAYMENTS_KEY", mNeedToSelectCardTypeItem.getValue());
        // Pole display is stored true only for a standalone connection type, so a checked box on
        // another type saves false. setLineItemsDisplayEnabled above still receives the raw
        // checkbox value.
        Settings.putBool("POLE_DISPLAY_KEY", isStandaloneType && mLineItemsDisplayItem.getValue());
        Settings.putBool("PAX_PINPAD_REQUEST_TOKEN", mTokenizationItem.getValue());

        return true;
    }

}
