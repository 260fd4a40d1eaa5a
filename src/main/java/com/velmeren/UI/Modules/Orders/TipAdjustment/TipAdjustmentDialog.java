/*
 * Shows a non-cancelable popup that steps through an order's tip-adjustable payments and records
 * new tips on them. onCreateView builds a navigation stack whose root page lists the payments,
 * adding an unsaved pay-later payment for any positive balance. Tapping a payment pushes one
 * reused numpad page, and the amount it reports goes to performTipAdjust. A zero tip only flags
 * the payment; an integrated-card payment first runs ADJUST_TIP on the default payment device;
 * other cases save the tip on the payment and order, then return to the list. Done (after
 * confirmation) or an emptied list marks the whole order adjusted and dismisses. setOrder must be
 * called before the view is created.
 */
package com.velmeren.UI.Modules.Orders.TipAdjustment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Collections;
import java.util.List;

public class TipAdjustmentDialog extends PopupFragment {

    /**
     * Stack holding the payment list at its root and the tip entry page above it; created anew in
     * each onCreateView.
     */
    private NavigationFragment mNavigationFragment;
    /**
     * Created lazily once and reused for every payment, so its payment, listener and tip amount
     * are reset on each push.
     */
    private TipAdjustmentFragment mTipAdjustmentFragment;
    private DBOrder mOrder;
    /**
     * In-memory payment standing for the order's outstanding balance. performTipAdjust skips
     * saving it directly; its tip is kept in the order's payLaterTips custom attribute and read
     * back from there when the dialog is rebuilt.
     */
    private DBPayment mPayLaterPayment;

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public TipAdjustmentDialog() {
        // Back press and outside touches don't close the popup; it closes only through Close, the
        // confirmed Done, or the automatic dismiss paths.
        setCancelable(false);
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_with_navigation_container, container, false);

        mNavigationFragment = new NavigationFragment();

