/*
 * Shows a popup service menu for replacing the kiosk cash machine cassettes. Which buttons appear
 * depends on the current kiosk device type. A button click starts a ReplaceCashMachineCassetteTask
 * for the device and shows a progress dialog. onReplaceCashMachineCassetteCompleted then dismisses
 * that dialog and reports the result. A bill acceptor replacement first connects to the network
 * bills machine and asks it to clear its cash box total, and reports only when the machine
 * answers. Any dismissal of the popup is passed to the optional EventListener.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.Devices.T625.ICRNetworkBillsMachine;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ReplaceCashMachineCassetteTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;

import java.net.SocketException;

public class ServiceMenuPopUpWindow extends PopupWindow implements ReplaceCashMachineCassetteTask.ReplaceCashMachineCassetteCompletionListener {

    public interface EventListener {
        void onPopUpWindowDismiss(PopupWindow popUpWindow);
    }

    private Button mReplaceBillAcceptorCassetteButton;
    private Button mReplaceBillDispenserCassetteButton;
    private Button mReplaceCoinsDispenserCassetteButton;
    private Button mExitButton;

    /**
     * Optional. The dismiss listener checks it for null, so the popup works even if setListener is
     * never called.
     */
    private EventListener mListener;

    /**
     * Kept in a field so that the anonymous machine listener can disconnect the same instance once
     * the command succeeds or fails.
     */
    private ICRNetworkBillsMachine mCashMachine;

    public ServiceMenuPopUpWindow(Context context) {
        super();

        instanceInitialize(context);
    }

    private void instanceInitialize(Context context) {
        View contentView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_selfcheckout_service_menu, null, false);
        DBKioskDevice kioskDevice = DBKioskDevice.getCurrent();

        mReplaceBillAcceptorCassetteButton = (Button) contentView.findViewById(R.id.replaceBillAcceptor_button);
        mReplaceBillDispenserCassetteButton = (Button) contentView.findViewById(R.id.replaceBillDispenser_button);
        mReplaceCoinsDispenserCassetteButton = (Button) contentView.findViewById(R.id.replaceCoinsDispenser_button);
        mExitButton = (Button) contentView.findViewById(R.id.exit_button);

        // The bill acceptor button shows for any device type except None, and both dispenser
        // buttons show only for Cashfull. With no current device all three are hidden and only
        // Exit remains.
        boolean showCashMachineElements = kioskDevice != null && kioskDevice.getDeviceType() != DBKioskDevice.DeviceType.None;
        mReplaceBillAcceptorCassetteButton.setVisibility(showCashMachineElements ? View.VISIBLE : View.GONE);
        mReplaceBillDispenserCassetteButton.setVisibility(kioskDevice != null && kioskDevice.getDeviceType() == DBKioskDevice.DeviceType.Cashfull ? View.VISIBLE : View.GONE);
        mReplaceCoinsDispenserCassetteButton.setVisibility(kioskDevice != null && kioskDevice.getDeviceType() == DBKioskDevice.DeviceType.Cashfull ? View.VISIBLE : View.GONE);

        // The click listener fields are instance initializers. They run after super() and before
        // the constructor calls instanceInitialize, so they are already assigned here.
        mReplaceBillAcceptorCassetteButton.setOnClickListener(mReplaceBillAcceptorCassetteButtonClickListener);
        mReplaceBillDispenserCassetteButton.setOnClickListener(mReplaceBillDispenserCassetteButtonClickListener);
        mReplaceCoinsDispenserCassetteButton.setOnClickListener(mReplaceCoinsDispenserCassetteButtonClickListener);
        mExitButton.setOnClickListener(mExitButtonClickListener);

        this.setOnDismissListener(mDismissListener);

        float density = ICDevice.getScreenDensity();
        // Sizes are given in dp and converted to pixels. For example, a density of 2.0 gives a 700
        // by 380 pixel popup.
        this.setWidth((int)(350 * density));
        this.setHeight((int) (190 * density));
        this.setContentView(contentView);
        // Lets the popup take focus and key input while it is shown.
        this.setFocusable(true);
    }

    private void replaceCashMachineCassette(ReplaceCashMachineCassetteTask.CashMachineType type) {
        DBKioskDevice device = DBKioskDevice.getCurrent();
        // With no current kiosk device a click does nothing and no progress dialog appears.
        if (device != null) {
            new ReplaceCashMachineCassetteTask(device.id, type, this).execute();
            // The processing dialog stays up until one of the completion paths below dismisses it.
            ICProgressDialog.processing();
        }
    }

    //region Listeners

    private View.OnClickListener mReplaceBillAcceptorCassetteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            replaceCashMachineCassette(ReplaceCashMachineCassetteTask.CashMachineType.BillAcceptor);
        }
    };

    private View.OnClickListener mReplaceBillDispenserCassetteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            replaceCashMachineCassette(ReplaceCashMachineCassetteTask.CashMachineType.BillDispenser);
        }
    };

    private View.OnClickListener mReplaceCoinsDispenserCassetteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            replaceCashMachineCassette(ReplaceCashMachineCassetteTask.CashMachineType.CoinDispenser);
        }
    };

    private View.OnClickListener mExitButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private OnDismissListener mDismissListener = new OnDismissListener() {
        @Override
        public void onDismiss() {
            // Runs for every dismissal, whether from the Exit button or any other way the popup
            // closes.
            if (mListener != null) {
                mListener.onPopUpWindowDismiss(ServiceMenuPopUpWindow.this);
            }
        }
    };

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    //endregion


    //region ReplaceCashMachineCassetteCompletionListener

    @Override
    public void onReplaceCashMachineCassetteCompleted(ReplaceCashMachineCassetteTask task, boolean success, String errorMessage) {
        if (success) {
            // The bill acceptor needs an extra step after the task succeeds. The progress dialog
            // stays open until the machine answers through onCommandTriggered or onError.
            if (task.getType() == ReplaceCashMachineCassetteTask.CashMachineType.BillAcceptor) {
                mCashMachine = new ICRNetworkBillsMachine();

                mCashMachine.setListener(new BillsMachine.BillsMachineListener() {
                    @Override
                    public void onConnected() {
                    }

                    @Override
                    public void onConfigurationReceived(BillsMachine.MachineConfiguration configuration) {
                    }

                    @Override
                    public void onMoneyReceived(double amount) {
                    }

                    @Override
                    public void onMoneyDispensed(boolean recyclerMode, BillsMachine.DispenseResult result) {
                    }

                    @Override
                    public void onReset() {
                    }

                    @Override
                    public void onCommandTriggered(BillsMachine.MachineCommand commandType) {
                        // The machine confirmed the command, so the connection is closed before
                        // success is shown.
                        mCashMachine.disconnect();
                        ICProgressDialog.dismiss();
                        ICAlertDialog.success("Cassette has been successfully replaced!");
                    }

                    @Override
                    public void onStatusReceived(BillsMachine.MachineStatusInfo status) {
                    }

                    @Override
                    public void onError(String errorDescription) {
                        // On a machine error the connection is closed and the machine's own
                        // description is shown instead of the task's message.
                        mCashMachine.disconnect();
                        ICProgressDialog.dismiss();
                        ICAlertDialog.toastError(errorDescription);
                    }
                });

                try {
                    // connect may throw SocketException. In that case triggerCommand is skipped
                    // and the catch below handles it.
                    mCashMachine.connect();
                    mCashMachine.triggerCommand(BillsMachine.MachineCommand.ClearCashBoxTotal);
                } catch (SocketException e) {
                    e.printStackTrace();

                    // On a connection or command failure the progress dialog is dismissed so the
                    // screen is not left blocked. The text shown is the task's errorMessage.
                    ICProgressDialog.dismiss();
                    ICAlertDialog.toastError(errorMessage);
                }
            } else {
                // The dispenser cassette types finish as soon as the task reports success, with no
                // machine connection.
                ICProgressDialog.dismiss();
                ICAlertDialog.success("Cassette has been successfully replaced!");
            }
        } else {
            // On task failure the progress dialog is closed and the task's error message is shown
            // as a toast.
            ICProgressDialog.dismiss();
            ICAlertDialog.toastError(errorMessage);
        }
    }

    //endregion
}
