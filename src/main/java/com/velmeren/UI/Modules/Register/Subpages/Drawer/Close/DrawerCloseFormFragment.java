/*
 * Drives the drawer-closing form for a cash register. It shows the register's open date, its
 * employee and its sales totals, and takes the counted drawer total, starting cash, amount to
 * leave and check total from the user. From these it works out expected cash, the over/short
 * amount and the deposit, and passes the chosen close action to the listener. onCreateView binds
 * the views, and onViewCreated then calls reloadData. Edits arrive through setTotalInDrawer or
 * onFormItemValueChanged, which update the cached amounts and reload. formToModel copies the
 * displayed values back into the register.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Close;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerFormFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class DrawerCloseFormFragment extends DrawerFormFragment {
    public static interface EventListener extends ICFragment.EventListener {
        void onPrintZReport(Callback<Void> completionCallback);
        /**
         * Both click handlers pass the cash error (over/short) value here, not the drawer total,
         * and pass 0 when that item is not bound.
         */
        void onPrintZReportAndCloseDrawer(double afterCloseBalance);
        void onCloseDrawer(double afterCloseBalance);
    }

    /**
     * The cast means a listener of any other type makes this throw ClassCastException.
     */
    @Override
    public DrawerCloseFormFragment.EventListener getListener() {
        return (DrawerCloseFormFragment.EventListener) super.getListener();
    }

    /**
     * Loaded lazily by getCashRegister on first use; setting it to null makes the next get fetch
     * the active register again.
     */
    private DBCashRegister mCashRegister;
    public DBCashRegister getCashRegister() {
        if (mCashRegister == null) {
            mCashRegister = DBCashRegister.getActiveCashRegister();
        }

        return mCashRegister;
    }

    public void setCashRegister(DBCashRegister cashRegister) {
        this.mCashRegister = cashRegister;
    }

    private FinancialFormItem mDrawerCountTotal;
    private TextViewFormItem mOpenDateItem;
    private TextViewFormItem mEmployeeItem;
    private FinancialFormItem mStartingCashItem;
    private FinancialFormItem mTotalCashSalesItem;
    private FinancialFormItem mDrawerEntriesItem;
    private FinancialFormItem mExpectedCashItem;
    private FinancialFormItem mCashErrorItem;
    private FinancialFormItem mToBeLeftInDrawerItem;
    private FinancialFormItem mDepositAmountItem;
    private FinancialFormItem mCreditCardSalesItem;
    private FinancialFormItem mExpectedChecksItem;
    private FinancialFormItem mCheckTotalItem;
    private Button mPrintZReportAndCloseButton;
    private Button mCloseDrawerButton;
    private Button mCloseBatchButton;

    /**
     * Zero doubles as "not yet set" for starting cash and checks, because reloadData only replaces
     * a value of 0 or less with the register's figure.
     */
    private Double mTotalInDrawer = 0d;
    private Double mStartingCash = 0d;
    private Double mTotalChecks = 0d;
    private Double mLeaveInDrawer = 0d;

    /**
     * Everything that reveals the drawer balance, shown or hidden together by
     * updateViewsVisibility; it is filled in onCreateView.
     */
    private List<View> mFullCashDrawerViews = new ArrayList<>();

    private View.OnClickListener onPrintZreportAndCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            double afterCloseDrawerBalance = 0;
            // The item is null until onCreateView has run, so 0 is sent in that case.
            if (mCashErrorItem != null) {
                afterCloseDrawerBalance = mCashErrorItem.getValue();
            }
            if (getListener() != null) {
                getListener().onPrintZReportAndCloseDrawer(afterCloseDrawerBalance);
            }
        }
    };

    private View.OnClickListener onCloseDrawerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            double afterCloseDrawerBalance = 0;
            if (mCashErrorItem != null) {
                afterCloseDrawerBalance = mCashErrorItem.getValue();
            }
            if (getListener() != null) {
                getListener().onCloseDrawer(afterCloseDrawerBalance);
            }
        }
    };

    private View.OnClickListener onCloseBatchButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closePaxBatch();
        }
    };

    /**
     * Registered and unregistered through observeBroadcasts, so a permission change re-applies
     * visibility while the fragment is observing.
     */
    private BroadcastReceiver mAccessPermissionRulesChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViewsVisibility();
        }
    };

    /**
     * Asks for confirmation, then shows a progress dialog and runs BATCH_CLOSE on the default
     * payment device. Its completion listener closes the progress dialog and reports the outcome.
     */
    private void closePaxBatch() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pinpad_settings_close_batch)
                .setMessage(R.string.pinpad_close_batch_confirm)
                .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ICProgressDialog.show(R.string.please_wait, R.string.pinpad_closing_batch);
                        PaymentDevice pinPad = DeviceManager.getDefaultPaymentDevice();
                        if (pinPad != null) {
                            // The listener is attached before performOperation so the completion
                            // callback is not missed.
                            pinPad.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                                @Override
                                public void onPinPadOperationCompleted(boolean success, String message, Object data) {
                                    ICProgressDialog.dismiss();
                                    if (success) {
                                        // A null message from the device falls back to the
                                        // localized default text, both on success and on failure.
                                        ICAlertDialog.success(message == null ? LocalizationManager.getString(R.string.pinpad_batch_closed) : message);
                                    } else {
                                        ICAlertDialog.error(message == null ? LocalizationManager.getString(R.string.pinpad_batch_close_failed) : message);
                                    }
                                }
                            });
                            pinPad.performOperation(PaymentDeviceController.DeviceOperation.BATCH_CLOSE, null);
                        }
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View formView = inflater.inflate(R.layout.fragment_drawer_close_form, container, false);

        mDrawerCountTotal = (FinancialFormItem) formView.findViewById(R.id.drawerCountTotal);
        mOpenDateItem = (TextViewFormItem) formView.findViewById(R.id.openDateItem);
        mEmployeeItem = (TextViewFormItem) formView.findViewById(R.id.employeeItem);
        mStartingCashItem = (FinancialFormItem) formView.findViewById(R.id.startingCashItem);
        mTotalCashSalesItem = (FinancialFormItem) formView.findViewById(R.id.totalCashSalesItem);
        mDrawerEntriesItem = (FinancialFormItem) formView.findViewById(R.id.drawerEntriesItem);
        mExpectedCashItem = (FinancialFormItem) formView.findViewById(R.id.expectedCashItem);
        mCashErrorItem = (FinancialFormItem) formView.findViewById(R.id.cashErrorItem);
        mToBeLeftInDrawerItem = (FinancialFormItem) formView.findViewById(R.id.toBeLeftInDrawerItem);
        mDepositAmountItem = (FinancialFormItem) formView.findViewById(R.id.depositAmountItem);
        mCreditCardSalesItem = (FinancialFormItem) formView.findViewById(R.id.creditCardSalesItem);
        mExpectedChecksItem = (FinancialFormItem) formView.findViewById(R.id.expectedChecksItem);
        mCheckTotalItem = (FinancialFormItem) formView.findViewById(R.id.checkTotalItem);
        mPrintZReportAndCloseButton = (Button) formView.findViewById(R.id.printZReportAndCloseButton);
        mCloseDrawerButton = (Button) formView.findViewById(R.id.closeDrawerButton);
        mCloseBatchButton = (Button) formView.findViewById(R.id.closeBatchButton);

        // Only these four items get the fragment manager; the other financial items are filled by
        // reloadData alone.
        mDrawerCountTotal.setFragmentManager(getFragmentManager());
        mStartingCashItem.setFragmentManager(getFragmentManager());
        mToBeLeftInDrawerItem.setFragmentManager(getFragmentManager());
        mCheckTotalItem.setFragmentManager(getFragmentManager());

        mPrintZReportAndCloseButton.setOnClickListener(onPrintZreportAndCloseListener);
        mCloseDrawerButton.setOnClickListener(onCloseDrawerButtonClickListener);
        mCloseBatchButton.setOnClickListener(onCloseBatchButtonClickListener);

        // The batch button is shown only when a default payment device exists and reports
        // BATCH_CLOSE as supported.
        PaymentDevice pinPad = DeviceManager.getDefaultPaymentDevice();
        boolean closeBatchAvailable =
                pinPad != null && pinPad.isOperationSupported(PaymentDeviceController.DeviceOperation.BATCH_CLOSE);
        mCloseBatchButton.setVisibility(closeBatchAvailable ? View.VISIBLE : View.GONE);

        // The drawer balance label is added with the items so that it hides along with them.
        mFullCashDrawerViews.add(formView.findViewById(R.id.drawer_balance_label));
        mFullCashDrawerViews.add(mStartingCashItem);
        mFullCashDrawerViews.add(mTotalCashSalesItem);
        mFullCashDrawerViews.add(mDrawerEntriesItem);
        mFullCashDrawerViews.add(mExpectedCashItem);
        mFullCashDrawerViews.add(mCashErrorItem);
        mFullCashDrawerViews.add(mToBeLeftInDrawerItem);
        mFullCashDrawerViews.add(mDepositAmountItem);

        // Applied before the view is returned, so balance rows are never shown to a user without
        // the permission.
        updateViewsVisibility();

        return formView;
    }

    @Override
    protected void observeBroadcasts(boolean subscribe) {
        super.observeBroadcasts(subscribe);

        // Adds the permission-change receiver on top of the base class subscriptions, following
        // the same subscribe or unsubscribe flag.
        BroadcastManager.observeBroadcasts(
                subscribe,
                mAccessPermissionRulesChangeReceiver,
                IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
    }

    // Show or hide views based on the user's permissions.
    private void updateViewsVisibility() {
        // The permission is read fresh on every call, so the receiver and onCreateView both
        // reflect the current user.
        int visibility = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_DRAWER_BALANCE) ?
                View.VISIBLE : View.GONE;
        for (View v : mFullCashDrawerViews) {
            v.setVisibility(visibility);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here because reloadData returns early while getView() is still null.
        reloadData();
    }

    @Override
    public void reloadData() {
        DBCashRegister activeRegister = getCashRegister();
        if (activeRegister == null || getView() == null) {
            // reloadData() can be called before the view is created.
            return;
        }

        DBEmployee activeEmployee = activeRegister.getEmployee();
        // Example: with mStartingCash 0 and startUpCash 100, starting cash becomes 100. Once a
        // positive value is held, the register value is no longer used.
        mStartingCash = mStartingCash > 0 ? mStartingCash : activeRegister.startUpCash;
        mTotalChecks = mTotalChecks > 0 ? mTotalChecks : activeRegister.getTotalCheckSales();
        // Leave-in-drawer is recomputed on every reload as the smaller of starting cash and
        // counted total, replacing any edited amount. Counted 80 with starting 100 gives 80;
        // counted 250 gives 100.
        mLeaveInDrawer = mStartingCash > mTotalInDrawer ? mTotalInDrawer : mStartingCash;

        String openDate = activeRegister.getFormattedOpenDate();
        String openEmployee =
                activeEmployee != null ? activeEmployee.fullName : LocalizationManager.getString(R.string.employee_unknown);

        mOpenDateItem.setValue(openDate);
        mEmployeeItem.setValue(openEmployee);
        mDrawerCountTotal.setValue(mTotalInDrawer);
        mStartingCashItem.setValue(mStartingCash);
        mCheckTotalItem.setValue(mTotalChecks);
        mToBeLeftInDrawerItem.setValue(mLeaveInDrawer);

        mTotalCashSalesItem.setValue(activeRegister.getTotalCashSales());
        mCreditCardSalesItem.setValue(activeRegister.getTotalCreditCardSales());
        mDrawerEntriesItem.setValue(activeRegister.getTotalDrawerEntries());
        // Expected cash adds the starting float to the register's expected cash, rounded to cents.
        mExpectedCashItem.setValue(Money.roundToCents(activeRegister.getExpectedCash() + mStartingCash));
        mExpectedChecksItem.setValue(activeRegister.getTotalCheckSales());

        // Over/short equals counted minus starting cash minus expected cash. With 250, 100 and 120
        // that is 30, which is titled "over". Exactly 0 or a negative value takes the "short"
        // title.
        double cashAmountInDrawer = Money.roundToCents(mTotalInDrawer - mStartingCash - activeRegister.getExpectedCash());
        // Deposit equals counted minus leave-in-drawer, floored at 0 on display. With 250 and 100
        // it is 150.
        double amountRemainingInDrawer = Money.roundToCents(mTotalInDrawer - mLeaveInDrawer);

        mCashErrorItem.setValue(cashAmountInDrawer);
        mCashErrorItem.setTitle(LocalizationManager.getString(cashAmountInDrawer > 0.0 ? R.string.cash_error_over : R.string.cash_error_short));
        mDepositAmountItem.setValue(Math.max(0, amountRemainingInDrawer));
    }

    /**
     * Uses the lazily loaded register, which must be non-null because the overload calls methods
     * on it at once.
     */
    public DBCashRegister formToModel() {
        return formToModel(getCashRegister());
    }

    protected DBCashRegister formToModel(DBCashRegister cashRegister) {

        // Remove the cash register from the cache.
        cashRegister.removeFromCache();

        // Most values are read back from the form items, so they match what is displayed,
        // including any edits. drawerCount comes from mTotalInDrawer instead.
        cashRegister.startUpCash = mStartingCashItem.getValue();
        cashRegister.drawerCount = mTotalInDrawer;
        cashRegister.drawerCountDenominations = getDrawerDenominations();
        cashRegister.cashTotal = mTotalCashSalesItem.getValue();
        cashRegister.creditCardTotal = mCreditCardSalesItem.getValue();
        cashRegister.drawerEntries = mDrawerEntriesItem.getValue();
        cashRegister.expectedCashInDrawer = mExpectedCashItem.getValue();
        cashRegister.cashError = mCashErrorItem.getValue();
        cashRegister.amountLeftInDrawer = mToBeLeftInDrawerItem.getValue();
        cashRegister.amountToDeposit = mDepositAmountItem.getValue();
        cashRegister.expectedCheckTotal = mExpectedChecksItem.getValue();
        cashRegister.checkTotal = mCheckTotalItem.getValue();
        // Every call stamps the current time and the signed-in user as the closer.
        cashRegister.closeDateTime = DateUtil.sqlNow();
        cashRegister.closeEmployeeId = UserSession.getInstance().getCurrentUserId();

        cashRegister.markAsUpdated();

        return cashRegister;
    }

    @Override
    public void setTotalInDrawer(Double totalInDrawer) {
        super.setTotalInDrawer(totalInDrawer);
        mTotalInDrawer = totalInDrawer;

        this.reloadData();
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);

        // Each branch handles one item only. The return statements end the method because the item
        // cannot match a later branch.
        if (item == mDrawerCountTotal) {
            Double newTotalInDrawer = mDrawerCountTotal.getValue();

            // The early return skips a reload when the counted total is unchanged.
            if (Double.compare(mTotalInDrawer, newTotalInDrawer) == 0) {
                return;
            }

            mTotalInDrawer = newTotalInDrawer;

            this.reloadData();
        }

        if (item == mToBeLeftInDrawerItem) {
            // Updates only the deposit, without a reload and without rounding, floored at 0. Total
            // 250 with leave 200 gives 50; leave 300 gives 0. mLeaveInDrawer is not updated, so
            // the next reload resets the leave amount.
            double depositAmount = mTotalInDrawer - mToBeLeftInDrawerItem.getValue();

            mDepositAmountItem.setValue(Math.max(0, depositAmount));
        }

        if (item == mStartingCashItem) {
            Double startingCashAmount = mStartingCashItem.getValue();

            if (Double.compare(mStartingCash, startingCashAmount) == 0) {
                return;
            }

            // Setting this to 0 makes the next reload fall back to the register's startUpCash.
            mStartingCash = startingCashAmount;

            this.reloadData();
        }
    }
}
