/*
 * Runs the self-ordering checkout as a small state machine inside one child navigation stack: an
 * optional loyalty phone lookup, choosing a payment method, paying, an optional order-reference
 * prompt, and a finish page with receipt options. Each page reports back through a listener method
 * here, which updates the shared order and calls setState to swap the page. setState also picks
 * the inactivity timeout for that page. A single handler runnable is rescheduled on every touch;
 * when it fires, it finalizes a paid order if needed and asks the parent to start a new order.
 * setOrder must be called before the view is created, because the first page and later callbacks
 * read the order.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.FinishFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.BasePaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class SelfOrderingCheckoutFragment extends ICFragment implements
        SelfOrderingLoyaltyFragment.EventListener,
        SelfOrderingPaymentMethodsFragment.EventListener,
        BasePaymentFragment.EventListener,
        FinishFragment.EventListener,
        SelfOrderingTableNumberFragment.EventListener,
        UserInterceptFrameLayout.UserActionListener {

    /**
     * State codes passed to setState; only their distinctness matters, since each one selects a
     * branch of the switch there.
     */
    public static final int STATE_LOYALTY = 0;
    public static final int STATE_PAYMENT_METHOD = 1;
    public static final int STATE_TABLE_NUMBER = 3;
    public static final int STATE_FINALIZE = 4;
    public static final int STATE_PAYMENT = 5;
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    /**
     * Callbacks to the hosting screen: onStartNewOrder after a timeout or when the finish page
     * closes, and onBackNavigation when back is pressed on the last page in the stack.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onStartNewOrder();
        void onBackNavigation();
    }

    /**
     * Kiosk settings loaded when the view is created; setState and resetTimeOut read their timeout
     * fields as seconds.
     */
    private DBSelfCheckout mSelfCheckout;
    /**
     * The order being checked out, shared with every page; payments, customer, customer info and
     * reference are written onto it here.
     */
    private DBOrder mOrder;

    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * Created once and reused for every payment attempt; onPaymentMethodSelected loads it with
     * showPaymentPage before each push.
     */
    private final BasePaymentFragment<PaymentMethodPageFragment> mPaymentFragment = new SelfOrderingPaymentFragment();

    /**
     * Kept for the search callback, which takes no query argument, so it can repeat the same
     * prefix query locally and stamp the number on the order.
     */
    private String mLastSearchedPhoneNumber;
    private CustomerSearchSyncManager mCustomerSearchSyncManager;
    /**
     * Held so onOrderReferenceEntered can read the typed reference when it receives an empty one;
     * stays null until the table-number state has been shown.
     */
    private SelfOrderingTableNumberFragment mSelfOrderingTableNumberFragment;

    /**
     * Inactivity timeout in seconds for the current page; a null, zero or negative value leaves no
     * timeout scheduled.
     */
    private Integer mTimeOut = null;
    /**
     * Timeout chosen at method selection for the payment page, copied into mTimeOut when
     * STATE_PAYMENT is entered.
     */
    private Integer mPaymentTimeOut = null;
    /**
     * Set by finalizeOrder so the timeout runnable does not finalize the same order a second time.
     */
    private boolean mOrderFinalized = false;

    /**
     * Removes any pending timeout first, so at most one is queued, then reschedules it mTimeOut
     * seconds ahead, e.g. a 45 second setting posts it 45000 ms later. Without kiosk settings
     * nothing is rescheduled.
     */
    private void resetInactivityTimer() {
        mHandler.removeCallbacks(mTimeOutRunnable);
        if (mSelfCheckout == null) {
            return;
        }
        if (mTimeOut != null && mTimeOut > 0) {
            mHandler.postDelayed(mTimeOutRunnable, mTimeOut * 1000);
        }
    }

    @Override
    public void onUserAction() {
        // Every touch reported by the intercepting layout pushes the timeout back to its full
        // length.
        resetInactivityTimer();
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    private boolean isLoyalTyProgramEnabled() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isLoyaltyProgramEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_so_checkout, container, false);

        // Loaded before the first resetInactivityTimer and setState calls, which both read its
        // timeouts.
        mSelfCheckout = DBSelfCheckout.currentSelfCheckout();

        UserInterceptFrameLayout ufl = (UserInterceptFrameLayout)rootView.findViewById(R.id.container);
        ufl.setUserActionListener(this);

        resetInactivityTimer();

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();

        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.showDivider(false);

        mPaymentFragment.setListener(this);

        // The loyalty page comes first only when the current company enables a loyalty program;
        // otherwise checkout starts at choosing a payment method.
        setState(isLoyalTyProgramEnabled() ? STATE_LOYALTY : STATE_PAYMENT_METHOD);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the pending timeout so it cannot fire after the view is gone.
        mHandler.removeCallbacks(mTimeOutRunnable);
        super.onDestroyView();
    }

    /**
     * Every state starts from the checkout screen timeout; the finalize and payment branches
     * override it, and the timer restarts at the end with the chosen value. The stack is popped to
     * its root without animation before the new page is pushed.
     */
    private void setState(@State int state) {
        hideKeyboard();
        mTimeOut = this.mSelfCheckout.checkoutScreenTimeout;
        mNavigationFragment.popToRootFragmentAnimated(false);

        switch (state) {
            case STATE_LOYALTY: {
                SelfOrderingLoyaltyFragment loyaltyFragment = new SelfOrderingLoyaltyFragment();
                loyaltyFragment.setListener(this);
                mNavigationFragment.pushFragmentAnimated(loyaltyFragment, true);
                break;
            }
            case STATE_PAYMENT_METHOD: {
                SelfOrderingPaymentMethodsFragment pmFragment = new SelfOrderingPaymentMethodsFragment();
                pmFragment.setOrder(mOrder);
                pmFragment.setListener(this);
                mNavigationFragment.pushFragmentAnimated(pmFragment, true);

                break;
            }

            case STATE_TABLE_NUMBER: {
                // A new table-number page is built each time and the field overwritten, so
                // onOrderReferenceEntered reads the latest one.
                mSelfOrderingTableNumberFragment = new SelfOrderingTableNumberFragment();
                mSelfOrderingTableNumberFragment.setListener(this);
                mNavigationFragment.pushFragmentAnimated(mSelfOrderingTableNumberFragment, true);

                break;
            }
            case STATE_FINALIZE: {
                // The finish page uses the receipt screen timeout instead of the checkout one.
                mTimeOut = this.mSelfCheckout.receiptScreenTimeout;

                SelfOrderingFinalizeFragment finalizeFragment = new SelfOrderingFinalizeFragment();
                finalizeFragment.setListener(this);
                finalizeFragment.init(DBSelfCheckout.currentSelfCheckout(), mOrder);

                mNavigationFragment.pushFragmentAnimated(finalizeFragment, true);

                break;
            }
            case STATE_PAYMENT: {
                // This can be the pin pad timeout set in onPaymentMethodSelected, e.g. 70 seconds
                // with the default setting.
                mTimeOut = mPaymentTimeOut;
                mNavigationFragment.pushFragmentAnimated(mPaymentFragment, true);
                break;
            }
        }

        resetInactivityTimer();
    }

    private final Handler mHandler = new Handler();
    /**
     * On timeout, a fully paid order not yet finalized is finalized with an empty reference first, so a paid order
     * is not dropped before a new order starts. An empty reference falls back to whatever the
     * table-number page holds.
     */
    private final Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOrder.isComplete() && !mOrderFinalized) {
                onOrderReferenceEntered("");
            }
            if (getListener() != null) {
                getListener().onStartNewOrder();
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of SelfOrderingLoyaltyFragment.EventListener

    @Override
    public void onPhoneNumberEntered(String phoneNumber) {
        // Shorter input is ignored: no search and no state change.
        if (phoneNumber.length() < 3) {
            return;
        }

        // Stored before either branch, since the search callback reads it.
        this.mLastSearchedPhoneNumber = phoneNumber;

        // With a Synergy loyalty program no search is made; only the phone number is attached to
        // the order before moving to payment.
        if (DBLoyaltyProgram.isSynergy()) {
            DBOrder.OrderCustomerInfo order = new DBOrder.OrderCustomerInfo();
            order.cellPhone = phoneNumber;
            mOrder.setCustomerInfo(order);

            setState(STATE_PAYMENT_METHOD);

            return;
        }

        // Any earlier search still tracked is aborted before the new one starts.
        cancelCurrentSearch();

        mCustomerSearchSyncManager = CustomerSearchSyncManager.performCustomerSearch(
                CustomerSearchTask.prepareParams(phoneNumber, CustomerSearchTask.SearchFilter.Phone),
                mCustomersSearchCallback
        );
    }

    private void cancelCurrentSearch() {
        if (this.mCustomerSearchSyncManager == null) {
            return;
        }

        this.mCustomerSearchSyncManager.abort();
    }

    @Override
    public void onLoyaltyCanceled() {
        clearCustomer();
        setState(STATE_PAYMENT_METHOD);
    }

    /**
     * Removes the customer info and falls back to the guest customer; when no guest customer
     * exists, the customer already on the order stays.
     */
    private void clearCustomer() {
        mOrder.setCustomerInfo(null);
        final DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (guestCustomer != null) {
            mOrder.setCustomer(guestCustomer);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of SelfOrderingSubPage.EventListener

    @Override
    public void onBackNavigation() {
        resetTimeOut();
        // Counted before popping, because the pop changes the size; a stack of one means back
        // leaves checkout, so the timeout is cancelled and the parent is told.
        boolean shouldExit = mNavigationFragment.getFragments().size() == 1;
        mNavigationFragment.popFragmentAnimated(true);
        if (shouldExit) {
            mHandler.removeCallbacks(mTimeOutRunnable);
        }
        if (getListener() != null && shouldExit) {
            getListener().onBackNavigation();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of SelfOrderingPaymentMethodsFragment.EventListener

    @Override
    public void onPaymentMethodSelected(PaymentMethod paymentMethod) {
        // Credit cards always use the self-ordering pin pad page; other methods instantiate the
        // class the method names. Any failure there leaves instance null, which shows an error
        // toast and keeps the current page.
        PaymentMethodPageFragment instance = null;
        try {
            if (paymentMethod.type == PaymentMethod.Type.CreditCard) {
                instance = new SelfOrderingPinPadFragment();
            } else {
                instance = (PaymentMethodPageFragment) paymentMethod.getFragmentClass().newInstance();
            }
        } catch (Exception e) {
            // ignore
        }
        if (instance == null) {
            ICAlertDialog.toastError("Failed to create payment method subpage");
            return;
        }

        // Other payment pages keep the checkout screen timeout; the pin pad gets the stored
        // setting plus ten seconds, 60 + 10 = 70 by default.
        mPaymentTimeOut = this.mSelfCheckout.checkoutScreenTimeout;

        if (instance instanceof SelfOrderingPinPadFragment) {
            // Increase pinpad payment timeout cause we use PAX timeout
            mPaymentTimeOut = Settings.getInt("PAX_PINPAD_TIMEOUT_KEY", 60) + 10;
        }

        // The shared payment fragment is loaded with the order, method and page before
        // STATE_PAYMENT pushes it.
        mPaymentFragment.showPaymentPage(mOrder, paymentMethod, instance);
        setState(STATE_PAYMENT);
    }

    private boolean isOrderReferenceEnabled() {
        final DBCompany company = DBCompany.currentCompany();
        return company != null && company.isOrderReferencePromptEnabled();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of BasePaymentFragment.EventListener

    @Override
    public void onPaymentFinished(DBPayment payment) {
        // The payment is time-stamped, appended and written back to the order before isComplete is
        // checked, so it counts toward completeness.
        List<DBPayment> list = mOrder.getPayments();
        payment.createdOn = DateUtil.sqlNow();
        list.add(payment);
        mOrder.setPayments(list);

        if (mOrder.isComplete()) {
            // A complete order goes to the reference prompt when the company enables it, otherwise
            // straight to finalizing.
            if (isOrderReferenceEnabled()) {
                setState(STATE_TABLE_NUMBER);
            } else {
                finalizeOrder();
            }
        } else {
            if (payment.getPaymentType() == PaymentMethod.Type.GiftCard) {
                // Only gift card partial payments show the remaining balance, e.g. a 20.00 charge
                // with 15.00 paid reports 5.00, before returning to method choice for the rest.
                double remainingAmount = mOrder.getChargeTotal() - mOrder.getPaidTotal();
                String message = String.format(LocalizationManager.getString(R.string.self_checkout_partial_payment_message),
                        Money.formatCurrency(remainingAmount));
                ICAlertDialog.success(message);
            }

            setState(STATE_PAYMENT_METHOD);
        }
    }

    @Override
    public void onPaymentCancelled(DBPayment payment) {
        // Restores the checkout timeout, which may be shorter than the pin pad one, then pops the
        // payment page without animation.
        resetTimeOut();
        mNavigationFragment.popFragmentAnimated(false);
    }

    private void resetTimeOut() {
        mTimeOut = this.mSelfCheckout.checkoutScreenTimeout;
        resetInactivityTimer();
    }

    private void finalizeOrder() {
        // The order is saved and the flag set before the kitchen print and finish page, so a later
        // timeout sees it as finalized.
        mOrder.finalizeAndSave();
        mOrderFinalized = true;

        if (DeviceManager.hasConnectedKitchenDevices()) {
            // Kitchen tickets print only when kitchen devices are connected.
            OrderDetailsDialog.printReceiptForOrder(mOrder, ReceiptSettings.RenderMode.KITCHEN_PRINT, getFragmentManager());
        }

        setState(STATE_FINALIZE);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of FinishFragment.EventListener

    @Override
    public void onCloseButtonPressed() {
        if (getListener() != null) {
            getListener().onStartNewOrder();
        }
    }

    @Override
    public void onEmailButtonPressedWithEmail(String email) {
        // Stores an email receipt record linked by both order ids; the sender is the company admin
        // email, or null without a current company.
        DBOrderEmailReceipt r = new DBOrderEmailReceipt();
        DBCompany company = DBCompany.currentCompany();
        r.toEmail = email;
        r.fromEmail = (company != null) ? company.adminEmail : null;
        r.orderId = mOrder.id;
        r.orderMobileId = mOrder.mobileId;
        r.saveWithoutRelations();
    }

    @Override
    public void onPhoneButtonPressedWithPhone(String phone) {
        // Stores an SMS receipt record the same way, with no sender field.
        DBOrderSmsReceipt r = new DBOrderSmsReceipt();
        r.phoneNumber = phone;
        r.orderId = mOrder.id;
        r.orderMobileId = mOrder.mobileId;
        r.saveWithoutRelations();
    }

    @Override
    public void onOrderPrintButtonPressed() {
        final ReceiptSettings receiptSettings = new ReceiptSettings(
                ReceiptSettings.RenderMode.RECEIPT_PRINT,
                ReceiptSettings.ReceiptType.CUSTOMER_COPY
        );

        // Customer-copy print goes through the child fragment manager, while the kitchen print in
        // finalizeOrder uses getFragmentManager.
        OrderDetailsDialog.printReceiptForOrder(mOrder, receiptSettings, getChildFragmentManager());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of SelfOrderingTableNumberFragment.EventListener

    @Override
    public void onOrderReferenceEntered(String orderReference) {
        // The reference is ignored when the prompt is disabled. An empty one, as the timeout
        // passes, is replaced by the table-number page's current text when that page exists.
        if (isOrderReferenceEnabled()) {
            if (TextUtils.isEmpty(orderReference) && mSelfOrderingTableNumberFragment != null) {
                orderReference = mSelfOrderingTableNumberFragment.getOrderReference();
            }

            mOrder.setOrderReference(orderReference);
        }

        finalizeOrder();
    }

    @Override
    public EventListener getListener() {
        // Narrowing cast; the host must implement this fragment's EventListener.
        return (EventListener) super.getListener();
    }

    private final Callback mCustomersSearchCallback = new Callback() {
        @Override
        public void onSuccess(Object data) {
            // Repeats the lookup locally: non-deleted customers whose cell or other phone starts
            // with the searched number, e.g. 555 matching 5551234, ordered by parentCustomerId,
            // first row taken.
            DBCustomer customer = (DBCustomer) new Select().from(DBCustomer.class)
                    .where("isDeleted = 0")
                    .and("(cellPhone LIKE ? OR phone LIKE ?)", mLastSearchedPhoneNumber + "%", mLastSearchedPhoneNumber + "%")
                    .orderBy("parentCustomerId")
                    .executeSingle();

            if (customer != null) {
                // A match is replaced by getParentOrSelf's result before it is set on the order.
                customer = customer.getParentOrSelf();
                mOrder.setCustomer(customer);
            }

            // The phone number is stored on the order whether or not a customer matched, and
            // checkout moves on either way.
            DBOrder.OrderCustomerInfo customerInfo = new DBOrder.OrderCustomerInfo();
            customerInfo.cellPhone = mLastSearchedPhoneNumber;
            mOrder.setCustomerInfo(customerInfo);

            setState(STATE_PAYMENT_METHOD);

            mCustomerSearchSyncManager = null;
        }

        @Override
        public void onError(Exception e) {
            // On failure the loyalty page stays with an error toast; the tracker is cleared in
            // both outcomes.
            ICAlertDialog.toastError(R.string.error_cd_loyalty_customer_search);

            mCustomerSearchSyncManager = null;
        }
    };
}
