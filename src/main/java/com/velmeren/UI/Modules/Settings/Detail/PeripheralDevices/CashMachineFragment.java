/*
 * Lets the user pick a kiosk device, shows that device's server address and ports, edits the
 * service-menu password, and tests or inspects the cash machine behind the device. Each button
 * action connects on demand through connectBillsMachine, sends one request to the machine and
 * shows a loading dialog. The result and error callbacks (onConnected, onConfigurationReceived,
 * onCommandTriggered, onError) each disconnect and dismiss that dialog before they react. A
 * received configuration opens one popup, held in a field until the popup reports closing.
 * Commands sent from the popup end by requesting the configuration again, so the open popup
 * refreshes.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.Devices.T625.ICRNetworkBillsMachine;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CashMachine.CashMachineConfigurationPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class CashMachineFragment extends BaseDeviceSettingsSubPage implements
        BillsMachine.BillsMachineListener, CashMachineConfigurationPopupFragment.EventListener, FormItem.EventListener {

    /**
     * One machine object serves the whole page; it is connected per action and disconnected again
     * in each result or error callback.
     */
    private ICRNetworkBillsMachine mCashMachine = new ICRNetworkBillsMachine();

    private LinearLayout mMachineSettingsContainer;
    /**
     * Non-null only while the configuration popup is open; onClose clears it so the next
     * configuration received opens a new popup.
     */
    private CashMachineConfigurationPopupFragment mCashMachineConfigurationPopupFragment;

    private OptionFormItem mDeviceItem;
    private TextViewFormItem mServerIpAddressItem;
    private TextViewFormItem mServerPortNumberItem;
    private TextInputFormItem mServiceMenuPasswordItem;
    private TextViewFormItem mClientPortNumberItem;
    private Button mCheckConnectionButton;
    private Button mDisplayConfigurationButton;

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_peripheral_devices_cash_machine, container, false);

        mDeviceItem = (OptionFormItem) view.findViewById(R.id.device);
        // The picker offers every stored kiosk device as an option.
        mDeviceItem.setOptionsModels(DBKioskDevice.getAll());
        mDeviceItem.setListener(this);

        mMachineSettingsContainer = (LinearLayout) view.findViewById(R.id.machineSettingsContainer);
        mServerIpAddressItem = (TextViewFormItem) view.findViewById(R.id.serverIpAddress);
        mServerPortNumberItem = (TextViewFormItem) view.findViewById(R.id.serverPortNumber);
        mServiceMenuPasswordItem = (TextInputFormItem) view.findViewById(R.id.serviceMenuPassword);
        mClientPortNumberItem = (TextViewFormItem) view.findViewById(R.id.clientPortNumber);

        mCheckConnectionButton = (Button) view.findViewById(R.id.checkConnectionButton);
        mCheckConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when connecting fails; the loading dialog stays up until a
                // callback that calls disconnectBillsMachine dismisses it.
                if(connectBillsMachine()) {
                    mCashMachine.checkConnection();
                    ICProgressDialog.loading(R.string.checking_connection);
                }
            }
        });

        mDisplayConfigurationButton = (Button) view.findViewById(R.id.displayConfigurationButton);
        mDisplayConfigurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestConfiguration();
            }
        });

        // The listener is set before any connect, so no machine callback can arrive without
        // reaching this fragment.
        mCashMachine.setListener(this);

        // The stored device and password are loaded first, then onDeviceChanged is called directly
        // so the address fields and the container's visibility match the stored device on first
        // display.
        mDeviceItem.setValue(DBKioskDevice.getCurrent());
        mServiceMenuPasswordItem.setValue(DBSelfCheckout.getServiceMenuPassword());

        onDeviceChanged();

        return view;
    }

    /**
     * Returns true when already connected or after a successful connect. Returns false when
     * validation fails, or when connect throws, after showing the exception's message, so callers
     * send no request.
     */
    private boolean connectBillsMachine() {
        if(mCashMachine.isConnected()) {
            return true;
        }

        // Validation runs only when a new connection is needed.
        if(validateInputs()) {
            try {
                mCashMachine.connect((DBKioskDevice)mDeviceItem.getValue());
                return true;
            } catch (Exception e) {
                showMessage(e.getMessage());
            }
        }

        return false;
    }
    /**
     * Besides closing the connection, this dismisses the loading dialog shown by the action that
     * started the request.
     */
    private void disconnectBillsMachine() {
        mCashMachine.disconnect();
        ICProgressDialog.dismiss();
    }

    private boolean validateInputs() {
        return validateItemValues();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // With no device chosen, all three fields are cleared. Otherwise the ports are shown
        // through their toString, so a stored port of 8080 appears as "8080".
        DBKioskDevice device = (DBKioskDevice)mDeviceItem.getValue();
        mServerIpAddressItem.setValue(device == null ? null : device.serverIp);
        mServerPortNumberItem.setValue(device == null ? null : device.serverPort.toString());
        mClientPortNumberItem.setValue(device == null ? null : device.clientPort.toString());
    }

    private void onDeviceChanged() {
        invalidateView();
        // INVISIBLE hides the machine settings but keeps their space in the layout.
        mMachineSettingsContainer.setVisibility(mDeviceItem.getValue() == null ? View.INVISIBLE : View.VISIBLE);
    }

    private void requestConfiguration() {
        if(connectBillsMachine()) {
            mCashMachine.requestMachineConfiguration();
            ICProgressDialog.loading();
        }
    }

    /**
     * Same pattern as requestConfiguration: connect if needed, send, then show the loading dialog
     * until a callback dismisses it.
     */
    private void triggerCommand(BillsMachine.MachineCommand command) {
        if(connectBillsMachine()) {
            mCashMachine.triggerCommand(command);
            ICProgressDialog.loading();
        }
    }

    @Override
    protected boolean onSave() {
        // Editing ends first so the value read on the next line includes whatever is still being
        // typed into the password field.
        mServiceMenuPasswordItem.endEditing();

        DBSelfCheckout.setServiceMenuPassword(mServiceMenuPasswordItem.getValue());
        DBKioskDevice.setCurrent((DBKioskDevice)mDeviceItem.getValue());

        // No validation here; the page always reports a successful save.
        return true;
    }

    // region Cash machine listener implementation
    @Override
    public void onReset() {/* NOP */}

    @Override
    public void onConnected() {
        // A connection report ends the check: the connection is closed again before the message is
        // shown.
        disconnectBillsMachine();
        showMessage(LocalizationManager.getString(R.string.connection_established));
    }

    @Override
    public void onStatusReceived(BillsMachine.MachineStatusInfo statusInfo) {/* NOP */}

    @Override
    public void onConfigurationReceived(BillsMachine.MachineConfiguration configuration) {
        // Disconnects before touching the popup, so every configuration request is a separate
        // connect, request and disconnect cycle.
        disconnectBillsMachine();

        // Only the first configuration creates and shows the popup. Later ones, such as the reload
        // after a command, reach the already open popup through the calls after this block, which
        // refresh it with the current device and data.
        if(mCashMachineConfigurationPopupFragment == null) {
            mCashMachineConfigurationPopupFragment = new CashMachineConfigurationPopupFragment();
            mCashMachineConfigurationPopupFragment.init((DBKioskDevice)mDeviceItem.getValue());
            mCashMachineConfigurationPopupFragment.displayConfiguration(configuration);
            mCashMachineConfigurationPopupFragment.setListener(this);

            PopupFragment.show(getFragmentManager(), mCashMachineConfigurationPopupFragment);
        }

        mCashMachineConfigurationPopupFragment.init((DBKioskDevice)mDeviceItem.getValue());
        mCashMachineConfigurationPopupFragment.displayConfiguration(configuration);
    }

    @Override
    public void onMoneyReceived(double amount) {/* NOP */}

    @Override
    public void onMoneyDispensed(boolean requested, BillsMachine.DispenseResult result) {/* NOP */}

    @Override
    public void onCommandTriggered(BillsMachine.MachineCommand command) {
        // Closes this command's connection, then opens a new one to reload the configuration, so
        // the popup shows the machine's state after the command.
        disconnectBillsMachine();
        requestConfiguration();
    }

    @Override
    public void onError(String errorMessage) {
        // Any machine error also closes the connection, so the next action starts a fresh connect.
        disconnectBillsMachine();
        showMessage(errorMessage);
    }
    // endregion

    // region Popup listener implementation
    protected void showMessage(String errorMessage) {
        // Used both for connect exceptions and for the messages of the listener callbacks.
        ICAlertDialog.toastError(errorMessage);
    }

    @Override
    public void onConfigurationRequested() {
        // The popup asks for a reload; this goes through the same connect-on-demand path as the
        // page's own button.
        requestConfiguration();
    }

    @Override
    public void onTriggerCommand(BillsMachine.MachineCommand command) {
        triggerCommand(command);
    }

    @Override
    public void onClose() {
        // Dropping the reference lets onConfigurationReceived create a new popup next time.
        mCashMachineConfigurationPopupFragment = null;
    }
    //endregion

    // region Form items listener implementation
    @Override
    public void onFormItemEndEditing(FormItem item) {/* NOP */}

    @Override
    public void onFormItemStartEditing(FormItem item) {/* NOP */}

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean newVisibility) {/* NOP */}

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        // Only changes to the device picker affect the page; edits to other items are ignored
        // until save.
        if(item == mDeviceItem) {
            onDeviceChanged();
        }
    }
    //endregion
}
