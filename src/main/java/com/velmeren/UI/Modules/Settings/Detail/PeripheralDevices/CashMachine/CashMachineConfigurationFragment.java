/*
 * Shows a cash machine's status in a form, with rows for the bill acceptor, the bill dispenser and
 * the coin dispenser, and three buttons that send machine commands. A host calls init with the
 * kiosk device and displayConfiguration with a MachineConfiguration. Each call stores its argument
 * and updates the rows only once the view exists, so calls made before onCreateView are replayed
 * when the view is built. init hides the dispenser and coin rows, and two of the buttons, for
 * cashless devices. Button taps go through triggerDeviceCommand to the listener held by the base
 * fragment, which must implement the nested EventListener.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CashMachine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class CashMachineConfigurationFragment extends FormFragment {
    /**
     * Bill acceptor rows; init never hides them, so they stay visible for every device type.
     */
    private TextViewFormItem mBillAcceptorConnected;
    private TextViewFormItem mBillAcceptorCashBoxAttached;
    private TextViewFormItem mBillAcceptorDeviceFailure;
    private TextViewFormItem mBillAcceptorDeviceJammed;
    private TextViewFormItem mBillAcceptorEnableAcceptance;
    private TextViewFormItem mBillAcceptorCashBoxFull;
    private TextViewFormItem mBillAcceptorCashBoxTotal;
    private TextViewFormItem mBillAcceptorSerialNumber;

    /**
     * Bill dispenser rows, which init hides for cashless devices.
     */
    private TextViewFormItem mBillDispenserConnected;
    private TextViewFormItem mBillDispenserIsSensorAlarm;
    private TextViewFormItem mBillDispenserIsInconsistencyDetected;
    private TextViewFormItem mBillDispenserIsCassetteNotReady;
    private TextViewFormItem mBillDispenserIsPaperJam;
    private TextViewFormItem mBillDispenserIsDeviceNotReady;
    private TextViewFormItem mBillDispenserCassette1Empty;
    private TextViewFormItem mBillDispenserCassette2Empty;

    /**
     * Coin dispenser rows, which init also hides for cashless devices.
     */
    private TextViewFormItem mCoinDispenserConnected;
    private TextViewFormItem mCoinDispenserLowCoinStatus;
    private TextViewFormItem mCoinDispenserMachineError;
    private TextViewFormItem mCoinDispenserSensorActiveStatus;

    /**
     * For cashless devices init hides the first two buttons, but mClearCashBoxTotalButton stays
     * visible.
     */
    private Button mUpdateLowBinStatusButton;
    private Button mResetMachineStatusButton;
    private Button mClearCashBoxTotalButton;

    /**
     * The last configuration and device passed in, kept so that onCreateView can reapply them once
     * the row fields are looked up.
     */
    private BillsMachine.MachineConfiguration mConfiguration;
    private DBKioskDevice mDevice;

    /**
     * The listener returned by getListener must implement this interface, because
     * triggerDeviceCommand casts to it.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onTriggerCommand(BillsMachine.MachineCommand command);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.fragment_settings_peripheral_devices_cash_machine_configuration, container, false);

        mBillAcceptorConnected = contentView.findViewById(R.id.billAcceptorConnected);
        mBillAcceptorCashBoxAttached = contentView.findViewById(R.id.billAcceptorCashBoxAttached);
        mBillAcceptorDeviceFailure = contentView.findViewById(R.id.billAcceptorDeviceFailure);
        mBillAcceptorDeviceJammed = contentView.findViewById(R.id.billAcceptorDeviceJammed);
        mBillAcceptorEnableAcceptance = contentView.findViewById(R.id.billAcceptorEnableAcceptance);
        mBillAcceptorCashBoxFull = contentView.findViewById(R.id.billAcceptorCashBoxFull);
        mBillAcceptorCashBoxTotal = contentView.findViewById(R.id.billAcceptorCashBoxTotal);
        mBillAcceptorSerialNumber = contentView.findViewById(R.id.billAcceptorSerialNumber);

        mBillDispenserConnected = contentView.findViewById(R.id.billDispenserConnected);
        mBillDispenserIsSensorAlarm = contentView.findViewById(R.id.billDispenserIsSensorAlarm);
        mBillDispenserIsInconsistencyDetected = contentView.findViewById(R.id.billDispenserIsInconsistencyDetected);
        mBillDispenserIsCassetteNotReady = contentView.findViewById(R.id.billDispenserIsCassetteNotReady);
        mBillDispenserIsPaperJam = contentView.findViewById(R.id.billDispenserIsPaperJam);
        mBillDispenserIsDeviceNotReady = contentView.findViewById(R.id.billDispenserIsDeviceNotReady);
        mBillDispenserCassette1Empty = contentView.findViewById(R.id.billDispenserCassette1Empty);
        mBillDispenserCassette2Empty = contentView.findViewById(R.id.billDispenserCassette2Empty);

        mCoinDispenserConnected = contentView.findViewById(R.id.coinDispenserConnected);
        mCoinDispenserLowCoinStatus = contentView.findViewById(R.id.coinDispenserLowCoinStatus);
        mCoinDispenserMachineError = contentView.findViewById(R.id.coinDispenserMachineError);
        mCoinDispenserSensorActiveStatus = contentView.findViewById(R.id.coinDispenserSensorActiveStatus);

        mUpdateLowBinStatusButton = contentView.findViewById(R.id.updateLowBinStatusButton);
        mResetMachineStatusButton = contentView.findViewById(R.id.resetMachineStatusButton);
        mClearCashBoxTotalButton = contentView.findViewById(R.id.clearCashBoxTotalButton);

        // Each button maps to exactly one MachineCommand and only forwards it, so what the command
        // does is up to the listener.
        mUpdateLowBinStatusButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerDeviceCommand(BillsMachine.MachineCommand.UpdateLowBinStatus);
            }
        });
        mResetMachineStatusButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerDeviceCommand(BillsMachine.MachineCommand.ResetMachineStatus);
            }
        });
        mClearCashBoxTotalButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerDeviceCommand(BillsMachine.MachineCommand.ClearCashBoxTotal);
            }
        });

        // Replays the stored state now that the row fields are set. init reads the device's type,
        // so init must have been called with a device before the view is created.
        init(mDevice);
        // A null stored configuration leaves the rows as inflated.
        displayConfiguration(mConfiguration);
        return contentView;
    }

    public void init(DBKioskDevice device) {
        // Before onCreateView the row fields are null, so only the device is stored here; the
        // visibility is applied later, when onCreateView calls init again.
        if(mBillDispenserConnected != null) {
            // Starting from VISIBLE means a later init with a non-cashless device shows rows that
            // an earlier cashless device had hidden.
            int visibility = View.VISIBLE;

            //hide dispenser fields for cashless devices
            if(device.getDeviceType() == DBKioskDevice.DeviceType.Cashless) {
                visibility = View.GONE;
            }

            mBillDispenserConnected.setVisibility(visibility);
            mBillDispenserIsSensorAlarm.setVisibility(visibility);
            mBillDispenserIsInconsistencyDetected.setVisibility(visibility);
            mBillDispenserIsCassetteNotReady.setVisibility(visibility);
            mBillDispenserIsPaperJam.setVisibility(visibility);
            mBillDispenserIsDeviceNotReady.setVisibility(visibility);
            mBillDispenserCassette1Empty.setVisibility(visibility);
            mBillDispenserCassette2Empty.setVisibility(visibility);

            mCoinDispenserConnected.setVisibility(visibility);
            mCoinDispenserLowCoinStatus.setVisibility(visibility);
            mCoinDispenserMachineError.setVisibility(visibility);
            mCoinDispenserSensorActiveStatus.setVisibility(visibility);

            mUpdateLowBinStatusButton.setVisibility(visibility);
            mResetMachineStatusButton.setVisibility(visibility);
        }

        // Stored whether or not the view exists, so the value onCreateView replays is always the
        // latest one.
        mDevice = device;
    }

    public void displayConfiguration(BillsMachine.MachineConfiguration configuration) {
        // One row field stands in for the whole view, because onCreateView assigns all of them
        // together. A null configuration changes no rows, but it is still stored below and so
        // replaces what a later onCreateView would replay.
        if(mBillAcceptorConnected != null && configuration != null) {
            // Java picks the Boolean, String or Double overload at compile time from the declared
            // type of each configuration field.
            displayConfigurationValue(mBillAcceptorConnected, configuration.billAcceptorConnected);
            displayConfigurationValue(mBillAcceptorCashBoxAttached, configuration.billAcceptorCashBoxAttached);
            displayConfigurationValue(mBillAcceptorDeviceFailure, configuration.billAcceptorDeviceFailure);
            displayConfigurationValue(mBillAcceptorDeviceJammed, configuration.billAcceptorDeviceJammed);
            displayConfigurationValue(mBillAcceptorEnableAcceptance, configuration.billAcceptorEnableAcceptance);
            displayConfigurationValue(mBillAcceptorCashBoxFull, configuration.billAcceptorCashBoxFull);
            displayConfigurationValue(mBillAcceptorCashBoxTotal, configuration.billAcceptorCashBoxTotal);
            displayConfigurationValue(mBillAcceptorSerialNumber, configuration.billAcceptorSerialNumber);

            displayConfigurationValue(mBillDispenserConnected, configuration.billDispenserConnected);
            displayConfigurationValue(mBillDispenserIsSensorAlarm, configuration.billDispenserIsSensorAlarm);
            displayConfigurationValue(mBillDispenserIsInconsistencyDetected, configuration.billDispenserIsInconsistencyDetected);
            displayConfigurationValue(mBillDispenserIsCassetteNotReady, configuration.billDispenserIsCassetteNotReady);
            displayConfigurationValue(mBillDispenserIsPaperJam, configuration.billDispenserIsPaperJam);
            displayConfigurationValue(mBillDispenserIsDeviceNotReady, configuration.billDispenserIsDeviceNotReady);
            displayConfigurationValue(mBillDispenserCassette1Empty, configuration.billDispenserCassette1Empty);
            displayConfigurationValue(mBillDispenserCassette2Empty, configuration.billDispenserCassette2Empty);

            displayConfigurationValue(mCoinDispenserConnected, configuration.coinDispenserConnected);
            displayConfigurationValue(mCoinDispenserLowCoinStatus, configuration.coinDispenserLowCoinStatus);
            displayConfigurationValue(mCoinDispenserMachineError, configuration.coinDispenserMachineError);
            displayConfigurationValue(mCoinDispenserSensorActiveStatus, configuration.coinDispenserSensorActiveStatus);
        }
        mConfiguration = configuration;
    }

    /**
     * A Boolean row shows Yes or No; null writes an empty value, so a stale answer from an earlier
     * configuration is overwritten rather than kept.
     */
    private void displayConfigurationValue(TextViewFormItem valueView, Boolean value) {
        if(value != null) {
            valueView.setValue(value ? "Yes" : "No");
        }
        else {
            valueView.setValue("");
        }
    }

    /**
     * A null string also blanks the row instead of leaving the previous text.
     */
    private void displayConfigurationValue(TextViewFormItem valueView, String value) {
        valueView.setValue((value == null) ? "" : value);
    }

    /**
     * Amounts are formatted with Money.formatCurrency; null blanks the row.
     */
    private void displayConfigurationValue(TextViewFormItem valueView, Double value) {
        if(value != null) {
            valueView.setValue(Money.formatCurrency(value));
        }
        else {
            valueView.setValue("");
        }
    }

    /**
     * With no listener the tap is dropped. Otherwise the listener is cast to this fragment's
     * EventListener, and the popup fragment sets itself as that listener.
     */
    private void triggerDeviceCommand(BillsMachine.MachineCommand command) {
        if(getListener() != null) {
            ((CashMachineConfigurationFragment.EventListener) getListener()).onTriggerCommand(command);
        }
    }

    //region Override
    @Override
    protected boolean shouldSetFocusOnForm() {
        // Answers the FormFragment hook with false, so focus is not set on this form.
        return false;
    }
    //endregion
}
