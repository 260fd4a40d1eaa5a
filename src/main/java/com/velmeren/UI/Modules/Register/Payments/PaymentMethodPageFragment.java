/*
 * Base screen for paying, or refunding, an order with one payment method. It keeps the requested
 * amount, tip, refund flag, optional original payment and optional split-bill info, and turns them
 * into the titles shown on screen and into DBPayment records. Tips can come from a popup on this
 * screen, from a pin pad that a subclass supplies, or from the customer display. Customer-display
 * tips and signatures arrive as sticky broadcasts observed in observeBroadcasts. Every tip path
 * ends in onTipsReceived, which stores the tip, refreshes the title, tells the listener and
 * returns the customer display to its previous state. Subclasses plug in through the key-input,
 * waiting-for-tips and payment-device hooks, and report results through the notifyListenerOf
 * methods.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.ref.WeakReference;

/**
 * Subclasses supply the actual payment UI; this class owns the shared amounts, tip prompting and
 * listener routing.
 */
public abstract class PaymentMethodPageFragment extends ICFragment
        implements KeyInputReadyFrameLayout.KeyInputListener, SignatureView.EventListener,
        TipsPopupFragment.EventListener, WaitingTipsPopupFragment.EventListener {

    //region Fields

    protected TextView mPaymentTitleTextView;
    protected TextView mPaymentTotalTextView;

    /**
     * When true, onStart paints the root view with the theme's light coloured background; a
     * subclass can clear it to keep its own background.
     */
    private boolean mSetDefaultBackground = true;

    private PaymentMethod mPaymentMethod;
    /**
     * Base amount only; getFullPaymentAmount adds the tip and any service fee on top of it.
     */
    private double mRequestedPaymentAmount;
    private double mTipAmount;
    private String mSignature;
    private boolean mIsRefund;
    /**
     * Only stored and exposed here; nothing in this class reads it.
     */
    private boolean mIsLastPaymentTimedOut = false;

    /**
     * When set and marked void, the screen title uses the "voided" wording and the tip prompt is
     * skipped; cancelling clears its void flag.
     */
    private DBPayment mOriginalPayment;

    private DBOrder mOrder;
    /**
     * When set, the tip prompt reads the bill's billTempOrder instead of mOrder and splits the tip
     * base across the checks.
     */
    private DBOrder.BillInfo mBillInfo;

    /**
     * Non-null only while the waiting popup is showing; its dismiss listener clears it, so
     * onTipsReceived never closes a popup that is already gone.
     */
    private WaitingTipsPopupFragment mWaitingTipsPopup;

    /**
     * Held weakly so this fragment does not keep the layout alive; getKeyInputHandler returns null
     * once the layout has been collected.
     */
    private WeakReference<KeyInputReadyFrameLayout> mKeyInputHandler;

    /**
     * A non-null value is what isPreviousPaymentUnfinished reports as an unfinished earlier
     * payment.
     */
    private DBPayment.PaymentInProgressInfo mPaymentInProgressInfo;

    private double mRestToPay;
    //endregion

    //region Public methods

    public boolean isSetDefaultBackground() {
        return mSetDefaultBackground;
    }

    public void setSetDefaultBackground(boolean setDefaultBackground) {
        mSetDefaultBackground = setDefaultBackground;
    }

    public DBOrder.BillInfo getBillInfo() {
        return mBillInfo;
    }

    public void setBillInfo(DBOrder.BillInfo billInfo) {
        mBillInfo = billInfo;
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public double getRequestedPaymentAmount() {
        return mRequestedPaymentAmount;
    }

    public double getFullPaymentAmount() {
        // Requested plus tip plus service fee, using the Money helpers. For example, 20.00
        // requested and a 3.00 tip give 23.00 plus whatever fee getServiceFeeAmount computes on
        // that 23.00.
        return Money.add(Money.add(getRequestedPaymentAmount(), getTipAmount()), getServiceFeeAmount());
    }

    public void setRequestedPaymentAmount(double requestedPaymentAmount) {
        mRequestedPaymentAmount = requestedPaymentAmount;
    }

    public double getTipAmount() {
        return mTipAmount;
    }

    public void setTipAmount(double tipAmount) {
        mTipAmount = tipAmount;
    }

    public double getServiceFeeAmount() {
        DBOrder order = getOrder();
        // The fee applies only when an order is set and has this feature enabled for the current
        // method. It is computed on requested plus tip, so changing the tip also changes the fee;
        // with no order the fee is 0.
        if (order != null && order.isCdpEnabled(getPaymentMethod())) {
            double total = Money.add(getRequestedPaymentAmount(), getTipAmount());
            return order.calculateServiceFee(getPaymentMethod(), total);
        }

        return 0;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        // Empty strings become null, so callers only need to test for null.
        mSignature = TextUtils.isEmpty(signature) ? null : signature;
    }

    private String getTitle() {
        // The title is empty when no method is set or the navigation bar is hidden.
        if (getPaymentMethod() == null || !isNavigationBarVisible()) {
            return "";
        }

        // The sign is forced here: the absolute value is taken, then negated for refunds. For
        // example, 12.50 or -12.50 both show as -12.50 on a refund.
        double amount = Math.abs(getFullPaymentAmount());
        if (isRefund()) {
            amount *= -1;
        }

        return String.format("%s %s: %s",
                getPaymentMethod().getName(),
                isRefund() ? LocalizationManager.getString(R.string.app_general_refund) : LocalizationManager.getString(R.string.charge),
                Money.formatCurrency(amount));
    }

    public void updateNavigationBarTitle() {
        if (getNavigationFragment() == null) {
            return;
        }

        if (isNavigationBarVisible()) {
            getNavigationItem().setTitle(getTitle());
        }

        // With no view yet, the navigation item's right padding is reset to zero.
        if (getView() == null) {
            getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        }
    }

    protected String getPaymentMethodTitle() {
        String format = "";
        if (getPaymentMethod() != null) {
            int resource = R.string.amount_to_be_paid_via;
            DBPayment originalPayment = getOriginalPayment();
            if (isRefund()) {
                resource = R.string.amount_to_be_refunded_via;
            }

            // This check runs after the refund check, so the voided wording wins over the refunded
            // wording.
            if (originalPayment != null && originalPayment.isVoid()) {
                resource = R.string.amount_to_be_voided;
            }

            format = String.format("%s\n%s:", LocalizationManager.getString(resource), getPaymentMethod().getName());
        }
        return format;
    }

    protected void updateTitle() {
        if (mPaymentTitleTextView != null) {
            mPaymentTitleTextView.setText(getPaymentMethodTitle());
        }

        if (mPaymentTotalTextView != null){
            double amount = Math.abs(getFullPaymentAmount());

            if (isRefund()) {
                amount *= -1;
            }
            mPaymentTotalTextView.setText(Money.formatCurrency(amount));
        }
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    public void setIsRefund(boolean isRefund) {
        mIsRefund = isRefund;
    }

    public void setLastPaymentTimedOut(boolean lastPaymentTimedOut) {
        mIsLastPaymentTimedOut = lastPaymentTimedOut;
    }

    public boolean isLastPaymentTimedOut() {
        return mIsLastPaymentTimedOut;
    }

    public void setPaymentInProgressInfo(DBPayment.PaymentInProgressInfo paymentInProgressInfo) {
        mPaymentInProgressInfo = paymentInProgressInfo;
    }

    public DBPayment.PaymentInProgressInfo getPaymentInProgressInfo() {
        return mPaymentInProgressInfo;
    }

    public boolean isPreviousPaymentUnfinished() {
        return getPaymentInProgressInfo() != null;
    }

    public DBPayment preparePayment(double paymentAmount) {
        return preparePayment(null, paymentAmount);
    }

    public DBPayment preparePayment(DBPayment payment, double paymentAmount) {
        // The status follows the refund flag. The service fee is passed as overPaymentAmount, so
        // the stored paymentAmount excludes the fee.
        DBPayment.PaymentStatus status = isRefund() ? DBPayment.PaymentStatus.REFUNDED: DBPayment.PaymentStatus.PAID;
        return preparePayment(payment, getPaymentMethod(), status, paymentAmount, getTipAmount(), getRequestedPaymentAmount(), getServiceFeeAmount());
    }

    public static DBPayment preparePayment(DBPayment payment, PaymentMethod paymentMethod,
                                    double paymentAmount, double tipAmount, double requestedAmount, double overPaymentAmount) {
        return preparePayment(payment, paymentMethod, DBPayment.PaymentStatus.PAID, paymentAmount, tipAmount, requestedAmount, overPaymentAmount);
    }

    public static DBPayment preparePayment(DBPayment payment, PaymentMethod paymentMethod, DBPayment.PaymentStatus paymentStatus,
                                    double paymentAmount, double tipAmount, double requestedAmount, double overPaymentAmount)
    {
        // A passed-in payment is reused, so its existing fields survive; default transaction data
        // is created only when none is present.
        DBPayment newPayment = payment != null ? payment : new DBPayment();
        newPayment.paymentStatusId = paymentStatus.id;
        // Example: a paymentAmount of 25.00 with an overPaymentAmount of 1.50 gives 23.50, rounded
        // to cents, and approvedAmount copies it. overPaymentAmount itself is stored without
        // rounding.
        double appliedPaymentAmount = overPaymentAmount != 0 ? Money.subtract(paymentAmount, overPaymentAmount) : paymentAmount;
        newPayment.paymentAmount = Money.roundToCents(appliedPaymentAmount);
        newPayment.approvedAmount = newPayment.paymentAmount;
        newPayment.requestedAmount = Money.roundToCents(requestedAmount);
        newPayment.overPaymentAmount = overPaymentAmount;
        newPayment.setTipAmount(Money.roundToCents(tipAmount));
        newPayment.setPaymentMethod(paymentMethod);
        if (TextUtils.isEmpty(newPayment.externalTransactionData)) {
            newPayment.externalTransactionData = paymentMethod.createDefaultTransactionData();
        }

        return newPayment;
    }

    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return mKeyInputHandler != null ? mKeyInputHandler.get() : null;
    }

    public void setKeyInputHandler(KeyInputReadyFrameLayout keyInputHandler) {
        KeyInputReadyFrameLayout oldKeyInputHandler = getKeyInputHandler();
        // Only clearing the handler restores the old layout: it handles key events itself again
        // and loses its listener. Swapping one handler for another leaves the old one as it was.
        if (oldKeyInputHandler != null && keyInputHandler == null) {
            oldKeyInputHandler.setHandleKeyEvents(true);
            oldKeyInputHandler.setKeyInputListener(null);
        }

        mKeyInputHandler = keyInputHandler != null ? new WeakReference<>(keyInputHandler) : null;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationFragment fragment = getNavigationFragment();
        if (fragment != null) {
            // The bar is hidden or shown immediately, without animation, according to this page's
            // isNavigationBarVisible.
            fragment.setNavigationBarHiddenAnimated(!isNavigationBarVisible(), false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PaymentMethod paymentMethod = getPaymentMethod();
        if (paymentMethod != null) {
            // Once the view exists, the customer display is told which method is in use.
            getCustomerDisplay().updatePaymentMethod(paymentMethod.getName());
        }
    }

    protected CustomerDisplayServer getCustomerDisplay() {
        return CustomerDisplayServer.getInstance();
    }

    public void setOriginalPayment(DBPayment originalPayment) {
        mOriginalPayment = originalPayment;
    }

    public DBPayment getOriginalPayment() {
        return mOriginalPayment;
    }

    public void requestToCancelPayment() {
        // A customer display still on the tips screen is popped, so it does not stay there after
        // the cancel.
        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.TIPS) {
            getCustomerDisplay().popState();
        }

        if (getListener() != null) {
            // The void flag is reset, and the listener is told of the cancel, only when a listener
            // is attached.
            if (mOriginalPayment != null && mOriginalPayment.isVoid()) {
                mOriginalPayment.setIsVoid(false);
            }
            notifyListenerOfCancelledPayment(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        View view = getView();
        if (view != null && isSetDefaultBackground()) {
            view.setBackgroundColor(ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_colored_background_light_color));
        }
    }

    @Override
    protected void willMoveToParent(NavigationFragment parent) {
        super.willMoveToParent(parent);

        // A null parent means the page is leaving navigation. Unless it is already there, the
        // customer display is rebuilt to the payment-methods state with the discounted methods and
        // the order's total to pay; this needs a non-null order.
        if (parent == null) {
            if (getCustomerDisplay().getState() != CustomerDisplayServer.State.PAYMENT_METHODS) {
                DBOrder order = getOrder();

                getCustomerDisplay().popToRootState();
                getCustomerDisplay().setDiscountedPaymentMethods(PaymentMethod.getDiscountedPaymentMethods(order), order.getTotalToPay());
                getCustomerDisplay().pushState(CustomerDisplayServer.State.PAYMENT_METHODS);
            }

            hideKeyboard();
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Sticky broadcasts still deliver a signature or tip that arrived before observing began;
        // each receiver clears its broadcast so the value is handled once.
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE", mCustomerDisplaySignatureReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_TIPS_DID_ARRIVE", mCustomerDisplayTipsReceiver);
    }

    //endregion

    //region KeyInputListener and related methods

    protected void onKeyInputReceived(String input) {}

    @Override
    public void onKeyInputCompleted(String inputValue) {
        // Forwards to a hook that does nothing here, so subclasses override the hook rather than
        // the listener method.
        onKeyInputReceived(inputValue);
    }

    protected void onKeyEventReceived(KeyEvent event, String inputValue) {}

    @Override
    public boolean onKeyEvent(KeyEvent event, String inputValue) {
        onKeyEventReceived(event, inputValue);
        return false;
    }

    //endregion

    //region Dirty stuff

    /**
     * Shows the tips popup directly on the current screen instead of using the customer display or pin pad.
     */
    public boolean promptForTipsOnCurrentScreen() {
        return promptForTips(true);
    }
    //endregion

    //region Tips request misc

    public boolean promptForTips() {
        return promptForTips(false);
    }

    private boolean promptForTips(boolean onCurrentScreen) {
        return promptForTips(onCurrentScreen, null);
    }

    protected boolean promptForTips(final Callback<Object> errorCallback) {
        return promptForTips(false, errorCallback);
    }

    protected boolean promptForTips(boolean onCurrentScreen,
                                    final Callback<Object> errorCallback) {
        // For a split bill, the bill's temporary order is used in place of the full order.
        DBOrder order = mBillInfo == null ? getOrder() : mBillInfo.billTempOrder;
        DBPayment originalPayment = getOriginalPayment();
        DBPaymentSettings paymentSettings = mPaymentMethod.getPaymentSettings();

        boolean isTipPromptNeeded = paymentSettings != null && paymentSettings.isTipPromptNeeded();
        boolean isVoidPayment = originalPayment != null && originalPayment.isVoid();
        // Tips are prompted only for a tip-eligible order that is not a void or a refund, and only
        // when the method's settings ask for it; missing settings mean no prompt. A false return
        // tells the caller to go on without tips.
        boolean showTips = order.isEligibleForTips() && !isVoidPayment && !isRefund() && isTipPromptNeeded;

        if (!showTips) {
            return false;
        }

        // For a split bill, the tip-eligible subtotal goes through Money.roundToEven with the
        // split count, passing whether this is bill 0; otherwise the whole subtotal is the tip
        // base.
        final double paymentAmount = mBillInfo != null
                ? Money.roundToEven(order.getTipEligibleSubTotal(), order.getCheckSplitCount(), mBillInfo.billNumber == 0)
                : order.getTipEligibleSubTotal();
        // The hook runs before any prompt is shown, whichever path is then taken.
        onWaitingForTips();

        TipsInfo tipsInfo = new TipsInfo(paymentAmount, getRequestedPaymentAmount());

        if (onCurrentScreen) {
            TipsPopupFragment.show(getFragmentManager(), tipsInfo, this);
            return true;
        }

        PaymentDevice pinPad = getPaymentDevice();
        // The pin pad is used only if a subclass returns a device that supports TIP_REQUEST and
        // the caller gave an errorCallback. The public promptForTips overloads pass null, so they
        // never reach the pin pad.
        boolean supportsPinPadTipsPrompt = errorCallback != null && pinPad != null && pinPad.isOperationSupported(PaymentDeviceController.DeviceOperation.TIP_REQUEST);
        if (supportsPinPadTipsPrompt) {
            pinPad.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                @Override
                public void onPinPadOperationCompleted(boolean success, String errorMessage, Object responseObject) {
                    if (success) {
                        // A null response counts as a zero tip; any other response is cast to
                        // Double.
                        double tipAmount = responseObject != null ? (Double) responseObject : 0;
                        onTipsReceived(tipAmount);
                    } else {
                        String error = errorMessage != null ? errorMessage : LocalizationManager.getString(R.string.pinpad_tips_request_failed);
                        ICAlertDialog.toastError(error);
                        // The toast always shows, but the error callback runs only while the view
                        // still exists; its exception carries the raw errorMessage, which may be
                        // null.
                        if (getView() != null) {
                            errorCallback.onError(new Exception(errorMessage));
                        }
                    }
                }
            });
            pinPad.performOperation(PaymentDeviceController.DeviceOperation.TIP_REQUEST, paymentAmount);
            return true;
        }

        // Customer display path: a waiting popup shows here while the display asks for tips, and
        // the result comes back through the tips broadcast.
        if (DBCustomerDisplay.canPromptForTips()) {
            mWaitingTipsPopup = WaitingTipsPopupFragment.show(getFragmentManager(), getPaymentMethod(), this);
            mWaitingTipsPopup.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mWaitingTipsPopup = null;
                }
            });
            getCustomerDisplay().setTipsInfo(tipsInfo);
            getCustomerDisplay().pushState(CustomerDisplayServer.State.TIPS);
            return true;
        }

        // Fallback when neither the pin pad nor the customer display can prompt.
        TipsPopupFragment.show(getFragmentManager(), tipsInfo, this);
        return true;
    }

    @Override
    public void onTipAmountSelected(double tipAmount) {
        // The chosen tip is sent to the customer display before the shared handling runs.
        getCustomerDisplay().updateTipState(null, tipAmount);
        onTipsReceived(tipAmount);
    }

    @Override
    public void onTipsBackButtonClick() {
        // Backing out of the tips popup cancels the whole payment, not just the tip.
        requestToCancelPayment();
    }

    @Override
    public void onSignatureSubmitted(String signature) {
        onSignatureReceived(signature);
    }

    //region BroadcastReceiver

    private BroadcastReceiver mCustomerDisplaySignatureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Signature received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE");

            String signature = intent.getStringExtra("CUSTOMER_DISPLAY_SIGNATURE_KEY");
            onSignatureReceived(signature);
        }
    };

    private BroadcastReceiver mCustomerDisplayTipsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Tips received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_TIPS_DID_ARRIVE");

            // A missing extra is treated as a zero tip.
            double tipsAmount = intent.getDoubleExtra("CUSTOMER_DISPLAY_TIP_KEY", 0);
            onTipsReceived(tipsAmount);
        }
    };

    //endregion

    protected void onTipsReceived(double tipAmount) {
        // The tip is stored first so that the refreshed title, which includes tip and fee, is
        // correct before the listener hears about it.
        setTipAmount(tipAmount);
        updateNavigationBarTitle();
        if (getListener() != null) {
            getListener().onTipsReceived(tipAmount);
        }

        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.TIPS) {
            getCustomerDisplay().popState();
        }

        if (mWaitingTipsPopup != null) {
            mWaitingTipsPopup.close();
        }
    }

    protected void onWaitingForTips() {
    }

    /**
     * Default is no device, so the pin-pad branch of promptForTips is skipped unless a subclass
     * overrides this.
     */
    protected PaymentDevice getPaymentDevice() {
        return null;
    }

    protected void onSignatureReceived(String signature) {
        setSignature(signature);
        // The display is popped only if it is still on the signature screen, so a signature from
        // another source does not pop an unrelated state.
        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.SIGNATURE) {
            getCustomerDisplay().popState();
        }
    }

    //endregion

    //region Ad-hoc payment forward

    protected void notifyListenerOfAddedPayment(DBPayment payment) {
        LogManager.log("Payment added: %s", payment);

        if (getListener() != null) {
            // isLastPayment is false here, unlike notifyListenerOfFinishedPayment.
            getListener().onPaymentMethodPageFinishedPayment(payment, false);
        }
    }

    //endregion

    //region Misc routing

    protected void notifyListenerOfFinishedPayment(DBPayment payment) {
        LogManager.log("Payment finished: %s", payment);

        if (getListener() != null) {
            // isLastPayment is true here, marking the payment that finishes the flow.
            getListener().onPaymentMethodPageFinishedPayment(payment, true);
        }
    }

    protected void notifyListenerOfCancelledPayment(DBPayment payment) {
        if (getListener() != null) {
            getListener().onPaymentMethodPageCancelledPayment(payment);
        }
    }

    protected void notifyListenerOfPaymentError(String error) {
        if (getListener() != null) {
            getListener().onPaymentMethodPagePaymentError(error);
        }
    }

    protected void notifyListenerOfPaymentRetry() {
        if (getListener() != null) {
            getListener().onPaymentMethodPagePaymentRetry();
        }
    }

    protected void notifyListenerOnComplete() {
        if (getListener() != null) {
            getListener().onPaymentMethodPageCompletedPayments();
        }
    }

    public void setRestToPay(double restToPay) {
        mRestToPay = restToPay;
    }

    public double getRestToPay() {
        return mRestToPay;
    }

    //endregion

    public interface EventListener extends ICFragment.EventListener {
        /**
         * isLastPayment is true from notifyListenerOfFinishedPayment and false from
         * notifyListenerOfAddedPayment.
         */
        void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean isLastPayment);

        void onPaymentMethodPageCancelledPayment(DBPayment payment);

        void onPaymentMethodPageCompletedPayments();

        void onPaymentMethodPagePaymentError(String error);

        void onPaymentMethodPagePaymentRetry();

        void onTipsReceived(double tipsAmount);
    }
}
