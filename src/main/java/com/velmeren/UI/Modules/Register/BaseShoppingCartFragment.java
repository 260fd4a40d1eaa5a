/*
 * Serves as the shared base for the register's shopping cart screen. It holds the current order,
 * handles discount and promotion choices, customer QR scans and the tax and discount switches, and
 * forwards user actions to the host through EventListener. Each order change is mirrored to
 * customer display clients and, through a one-second debounced handler, to a pin pad that can show
 * messages. Network work runs through queueDataLoadingRequest, which groups running tasks by
 * customer id and switches the data loading state between Loading and Default as that map fills
 * and empties. Items that need a waiver wait in mNewOrderItemRequiringWaiver until the customer
 * display reports signed, declined or canceled.
 */
package com.velmeren.UI.Modules.Register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.Syncronization.Specific.ValidateCustomerQrCodeTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.ICButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.ICustomerWebTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the views and invalidateView. The class receives discount popup results
 * through DiscountPopupFragment.EventListener and reports from the tasks it queues through
 * WebTask.WebTaskListener.
 */
public abstract class BaseShoppingCartFragment extends ICFragment implements DiscountPopupFragment.EventListener, WebTask.WebTaskListener {
    /**
     * Map key shared by every queued task that is not an ICustomerWebTask, so all of those tasks
     * sit in one bucket of mDataLoadingTasks.
     */
    protected static final int TASK_NO_CUSTOMER = -1;

    protected Button mAdditionalOrderSubpagesButton;
    protected ListView mOrderTotalsListView;
    protected Button mChargeButton;
    protected Button mClearOrderButton;
    protected ICButton mPutOrderOnHoldButton;
    protected Button mOrderDiscountButton;

    protected TextView mOrderNumberTextView;
    protected MaterialGlyphButton mOrderNumberInfoButton;

    /**
     * Holds an item outside the order while its waiver is pending on the customer display. It is
     * set only in addProductService and cleared by the waiver outcome handlers or by the cancel
     * button of the waiting dialog.
     */
    protected DBOrderItem mNewOrderItemRequiringWaiver;

    /**
     * Running tasks grouped by customer id, or by TASK_NO_CUSTOMER. finishDataLoadingRequest
     * removes a key once its list is empty, so an empty map means nothing is loading.
     */
    private Map<Integer, List<WebTask>> mDataLoadingTasks = new HashMap<>();
    /**
     * Tracks background loading separately from mState. It changes only through
     * setDataLoadingState, which notifies subclasses only when the value actually changes.
     */
    private State mDataLoadingState = State.Default;

    /**
     * Created lazily on the first supported pin pad update and set back to null when the default
     * device stops supporting messages. The no-argument Handler constructor binds it to the looper
     * of the thread that creates it.
     */
    private Handler mPinPadUpdateHandler;

