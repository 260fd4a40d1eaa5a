/*
 * Runs a cash payment or a cash top-up on the bills machine and reports the outcome to the hosting
 * screen. Opening the view registers this fragment as the machine listener and starts a status
 * check. Machine callbacks then move the fragment through connecting, receiving, dispensing change
 * or returning money. Each move goes through setStatus, which redraws the totals and the info or
 * error panels and remembers the step that failed so Try again can repeat it. A finished payment
 * is stored as a cash machine transaction along with the count of each accepted denomination, and
 * is then passed to the listener.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCashMachineTransaction;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.CustomerPresenceCheckControl;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.io.IOException;
import java.util.HashMap;

public class CashPaymentFragment extends ICFragment implements BillsMachine.BillsMachineListener {
    public CashPaymentFragment() {
        mBillsMachine = DeviceManager.getDefaultBillsMachine();
        mAcceptedBills = new HashMap<>();
        mLoadMoneyMode = false;

        mStatus = Status.Idle;
        mPreviousStatus = Status.Idle;
    }

    public interface EventListener extends ICFragment.EventListener {
        void cashPaymentFinished(DBPayment payment, double returnedAmount);
        void cashPaymentNavigateBackRequested(double amountToReturn);
        void cashPaymentForceCashlessMode();
        void backButtonVisibilityChangeRequested(boolean visible);
    }

    private BillsMachine mBillsMachine;
    private TextView mTotalTextView;
    private TextView mRemainingTextView;

    private View mErrorContainer;
    private TextView mErrorMessageTextView;
    private TextView mErrorTitleTextView;
    private Button mTryAgainButton;

    private Button mDoneButton;
    private boolean mDoneButtonPressed;

    private View mWaitContainer;

    private View mInfoContainer;
    private TextView mInfoTitleTextView;
    private TextView mInfoMessageTextView;

    private String mErrorMessage;

    private HashMap<String, Integer> mAcceptedBills;

    private double mAmount;
    private double mReceivedAmount;

    private boolean mLoadMoneyMode;

    /**
     * Order item that is added to mOrder and priced at the received cash when a top-up is
     * confirmed in onReset.
     */
    private DBOrderItem mAccountToLoadMoney;
    private DBOrder mOrder;

    private boolean mForceCashless;

    private CustomerPresenceCheckControl mCustomerPresenceCheckControl;

    private enum Status {
        Idle,
        Connecting,
        Resetting,
        Receiving,
        Dispensing,
        ReturningMoney,
        Error
    }

    private Status mStatus;
    private Status mPreviousStatus;

    //region Setters

    public void setPaymentAmount(double amount) {
        // setLoadMoneyMode must be called before this setter for the fixed 100000 ceiling to
        // apply, because the mode is read here and not later.
        if (mLoadMoneyMode) {
            mAmount = 100000d;
        } else {
            mAmount = amount;
        }

        // Any cash counted for an earlier payment is dropped.
        mReceivedAmount = 0d;
    }

    public void setLoadMoneyMode(boolean loadMoneyMode) {
        mLoadMoneyMode = loadMoneyMode;
    }

    public void setAccountToLoadMoney(DBOrderItem item) {
        mAccountToLoadMoney = item;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public void forceCashless(boolean forceCashless) {
        mForceCashless = forceCashless;
    }

    //endregion

    //region Logic

    private void setStatus(Status status) {
        mTotalTextView.setText(LocalizationManager.getString(R.string.self_checkout_cash_total) + " " +
                Money.formatCurrency(mAmount));

        // Overpayment is shown as nothing left to pay rather than as a negative amount, so a total
        // of 10 with 20 received shows 0.
        double remaining = mAmount - mReceivedAmount;
        if (remaining < 0) {
            remaining = 0;
        }

        mRemainingTextView.setText(LocalizationManager.getString(R.string.self_checkout_cash_remaining) + " " +
                Money.formatCurrency(remaining));

        mWaitContainer.setVisibility(View.VISIBLE);
        mErrorContainer.setVisibility(View.INVISIBLE);
        mTryAgainButton.setVisibility(View.GONE);

        mInfoContainer.setVisibility(View.INVISIBLE);

        // Every state first shows the wait panel and hides the error and info panels, and each
        // case then turns on only what it needs.
        switch (status) {
            case Idle:
                // Idle clears the amounts and the bill counts only after the labels above have
                // been drawn, so the labels keep showing the last values.
                mAmount = 0d;
                mReceivedAmount = 0d;
                mAcceptedBills.clear();

                mErrorMessage = "";
                break;

            case Resetting:
                mInfoContainer.setVisibility(View.VISIBLE);

                mDoneButton.setVisibility(View.GONE);

                mInfoTitleTextView.setText(LocalizationManager.getString(R.string.self_checkout_cash_resetting));
                mInfoMessageTextView.setText("");

                getListener().backButtonVisibilityChangeRequested(false);
                break;

            case Connecting:
                mInfoContainer.setVisibility(View.VISIBLE);

                mInfoTitleTextView.setText(LocalizationManager.getString(R.string.self_checkout_cash_connecting));
                mInfoMessageTextView.setText("");

                getListener().backButtonVisibilityChangeRequested(false);
                break;

            case Receiving:
                mInfoContainer.setVisibility(View.VISIBLE);

                mInfoTitleTextView.setText(LocalizationManager.getString(R.string.self_checkout_cash_receiving_money));
                mInfoMessageTextView.setText(Money.formatCurrency(mReceivedAmount));

                getListener().backButtonVisibilityChangeRequested(true);
                break;

            case Dispensing:
                mInfoContainer.setVisibility(View.VISIBLE);

                mInfoTitleTextView.setText(LocalizationManager.getString(R.string.self_checkout_cash_dispensing_change));
                mInfoMessageTextView.setText(Money.formatCurrency(mReceivedAmount));

                getListener().backButtonVisibilityChangeRequested(false);
                break;

            case ReturningMoney:
                mInfoContainer.setVisibility(View.VISIBLE);

                mInfoTitleTextView.setText(LocalizationManager.getString(R.string.self_checkout_cash_returning_money));
                mInfoMessageTextView.setText("");

                getListener().backButtonVisibilityChangeRequested(false);
                break;

            case Error:
                // mStatus still holds the state that failed, because it is only updated at the end
                // of this method.
                mPreviousStatus = mStatus;

                mWaitContainer.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.VISIBLE);

                mErrorTitleTextView.setText(LocalizationManager.getString(R.string.self_checkout_cash_machine_error));
                mErrorMessageTextView.setText(mErrorMessage);

                // An error raised while idle has no step to repeat, so Try again stays hidden.
                if (mPreviousStatus != Status.Idle) {
                    mTryAgainButton.setVisibility(View.VISIBLE);
                }

                break;
        }

        mStatus = status;
    }

    //endregion

    //region Logic

    public void connect() throws IOException {
        mBillsMachine.connect();

        // The machine must be connected before cashless mode can be set on it.
        if (mForceCashless) {
            mBillsMachine.setCashless(true);
        }
    }

    public void disconnect() {
        mBillsMachine.disconnect();
    }

    /**
     * Asks the machine to reset and blocks the back button while the reset runs; the Done button
     * and the customer-presence timeout both go through here.
     */
    public void reset() {
        mBillsMachine.reset();

        setStatus(Status.Resetting);
    }

    private void internalCheckStatus() {
        // The state is set before the request is sent so that an onError arriving during the check
        // is handled as a connection failure.
        setStatus(Status.Connecting);
        mBillsMachine.checkStatus();
    }

    private void internalReceive() {
        if (mBillsMachine.isConnected()) {
            // Only the unpaid part is requested: with a total of 20 and 5 already received, the
            // machine is asked for 15.
            mBillsMachine.receiveMoney(mAmount - mReceivedAmount);
            setStatus(Status.Receiving);
        }
    }

    private void internalDispense() {
        // With a total of 7.30 and 10 received, 2.70 is dispensed; when the cash matches the total
        // exactly, the payment finishes at once without a dispense.
        double change = mReceivedAmount - mAmount;
        if (change > 0) {
            if (mBillsMachine.isConnected()) {
                mBillsMachine.dispenseMoney(change);
                setStatus(Status.Dispensing);
            }
        } else {
            finishPayment(true, null);
        }
    }

    private void returnMoney() {
        if (mBillsMachine.isConnected()) {
            // The state must be set before the dispense so that onMoneyDispensed treats the result
            // as a refund and not as change.
            setStatus(Status.ReturningMoney);
            mBillsMachine.dispenseMoney(mReceivedAmount);
        }
    }

    private void finishPayment(boolean success, BillsMachine.DispenseResult dispenseResult) {
        if (getListener() != null) {
            // The cash payment is built for the full total, and the change is added only when the
            // customer overpaid.
            PaymentMethod cash = PaymentMethod.getPaymentMethodWithId(1);

            DBPayment payment = PaymentMethodPageFragment.preparePayment(null, cash, mAmount, 0d, mAmount, 0d);

            if (mReceivedAmount > mAmount) {
                // Rounding to cents removes floating-point noise such as 2.6999999 from the stored
                // change.
                payment.setChange(Money.roundToCents(mReceivedAmount - mAmount));
            }

            // Dispensed change and the dispense result are recorded only when the change was
            // actually paid out.
            DBCashMachineTransaction.createAndInsert(payment, mReceivedAmount, mAcceptedBills, success ? payment.getChange() : 0d, !success ? null : dispenseResult);

            // Change that was not dispensed is reported to the listener so that the amount still
            // owed to the customer is known; on success 0 is reported.
            getListener().cashPaymentFinished(payment, !success ? payment.getChange() : 0d);
        }

        setStatus(Status.Idle);
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    //endregion

    //region View events

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfcheckout_cash_payment, container, false);

        // The listener must be set before internalCheckStatus at the end of this method, because
        // the status reply arrives through it.
        mBillsMachine.setListener(this);

        mTotalTextView = (TextView)view.findViewById(R.id.totalTextView);
        mRemainingTextView = (TextView)view.findViewById(R.id.remainingTextView);

        mErrorContainer = view.findViewById(R.id.errorContainer);
        mWaitContainer = view.findViewById(R.id.waitContainer);
        mInfoContainer = view.findViewById(R.id.infoContainer);

        mErrorMessageTextView = (TextView)view.findViewById(R.id.errorMessageTextView);
        mErrorTitleTextView = (TextView)view.findViewById(R.id.errorTitleTextView);
        mTryAgainButton = (Button)view.findViewById(R.id.tryAgainButton);

        mDoneButton = (Button)view.findViewById(R.id.doneButton);

        mInfoTitleTextView = (TextView)view.findViewById(R.id.infoTitleTextView);
        mInfoMessageTextView = (TextView)view.findViewById(R.id.infoMessageTextView);

        // In top-up mode there is no fixed total, so the totals are hidden and the customer ends
        // the deposit with Done.
        if (mLoadMoneyMode) {
            mTotalTextView.setVisibility(View.GONE);
            mRemainingTextView.setVisibility(View.GONE);

            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag tells onReset to credit the received cash instead of refunding it.
                    mDoneButtonPressed = true;
                    reset();
                }
            });
        } else {
            mDoneButton.setVisibility(View.GONE);
        }

        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mPreviousStatus) {
                    case Resetting:
                        reset();
                        break;

                    case Connecting:
                        internalCheckStatus();
                        break;

                    case Receiving:
                        internalReceive();
                        break;

                    case Dispensing:
                        // After a timeout the pending request is sent again rather than working
                        // out and sending a new dispense.
                        if (mBillsMachine.isLastRequestTimeOut()) {
                            mBillsMachine.retry();
                            setStatus(Status.Dispensing);
                        } else {
                            internalDispense();
                        }

                        break;

                    case ReturningMoney:
                        if (mBillsMachine.isLastRequestTimeOut()) {
                            mBillsMachine.retry();
                            setStatus(Status.ReturningMoney);
                        } else {
                            returnMoney();
                        }

                        break;
                }
            }
        });

        // If the customer does not respond, the session is closed as though Done had been pressed,
        // so cash already inserted is still credited.
        mCustomerPresenceCheckControl = new CustomerPresenceCheckControl(15, 5, getActivity());
        mCustomerPresenceCheckControl.setCustomerDidNotRespondListener(new CustomerPresenceCheckControl.CustomerDidNotRespondListener() {
            @Override
            public void onCustomerDidNotRespond() {
                mDoneButtonPressed = true;
                reset();
            }
        });

        internalCheckStatus();

        return view;
    }

    @Override
    public void onReset() {
        // Runs after a reset: a confirmed top-up is credited to the account item, while any other
        // reset returns the inserted cash or navigates back when there is none.
        mCustomerPresenceCheckControl.reset();

        if (mLoadMoneyMode && mDoneButtonPressed) {
            mDoneButtonPressed = false;

            if (mReceivedAmount > 0) {
                try {
                    mOrder.addItem(mAccountToLoadMoney);
                    // The item price and the gift card amount are both set to the cash actually
                    // inserted.
                    mAccountToLoadMoney.price = mAccountToLoadMoney.getGiftCard().amount = mReceivedAmount;

                    mOrder.onOrderChanged();
                } catch (Exception e) {
                    String message = e.getMessage();
                    LogManager.log(message);

                    ICAlertDialog.toastError(message);

                    // The top-up could not be added, so the inserted cash is handed back.
                    returnMoney();
                    return;
                }

                // Making the total equal to the received amount means finishPayment records no
                // change.
                mAmount = mReceivedAmount;

                finishPayment(true, null);
            } else {
                getListener().cashPaymentNavigateBackRequested(0d);
                setStatus(Status.Idle);
            }

        } else {
            if (mReceivedAmount > 0) {
                returnMoney();
            } else {
                getListener().cashPaymentNavigateBackRequested(0d);
                setStatus(Status.Idle);
            }
        }
    }

    //endregion

    //region BillsMachineListener

    @Override
    public void onConnected() {
    }

    @Override
    public void onConfigurationReceived(BillsMachine.MachineConfiguration configuration) {
        // Not implemented
    }

    @Override
    public void onStatusReceived(BillsMachine.MachineStatusInfo statusInfo) {
        if (statusInfo.billsAcceptorConnected) {
            // In cashless mode the acceptor alone is enough, because no change is ever paid out.
            if (mBillsMachine.isCashless()) {
                internalReceive();
            } else if (statusInfo.billsDispenserConnected && statusInfo.coinsDispenserConnected) {
                internalReceive();
            } else {
                // The dispensers are missing, so the listener is asked to switch to cashless mode
                // and this attempt stops.
                getListener().cashPaymentForceCashlessMode();

                setStatus(Status.Idle);
            }
        } else {
            // The message always names the bills acceptor, and names each missing dispenser only
            // when the machine is not cashless.
            mErrorMessage = LocalizationManager.getString(R.string.self_checkout_cash_no_connection_ba) + System.getProperty("line.separator");

            if (!mBillsMachine.isCashless() && !statusInfo.billsDispenserConnected) {
                mErrorMessage += LocalizationManager.getString(R.string.self_checkout_cash_no_connection_bd) + System.getProperty("line.separator");
            }

            if (!mBillsMachine.isCashless() && !statusInfo.coinsDispenserConnected) {
                mErrorMessage += LocalizationManager.getString(R.string.self_checkout_cash_no_connection_cd);
            }

            ICAlertDialog.toastError(mErrorMessage);
            getListener().cashPaymentNavigateBackRequested(0d);
            setStatus(Status.Idle);
        }
    }

    @Override
    public void onCommandTriggered(BillsMachine.MachineCommand command) {
        // Not implemented
    }

    @Override
    public void onMoneyReceived(double amount) {
        // Bills are counted per denomination string, so two 5.0 bills give the entry "5.0" → 2.
        String amountString = Double.toString(amount);
        if (!mAcceptedBills.containsKey(amountString)) {
            mAcceptedBills.put(amountString, 0);
        }

        mAcceptedBills.put(amountString, mAcceptedBills.get(amountString) + 1);

        mReceivedAmount += amount;

        setStatus(Status.Receiving);

        // Reaching or passing the total ends collection; internalDispense then either pays out
        // change or finishes the payment.
        if (mReceivedAmount >= mAmount) {
            internalDispense();
        }

        if (mLoadMoneyMode) {
            // Each inserted bill restarts the customer-presence countdown during a top-up.
            mCustomerPresenceCheckControl.restart(15);
        }
    }

    @Override
    public void onMoneyDispensed(boolean success, BillsMachine.DispenseResult dispenseResult) {
        if (mStatus == Status.ReturningMoney) {
            // A refund is recorded without a payment, and the refunded total is stored only when
            // the dispense succeeded.
            DBCashMachineTransaction.createAndInsert(null, mReceivedAmount, mAcceptedBills, success ? dispenseResult.totalAmount.doubleValue() : 0d, success ? dispenseResult : null);

            // On failure the amount the machine reported is passed back as money the customer is
            // still owed.
            getListener().cashPaymentNavigateBackRequested(!success ? dispenseResult.totalAmount.doubleValue() : 0d);

            setStatus(Status.Idle);
        } else {
            finishPayment(success, dispenseResult);
        }
    }

    @Override
    public void onError(String message) {
        // A failure while connecting leaves the screen instead of offering Try again.
        if (mStatus == Status.Connecting) {
            ICAlertDialog.toastError("Unable to connect to cash machine. Please try again or contact our employees.");

            getListener().cashPaymentNavigateBackRequested(0d);
            setStatus(Status.Idle);
        } else {
            mErrorMessage = message;
            setStatus(Status.Error);
        }
    }

    //endregion
}
