package com.velmeren.UI.Modules.Register.Payments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.FastCashFinancialFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Also serves as the listener for the fast-cash numpad, the tip form item, each pushed method page
 * and the payments list, so all user actions on this screen funnel back into this class.
 */
public class OrderPaymentsFragment extends FormFragment
        implements FastCashView.EventListener,
        FormItem.EventListener,
        PaymentMethodPageFragment.EventListener,
        OrderPaymentsListView.EventListener {
    /**
     * PROCESSING is assigned directly in pushSubpage while a method page is shown. setState
     * ignores every call while in PROCESSING, so code leaving a page writes mState itself before
     * refreshing.
     */
    protected enum State {
        DEFAULT,
        PROCESSING,
        BALANCE_COVERED
    }

    /**
     * Alpha given to the method grids and the payments list while a method page is pushed and they
     * are disabled.
     */
    public static final float DISABLED_ALPHA = 0.4f;

    /**
     * The order being paid; setIsRefund may also set its isReturn flag, and auto-apply progress is
     * saved on it.
     */
    private DBOrder mOrder;

    /**
     * When set, setOrder takes payments and charge total from this bill instead of the whole
     * order, and addPayment stamps its bill number on each new payment.
     */
    private DBOrder.BillInfo mBillInfo;

    /**
     * Newest payment first, because addPayment inserts at index 0. setPayments keeps the list it
     * is given as is, not a copy.
     */
    private List<DBPayment> mPayments = new ArrayList<>();
    /**
     * Always held as a non-negative amount rounded to cents; the sign of the charge is kept in
     * mIsRefund instead.
     */
    private double mBalanceToPay;
    /**
     * Recomputed by invalidateView as balance minus paid amount; addPayment raises it temporarily
     * by a payment's tip.
     */
    private double mRestToPay;
    /**
     * Queue of customer-preferred methods to apply in turn; created lazily and filled once, after
     * the first layout.
     */
    private List<PaymentMethod> mPaymentsForAutoApply;

    /**
     * The method page most recently pushed. It stays set after the page is popped so the callbacks
     * below can pass it to the parent listener.
     */
    private PaymentMethodPageFragment mPaymentMethodPageFragment;
    private State mState = State.DEFAULT;
    private boolean mIsRefund = false;

    protected TextViewFormItem mBalanceItem;

    protected FinancialFormItem mTipItem;

    protected TextView mSuggestedPaymentMethodsTextView;
    protected GridView mSuggestedPaymentMethodsGridView;
    protected TextView mCustomerPreferredPaymentMethodsTextView;
    protected GridView mCustomerPreferredPaymentMethodsGridView;
    protected TextView mSelectPaymentMethodTextView;
    protected GridView mPaymentMethodsGridView;

    protected OrderPaymentsListView mPaymentsListView;

    protected Button mPaymentCompleteButton;
    protected TextView mStatusTextView;
    protected MaterialGlyphView mCoveredBalanceGlyphView;

    protected View mSubpagesConainer;
    /**
     * The numpad at the bottom of the subpage stack; its value is the amount being paid now, and
     * returnToTopSubpage pops back to it.
     */
    protected FastCashFinancialFormItem.FastCashNumpadFragment mTopSubpageFragment;
    protected FrameLayout mSubpageNavigationConainer;
    private NavigationFragment mSubpageNavigationFragment;

    /**
     * Payments whose cancel or void is pending, reported to the payments list through
     * isPaymentInProcess. Entries are added by voidPayment and requestPaymentVoid and removed by
     * the cancel callbacks or cleared when a page cancels.
     */
    private CopyOnWriteArraySet<DBPayment> mCancelingPayments = new CopyOnWriteArraySet<>();

    /**
     * Lazily creates the auto-apply queue so callers never see null.
     */
    private List<PaymentMethod> getPaymentsForAutoApply() {
        if (mPaymentsForAutoApply == null) {
            mPaymentsForAutoApply = new ArrayList<>();
        }
        return mPaymentsForAutoApply;
    }

    /**
     * Events forwarded to the parent that hosts this fragment; the page-related ones carry the
     * method page that produced them.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onPaymentMethodPageShown(PaymentMethodPageFragment fragment, DBPayment payment);
        void onPaymentAdded(DBPayment payment);
        void onPaymentDeleted(DBPayment payment);
        void onTipsReceived(double tips);
        void onPaymentsPreparingComplete(List<DBPayment> payments, double totalChange);
        void onPaymentMethodPageCancelledPayment(PaymentMethodPageFragment fragment, DBPayment payment);
        void onPaymentMethodPageFinishedPayment(PaymentMethodPageFragment fragment, DBPayment payment);
        void onPaymentError(PaymentMethodPageFragment fragment, String errorMessage);
        void onPaymentRetry(PaymentMethodPageFragment fragment);
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * For a refund of a returned order, the web payments and any LevelUp payment to void are
     * appended to the list returned by order.getPayments() before it is stored. The balance is
     * then set, which also decides whether this is a refund.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;

        List<DBPayment> payments = order.getPayments();

        final DBOrder returnedOrder = order.getReturnedOrder();

        if (returnedOrder != null) {
            payments.addAll(returnedOrder.getWebPaymentsToVoidOnRefund());

            DBLevelUpPayment levelUpPayment = getLevelUpPaymentToVoidOnRefund(returnedOrder);
            if (levelUpPayment != null) {
                payments.add(levelUpPayment);
            }
        }

        // A bill set earlier replaces the order's payments, including those appended above.
        setPayments(mBillInfo != null ? mBillInfo.payments : payments);

        double chargeTotal = order.getChargeTotal();
        // A negative charge total here turns the screen into a refund inside setBalanceToPay.
        setBalanceToPay(mBillInfo != null ? mBillInfo.chargeTotal : chargeTotal);
    }

    /**
     * Builds a voided LevelUp payment from the transaction stored on the returned order, or
     * returns null when none is stored. The amount is total minus discount, for example 20.00
     * total and 5.00 discount gives 15.00.
     */
    private DBLevelUpPayment getLevelUpPaymentToVoidOnRefund(DBOrder order) {
        LevelUpPaymentProposeTask.LevelUpResponse levelUpResponse =
                order.getCustomAttributes().levelUpTransaction;
        if (levelUpResponse == null) {
            return null;
        }

        DBLevelUpPayment levelUpPayment = new DBLevelUpPayment();
        levelUpPayment.paymentAmount = levelUpResponse.getTotalAmount() - levelUpResponse.getDiscountAmount();
        levelUpPayment.paymentMethodId = PaymentMethod.Type.OutsidePayment.getId();
        levelUpPayment.creditCardProviderId = 30;
        levelUpPayment.externalTransactionData = levelUpResponse.toString();
        // Marked void up front, so getCancelablePayments leaves it out.
        levelUpPayment.setIsVoid(true);

        return levelUpPayment;
    }

    public void setBillInfo(DBOrder.BillInfo billInfo) {
        mBillInfo = billInfo;
    }

    public List<DBPayment> getPayments() {
        return mPayments;
    }

    /**
     * Keeps payments that have a method, are not void, and whose method says it can be cancelled
     * for this order.
     */
    public List<DBPayment> getCancelablePayments() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment listItem) {
                PaymentMethod paymentMethod = listItem.getPaymentMethod();
                if (paymentMethod == null) {
                    return false;
                }
                return !listItem.isVoid() && paymentMethod.isCancelable(getOrder());
            }
        });
    }

    private void setPayments(List<DBPayment> payments) {
        mPayments = payments;
    }

    public double getRestToPay() {
        return mRestToPay;
    }

    private void setRestToPay(double restToPay) {
        mRestToPay = restToPay;
    }

    private double getBalanceToPay() {
        return mBalanceToPay;
    }

    /**
     * The sign decides refund mode: -12.30 sets refund and stores 12.30, while 12.30 stores 12.30
     * as a sale unless the order is a LevelUp return. The view is refreshed with the new value
     * right away.
     */
    private void setBalanceToPay(double balanceToPay) {
        LogManager.log("Balance to pay: %s", Money.formatCurrency(balanceToPay));
        setIsRefund(balanceToPay < 0 || (getOrder() != null && getOrder().isLevelUpReturn()));
        mBalanceToPay = Money.roundToCents(Math.abs(balanceToPay));
        invalidateView();
    }

    @Override
    public boolean isRefund() {
        return mIsRefund;
    }

    /**
     * The order flag is OR-ed, so once the order is marked as a return it stays marked even if
     * refund mode is later cleared.
     */
    private void setIsRefund(boolean isRefund) {
        mIsRefund = isRefund;
        mOrder.isReturn |= mIsRefund;
    }

    /**
     * The list view asks this per row; a payment counts as in process only while its cancel or
     * void is pending.
     */
    @Override
    public boolean isPaymentInProcess(DBPayment payment) {
        return isPaymentCanceling(payment);
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    /**
     * Tablets get this class; other devices get the phone subclass.
     */
    public static OrderPaymentsFragment getInstance() {
        return ICDevice.isTablet()
                ? new OrderPaymentsFragment()
                : new PhoneOrderPaymentsFragment();
    }

    //<editor-fold desc="Fragment lifecycle">

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, builds the three method adapters from the current order, sets up the
        // numpad subpage and child navigation, and schedules the auto-select and auto-apply step
        // for after the first layout.
        View view = inflater.inflate(R.layout.fragment_order_payments, container, false);

        mSubpagesConainer = view.findViewById(R.id.subpagesContainer);
        mSubpageNavigationConainer = (FrameLayout)view.findViewById(R.id.navigation_container);
        mBalanceItem = (TextViewFormItem)view.findViewById(R.id.balanceItem);
        mTipItem = (FinancialFormItem)view.findViewById(R.id.tipItem);

        mSuggestedPaymentMethodsTextView = (TextView)view.findViewById(R.id.suggestedPaymentMethods);
        mSuggestedPaymentMethodsGridView = (GridView)view.findViewById(R.id.suggestedPaymentMethodsGridView);

        mCustomerPreferredPaymentMethodsTextView = (TextView)view.findViewById(R.id.customerPreferredPaymentMethods);
        mCustomerPreferredPaymentMethodsGridView = (GridView)view.findViewById(R.id.customerPreferredPaymentMethodsGridView);

        mSelectPaymentMethodTextView = (TextView)view.findViewById(R.id.selectPaymentMethod);
        mPaymentMethodsGridView = (GridView)view.findViewById(R.id.paymentMethodsGridView);

        mPaymentsListView = (OrderPaymentsListView)view.findViewById(R.id.paymentsListView);
        mPaymentCompleteButton = (Button)view.findViewById(R.id.paymentCompleteButton);

        mStatusTextView = (TextView)view.findViewById(R.id.statusTextView);
        mCoveredBalanceGlyphView = (MaterialGlyphView)view.findViewById(R.id.coveredBalanceGlyphView);

        // All three grids share one click listener, which reads the method from whichever grid was
        // clicked.
        mSuggestedPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter(PaymentMethod.getSuggestedMethods(getOrder())));
        mSuggestedPaymentMethodsGridView.setOnItemClickListener(mOnPaymentMethodItemClickListener);

        mCustomerPreferredPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter(PaymentMethod.getCustomerPreferredMethods(getOrder())));
        mCustomerPreferredPaymentMethodsGridView.setOnItemClickListener(mOnPaymentMethodItemClickListener);

        mPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter());
        mPaymentMethodsGridView.setOnItemClickListener(mOnPaymentMethodItemClickListener);

        mPaymentsListView.setListener(this);
        mPaymentsListView.setOrder(getOrder());
        mPaymentCompleteButton.setOnClickListener(mOnPaymentCompleteButtonClickListener);

        mBalanceItem.setTitleColor(getResources().getColor(R.color.register_expand_button_color));

        mTipItem.setFragmentManager(getChildFragmentManager());

        // The numpad clears on the first keypress, sends fast-cash picks to
        // onFastCashMoneyAmountSelected, and hides its enter button.
        mTopSubpageFragment = new FastCashFinancialFormItem.FastCashNumpadFragment();
        mTopSubpageFragment.setTitle(LocalizationManager.getString(R.string.tender_amount));
        mTopSubpageFragment.setShouldClearOnInput(true);
        mTopSubpageFragment.setFastCashListener(this);
        mTopSubpageFragment.setFastCashViewResource(R.layout.view_fast_cash_franpos);
        // Refund mode is copied to the numpad only here, when the view is created.
        mTopSubpageFragment.setIsRefund(isRefund());
        mTopSubpageFragment.setShowEnterButton(false);


        // The numpad is the root of the child stack; method pages are pushed above it and popped
        // back to it.
        mSubpageNavigationFragment = new PaymentMethodSubpageNavigationFragment();
        mSubpageNavigationFragment.setResource(R.layout.navbar_left_title);
        mSubpageNavigationFragment.pushFragmentAnimated(mTopSubpageFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, mSubpageNavigationFragment)
                .commit();

        // after the first layout, auto-select or auto-apply payment methods
        if (view.getViewTreeObserver().isAlive()) {
            // Runs once, after the first layout, when the adapters have their counts.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    View currentView = getView();
                    if (currentView != null && currentView.getViewTreeObserver().isAlive()) {
                        // Removed first so later layout passes do not repeat the auto-selection.
                        currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    final ListAdapter preferredPaymentMethodsAdapter = mCustomerPreferredPaymentMethodsGridView.getAdapter();
                    final ListAdapter paymentMethodsAdapter = mPaymentMethodsGridView.getAdapter();

                    final int preferredMethodsCount = preferredPaymentMethodsAdapter.getCount();
                    final int registerMethodsCount = paymentMethodsAdapter.getCount();

                    // With exactly one register method and no preferred ones, that method is
                    // selected as if clicked, but only if it has a page class, and auto-apply is
                    // skipped.
                    if (registerMethodsCount == 1 && preferredMethodsCount == 0) {
                        // only one register payment method is available - select it
                        PaymentMethod paymentMethod = (PaymentMethod)paymentMethodsAdapter.getItem(0);
                        if (paymentMethod.getFragmentClass() != null) {
                            onPaymentMethodSelected(paymentMethod);
                        }
                        return;
                    }

                    DBCompany company = DBCompany.currentCompany();
                    DBOrder order = getOrder();
                    if (company == null || order == null) {
                        return;
                    }

                    // An order whose automatic payments are done, or that opts out, gets no
                    // auto-apply.
                    if (!order.shouldProcessAutomaticPayments()) {
                        return;
                    }

                    // Preferred methods are queued in grid order and applied one after another.
                    // Otherwise the order is marked processed, which also turns on the partial and
                    // offline alerts in addPayment.
                    if (company.isAutoApplyCustomerPreferredPaymentTypesEnabled() && preferredMethodsCount != 0) {
                        for (int i = 0; i < preferredMethodsCount; i++) {
                            getPaymentsForAutoApply().add((PaymentMethod)preferredPaymentMethodsAdapter.getItem(i));
                        }

                        autoApplyPaymentMethods();
                    } else {
                        order.setAutomaticPaymentsProcessed(true);
                        order.saveWithoutRelations();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Returns the first queued method that has no payment with the same method object yet, or
     * null. For example, with queue [A, B] and a payment of A, it returns B.
     */
    private PaymentMethod getNextPaymentMethodToAutoApply() {
        List<DBPayment> payments = getPayments();
        for (final PaymentMethod paymentMethod : getPaymentsForAutoApply()) {
            DBPayment currentPayment = ListHelper.firstOrDefault(
                    payments,
                    new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                        @Override
                        public Boolean getItem(DBPayment listItem) {
                            return listItem.getPaymentMethod() == paymentMethod;
                        }
                    });
            if (currentPayment == null) {
                return paymentMethod;
            }
        }
        return null;
    }

    /**
     * Called at start and again after each addPayment that does not complete, so the queue
     * advances one method per payment. When every queued method has a payment, the order is marked
     * processed and saved, which stops the run.
     */
    private void autoApplyPaymentMethods() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (order.isAutomaticPaymentsProcessed()) {
            return;
        }

        PaymentMethod nextPaymentMethod = getNextPaymentMethodToAutoApply();
        if (nextPaymentMethod != null) {
            // The queue was filled in preferred-grid order, so its index serves as the grid
            // position to check.
            int position = getPaymentsForAutoApply().indexOf(nextPaymentMethod);
            mCustomerPreferredPaymentMethodsGridView.setItemChecked(position, true);
            onPaymentMethodSelected(nextPaymentMethod);
        } else {
            order.setAutomaticPaymentsProcessed(true);
            order.saveWithoutRelations();
        }
    }
    
    /**
     * Refreshes on every start so the balance and lists match the order after any change while the
     * fragment was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        invalidateView();
    }
    //</editor-fold>

    public double getPayingNowAmount() {
        if (mTopSubpageFragment == null) {
            return 0;
        }
        return mTopSubpageFragment.getValue().doubleValue();
    }

    /**
     * An empty tip field counts as 0.
     */
    public double getTipAmount() {
        Double value = mTipItem.getValue();
        if (value == null) {
            return 0;
        }
        return value;
    }

    /**
     * Adds a payment and adjusts the balance, customer credit and displays. It completes the whole
     * payment step at once when the conditions below allow, or else continues auto-apply. Throws
     * for a negative amount, or a zero amount unless it is LevelUp; the payment is not added in
     * that case.
     */
    public void addPayment(DBPayment payment, boolean allowCompletion) throws Exception {
        if (mBillInfo != null) {
            payment.splitBillNumber = mBillInfo.billNumber;
        }

        if (payment.paymentAmount < 0 || (payment.paymentAmount == 0 && !payment.isLevelUp())) {
            throw new Exception(LocalizationManager.getString(R.string.payment_amount_cannot_be_negative));
        }

        final DBOrder order = getOrder();
        final DBCustomer customer = order.getCustomer();

        // This is the live list from getPayments, so the insert below changes mPayments itself.
        List<DBPayment> paymentsCopy = getPayments();

        // A tip raises both the balance and the rest, so it is paid on top of the order. For
        // example, rest 10.00 and tip 2.00 gives rest 12.00, which a 12.00 payment covers.
        double paymentTipAmount = payment.getTipAmount();
        if (paymentTipAmount > 0) {
            setBalanceToPay(Money.roundToCents(getBalanceToPay() + paymentTipAmount));
            setRestToPay(Money.roundToCents(getRestToPay() + paymentTipAmount));
        }

        // Read before the listener runs, so a change to the charge total caused by this payment
        // can be measured below.
        double currentOrderTotal = order.getChargeTotal();

        paymentsCopy.add(0, payment);

        if (getListener() != null) {
            getListener().onPaymentAdded(payment);
        }

        PaymentMethod paymentMethod = payment.getPaymentMethod();
        if (paymentMethod != null &&
                paymentMethod.affectsOrderTotal(payment)) {
            // If the method lowered the order total, the balance drops by the same amount; for
            // example 50.00 falling to 45.00 reduces the balance by 5.00.
            double delta = Money.subtract(currentOrderTotal, order.getChargeTotal());
            if (delta > 0) {
                setBalanceToPay(Money.subtract(getBalanceToPay(), delta));
            }
        }

        if (customer != null && payment.paymentMethodId == PaymentMethod.Type.StoreCredit.getId()) {
            // Store credit is taken off the customer's balance for a sale and added back for a
            // refund.
            customer.balance = Money.roundToCents(customer.balance - payment.paymentAmount * (isRefund() ? -1 : 1));
        }

        // All amounts are compared as absolute values in cents, so refunds use the same tests as
        // sales.
        double paymentAmount = Money.roundToCents(Math.abs(payment.paymentAmount));
        double overpaymentAmount = Money.roundToCents(Math.abs(payment.overPaymentAmount));
        double changeAmount = Money.roundToCents(Math.abs(payment.getChange()));
        paymentTipAmount = Money.roundToCents(Math.abs(paymentTipAmount));
        currentOrderTotal = Money.roundToCents(Math.abs(order.getChargeTotal()));
        double requestedAmount = Money.roundToCents(Math.abs(payment.requestedAmount));
        double paidAmount = Money.add(paymentAmount, overpaymentAmount);
        // With change, the comparison amount is the full tender. For example, total 18.00, cash
        // 20.00 is stored as 18.00 with 2.00 change; paid 18.00 plus tip 0 plus change 2.00 gives
        // 20.00, which covers 18.00.
        if (changeAmount > 0) {
            paymentAmount = Money.roundToCents(paidAmount + paymentTipAmount + changeAmount);
        }

        // Compared against the whole order's charge total, not the rest, so one payment must cover
        // the order by itself.
        boolean balanceCovered = paymentAmount >= (currentOrderTotal + paymentTipAmount);
        // Set when the method charged less than was requested.
        boolean isPartialPayment = requestedAmount > paymentAmount;
        boolean isSale = !isRefund();
        boolean isOffline = payment.isOffline;
        // True when the payment has no method or its method reports extra setup needed for the
        // order; it only matters for custom methods below.
        boolean setupCompleted = (paymentMethod == null
                || paymentMethod.isAdditionalSetupNeeded(order));

        boolean hasCustomMethod = payment.customPaymentMethodId != null;

        final DBCompany company = DBCompany.currentCompany();

        // A raincheck custom method counts as a sale even in refund mode.
        if (hasCustomMethod &&
                company != null && company.isRaincheckEnabled
                && payment.customPaymentMethodId.equals(company.raincheckCustomPaymentMethodId)) {
            isSale = true;
        }

        // Both checks include the new payment, so the list is never empty here.
        boolean hasOnlyLevelUpPayments = !ListHelper.contains(paymentsCopy,
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment listItem) {
                        return !listItem.isLevelUp();
                    }
                });

        boolean hasOnlyCashPayments = !ListHelper.contains(paymentsCopy,
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment listItem) {
                        return listItem.getPaymentType() != PaymentMethod.Type.Cash;
                    }
                });

        // Completes automatically only for an online, covering sale that is either one full,
        // non-partial payment in a list that is not all cash, or made only of LevelUp payments.
        // For example, one card payment of the full total completes, while one cash payment leaves
        // the complete button for the user.
        allowCompletion &= (balanceCovered && isSale) &&
                ((!isPartialPayment && paymentsCopy.size() == 1 && !hasOnlyCashPayments)
                    || hasOnlyLevelUpPayments) &&
                !isOffline;

        if (hasCustomMethod) {
            allowCompletion &= setupCompleted;
        }

        if (allowCompletion) {
            completePayments();
        }

        invalidateView();

        // A payment that did not complete lets auto-apply move on to the next queued method.
        if (!allowCompletion) {
            autoApplyPaymentMethods();
        }

        // Alerts are held back while auto-apply is still running.
        boolean isUserInteractionEnabled = order.isAutomaticPaymentsProcessed();

        if (isPartialPayment && isUserInteractionEnabled) {
            showAlertWithSound(LocalizationManager.getString(R.string.partial_payment_warning, Money.formatCurrency(getRestToPay())));
        }

        if (isOffline && isUserInteractionEnabled) {
            showAlertWithSound(LocalizationManager.getString(R.string.offline_payment_warning));
        }

        CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(order, true);
    }

    /**
     * Plays the error sound with each warning dialog.
     */
    private void showAlertWithSound(String message) {
        AudioManager.scanError();
        ICAlertDialog.warning(message);
    }

    /**
     * A terminal-based payment asks for confirmation and then goes through a method page in
     * requestPaymentVoid. Any other payment restores store credit, is flagged with its group as
     * cancelling, and is cancelled. On success every payment in the group is deleted; on failure
     * the error is shown and the rows are refreshed.
     */
    public void voidPayment(final DBPayment payment) {
        PaymentMethod.Type paymentType = payment.getPaymentType();
        if (paymentType == null) { return; }

        if (payment.isTerminalBased()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.payment_cc_void_transaction)
                    .setMessage(R.string.payment_cc_void_confirmation)
                    .setPositiveButton(R.string.payment_cc_void, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface di, int i) {
                            requestPaymentVoid(payment);
                        }
                    })
                    .setNegativeButton(R.string.app_general_cancel, null)
                    .show();

            return;
        }

        DBCustomer customer = getOrder().getCustomer();
        if (customer != null && paymentType == PaymentMethod.Type.StoreCredit) {
            // Undoes the store-credit change made in addPayment.
            customer.balance = Money.roundToCents(customer.balance + payment.paymentAmount * (isRefund() ? -1 : 1));
        }

        final List<DBPayment> paymentsGroup = payment.getPaymentsGroup();
        Callback onCancelCallback = new Callback() {

            @Override
            public void onSuccess(Object result) {
                mCancelingPayments.removeAll(paymentsGroup);
                for (DBPayment paymentToDelete : paymentsGroup) {
                    deletePayment(paymentToDelete);
                }
            }

            @Override
            public void onError(Exception exception) {
                mCancelingPayments.removeAll(paymentsGroup);
                String errorMessage = exception.getMessage();
                ICAlertDialog.toastError(errorMessage);
                invalidateView();
            }
        };

        // Flagged before cancel is called, so a callback that runs at once still finds the entries
        // to remove.
        mCancelingPayments.addAll(paymentsGroup);
        payment.cancel(onCancelCallback);
        invalidateView();
    }

    /**
     * Undoes addPayment's balance changes: the tip comes off the balance, and if removing the
     * payment raises the order total, for example by dropping a discount, the increase is added
     * back. The rest is not touched here because invalidateView recomputes it.
     */
    public void deletePayment(DBPayment payment) {
        DBOrder order = getOrder();

        if (order == null) { return; }

        double initialOrderTotal = order.getChargeTotal();
        double paymentTipAmount = payment.getTipAmount();
        if (paymentTipAmount > 0) {
            setBalanceToPay(Money.roundToCents(getBalanceToPay() - paymentTipAmount));
        }

        order.removePayment(payment);

        double difference = Money.subtract(order.getChargeTotal(), initialOrderTotal);
        if (difference > 0) {
            setBalanceToPay(Money.add(getBalanceToPay(), difference));
        }

        // Removed from this fragment's list as well as from the order.
        getPayments().remove(payment);

        if (getListener() != null) {
            getListener().onPaymentDeleted(payment);
        }

        invalidateView();
    }

    /**
     * Does nothing until the view, order and payments exist. It recomputes the rest, pushes it to
     * the numpad, balance row, customer display and CFD, rebuilds the grids and picks the state.
     */
    public void invalidateView() {
        DBOrder order = getOrder();
        List<DBPayment> payments = getPayments();

        if (getView() == null || order == null || payments == null) { return; }

        // For example, balance 30.00 with payments of 10.00 and 5.00 gives a rest of 15.00.
        setRestToPay(Money.roundToCents(getBalanceToPay() - getPaidAmount()));

        Double restToPay = getRestToPay();
        // Shown negative in refund mode, for example a rest of 15.00 appears as -15.00.
        double displayPrice = getRestToPay() * (isRefund() ? -1 : 1);
        String formattedPrice = Money.formatCurrency(displayPrice);
        mBalanceItem.setValue(formattedPrice);

        mTopSubpageFragment.setValue(restToPay);
        // The tip field is reset to 0 on every refresh.
        mTipItem.setValue(0d);

        mTopSubpageFragment.setFastCashValue(displayPrice);

        justifyPaymentListHeight();
        mPaymentsListView.invalidateViews();
        // The one-pixel scroll down and back nets to no movement.
        mPaymentsListView.scrollBy(0, 1);
        mPaymentsListView.scrollBy(0, -1);

        // Adapters are rebuilt each time because the method lists are derived from the current
        // order.
        mSuggestedPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter(PaymentMethod.getSuggestedMethods(getOrder())));
        mCustomerPreferredPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter(PaymentMethod.getCustomerPreferredMethods(getOrder())));
        mPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter());

        // Only an exact zero after rounding to cents counts as covered.
        if (getRestToPay() == 0) {
            setState(State.BALANCE_COVERED);
        } else {
            setState(State.DEFAULT);
        }

        if (DeviceManager.getCfdManager() != null) {
            DeviceManager.getCfdManager().displayBalance(getPaidAmount(), displayPrice);
        }

        // Tips already attached to payments, sent with the rest plus estimated service fee to the
        // customer display.
        double paymentsTipAmount = ListHelper.sumDouble(payments, new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment payment) {
                return payment.getTipAmount();
            }
        });

        double displayPriceWithFees = Money.add(
                displayPrice,
                order.getEstimatedServiceFee());

        CustomerDisplayServer.getInstance().setDiscountedPaymentMethods(PaymentMethod.getDiscountedPaymentMethods(order), displayPrice);
        CustomerDisplayServer.getInstance().updatePaymentState(paymentsTipAmount, displayPriceWithFees);
    }

    /**
     * After the next layout, caps the payments list at a third of the fragment's height; for
     * example 900 px gives 300 px.
     */
    private void justifyPaymentListHeight() {
        final View currentView = getView();
        if (currentView == null) {
            return;
        }

        final ViewTreeObserver viewTreeObserver = currentView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    if (getView() == null) { return; }

                    ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                    }

                    int paymentsListMaxHeight = currentView.getMeasuredHeight() / 3;
                    mPaymentsListView.setMaxHeight(paymentsListMaxHeight);
                    mPaymentsListView.invalidateViews();
                }
            });
        }
    }

    /**
     * Nothing changes while a page is pushed. Everything starts hidden: DEFAULT shows the grids
     * and numpad, BALANCE_COVERED shows only the complete button, and any other state leaves all
     * hidden. Every accepted change ends back on the numpad.
     */
    protected void setState(State newState) {
        if (mState == OrderPaymentsFragment.State.PROCESSING) { return; }

        mState = newState;
        LogManager.log("Setting state: %s", newState.name());
        int suggestionsVisibility = View.GONE;
        int paymentMethodsVisibility = View.GONE, completeButtonVisibility = View.GONE;
        boolean showTips = false;
        switch (newState) {
            case DEFAULT:
                suggestionsVisibility = View.VISIBLE;
                paymentMethodsVisibility = View.VISIBLE;

                DBCompany company = DBCompany.currentCompany();
                // Tips show only for a sale when the company has both tips and check printing
                // enabled.
                showTips = !isRefund() &&
                        (company != null && company.tipsEnabled && company.isCheckPrintEnabled());
                break;

            case BALANCE_COVERED:
                completeButtonVisibility = View.VISIBLE;
                break;

            default:
                break;
        }

        // An empty grid stays hidden together with its heading whatever the state.
        if (mSuggestedPaymentMethodsGridView.getAdapter().getCount() == 0) {
            suggestionsVisibility = View.GONE;
        }

        int customerPreferredPaymentMethodVisibility = paymentMethodsVisibility;
        if (mCustomerPreferredPaymentMethodsGridView.getAdapter().getCount() == 0) {
            customerPreferredPaymentMethodVisibility = View.GONE;
        }

        mSuggestedPaymentMethodsTextView.setVisibility(suggestionsVisibility);
        mSuggestedPaymentMethodsGridView.setVisibility(suggestionsVisibility);

        mCustomerPreferredPaymentMethodsTextView.setVisibility(customerPreferredPaymentMethodVisibility);
        mCustomerPreferredPaymentMethodsGridView.setVisibility(customerPreferredPaymentMethodVisibility);

        mSelectPaymentMethodTextView.setVisibility(paymentMethodsVisibility);
        mPaymentMethodsGridView.setVisibility(paymentMethodsVisibility);
        mPaymentCompleteButton.setVisibility(completeButtonVisibility);
        // The numpad container follows the method grids, so it disappears once the balance is
        // covered.
        mSubpageNavigationConainer.setVisibility(paymentMethodsVisibility);

        mTipItem.setVisibility(showTips ? View.VISIBLE : View.GONE);

        invalidateBalanceCoveredView();
        returnToTopSubpage();
    }

    /**
     * The covered-balance banner warns that the customer was not charged yet when the order has
     * offline payments, and confirms completion otherwise.
     */
    private void invalidateBalanceCoveredView() {
        DBOrder order = getOrder();
        boolean completedOffline = order != null && order.hasOfflinePayments();

        int statusMessageResId = completedOffline ?
                R.string.customer_was_not_charged_yet : R.string.transaction_completed;
        mStatusTextView.setText(LocalizationManager.getString(statusMessageResId));

        int glyphResId = completedOffline ?
                R.string.ic_warning : R.string.ic_check_circle;
        mCoveredBalanceGlyphView.setText(glyphResId);

        int glyphTextColor = completedOffline ?
                ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_warning_color) :
                ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_default_ok_color);
        mStatusTextView.setTextColor(glyphTextColor);
        mCoveredBalanceGlyphView.setTextColor(glyphTextColor);
    }

    /**
     * Sums each amount rounded to cents and returns the absolute total, so refund payments yield a
     * positive amount like the balance.
     */
    private double getPaidAmount() {
        double paidAmount = 0;
        for (DBPayment payment : getPayments()) {
            paidAmount += Money.roundToCents(payment.paymentAmount);
        }
        return Math.abs(Money.roundToCents(paidAmount));
    }

    /**
     * Adapter for one method grid; item ids come from the method type so the ids stay stable
     * across rebuilds.
     */
    private class PaymentMethodsAdapter extends BaseAdapter {

        private List<PaymentMethod> mPaymentMethods;

        /**
         * Without a list, shows the methods the register offers for the current order.
         */
        public PaymentMethodsAdapter() {
            this(PaymentMethod.getMethodsAvailableForRegister(getOrder()));
        }

        public PaymentMethodsAdapter(List<PaymentMethod> paymentMethods) {
            mPaymentMethods = paymentMethods;
        }

        @Override
        public int getCount() {
            return mPaymentMethods.size();
        }

        @Override
        public PaymentMethod getItem(int position) {
            return mPaymentMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).type.getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused with their cached ViewHolder.
            if(convertView == null) {
                convertView = inflateViews(parent);

            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();

            PaymentMethod paymentMethod = getItem(position);

            // An image wins over an icon; a method with neither shows text only.
            boolean hasImage = paymentMethod.imageResourceId != null;
            boolean hasIcon = paymentMethod.iconResourceId != null && !hasImage;

            viewHolder.iconView.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
            viewHolder.imageView.setVisibility(hasImage ? View.VISIBLE : View.GONE);

            if (hasIcon) {
                viewHolder.iconView.setIcon(paymentMethod.iconResourceId, paymentMethod.getIconFontName());
            }

            if (hasImage) {
                viewHolder.imageView.setImageResource(paymentMethod.imageResourceId);
            }

            String description = paymentMethod.getDescription();
            viewHolder.textView.setText(AppearanceManager.stringAdaptedForClumsyAndroidRendering(description));

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.iconView = (MaterialGlyphView)convertView.findViewById(R.id.iconView);
            viewHolder.textView = (TextView)convertView.findViewById(R.id.textView);
            viewHolder.backgroundView = (ViewGroup)convertView.findViewById(R.id.backgroundView);
            viewHolder.imageView = (ImageView)convertView.findViewById(R.id.imageView);

            convertView.setTag(viewHolder);

            return convertView;
        }

        protected class ViewHolder {
            public MaterialGlyphView iconView;
            public TextView textView;
            public ViewGroup backgroundView;
            public ImageView imageView;
        }
    }

    /**
     * Validates and turns a selection into a payment. Methods needing extra setup open their page
     * with the amount capped to the method's maximum; others are added at once with completion
     * allowed.
     */
    public void onPaymentMethodSelected(PaymentMethod paymentMethod, double paymentAmount, double tipAmount, boolean isRefund) {
        paymentAmount = Money.roundToCents(paymentAmount);
        tipAmount = Money.roundToCents(tipAmount);

        LogManager.log(
                "Payment method selected: %s, payment amount: %s, tip amount: %s, refund: %s",
                paymentMethod.getDisplayName(),
                Money.formatCurrency(paymentAmount),
                Money.formatCurrency(tipAmount),
                String.valueOf(isRefund));

        // A tip is accepted only on credit card payments.
        if (tipAmount > 0 && paymentMethod.type != PaymentMethod.Type.CreditCard) {
            ICAlertDialog.toastError(R.string.tip_can_only_be_applied_to_cc_payments);
            return;
        }

        DBOrder order = getOrder();

        // The cap applies only to the amount handed to a method page.
        double payingNowAmount = Math.min(
                paymentAmount,
                paymentMethod.maxPaymentAmountForOrder(order));

        double restToPay = getRestToPay();

        // Cash is the only method allowed to overpay and give change.
        boolean iupCashEnabled = paymentMethod.type == PaymentMethod.Type.Cash;

        DBPayment.PaymentStatus paymentStatus = isRefund()
                ? DBPayment.PaymentStatus.REFUNDED
                : DBPayment.PaymentStatus.PAID;
        double serviceFee = order.calculateServiceFee(paymentMethod, paymentAmount);
        // For example, 20.00 plus a 0.60 fee plus a 3.00 tip charges 23.60.
        double chargedAmount = paymentAmount + serviceFee + tipAmount;
        DBPayment payment = PaymentMethodPageFragment.preparePayment(
                null,
                paymentMethod,
                paymentStatus,
                chargedAmount,
                tipAmount,
                paymentAmount,
                serviceFee);

        if (payment.paymentAmount <= 0) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.payment_amount_cannot_be_negative));
            invalidateView();
            return;
        }

        // A method that applies as a discount must be the first payment.
        if (paymentMethod.shouldApplyAsDiscount(payment) && !getPayments().isEmpty()) {
            ICAlertDialog.toastError(R.string.reward_should_be_first);
            invalidateView();
            return;
        }

        // Overpaying is rejected for non-cash methods and for refunds. Cash in a sale is clamped
        // to the rest with the excess as change; for example rest 17.50 and cash 20.00 gives 17.50
        // with 2.50 change.
        if (payment.paymentAmount > restToPay) {
            if (!iupCashEnabled || isRefund) {
                ICAlertDialog.toastError(LocalizationManager.getString(R.string.payment_amount_cannot_be_more_that_owed));
                invalidateView();
                return;
            }

            double overpaidAmount = payment.paymentAmount - restToPay;
            payment.paymentAmount = restToPay;
            payment.setChange(Money.roundToCents(overpaidAmount));
        }

        // Selections are cleared before adding, since no page will stay open for this method.
        if (!paymentMethod.isAdditionalSetupNeeded(order)) {
            mPaymentMethodsGridView.clearChoices();
            mCustomerPreferredPaymentMethodsGridView.clearChoices();
            mSuggestedPaymentMethodsGridView.clearChoices();
            try {
                addPayment(payment, true);
            } catch (Exception ex) {
                LogManager.log(ex);
                ICAlertDialog.toastError(
                        !TextUtils.isEmpty(ex.getLocalizedMessage())
                                ? ex.getLocalizedMessage()
                                : "Unknown error has occurred");
            }
        } else {

            // In a refund of a returned order, a method that can return by id gets the returned
            // order's first payment as the original to refund against.
            DBPayment originalPayment = null;
            if (isRefund && getOrder() != null && getOrder().getReturnedOrder() != null) {
                DBOrder returnedOrder = getOrder().getReturnedOrder();
                if (returnedOrder.isReturnableById(paymentMethod)) {
                    originalPayment = returnedOrder.getPayments().get(0);
                }
            }

            showPaymentMethodPage(paymentMethod, payingNowAmount, tipAmount, isRefund, originalPayment, restToPay);
        }
    }

    /**
     * Creates the method's page through its class's no-argument constructor, configures it and
     * pushes it above the numpad. If it cannot be created, an error toast is shown and nothing is
     * pushed.
     */
    private void showPaymentMethodPage(
            PaymentMethod paymentMethod,
            double payingNowAmount,
            double tipAmount,
            boolean isRefund,
            DBPayment originalPayment,
            double restToPay) {
        PaymentMethodPageFragment paymentMethodPageFragment;

        try {
            paymentMethodPageFragment = (PaymentMethodPageFragment) paymentMethod.getFragmentClass().newInstance();
        } catch (IllegalAccessException | java.lang.InstantiationException ex) {
            ICAlertDialog.toastError("Failed to create payment method subpage");
            return;
        }

        paymentMethodPageFragment.setOrder(getOrder());
        paymentMethodPageFragment.setOriginalPayment(originalPayment);
        paymentMethodPageFragment.setPaymentMethod(paymentMethod);
        paymentMethodPageFragment.setRequestedPaymentAmount(payingNowAmount);
        paymentMethodPageFragment.setRestToPay(restToPay);
        paymentMethodPageFragment.setTipAmount(tipAmount);
        paymentMethodPageFragment.setIsRefund(isRefund);
        paymentMethodPageFragment.setListener(this);
        paymentMethodPageFragment.setBillInfo(mBillInfo);
        paymentMethodPageFragment.updateNavigationBarTitle();

        pushSubpage(paymentMethodPageFragment);
        setCurrentPaymentMethodPageFragment(paymentMethodPageFragment);
        notifyListenerPaymentMethodPageShown(paymentMethodPageFragment, originalPayment);
    }

    /**
     * Stamps the creation time, then adds the payment. When setup is done, the page is popped
     * first and completion is allowed; otherwise the page stays pushed and the payment is added
     * without completing.
     */
    @Override
    public void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean isAdditionalSetupDone) {
        if (payment == null) { return; }

        payment.createdOn = DateUtil.sqlNow();

        if (isAdditionalSetupDone) {
            // Set directly because setState ignores changes while PROCESSING.
            mState = State.DEFAULT;
            returnToTopSubpage();

            if (getListener() != null) {
                getListener().onPaymentMethodPageFinishedPayment(getCurrentPaymentMethodFragment(), payment);
            }
        }

        try {
            addPayment(payment, isAdditionalSetupDone);
        } catch (Exception ex) {
            ICAlertDialog.error(ex.getLocalizedMessage());
        }
    }

    /**
     * Pops back to the numpad and completes only for a sale whose rest is exactly zero.
     */
    @Override
    public void onPaymentMethodPageCompletedPayments() {
        mState = State.DEFAULT;
        returnToTopSubpage();

        if (getRestToPay() == 0 && !isRefund()) {
            completePayments();
        }
    }

    /**
     * Clears every pending-cancel flag, deletes the cancelled payment's whole group, pops back and
     * tells the parent. It then marks automatic payments processed, which ends any auto-apply run.
     */
    @Override
    public void onPaymentMethodPageCancelledPayment(DBPayment payment) {
        mState = State.DEFAULT;

        mCancelingPayments.clear();
        if (payment != null) {
            List<DBPayment> paymentsGroup = payment.getPaymentsGroup();
            for (final DBPayment listObject : paymentsGroup) {
                deletePayment(listObject);
            }
        }

        returnToTopSubpage();

        if (getListener() != null) {
            getListener().onPaymentMethodPageCancelledPayment(getCurrentPaymentMethodFragment(), payment);
        }

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        order.setAutomaticPaymentsProcessed(true);
        order.saveWithoutRelations();

        // The refresh is posted to the main thread's queue, so it runs after this callback
        // returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invalidateView();
            }
        });
    }

    /**
     * After a page error, automatic payments are marked processed so auto-apply does not move on
     * to the next method.
     */
    @Override
    public void onPaymentMethodPagePaymentError(String errorMessage) {
        if (getListener() != null) {
            getListener().onPaymentError(getCurrentPaymentMethodFragment(), errorMessage);
        }

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        order.setAutomaticPaymentsProcessed(true);
        order.saveWithoutRelations();
    }

    @Override
    public void onPaymentMethodPagePaymentRetry() {
        if (getListener() != null) {
            getListener().onPaymentRetry(getCurrentPaymentMethodFragment());
        }
    }

    @Override
    public void onTipsReceived(double tipAmount) {
        if (getListener() != null) {
            getListener().onTipsReceived(tipAmount);
        }
    }

    /**
     * Leaves mState unchanged; callers that need DEFAULT set it themselves. Re-enables the grids
     * and clears their selections.
     */
    protected void returnToTopSubpage() {
        LogManager.log("Returning to top payment subpage.");
        mSubpagesConainer.setBackgroundColor(ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_background_color));
        mSubpageNavigationFragment.popToFragmentAnimated(mTopSubpageFragment, false);
        mSubpageNavigationFragment.setNavigationBarHiddenAnimated(true, false);

        mPaymentMethodsGridView.clearChoices();
        mCustomerPreferredPaymentMethodsGridView.clearChoices();
        mSuggestedPaymentMethodsGridView.clearChoices();
        enablePaymentsChange(true);
        mTopSubpageFragment.setShouldClearOnInput(true);
    }

    /**
     * Enters PROCESSING, which locks setState, and disables the grids and payments list until
     * returnToTopSubpage.
     */
    protected void pushSubpage(PaymentMethodPageFragment fragment) {
        mState = State.PROCESSING;
        mSubpagesConainer.setBackgroundColor(getSubpageBackgroundColor());
        mSuggestedPaymentMethodsGridView.invalidateViews();
        mCustomerPreferredPaymentMethodsGridView.invalidateViews();
        mPaymentMethodsGridView.invalidateViews();
        mSubpageNavigationFragment.setNavigationBarHiddenAnimated(false, false);
        mSubpageNavigationFragment.pushFragmentAnimated(fragment, false);
        enablePaymentsChange(false);
    }

    /**
     * More than one fragment means a method page sits above the numpad.
     */
    boolean hasSubpagePushed() {
        return mSubpageNavigationFragment != null && mSubpageNavigationFragment.getFragments().size() > 1;
    }

    /**
     * Ignores the color passed in and always uses the subpage background color.
     */
    public static class PaymentMethodSubpageNavigationFragment extends NavigationFragment {
        @Override
        public void setNavigationBarBackgroundColor(int color) {
            super.setNavigationBarBackgroundColor(getSubpageBackgroundColor());
        }
    }

    private static int getSubpageBackgroundColor() {
        return ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_colored_background_light_color);
    }

    private void enablePaymentsChange(boolean value) {
        enablePaymentsChangeForGridView(value, mSuggestedPaymentMethodsGridView);
        enablePaymentsChangeForGridView(value, mCustomerPreferredPaymentMethodsGridView);
        enablePaymentsChangeForGridView(value, mPaymentMethodsGridView);
        enablePaymentsChangeForGridView(value, mPaymentsListView);
    }

    private void enablePaymentsChangeForGridView(boolean value, AbsListView gridView) {
        gridView.setEnabled(value);
        gridView.setAlpha(value ? 1f : DISABLED_ALPHA);
        gridView.invalidateViews();
    }

    /**
     * Shared by all three method grids; the method is read from the adapter of the grid that was
     * clicked.
     */
    private AdapterView.OnItemClickListener mOnPaymentMethodItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            PaymentMethod paymentMethod = (PaymentMethod)adapterView.getAdapter().getItem(position);
            onPaymentMethodSelected(paymentMethod);
        }
    };

    /**
     * Returns silently when the form items fail validation; otherwise pays the numpad amount with
     * the entered tip.
     */
    private void onPaymentMethodSelected(PaymentMethod paymentMethod) {
        mTipItem.clearFocus();

        if (!validateItemValues()) {
            return;
        }

        onPaymentMethodSelected(paymentMethod, getPayingNowAmount(), getTipAmount(), isRefund());
    }

    private View.OnClickListener mOnPaymentCompleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            completePayments();
        }
    };

    private void setCurrentPaymentMethodPageFragment(PaymentMethodPageFragment paymentMethodPageFragment) {
        mPaymentMethodPageFragment = paymentMethodPageFragment;
    }

    public PaymentMethodPageFragment getCurrentPaymentMethodFragment() {
        return mPaymentMethodPageFragment;
    }

    /**
     * Marks automatic payments processed and hands the live payment list and total change to the
     * parent.
     */
    private void completePayments() {
        DBOrder order = getOrder();

        if (order != null) {
            order.setAutomaticPaymentsProcessed(true);
            order.saveWithoutRelations();
        }

        notifyListenerPaymentPreparingComplete(getPayments(), getTotalChange());
    }

    /**
     * Sums change across payments in cents; for example 2.50 and 1.25 give 3.75.
     */
    private double getTotalChange() {
        double totalChange = 0;
        for (DBPayment payment : getPayments()) {
            totalChange = Money.roundToCents(totalChange + payment.getChange());
        }
        return Money.roundToCents(totalChange);
    }

    /**
     * Negative payments cannot be voided here. Others are marked void and flagged as cancelling,
     * then the method page opens as a refund of that payment with no tip and a rest of 0.
     */
    public void requestPaymentVoid(DBPayment paymentToVoid) {
        if (paymentToVoid.paymentAmount < 0) {
            ICAlertDialog.toastError(R.string.payment_cc_cant_be_voided);
        } else {
            paymentToVoid.setIsVoid(true);
            mCancelingPayments.add(paymentToVoid);

            showPaymentMethodPage(
                    paymentToVoid.getPaymentMethod(),
                    paymentToVoid.paymentAmount,
                    0,
                    true,
                    paymentToVoid,
                    0);
        }
    }

    private boolean isPaymentCanceling(DBPayment payment) {
        return mCancelingPayments.contains(payment);
    }

    private void notifyListenerPaymentPreparingComplete(List<DBPayment> payments, double totalChange) {
        if (getListener() != null) {
            getListener().onPaymentsPreparingComplete(payments, totalChange);
        }
    }

    /**
     * A fast-cash pick pays that amount in cash with no tip.
     */
    @Override
    public void onFastCashMoneyAmountSelected(double cashAmount) {
        onPaymentMethodSelected(PaymentMethod.getPaymentMethodWithId(PaymentMethod.CASH_ID), cashAmount, 0, isRefund());
    }

    private void notifyListenerPaymentMethodPageShown(PaymentMethodPageFragment paymentMethodPageFragment, DBPayment payment) {
        if (getListener() != null) {
            getListener().onPaymentMethodPageShown(paymentMethodPageFragment, payment);
        }
    }

    // FormItem.EventListener methods

    @Override
    public void onFormItemStartEditing(FormItem formItem) {
        // do nothing
    }

    @Override
    public void onFormItemEndEditing(FormItem formItem) {
        // do nothing
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        // do nothing
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean value) {
        // do nothing
    }

    // OrderPaymentsListView.EventListener methods

    @Override
    public void onPaymentClick(DBPayment payment, OrderPaymentsListView orderPaymentsListView) {
        // do nothing
    }

    /**
     * Deleting a row from the list goes through voidPayment.
     */
    @Override
    public void onPaymentDelete(DBPayment payment, OrderPaymentsListView orderPaymentsListView) {
        voidPayment(payment);
    }

    @Override
    public void onPaymentLongClick(DBPayment payment, OrderPaymentsListView orderPaymentsListView) {
        // do nothing
    }
}