        final DBOrder order = getOrder();
        // Without an order, the error is shown and the empty container is returned with nothing
        // pushed onto the stack.
        if (order == null) {
            ICAlertDialog.error(R.string.no_order_to_adjust_tips);
            return view;
        }

        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        closeButton.setText(R.string.action_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setText(R.string.action_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestToMarkOrderAsAdjusted(order);
            }
        });

        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, mNavigationFragment).commit();

        // Only payments whose isTipAdjustable returns true count toward the page count below; the
        // list page itself receives the whole order plus the extra pay-later payment.
        List<DBPayment> payments = ListHelper.filter(getOrder().getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.isTipAdjustable();
            }
        });

        // Payment method id 11: pay later
        PaymentMethod payLaterMethod = PaymentMethod.getPaymentMethodWithId(11);
        // The synthetic payment exists only when the pay-later method is configured and something
        // is still owed. Example: balance 12.50 with stored payLaterTips 2.00 gives a payment of
        // amount 12.50 and tip 2.00.
        if (payLaterMethod != null && order.balance > 0) {
            mPayLaterPayment = new DBPayment();
            mPayLaterPayment.mobileId = order.mobileId;
            mPayLaterPayment.setPaymentMethod(payLaterMethod);
            mPayLaterPayment.paymentAmount = order.balance;
            double tipAmount = order.getCustomAttributes().payLaterTips;
            mPayLaterPayment.setTipAmount(tipAmount);
        }

        // Counts real adjustable payments plus the synthetic one; with zero items there is nothing
        // to show, so the dialog closes itself.
        int pageItemCount = payments.size() + (mPayLaterPayment != null ? 1 : 0);

        if (pageItemCount == 0) {
            dismiss();
            return view;
        }

        showPaymentListPageForOrder(order);

        // The top fragment is the list page just pushed; the null check skips the toolbar setup if
        // nothing is on the stack yet.
        ICFragment fragment = mNavigationFragment.getTopFragment();
        if (fragment != null) {
            fragment.getNavigationItem().setTitle(LocalizationManager.getString(R.string.tip_adjusting));
            fragment.getNavigationItem().setLeftButton(closeButton);
            fragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
            fragment.getNavigationItem().setRightButton(doneButton);
        }

        return view;
    }

    /**
     * Only the positive button marks the order; Cancel leaves the dialog open and unchanged.
     */
    private void requestToMarkOrderAsAdjusted(final DBOrder order) {
        ICAlertDialog.confirm(
                R.string.app_general_please_confirm,
                R.string.order_tip_adjust_confirmation,
                R.string.app_general_cancel,
                R.string.mark_order_tip_adjusted,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markOrderAsAdjustedAndDismiss(order);
                    }
                }
        );
    }

    /**
     * Saves only the order's own row via saveWithoutRelations; payment rows are not written here.
     */
    private void markOrderAsAdjustedAndDismiss(DBOrder order) {
        order.isTipAdjusted = true;
        order.saveWithoutRelations();
        dismiss();
    }

    private void showPaymentListPageForOrder(final DBOrder order) {
        TipAdjustPaymentListFragment fragment = new TipAdjustPaymentListFragment();
        fragment.setOrder(order);
        if (mPayLaterPayment != null) {
            fragment.getAdditionalPayments().add(mPayLaterPayment);
        }
        // onPaymentListEmpty means the list page has nothing left to adjust, so the order is
        // marked adjusted and closed without the Done confirmation.
        fragment.setListener(new TipAdjustPaymentListFragment.EventListener() {
            @Override
            public void onPaymentClick(DBPayment payment, TipAdjustPaymentListFragment fragment) {
                showTipAdjustPageForPayment(payment);
            }

            @Override
            public void onPaymentListEmpty(TipAdjustPaymentListFragment fragment) {
                markOrderAsAdjustedAndDismiss(order);
            }
        });

        mNavigationFragment.pushFragmentAnimated(fragment, false);
    }

    /**
     * The back button pops only the tip page, returning to the list without saving anything.
     */
    private void showTipAdjustPageForPayment(final DBPayment payment) {
        MaterialGlyphButton leftButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_backbutton_style);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationFragment.popFragmentAnimated(false);
            }
        });

        if (mTipAdjustmentFragment == null) {
            mTipAdjustmentFragment = new TipAdjustmentFragment();
        }

        mTipAdjustmentFragment.setPayment(payment);

        // The listener is replaced on every push, so the callback always refers to the payment
        // passed in here. The amount goes through Money.roundToCents before the zero check and the
        // device request see it.
        mTipAdjustmentFragment.setListener(new TipAdjustmentFragment.EventListener() {
            @Override
            public void onNewTipAmountEntered(DBPayment payment, double tipAmount) {
                performTipAdjust(payment, Money.roundToCents(tipAmount));
            }
        });

        // Resets the amount so a value typed for a previous payment doesn't carry over.
        mTipAdjustmentFragment.setNewTipAmount(0);
        mTipAdjustmentFragment.getNavigationItem().setLeftButton(leftButton);

        mNavigationFragment.pushFragmentAnimated(mTipAdjustmentFragment, false);
    }

    private void performTipAdjust(final DBPayment payment, final double newTipAmount) {
        // A zero tip changes no amount and skips the device. It only flags the payment as
        // adjusted, saves it unless it is the pay-later payment, and returns to the list.
        if (newTipAmount == 0) {
            payment.isTipAdjusted = true;
            if (payment != mPayLaterPayment) {
                payment.saveWithRelations();
            }
            mNavigationFragment.popToRootFragmentAnimated(false);
            return;
        }

        PaymentMethod.Type paymentType = payment.getPaymentType();
        if (paymentType == null) {
            ICAlertDialog.error(R.string.payment_has_no_type);
            return;
        }

        // Card payments need the default device to support ADJUST_TIP and the payment to hold an
        // authorization transaction id; otherwise an error is shown and nothing is saved. Both
        // branches return, so a card tip is saved only from the device callback.
        if (paymentType.isIntegratedCard()) {
            PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
            if (paymentDevice == null) {
                ICAlertDialog.error(R.string.no_default_payment_device);
                return;
            }

            boolean isSupported = paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.ADJUST_TIP);
            String transactionId = payment.authorizationTransactionId;
            boolean canAdjustTips = isSupported && !TextUtils.isEmpty(transactionId);

            if (canAdjustTips) {
                adjustTipOnPaymentDevice(paymentDevice, payment, newTipAmount, transactionId);
            } else {
                ICAlertDialog.error(R.string.payment_device_cant_adjust_tips);
            }
            return;
        }

        if (mPayLaterPayment != null) {
            saveNewTipAmountForPayment(newTipAmount, payment);
        }
    }

    private void adjustTipOnPaymentDevice(final PaymentDevice paymentDevice, final DBPayment payment, final double newTipAmount, String transactionId) {

        // The listener is attached before performOperation starts so the completion is received.
        // Its first step removes the progress dialog shown below, whatever the outcome.
        paymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
            @Override
            public void onPinPadOperationCompleted(boolean success, String errorMessage, Object result) {
                ICProgressDialog.dismiss();
                if (!success) {
                    // A failure without a message falls back to the localized connection-failed
                    // text.
                    if (errorMessage == null) {
                        errorMessage = LocalizationManager.getString(R.string.pinpad_connection_failed);
                    }
                    ICAlertDialog.error(errorMessage);
                    return;
                }

                if (!(result instanceof TransactionInfo)) {
                    ICAlertDialog.error(R.string.pinpad_error_wrong_operation_response);
                    return;
                }

                TransactionInfo transactionInfo = (TransactionInfo) result;
                // The device's approved amount replaces the payment amount before the tip is
                // saved.
                payment.paymentAmount = transactionInfo.mApprovedAmount;
                saveNewTipAmountForPayment(newTipAmount, payment);
            }
        });

        ICProgressDialog.processing();

        PaymentDeviceController.TipAdjustOperationRequest request = new PaymentDeviceController.TipAdjustOperationRequest();
        request.transactionId = transactionId;
        // The device converts the dollar amount to its own cents value through
        // getPaymentAmountInCents.
        request.newTipAmount = paymentDevice.getPaymentAmountInCents(newTipAmount);

        paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.ADJUST_TIP, request);
    }

    /**
     * Sets the tip and flag on the payment, copies its tip into the order, and recomputes the
     * balance as total minus paid total. For the pay-later payment it also stores the tip on the
     * order and resizes the synthetic payment to the new balance. It then saves the order with
     * relations, broadcasts DBOrder changes so other screens refresh, and returns to the list.
     */
    private void saveNewTipAmountForPayment(double tipValue, DBPayment payment) {
        final DBOrder order = getOrder();
        if (order == null) {
            ICAlertDialog.error(R.string.no_order_to_adjust_tips);
            return;
        }

        payment.setTipAmount(tipValue);
        payment.isTipAdjusted = true;
        order.assignTipsFromPayments(Collections.singletonList(payment));
        order.balance = Money.subtract(order.getTotal(), order.getPaidTotal());

        if (payment == mPayLaterPayment) {
            order.getCustomAttributes().payLaterTips = tipValue;
            mPayLaterPayment.paymentAmount = order.balance;
        }

        order.saveWithRelations();

        BroadcastManager.broadcastEntityChanges(DBOrder.class);

        mNavigationFragment.popToRootFragmentAnimated(false);
    }
}