    private DBOrder mOrder;
    /**
     * UI state for the subclass view, separate from the data loading state.
     */
    private State mState = State.Default;

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        // Every call redraws, even when the new state equals the old one.
        invalidateView();
    }

    public enum State {
        Default,
        Loading
    }

    /**
     * Callbacks to the hosting screen. Each call site in this class checks getListener() for null
     * first, because no listener may be set.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onShowOrderOptions(View v, int xPosition);
        void onOrderItemSelected(DBOrderItem item);
        void onCustomerLongPressed();
        void onClearButtonPressed();
        void onHoldButtonPressed();
        void onOrderChanged();
        void onCustomerSelected(DBCustomer customer);
        void onDisableAutomatedDiscountsStateChanged(boolean disableAutomatedDiscounts);
        void onCdpStateChanged(boolean enabled);
        void onChargeButtonPressed();
        void onTaxExemptStateChanged(boolean isTaxExempt);
    }

    @Override
    public BaseShoppingCartFragment.EventListener getListener() {
        // A null listener passes through the cast unchanged. A listener that does not implement
        // this interface throws ClassCastException here.
        return (BaseShoppingCartFragment.EventListener) super.getListener();
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public abstract void invalidateView();

    /**
     * Does nothing without an order. Otherwise it notifies customer display server clients, then
     * the CFD manager if there is one, then schedules the pin pad update. Only the last two steps
     * are inside the try, so they are logged and swallowed when they fail, while a failure in
     * notifyClientsAboutUpdate propagates to the caller.
     */
    public void sendUpdatedOrderToCustomerFacingDisplaysIfNeeded() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(order, false);

        try {
            if (DeviceManager.getCfdManager() != null) {
                DeviceManager.getCfdManager().displayItemInfo(order);
            }

            sendUpdatesToPinPadIfNeeded();
        } catch (Exception ex) {
            LogManager.log(ex);
        }
    }

    /**
     * Debounces pin pad updates: each call cancels any pending send and posts a new one a second
     * out. For example, cart edits at 0, 0.4 and 0.8 seconds produce a single send at about 1.8
     * seconds.
     */
    private void sendUpdatesToPinPadIfNeeded() {
        if (mPinPadUpdateHandler != null) {
            // Any pending send is cancelled before the support check, so a device that loses
            // message support gets no stale update.
            mPinPadUpdateHandler.removeCallbacks(mPinPadUpdateTimerRunnable);
        }

        if (!isPinPadPoleDisplaySupported()) {
            mPinPadUpdateHandler = null;
            return;
        }

        if (mPinPadUpdateHandler == null) {
            mPinPadUpdateHandler = new Handler();
        }

        mPinPadUpdateHandler.postDelayed(mPinPadUpdateTimerRunnable, 1000);
    }

    /**
     * The guards run in a fixed order: a missing order or one that disallows changes gets a toast,
     * a disabled order gets a warning, and an empty cart gets an error. updatedCouponCode is
     * forwarded to the popup and is null when the popup is opened from the discount button.
     */
    protected void showOrderDiscountsPopup(String updatedCouponCode) {
        DBOrder order = getOrder();
        if (order == null || !order.isChangesAllowed()) {
            LogManager.log("Discounts request ignored, no changes allowed in order: %s", order);
            ICAlertDialog.toastError(R.string.no_changes_allowed);
            return;
        }

        if (order.isDisabled) {
            ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
            return;
        }

        if (order.getItems().isEmpty()) {
            ICAlertDialog.error(R.string.the_discount_cant_be_applied_to_the_empty_cart);
            return;
        }

        // Blocks repeated taps on the discount button for one second while the popup opens.
        disableViewsTemporarily(Collections.singletonList((View) mOrderDiscountButton));

        // The popup receives a new list holding the applied discounts, not the order's own list
        // object.
        List<DBDiscount> appliedDiscounts = new ArrayList<>(order.getAppliedDiscounts());
        DiscountPopupFragment.show(getFragmentManager(), appliedDiscounts, getOrder(), null, null,
                DBOrderDiscount.AssignmentType.AssignedToOrder, updatedCouponCode,
                this);
    }

    private boolean isPinPadPoleDisplaySupported() {
        PaymentDevice defaultPaymentDevice = DeviceManager.getDefaultPaymentDevice();
        // True only when a default payment device exists and reports DISPLAY_MESSAGE as supported.
        return (defaultPaymentDevice != null) && defaultPaymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.DISPLAY_MESSAGE);
    }

    /**
     * Runs when the debounce delay expires. It reads the order at that moment, so the pin pad gets
     * the cart as it stands after the last edit, not as it was when the send was scheduled.
     */
    private Runnable mPinPadUpdateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            LogManager.log("Sending line items to pin pad...");

            DBOrder order = getOrder();
            if (order == null) {
                return;
            }

            HashMap<String, String> data = new HashMap<>();
            data.put("Message", order.getLineItemsDescription(30));
            data.put("ItemsCount", String.valueOf(order.getItemsAbsCount()));
            sendLineItemsToPinPad(data);
        }
    };

    /**
     * Skips null entries, because the charge action list can include buttons that a subclass never
     * assigned.
     */
    private void setControlsEnabled(boolean enabled, List<View> controlList) {
        for (View control : controlList) {
            if (control != null) {
                control.setEnabled(enabled);
            }
        }
    }

    /**
     * Disables the controls now and enables all of them again after one second on the calling
     * thread's looper, whatever happened in between. A control that something else disabled during
     * that second is still enabled by the reset.
     */
    protected void disableViewsTemporarily(final List<View> controlList) {
        setControlsEnabled(false, controlList);

        Handler handler = new Handler();
        Runnable resetControls = new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true, controlList);
            }
        };

        handler.postDelayed(resetControls, 1000);
    }

    protected ArrayList<View> getControlsToDisableOnChargeAction() {
        // Wraps the list in a new ArrayList, because Arrays.asList alone returns a fixed-size list
        // and performChargeButtonAction appends the charge button to it.
        return new ArrayList<>(Arrays.asList(mAdditionalOrderSubpagesButton, mChargeButton, mPutOrderOnHoldButton, mOrderDiscountButton, mClearOrderButton));
    }

    protected int getChargeButtonTitleRes(double orderTotal, DBOrder order) {
        // Uses the refund title for a negative total or for a zero-total return order. For
        // example, -5.00 gives refund, 0 with isReturn gives refund, 0 without it gives charge,
        // and 12.50 gives charge.
        return ((orderTotal < 0) || ((orderTotal == 0) && order.isReturn)) ? R.string.register_refund : R.string.register_charge;
    }

    /**
     * Does nothing without a listener. The steps run in order: disable the controls for a second,
     * run mainAction with any exception printed and swallowed, then send the order totals to the
     * pin pad. The totals are sent after mainAction, and sending them cancels any pending
     * debounced line-item update.
     */
    protected void performChargeButtonAction(View chargeButton, Runnable mainAction) {
        if (getListener() == null) {
            return;
        }

        ArrayList<View> controlList = getControlsToDisableOnChargeAction();
        controlList.add(chargeButton);
        disableViewsTemporarily(controlList);

        if (mainAction != null) {
            try {
                mainAction.run();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (isPinPadPoleDisplaySupported()) {
            DBOrder order = getOrder();
            if (order == null) {
                return;
            }

            LogManager.log("Sending totals to pin pad...");

            HashMap<String, String> data = new HashMap<>();
            data.put("Message", order.getTotalsDescription(30));
            sendLineItemsToPinPad(data);
        }
    }

    /**
     * Cancels the pending debounced run first, so a line-item update queued earlier cannot
     * overwrite this message a moment later.
     */
    private void sendLineItemsToPinPad(HashMap<String, String> data) {
        if (mPinPadUpdateHandler != null) {
            mPinPadUpdateHandler.removeCallbacks(mPinPadUpdateTimerRunnable);
        }
        PaymentDevice defaultPaymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (defaultPaymentDevice != null) {
            defaultPaymentDevice.performOperation(PaymentDeviceController.DeviceOperation.DISPLAY_MESSAGE, data);
        }
    }

    protected Button.OnClickListener mAdditionalSubpagesButtonClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            final View fragmentView = getView();

            if (getListener() != null && fragmentView != null) {
                // Passes the width of the whole fragment view as the xPosition argument, not the
                // position of the tapped button.
                getListener().onShowOrderOptions(v, fragmentView.getWidth());
            }
        }
    };

    /**
     * Returns null without an order, and also unless the current loyalty program passes isSynergy
     * or isSumup. Otherwise it builds the customer line shown in the cart.
     */
    protected String getSpecialCustomerTitle() {
        DBOrder order = getOrder();

        if (order == null) {
            return null;
        }

        DBLoyaltyProgram currentProgram = DBLoyaltyProgram.currentProgram();

        boolean isSynergy = DBLoyaltyProgram.isSynergy(currentProgram);
        boolean isSumup = DBLoyaltyProgram.isSumup(currentProgram);

        if (!isSynergy && !isSumup) {
            return null;
        }

        // Without the VIEW_CUSTOMER permission, both the name and the phone number are formatted
        // in masked form.
        boolean maskStoreCredit = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);

        DBCustomer customer = order.getCustomer();
        boolean isValidCustomer = DBCustomer.isValidCustomer(customer);
        String customerName = isValidCustomer ? customer.getFullName(maskStoreCredit) : null;

        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        // With no customer info, the plain customer name is returned when the customer is invalid
        // or has no cell phone. That name is null for an invalid customer.
        if (customerInfo == null && (!isValidCustomer || (TextUtils.isEmpty(customer.cellPhone)))) {
            return customerName;
        }

        // A phone number from the order's customer info takes precedence over the one on the
        // customer record.
        String phoneNumber = customerInfo == null ? customer.cellPhone : customerInfo.cellPhone;
        if (TextUtils.isEmpty(phoneNumber)) {
            return customerName;
        }

        String customerFirstName = customerInfo == null ? null : customerInfo.firstName;
        // The first name, reward and points come only from the order's customer info, so when that
        // info is missing the reward shows as loading.
        Double rewardsAmount = customerInfo == null ? null : customerInfo.rewardAmount;
        Double pointsBalance = customerInfo == null ? null : customerInfo.pointsBalance;

        String customerReward;
        // A null reward means it has not arrived yet. The INVALID_REWARDS_AMOUNT sentinel means
        // the lookup failed. Any other value is formatted as a reward for one program kind and as
        // currency for the other, with the points balance appended when present.
        if (rewardsAmount == null) {
            customerReward = LocaleHelper.LOADING;
        } else if (rewardsAmount.equals(DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT)) {
            customerReward = LocaleHelper.ERROR;
        } else {
            customerReward = isSumup
                    ? DBLoyaltyProgram.formatReward(rewardsAmount, true)
                    : Money.formatCurrency(rewardsAmount);

            if (pointsBalance != null) {
                customerReward += String.format(", %s: %s",
                        LocalizationManager.getString(R.string.customer_reward_points),
                        Money.formatDecimal(pointsBalance));
            }
        }

        // Chooses the formatter by length: a 10-character value goes through formatPhoneNumber
        // with masking, while an 11-character or longer value goes through formatCardNumber, which
        // is not given the mask flag.
        String formattedPhoneNumber = phoneNumber.length() > 10
                ? LocalizationManager.formatCardNumber(phoneNumber)
                : LocalizationManager.formatPhoneNumber(phoneNumber, maskStoreCredit);

        // The label is either the phone alone or "First (phone)" when the customer info carries a
        // first name.
        String customerLabel = TextUtils.isEmpty(customerFirstName)
                ? formattedPhoneNumber
                : String.format("%s (%s)", customerFirstName, formattedPhoneNumber);

        // Produces two lines: the customer name, or the label when there is no name, then the
        // reward title with the reward text. For example: name, a newline, then "<reward title>:
        // <amount>, <points title>: <points>".
        return String.format("%s\n%s: %s",
                TextUtils.isEmpty(customerName) ? customerLabel : customerName,
                LocalizationManager.getString(R.string.customer_reward),
                customerReward);
    }

    @Override
    public void onDetach() {
        // Stops the popup's shared discount validation task before the fragment detaches.
        DiscountPopupFragment.stopDiscountsValidationTask();
        super.onDetach();
    }

    @Override
    public void onTaskStarted(WebTask task) {
    }

    @Override
    public void onTaskProgressChanged(WebTask task, float progress) {
    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int page, int pageCount) {
    }

    @Override
    public void onTaskFailed(WebTask task, Exception ex) {
        // Drops the failed task from the bookkeeping, so the loading state can return to Default
        // once nothing else is pending.
        finishDataLoadingRequest(task);
        LogManager.log(ex);
    }

    protected Button.OnClickListener mOrderDiscountButtonClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.log("Order discount button pressed.");
            showOrderDiscountsPopup(null);
        }
    };

    protected CompoundButton.OnCheckedChangeListener mDisableAutomatedDiscountsStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (getListener() != null) {
                // The switch is inverted: checked means automated discounts are on, so the
                // listener receives the negation.
                getListener().onDisableAutomatedDiscountsStateChanged(!isChecked);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener mCdpStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (getListener() != null) {
                getListener().onCdpStateChanged(isChecked);
            }
        }
    };

    /**
     * A checked switch means tax is applied, so checking it reports not tax exempt at once. Only
     * unchecking needs a manager's approval.
     */
    protected CompoundButton.OnCheckedChangeListener mTaxExemptStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (getListener() != null) {
                    getListener().onTaxExemptStateChanged(false);
                }
                return;
            }

            // Unchecking requires a manager's permission; on refusal the switch is restored
            PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), DBAccessPermissionRules.REMOVE_TAX_IN_REGISTER,
                    R.string.enter_managers_pincode_to_disable_tax,
                    R.string.user_has_no_permissions_for_disabling_tax, new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee employee) {
                            onTaxExemptChanged(true);
                        }

                        @Override
                        public void onError(Exception exception) {
                            onTaxExemptChanged(false);
                            // Re-checking the switch fires this listener again with isChecked
                            // true, so the host receives onTaxExemptStateChanged(false) a second
                            // time.
                            buttonView.setChecked(true);
                        }

                        private void onTaxExemptChanged(boolean isTaxExempt) {
                            if (getListener() != null) {
                                getListener().onTaxExemptStateChanged(isTaxExempt);
                            }
                        }
                    }, getFragmentManager());
        }
    };

    @Override
    public void onDiscountsChanged(boolean discountsAvailable) {
    }

    @Override
    public void onDiscountsSelected(List<DBDiscount> selectedDiscounts, Map<DBOrderItem, List<DBDiscount>> autoDiscounts) {
        // Item-level automatic discounts are set before the order-level list is applied, then the
        // view redraws. A null autoDiscounts, as passed from onPromotionsSelected, leaves
        // item-level discounts as they are.
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (autoDiscounts != null) {
            for (DBOrderItem item : autoDiscounts.keySet()) {
                item.setItemLevelDiscountsToApply(autoDiscounts.get(item));
            }
        }

        order.applyDiscounts(selectedDiscounts);
        invalidateView();
    }

    /**
     * Each map entry holds a marketing log id as its key and a coupon code as its value. Codes
     * that are empty, already applied or unknown are skipped. If nothing is left, a toast is shown
     * and the order stays unchanged. Otherwise the combined list is validated before it is
     * applied.
     */
    public void onPromotionsSelected(Map<Integer, String> promotions) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        boolean marketingLogIdSet = false;

        final List<DBDiscount> currentDiscounts = order.getAppliedDiscounts();
        final List<DBDiscount> promotionsToAdd = new ArrayList<>();

        final List<String> appliedPromotions = order.getScannedPromotions();

        for (Map.Entry<Integer, String> promotion : promotions.entrySet()) {
            // marketingLogId is taken from the first entry the iteration yields, even when that
            // entry's coupon is later skipped. Which entry comes first depends on the map
            // implementation passed in.
            if (!marketingLogIdSet) {
                order.marketingLogId = promotion.getKey();
                marketingLogIdSet = true;
            }

            final String couponCode = promotion.getValue();

            if (TextUtils.isEmpty(couponCode)
                    || ListHelper.contains(currentDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount item) {
                    return couponCode.equals(item.couponCode);
                }
            })) {
                continue;
            }

            DBDiscount discount = DBDiscount.findByCouponCode(couponCode);
            if (discount == null) {
                continue;
            }

            // A code is recorded once in the scanned list. The list is saved on the order with
            // setScannedPromotions only after validation succeeds.
            if (!appliedPromotions.contains(couponCode)) {
                appliedPromotions.add(couponCode);
            }

            promotionsToAdd.add(discount);
        }

        // Example: the map {7: "SPRING", 9: ""} where SPRING is already applied adds nothing, so
        // only the not-found toast appears. marketingLogId is still set when entry 7 or 9 comes
        // first.
        if (promotionsToAdd.isEmpty()) {
            ICAlertDialog.toastMessage(R.string.marketing_campaign_discount_not_found);
            return;
        }

        // The validated candidate list is the applied discounts plus the new promotions. On
        // success it becomes the full selection passed to onDiscountsSelected.
        final List<DBDiscount> discounts = order.getAppliedDiscounts();
        discounts.addAll(promotionsToAdd);

        DBCustomer customer = order.getCustomer();
        DBEmployee employee = DBEmployee.getCurrentUser();

        DiscountPopupFragment.validateDiscounts(order, customer, employee, discounts, null, new Callback<Void>() {
            @Override
            public void onSuccess(Void param) {
                order.setScannedPromotions(appliedPromotions);
                onDiscountsSelected(discounts, null);
                ICAlertDialog.toastMessage(R.string.marketing_campaign_applied_to_order);
            }

            @Override
            public void onError(Exception exception) {
                // Shows the exception message, or a generic validation error when no exception is
                // given.
                ICAlertDialog.error(exception == null ? LocalizationManager.getString(R.string.discount_validation_error) : exception.getMessage());
            }
        });
    }

    /**
     * At most one QR validation is tracked at a time. A new scan stops the previous task before
     * starting its own.
     */
    private ValidateCustomerQrCodeTask mValidateCustomerQrCodeTask;

    public void onCustomerQrCodeScanned(String encodedData) {
        if (mValidateCustomerQrCodeTask != null) {
            mValidateCustomerQrCodeTask.stop();
        }

        mValidateCustomerQrCodeTask = new ValidateCustomerQrCodeTask(encodedData, new TaskWithResultCompletionListener<ValidateCustomerQrCodeTask.ValidationResult>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, ValidateCustomerQrCodeTask.ValidationResult validationResult) {
                // Cleared first, so a later scan does not call stop on a task that has already
                // finished.
                mValidateCustomerQrCodeTask = null;

                // Results are ignored once the fragment has no view.
                if (getView() == null) {
                    return;
                }

                finishDataLoadingRequest(task);

                if (!success) {
                    ICAlertDialog.toastError(errorMessage);
                    return;
                }

                DBOrder order = getOrder();
                if (order == null) {
                    return;
                }

                // Results are applied in a fixed order: the customer goes through the host
                // listener, then the card token, promotions, the rewards flag and the QR flag are
                // set, and finally the view redraws.
                if (validationResult.customer != null && getListener() != null) {
                    getListener().onCustomerSelected(validationResult.customer);
                }

                if (validationResult.creditCard != null) {
                    order.setCreditCardToken(validationResult.creditCard);
                }

                if (!validationResult.promotions.isEmpty()) {
                    onPromotionsSelected(validationResult.promotions);
                }

                order.setUseRewards(validationResult.useRewards);
                order.setQrCodeScanned(true);

                // runOnUiThread runs the redraw immediately when already on the UI thread and
                // posts it otherwise. getActivity() is called without a null check.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidateView();
                    }
                });
            }
        });

        queueDataLoadingRequest(mValidateCustomerQrCodeTask);
    }

    /**
     * Hook for subclasses, called only when the data loading state actually changes.
     */
    protected void onDataLoadingStateChanged(State state) {
    }

    protected void setDataLoadingState(State state) {
        // Fires the hook only on a real change. For example, queueing a second task while already
        // Loading fires nothing.
        boolean isStateChanged = mDataLoadingState != state;
        mDataLoadingState = state;

        if (isStateChanged) {
            onDataLoadingStateChanged(state);
        }
    }

    protected State getDataLoadingState() {
        return mDataLoadingState;
    }

    protected Integer getTaskCustomerId(WebTask task) {
        // Returns a boxed id for use as a map key. Tasks that do not carry a customer go under
        // TASK_NO_CUSTOMER.
        return (task instanceof ICustomerWebTask) ? ((ICustomerWebTask)task).getCustomerId() : TASK_NO_CUSTOMER;
    }

    /**
     * Switches to Loading before the first task is stored, then files the task under its customer
     * key and starts it with this fragment as listener, so completion reaches onTaskFinished or
     * onTaskFailed. Example: queueing a QR task and a bonus task for customer 42 gives {-1: [qr],
     * 42: [bonus]}, and finishing both empties the map and returns the state to Default.
     */
    protected void queueDataLoadingRequest(WebTask task) {
        if (!hasPendingDataLoadingRequests()) {
            setDataLoadingState(State.Loading);
        }

        Integer customerId = getTaskCustomerId(task);
        List<WebTask> tasksForCustomer = mDataLoadingTasks.get(customerId);
        if (tasksForCustomer == null) {
            tasksForCustomer = new ArrayList<>();
            mDataLoadingTasks.put(customerId, tasksForCustomer);
        }

        tasksForCustomer.add(task);

        task.setListener(this);
        task.execute();
    }

    /**
     * Returns the first matching running task for the customer, or null.
     */
    protected <T extends ICustomerWebTask> T getCustomerWebTask(Integer customerId, Class<T> taskClass) {
        List<T> customerTasks = getCustomerWebTasks(customerId, taskClass);
        return (customerTasks.isEmpty() ? null : customerTasks.get(0));
    }

    protected <T extends ICustomerWebTask> List<T> getCustomerWebTasks(Integer customerId, Class<T> taskClass) {
        List<T> customerTasks = new ArrayList<>();
        List<WebTask> allCustomerTasks = mDataLoadingTasks.get(customerId);
        if (allCustomerTasks == null) {
            return customerTasks;
        }

        for (WebTask task : allCustomerTasks) {
            // Matches on the exact class, so subclasses of taskClass, including anonymous ones,
            // are not returned.
            if (task.getClass().equals(taskClass)) {
                customerTasks.add((T)task);
            }
        }

        return customerTasks;
    }

    public boolean hasPendingDataLoadingRequests() {
        // Correct only because finishDataLoadingRequest removes keys whose lists become empty.
        return (mDataLoadingTasks.size() > 0);
    }

    /**
     * Removing a task that is not tracked changes nothing, so several completion paths for the
     * same task, such as onTaskFinished plus a task-specific handler, do no harm. Whenever the map
     * ends up empty, the state returns to Default.
     */
    protected void finishDataLoadingRequest(WebTask task) {
        Integer customerId = getTaskCustomerId(task);
        List<WebTask> tasksForCustomer = mDataLoadingTasks.get(customerId);
        if (tasksForCustomer != null) {
            tasksForCustomer.remove(task);

            if (tasksForCustomer.isEmpty()) {
                mDataLoadingTasks.remove(customerId);
            }
        }

        if (!hasPendingDataLoadingRequests()) {
            setDataLoadingState(State.Default);
        }
    }

    protected void cancelAllPendingDataLoadingRequests(final DBOrder order) {
        // The state is reset and the map is cleared before the tasks are stopped, so any
        // finishDataLoadingRequest triggered by stop finds nothing left to remove.
        setDataLoadingState(State.Default);

        List<List<WebTask>> allTasksList = new ArrayList<>(mDataLoadingTasks.values());
        mDataLoadingTasks.clear();

        for (final List<WebTask> customerTasks : allTasksList) {
            // Iterates over a copy of each list, so a list changed while its tasks are being
            // stopped does not break the loop.
            for (WebTask task : new ArrayList<>(customerTasks)) {
                task.stop();
            }
        }
    }

    @Override
    public void onTaskFinished(WebTask task) {
        finishDataLoadingRequest(task);
    }

    /**
     * Runs only for the built-in gift card provider. It selects refund lines whose product is a
     * gift card and that carry a giftCardId, fetches their server balances, and caps each refund
     * at the card's remaining balance.
     */
    protected void checkGiftCardsBalancesForRefund(final DBOrder order) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || company.getGiftCardProvider() != DBCompany.GiftCardProvider.BuiltIn) {
            return;
        }

        final List<DBOrderItem> giftCardItems = ListHelper.filter(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                DBProductService product = orderItem.getProductService();
                return product != null
                        && product.isGiftCard
                        && orderItem.giftCardId != null
                        && orderItem.isRefund();
            }
        });

        if (giftCardItems.size() == 0) {
            return;
        }

        List<Integer> cardIds = ListHelper.select(giftCardItems, new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem orderItem) {
                return orderItem.giftCardId;
            }
        });

        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put(GiftCardOperationTask.PARAM_GIFT_CARDS, cardIds);

        queueDataLoadingRequest(new GiftCardOperationTask(taskParams) {
            @Override
            protected void onReceivedValidJson(JSONObject jsonObject) {
                SparseArray<Double> balancesMap = new SparseArray<>();

                try {
                    // Reads a "data" array of cards, each with an id and a remaining amount. A
                    // parse failure keeps the balances read so far, and any card missing from the
                    // map is treated as having a zero balance.
                    JSONArray cards = jsonObject.getJSONArray("data");
                    for (int i = 0; i < cards.length(); i++) {
                        JSONObject card = cards.getJSONObject(i);
                        balancesMap.put(card.optInt("id"), card.optDouble(GiftCardOperationTask.RESPONSE_REMAINING_AMOUNT));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                processGiftCardsBalances(balancesMap);
                super.onReceivedValidJson(jsonObject);
            }

            @Override
            protected void onError(Exception error) {
                ICAlertDialog.toastError(R.string.getting_gift_cards_balances_error);
                // On error, every selected item is processed against an empty map, which means
                // zero balances.
                processGiftCardsBalances(new SparseArray<Double>());
                super.onError(error);
            }

            private void processGiftCardsBalances(SparseArray<Double> balancesMap) {
                for (DBOrderItem item : giftCardItems) {
                    final DBGiftCard giftCard = item.getGiftCard();
                    if (giftCard != null) {
                        // A missing id defaults to 0.0, and negative balances are clamped to zero
                        // before rounding. Example: price 25.00 with a balance of 10.004 rounds to
                        // 10.00, so the price becomes 10.00 and a card amount of -30 becomes
                        // -10.00.
                        double remainingAmount = balancesMap.get(giftCard.getServerId(), 0.0);
                        remainingAmount = Money.roundToCents(Math.max(remainingAmount, 0));

                        item.price = Math.min(item.price, remainingAmount);
                        giftCard.amount = -Math.min(Math.abs(giftCard.amount), remainingAmount);
                        giftCard.remainingAmount = remainingAmount;
                    } else {
                        // A refund line with no gift card record gets a price of zero.
                        item.price = 0;
                    }

                    item.onItemChanged();
                }

                order.onOrderChanged();
                // The task finishes its own bookkeeping here, before the host is told that the
                // order changed.
                finishDataLoadingRequest(this);
                if (BaseShoppingCartFragment.this.getListener() != null) {
                    BaseShoppingCartFragment.this.getListener().onOrderChanged();
                }
            }
        });
    }

    public void checkRewardsAmountOnline(WebTask task) {
        // Ignores null. Any other task is tracked and started like every other data load.
        if (task == null) {
            return;
        }

        queueDataLoadingRequest(task);
    }

    /**
     * Starts the gift card refund check, then loads the customer's bonuses. Both are asynchronous
     * and tracked in mDataLoadingTasks.
     */
    protected void loadOrderRelatedInfo(DBOrder order) {
        checkGiftCardsBalancesForRefund(order);

        DBCustomer customer = order.getCustomer();
        loadCustomerBonusesIfNeeded(customer);
    }

    /**
     * Loads deposit and store credit balances for a synced customer, but only while the current
     * order is enabled and still allows changes. Each needed bonus type is set as a bit in one
     * request. Example: house accounts and store credit are both enabled, the customer has a pin
     * code, and a running task already covers StoreCredit, so only the Deposit bit is requested.
     */
    public void loadCustomerBonusesIfNeeded(DBCustomer customer) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        final DBOrder order = getOrder();
        boolean orderCanHaveDepositOrStoreCredit = order != null && !order.isDisabled && order.isChangesAllowed();
        if (!DBCustomer.isValidSyncedCustomer(customer) || !orderCanHaveDepositOrStoreCredit) {
            return;
        }

        boolean hasDeposit = false;
        boolean hasStoreCredit = false;

        // Skip bonus types that are already being loaded for this customer
        for (GetBonusAmountTask bonusTask : getCustomerWebTasks(customer.id, GetBonusAmountTask.class)) {
            int bonusTypes = bonusTask.getType();

            if ((bonusTypes & DBCustomer.BonusType.Deposit.getId()) != 0) {
                hasDeposit = true;
            }

            if ((bonusTypes & DBCustomer.BonusType.StoreCredit.getId()) != 0) {
                hasStoreCredit = true;
            }
        }

        int bonusTypesToLoad = 0x00;

        // Deposit is requested only when house accounts are enabled and the customer has a
        // non-empty pin code.
        if (!hasDeposit && company.houseAccountEnabled && !TextUtils.isEmpty(customer.pinCode)) {
            bonusTypesToLoad |= DBCustomer.BonusType.Deposit.getId();
        }

        if (!hasStoreCredit && company.storeCreditEnabled) {
            bonusTypesToLoad |= DBCustomer.BonusType.StoreCredit.getId();
        }

        // Returns without starting a task when every needed type is already loading or disabled.
        if (bonusTypesToLoad == 0) {
            return;
        }

        TaskWithResultCompletionListener<GetBonusAmountTask.Response> customerBonusesListener = new TaskWithResultCompletionListener<GetBonusAmountTask.Response>() {
            @Override
            public void onCompleted(final ICJsonTask task, final boolean success, String errorMessage, final GetBonusAmountTask.Response result) {
                Activity activity = getActivity();
                // Results are dropped when the fragment has no activity.
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishDataLoadingRequest(task);

                        if (success) {
                            // Writes to the order captured when the request was made, which may
                            // not be the current getOrder() by the time the result arrives.
                            order.setAvailableDepositAmount(result.deposit);
                            order.setAvailableStoreCreditAmount(result.storeCredit);
                        } else {
                            ICAlertDialog.toastError(R.string.getting_customer_bonuses_error);
                        }
                    }
                });
            }
        };

        GetBonusAmountTask task = new GetBonusAmountTask(customer.id, bonusTypesToLoad, customerBonusesListener);
        queueDataLoadingRequest(task);
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Waiver results use a sticky registration. The receiver clears the sticky entry once it
        // has handled it, so the same result is not processed twice.
        BroadcastManager.observeStickyBroadcast(observe, WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE, mCustomerDisplayWaiverInfoReceiver);
        BroadcastManager.observeBroadcasts(observe, mWaiverDataDidRefreshReceiver, DBWaiver.WAIVER_DATA_DID_REFRESH,
                DBOrder.ORDER_CUSTOMER_CHANGED, BaseAttributesContainerFragment.PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE);
    }

    /**
     * Redraws when waiver data refreshes, when the order's customer changes and when a product's
     * waiver attributes change.
     */
    private final BroadcastReceiver mWaiverDataDidRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * Modal dialog shown while the customer signs. Each waiver outcome dismisses it.
     */
    protected AlertDialog mWaitingSignatureDialog;
    private final BroadcastReceiver mCustomerDisplayWaiverInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Leaves the WAIVER state on the customer display if it is still the current state.
            if (CustomerDisplayServer.getInstance().getState() == CustomerDisplayServer.State.WAIVER) {
                CustomerDisplayServer.getInstance().popState();
            }

            LogManager.logWithPrefix("FROM CD", "WaiverInfo received");
            BroadcastManager.clearStickyBroadcast(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE);
            WaiverInfo waiverInfo = (WaiverInfo)intent.getSerializableExtra(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_KEY);
            // A missing WaiverInfo counts as a cancel. Otherwise signed and declined are told
            // apart with isSigned.
            if (waiverInfo == null) {
                onWaiverCanceled();
            } else {
                if (waiverInfo.isSigned()) {
                    onWaiverSigned(waiverInfo);
                } else {
                    onWaiverDeclined(waiverInfo);
                }
            }
        }
    };

    /**
     * Cancelling still adds the pending item to the order, without a signed waiver. A failure in
     * addItem is rethrown unchecked, and then the pending item is not cleared.
     */
    public void onWaiverCanceled() {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        DBOrder order = getOrder();
        if (order == null || mNewOrderItemRequiringWaiver == null) {
            return;
        }

        try {
            order.addItem(mNewOrderItemRequiringWaiver);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        mNewOrderItemRequiringWaiver = null;
        invalidateView();
    }

    /**
     * Marks the item as not declined, creates the signed waiver record, and adds the item. A
     * failed add is logged and shown, but the redraw and the reload of signed waivers still run
     * before the pending item is cleared.
     */
    public void onWaiverSigned(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        if (mNewOrderItemRequiringWaiver == null) {
            return;
        }

        DBOrder order = getOrder();
        if (order == null || waiverInfo == null) {
            return;
        }

        mNewOrderItemRequiringWaiver.getCustomAttributes().waiverDeclined = false;

        DBSignedWaiver.createForOrderItem(waiverInfo);
        try {
            order.addItem(mNewOrderItemRequiringWaiver);
        } catch (Exception ex) {
            LogManager.log(ex);
            ICAlertDialog.error(ex.getLocalizedMessage());
        }
        invalidateView();

        mNewOrderItemRequiringWaiver.reloadSignedWaivers();
        mNewOrderItemRequiringWaiver = null;
    }

    /**
     * Asks the staff what to do with the pending item. Delete drops it; since it was never added
     * to the order, clearing the field discards it. Keep adds it with the waiverDeclined flag. The
     * dialog cannot be cancelled, so one of the two choices is required.
     */
    public void onWaiverDeclined(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        final DBOrder order = getOrder();
        if (order == null || waiverInfo == null || mNewOrderItemRequiringWaiver == null) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.waiver_incomplete)
                .setMessage(R.string.waiver_declined_promt)
                .setNeutralButton(R.string.app_general_delete, new
                        DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                mNewOrderItemRequiringWaiver = null;
                            }
                        })
                .setPositiveButton(R.string.app_general_keep, new
                        DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                mNewOrderItemRequiringWaiver.getCustomAttributes().waiverDeclined = true;

                                try {
                                    order.addItem(mNewOrderItemRequiringWaiver);
                                } catch (Exception ex) {
                                    LogManager.log(ex);
                                    ICAlertDialog.error(ex.getLocalizedMessage());
                                }
                                mNewOrderItemRequiringWaiver = null;
                                invalidateView();
                            }
                        }).setCancelable(false).show();
    }

    /**
     * Throws when there is no order. If the item returned by the order's addProductService is
     * already in the cart, it is returned without any waiver check. An item that needs a waiver
     * requires a valid customer: without one, staff are warned and the item is returned without
     * being added. With a customer display available, the item is parked and returned before it
     * joins the order. In every other case it is added directly.
     */
    public DBOrderItem addProductService(DBProductService service, boolean showAdditionalInformationDialogForItem) throws Exception {
        DBOrder order = getOrder();
        if (order == null) {
            throw new Exception("Invalid shopping cart state");
        }

        DBOrderItem item = order.addProductService(service, false);
        if (order.getItems().contains(item)) {
            return item;
        }

        if (item.waiverRequired()) {
            if (!DBCustomer.isValidCustomer(order.getCustomer())) {
                // UI work is routed through runOnUiThread here, which lets this method be called
                // from threads other than the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ICAlertDialog.warning(R.string.select_customer_for_item_requires_waiver);
                    }
                });

                return item;
            }

            if (DBCustomerDisplay.isAvailable()) {
                // The item must be parked before the WAIVER state is pushed, because the outcome
                // handlers read mNewOrderItemRequiringWaiver.
                mNewOrderItemRequiringWaiver = item;
                CustomerDisplayServer.getInstance().setWaiverInfo(new WaiverInfo(item));
                CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.WAIVER);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWaitingSignatureDialog();
                    }
                });
            } else {
                order.addItem(item, showAdditionalInformationDialogForItem);
            }
        } else {
            order.addItem(item, showAdditionalInformationDialogForItem);
        }

        return item;
    }

    /**
     * Shows a modal wait dialog. Its Cancel button adds the pending item without a waiver, pops
     * the display's WAIVER state if it is still current, and redraws.
     */
    private void showWaitingSignatureDialog() {
        final DBOrder order = getOrder();
        if (order == null || mNewOrderItemRequiringWaiver == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.please_wait);
        builder.setMessage(R.string.waiting_waiver_signature);
        builder.setPositiveButton(R.string.app_general_cancel, new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            order.addItem(mNewOrderItemRequiringWaiver);
                        } catch (Exception ex) {
                            // A failed add is rethrown unchecked, which skips clearing the pending
                            // item and popping the display state.
                            throw new RuntimeException(ex);
                        }
                        mNewOrderItemRequiringWaiver = null;
                        if (CustomerDisplayServer.getInstance().getState() == CustomerDisplayServer.State.WAIVER) {
                            CustomerDisplayServer.getInstance().popState();
                        }
                        invalidateView();
                    }
                }
        );

        // Kept in a field so the waiver outcome handlers can dismiss it. Neither touching outside
        // nor the back button closes it.
        mWaitingSignatureDialog = builder.create();
        mWaitingSignatureDialog.setCanceledOnTouchOutside(false);
        mWaitingSignatureDialog.setCancelable(false);
        mWaitingSignatureDialog.show();
    }
}
