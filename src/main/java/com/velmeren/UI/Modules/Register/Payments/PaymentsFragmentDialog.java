/*
 * Runs the payment step of checkout for one order as a popup that hosts its own navigation stack,
 * starting with the payments page. While a payment-method page is open, a record of the payment in
 * progress is kept in Settings under a key built from the order, the method and any voided
 * payment, and a later visit to a page can pick that record up. When the payments page reports
 * that payments are prepared, the payments are saved and a list of post-processing steps is built
 * and run one at a time; after the last step the listener gets the change amount.
 * showOrderFinalizePage then pushes the receipt page, whose print, email, SMS and store-credit
 * actions each finalize the order first, and the complete action also syncs the order and closes
 * the dialog. Opening and closing are broadcast so other components can tell whether a payment
 * dialog is showing.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.activeandroid.query.Update;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.AstroOffersProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.AstroRewardsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.EtnCheckInsFinalizeProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.GiftCardProcessingFragment;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.GiftCardProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.LevelUpRefundPostProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.PostPaymentsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.PrepaidPackageItemsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.PromotionsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SumupRewardsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyBonusesProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyVoidProcessing;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as listener for its own child pages: the payments page, the finalize page and the gift card
 * processing page all call back into this class, which does the persistence and navigation work
 * for them.
 */
public class PaymentsFragmentDialog extends PopupFragment
                                    implements OrderPaymentsFragment.EventListener,
                                    OrderFinalizeFragment.EventListener,
                                    GiftCardProcessingFragment.EventListener {
    /**
     * Also used as the action of the open/close broadcast intents sent from onStart and onStop.
     */
    public static final String TAG = "PAYMENTS_DIALOG_TAG";
    /**
     * Carries hashCode() of the dialog instance, so a receiver can match an open broadcast with
     * the close broadcast from the same dialog.
     */
    public static final String EXTRA_DIALOG_ID = "EXTRA_DIALOG_ID";
    public static final String EXTRA_IS_OPENED = "EXTRA_IS_OPENED";
    /**
     * Prefix of the Settings keys built in getPaymentInProgressKey; the key's suffix is a hash of
     * the order and payment identity.
     */
    public static final String IN_PROGRESS_PAYMENT_INFO_KEY = "IN_PROGRESS_PAYMENT_INFO_KEY";

    /**
     * Change owed to the customer, as last reported by the payments page. finalizeOrder replaces
     * it with the rounded value from the finalize page, and applying change to store credit sets
     * it to zero.
     */
    double mChange = 0;
    /**
     * Holds the title last built by invalidateTitle, so the finalize page can show the same total
     * line.
     */
    private String mTotalTitle;

    private NavigationFragment navigationFragment;
    private OrderPaymentsFragment mOrderPaymentsFragment;
    private OrderFinalizeFragment mOrderFinalizeFragment;
    private FontRobotoMediumGlyphButton mCancelButton;
    private EventListener mListener;
    private DBOrder mOrder;
    /**
     * When set, its chargeTotal is used in the title instead of the order's own charge total. It
     * is handed to the payments page in onCreateView, so it has to be set before the view is
     * created.
     */
    private DBOrder.BillInfo mBillInfo;

    private KeyInputReadyFrameLayout mRootLayout;

    /**
     * Created lazily by getPostProcessingSteps and rebuilt for each completed payment preparation.
     * Steps run in list order.
     */
    private List<PostPaymentsProcessing> mPostProcessingSteps;

    /**
     * Callbacks to the screen that opened the dialog: change amount when payments and
     * post-processing are done, the finished order on completion, and cancellation.
     */
    public interface EventListener {
        void onPaymentsPreparingComplete(PaymentsFragmentDialog dialog, double change);
        void onOrderComplete(DBOrder dbOrder);
        void onPaymentsCancelled();
    }

    public PaymentsFragmentDialog() {
        // Back presses and outside touches don't close the dialog. It closes only through
        // cancelPaymentsPopup or order completion.
        setCancelable(false);
    }

    public String getTotalTitle(){ return mTotalTitle;}

    public void setTotalTitle(String value){
        mTotalTitle = value;
    }

    /**
     * Factory that wires order and listener before the dialog is shown. Bill info and full-screen
     * mode are separate setters and must also be called before the view is created if they are
     * needed.
     */
    public static PaymentsFragmentDialog create(DBOrder order, EventListener listener) {
        PaymentsFragmentDialog dialog = new PaymentsFragmentDialog();
        dialog.setOrder(order);
        dialog.setListener(listener);
        return dialog;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Lazily creates the list, so callers never get null even before any steps were built.
     */
    public List<PostPaymentsProcessing> getPostProcessingSteps() {
        if (mPostProcessingSteps == null) {
            mPostProcessingSteps = new ArrayList<>();
        }
        return mPostProcessingSteps;
    }

    private boolean mIsFullScreen = false;
    /**
     * Read by getDisplayWidthPercent, so it should be set before the dialog is laid out.
     */
    public void setFullScreen(boolean fullScreen) {
        mIsFullScreen = fullScreen;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }
    public void setBillInfo(DBOrder.BillInfo billInfo) { mBillInfo = billInfo; }

    public NavigationFragment getNavigationFragment() { return navigationFragment; }
    public OrderPaymentsFragment getOrderPaymentsFragment() { return mOrderPaymentsFragment; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before content is added. The dialog returned by
        // super has no content yet, so the title bar can still be removed here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    protected float getDisplayWidthPercent() {
        // 0.7 means the popup takes 70% of the display width. Full-screen mode uses the whole
        // width.
        return mIsFullScreen ? 1.f : 0.7f;
    }

    @Override
    public void onStart() {
        // Logs which order the dialog is for and broadcasts that the dialog is open. onStart can
        // run again when the screen returns to the foreground, so receivers can see repeated open
        // events for the same id.
        super.onStart();

        LogManager.lineSeparator();

        LogManager.log("Payment dialog started: %s", this);
        DBOrder order = getOrder();
        if (order != null) {
            LogManager.log("for the order: %s", order.getDebugDescription());
        } else {
            LogManager.log("But the order is null");
        }

        // The intent action doubles as the dialog's tag. The open flag and instance id are the
        // only extras.
        Intent paymentDialogOpenedIntent = new Intent(TAG);
        paymentDialogOpenedIntent.putExtra(EXTRA_IS_OPENED, true);
        paymentDialogOpenedIntent.putExtra(EXTRA_DIALOG_ID, hashCode());

        BroadcastManager.sendBroadcast(paymentDialogOpenedIntent);
    }

    @Override
    public void onStop() {
        // Mirrors onStart with an open flag of false and the same hashCode id.
        super.onStop();

        LogManager.log("Payment dialog stopped: %s", this);

        LogManager.lineSeparator();

        Intent paymentDialogClosedIntent = new Intent(TAG);
        paymentDialogClosedIntent.putExtra(EXTRA_IS_OPENED, false);
        paymentDialogClosedIntent.putExtra(EXTRA_DIALOG_ID, hashCode());

        BroadcastManager.sendBroadcast(paymentDialogClosedIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the child navigation stack with the payments page at its root. The root layout is
        // kept because it is passed as the key input handler to payment method pages and
        // post-processing steps.
        final View mView = inflater.inflate(R.layout.fragment_payments_fragment_dialog, container, false);
        mRootLayout = (KeyInputReadyFrameLayout) mView;
        // Lets the root layout receive hardware key events, for example from keyboard-style input
        // devices, so it can forward them to the active page.
        mRootLayout.setHandleKeyEvents(true);

        navigationFragment = new NavigationFragment();

        // Listener and bill info are set before the fragment is pushed, so the page can call back
        // and read totals as soon as it starts.
        mOrderPaymentsFragment = OrderPaymentsFragment.getInstance();
        mOrderPaymentsFragment.setListener(this);
        mOrderPaymentsFragment.setBillInfo(mBillInfo);

        // The Cancel button lives in the payments page's navigation bar as its left button and
        // routes to cancelPaymentsPopup.
        mCancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        mCancelButton.setText(R.string.action_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            cancelPaymentsPopup();
         }
        });

        // Must run after mOrderPaymentsFragment exists, because invalidateTitle writes into that
        // fragment's navigation item. A tip of 0 gives the plain total title.
        invalidateTitle(0);

        mOrderPaymentsFragment.getNavigationItem().setLeftButton(mCancelButton);
        navigationFragment.pushFragmentAnimated(mOrderPaymentsFragment, false);
        // Puts the whole navigation stack into this dialog's container as a child fragment, so
        // later pushes (method pages, post-processing, finalize page) all appear inside the popup.
        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, navigationFragment).commit();

        return mView;
    }

    /**
     * Has three outcomes: cancel the payment on an open payment method page, refuse when payments
     * would need voiding, or close the dialog.
     */
    public void cancelPaymentsPopup() {

        // While a payment method page is open, Cancel asks that page to cancel its own payment and
        // the dialog stays open.
        if (mOrderPaymentsFragment.hasSubpagePushed()) {
             mOrderPaymentsFragment.getCurrentPaymentMethodFragment().requestToCancelPayment();
             return;
        }

        final DBOrder order = getOrder();
        // The dialog closes only when the payments page reports no cancelable payments. Otherwise
        // an error tells the user those payments must be voided first.
        if(mOrderPaymentsFragment.getCancelablePayments().isEmpty()) {
            if (order != null) {
                // The order's payments are reloaded before the listener is told about the
                // cancellation. A null order skips both, but the dialog still closes.
                order.reloadPayments();
                if (mListener != null) {
                    mListener.onPaymentsCancelled();
                }
            }
            LogManager.log("Payment dialog closed by user: %s.", this);
            dismiss();

            // Returns the customer display to its starting state. This runs after dismiss() and
            // also when the order is null.
            CustomerDisplayServer.getInstance().popToRootState(order);
        }else{
            ICAlertDialog.error(LocalizationManager.getString(R.string.payment_must_void));
        }
    }

    /**
     * Title format, for example: a charge total of 25 with a tip of 5 uses the with-tip string
     * with both formatted amounts, and a total of -10 uses the refund title. The tip is shown next
     * to the total, not added to it.
     */
    public void invalidateTitle(double tipAmount){
        String title = LocalizationManager.getString(R.string.payment_take_payment);

        final DBOrder order = getOrder();
        if(order != null){
            double total;
            if (mBillInfo == null) {
                total = order.getChargeTotal();
            }
            else {
                total = mBillInfo.chargeTotal;
            }
            // Only a positive tip switches to the with-tip wording. A zero or negative tip shows
            // the total alone.
            String totalStr = tipAmount > 0 ?
                    LocalizationManager.getString(R.string.payment_dialog_total_with_tip,
                            Money.formatCurrency(total), Money.formatCurrency(tipAmount)) :
                    Money.formatCurrency(total);
            // A negative total means money goes back to the customer, so the refund title is used.
            // A total of exactly 0 is titled as a sale.
            int titleRes = total < 0 ?
                    R.string.payment_dialog_title_refund :
                    R.string.payment_dialog_title_sale;
            title = LocalizationManager.getString(titleRes, totalStr);
        }

        setTotalTitle(title);
        // Requires onCreateView to have run, since it writes to the payments page's navigation
        // item.
        mOrderPaymentsFragment.getNavigationItem().setTitle(title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A non-null savedInstanceState means the dialog was recreated by the system. The event is
        // logged and recorded as an analytics event.
        super.onViewCreated(view, savedInstanceState);
        LogManager.log("Payment dialog view created: %s.", this);

        if (savedInstanceState != null) {
            LogManager.log("Payment dialog recreated, saved view state: %s.", savedInstanceState.toString());
            DeviceManager.recordAnalyticsEvent("payment_dialog_recreated");
        }

        final DBOrder order = getOrder();
        if (order != null) {
            // Locks the order against normal edits while payments are taken. onDismiss unlocks it
            // unless the order got finalized.
            order.setChangesAllowed(false);
            mOrderPaymentsFragment.setOrder(order);
        }

        // With no order there is nothing to show on the customer display, so setup stops after the
        // logging.
        if (order == null) {
            return;
        }

        // Tells the customer display which payment methods carry a discount for this order,
        // together with the amount to pay, before switching it to the payment-methods screen.
        CustomerDisplayServer.getInstance().setDiscountedPaymentMethods(
                PaymentMethod.getDiscountedPaymentMethods(order), order.getTotalToPay()
        );
        CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.PAYMENT_METHODS);
    }

    @Override
    public void onTipsReceived(double newAmount) {
        // Rebuilds the title so the header shows the total alongside the newly received tip.
        invalidateTitle(newAmount);
    }

    @Override
    public void onAllGiftCardsProcessed() {
        // When the gift card page reports that every card is processed, the listener gets the
        // stored change directly.
        notifyListenerPaymentPreparingComplete(mChange);
    }

    /**
     * Builds the Settings key for a payment in progress by concatenating the order's mobileId and
     * the method type id, plus the voided payment's mobileId and void flag when there is one, then
     * hashing that string. For example, a string with hash 12345 gives
     * "IN_PROGRESS_PAYMENT_INFO_KEY_12345", and a negative hash keeps its minus sign.
     */
    private String getPaymentInProgressKey(PaymentMethod paymentMethod, DBOrder order, DBPayment voidedPayment) {
        String keyString = order.mobileId + String.valueOf(paymentMethod.type.getId());
        if (voidedPayment != null) {
            keyString += voidedPayment.mobileId + String.valueOf(voidedPayment.isVoid());
        }

        int keyHash = keyString.hashCode();
        // Locale.US keeps the digits ASCII whatever the device locale is, so the same payment
        // always maps to the same key.
        return String.format(Locale.US, "%s_%d", IN_PROGRESS_PAYMENT_INFO_KEY, keyHash);
    }

    /**
     * Stores what the open method page is about to charge, so it can be found again if the attempt
     * is interrupted. With no order nothing is written.
     */
    private void savePaymentInProgressInfo(PaymentMethod paymentMethod, double paymentAmount, DBPayment voidedPayment) {
        DBPayment.PaymentInProgressInfo paymentInfo = new DBPayment.PaymentInProgressInfo();
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        paymentInfo.amount = paymentAmount;
        paymentInfo.paymentMethodTypeId = paymentMethod.type.getId();

        // For a void, the record describes the original payment: its amount overrides the
        // requested amount, and its void flag and mobileId are kept.
        if (voidedPayment != null) {
            paymentInfo.amount = voidedPayment.paymentAmount;
            paymentInfo.isVoid = voidedPayment.isVoid();
            paymentInfo.originalPaymentMid = voidedPayment.mobileId;
        }

        Settings.putString(
                getPaymentInProgressKey(paymentMethod, order, voidedPayment),
                paymentInfo.toJson()
        );
    }

    /**
     * Reads the record written by savePaymentInProgressInfo for the same method and voided
     * payment. It returns null when there is no order.
     */
    private DBPayment.PaymentInProgressInfo loadPaymentInProgressInfo(PaymentMethod paymentMethod, DBPayment voidedPayment) {
        DBOrder order = getOrder();
        if (order == null) {
            return null;
        }

        String json = Settings.getString(getPaymentInProgressKey(paymentMethod, order, voidedPayment));
        return DBPayment.PaymentInProgressInfo.fromJson(json);
    }

    /**
     * Removes the record under the same key scheme. The method and voided payment must match the
     * ones used when saving, or a different key is removed.
     */
    private void clearPaymentInProgressInfo(PaymentMethod paymentMethod, DBPayment voidedPayment) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        Settings.removeKey(getPaymentInProgressKey(paymentMethod, order, voidedPayment));
    }

    /**
     * Persists a payment reported by the payments page. An EBT payment first makes the order
     * recompute, and a payment that should count as a discount is turned into an order discount
     * before the payment itself is saved.
     */
    @Override
    public void onPaymentAdded(DBPayment payment) {
        LogManager.log("Payment added: %s", payment);

        // BEGIN : Most actions relating to payments on order get performed here
        final DBOrder order = getOrder();

        if (order == null) {
            LogManager.log("Order is null, exiting from method");
            return;
        }

        if (payment.getPaymentType() == PaymentMethod.Type.Ebt) {
            // The order was locked with setChangesAllowed(false) when the view was created, so the
            // recalculation goes through forceOrderChanges and the order is then saved without its
            // relations.
            order.forceOrderChanges(new Runnable() {
                @Override
                public void run() {
                    order.onOrderChanged();
                }
            });
            order.saveWithoutRelations();
        }

        // If payment should be applied as discount, add discount, and remove payment from order.
        PaymentMethod paymentMethod = payment.getPaymentMethod();
        if (paymentMethod != null && paymentMethod.shouldApplyAsDiscount(payment)) {
            String paymentName = payment.getMethodName();
            if (paymentMethod.type == PaymentMethod.Type.RewardPoints) {
                // Reward point discounts are named after the current loyalty program. A
                // placeholder is used when there is no program name.
                paymentName = DBLoyaltyProgram.getCurrentProgramName(DBLoyaltyProgram.EMPTY_PROGRAM_NAME_PLACEHOLDER);
            }

            final DBDiscount discount = new DBDiscount(payment.paymentAmount, DBDiscount.AmountType.Amount, paymentName, DBDiscount.SYSTEM_CODE_PAYMENT);
            // The discount keeps the payment's mobileId, linking the two records.
            discount.paymentMobileId = payment.mobileId;
            // LevelUp payment discounts do not require special permission.
            discount.requireSpecialPermission = !payment.isLevelUp();

            final DBOrder dbOrder = order;
            order.forceOrderChanges(new Runnable() {
                @Override
                public void run() {
                    dbOrder.addToAppliedDiscounts(discount);
                }
            });
            order.saveWithoutRelations();

            // The payment record is still saved and linked to the order, but with zero amounts.
            // Its value is now carried only by the discount, so it is not counted twice.
            payment.paymentAmount = 0;
            payment.requestedAmount = 0;
        }

        // Runs for every payment that gets past the null-order check, discount or not. The reload
        // afterwards makes the order see the newly saved payment.
        payment.setOrder(order);
        payment.saveWithRelations();
        order.reloadPayments();
        // END : Most actions relating to payments on order get performed here
    }

    @Override
    public void onPaymentDeleted(DBPayment payment) {
        LogManager.log("Payment deleted: %s", payment);
        final DBOrder order = getOrder();
        // Only refreshes the title, using the order's pending tip so the with-tip wording stays
        // correct. Nothing is removed from storage here.
        invalidateTitle(order != null ? order.getPendingTipAmount() : 0);
    }

    @Override
    public void onPaymentRetry(PaymentMethodPageFragment paymentFragment) {
        // The in-progress record is set up again only after a timed-out attempt, so the retry is
        // linked to the saved record.
        if (paymentFragment.isLastPaymentTimedOut()) {
            setupPaymentInProgressForPage(paymentFragment);
        }
    }

    @Override
    public void onPaymentError(PaymentMethodPageFragment paymentFragment, String errorText) {

    }

    @Override
    public void onPaymentMethodPageShown(PaymentMethodPageFragment paymentFragment, DBPayment voidedPayment) {
        LogManager.log("Payment method %s page shown: %s", paymentFragment.getPaymentMethod().getName(), paymentFragment.getClass().getSimpleName());

        // Routes hardware key input to the method page that was just shown. The finish and cancel
        // callbacks set it back to null.
        paymentFragment.setKeyInputHandler(mRootLayout);

        final DBOrder order = getOrder();
        if (order == null) {
            LogManager.log("Order is null, exiting from method");
            return;
        }

        // On each showing, an earlier record for this method and payment is handed to the page if
        // one exists, otherwise a new record is written.
        setupPaymentInProgressForPage(paymentFragment);
    }

    /**
     * A stored record takes priority and is not overwritten. For example, if an earlier attempt
     * for this order and method left a record, the page receives that record and the new requested
     * amount is not saved.
     */
    private void setupPaymentInProgressForPage(PaymentMethodPageFragment paymentFragment) {
        double paymentAmount = paymentFragment.getRequestedPaymentAmount();
        PaymentMethod paymentMethod = paymentFragment.getPaymentMethod();
        DBPayment voidedPayment = paymentFragment.getOriginalPayment();

        DBPayment.PaymentInProgressInfo paymentInfo = loadPaymentInProgressInfo(paymentMethod, voidedPayment);

        if (paymentInfo != null) {
            paymentFragment.setPaymentInProgressInfo(paymentInfo);
            return;
        }

        savePaymentInProgressInfo(paymentMethod, paymentAmount, voidedPayment);
    }

    /**
     * A finished payment clears the record saved for the method without a voided payment, then
     * counts a transaction attempt when the payment is terminal based.
     */
    @Override
    public void onPaymentMethodPageFinishedPayment(PaymentMethodPageFragment fragment, DBPayment payment) {
        LogManager.log("Payment method page finished payment: %s", payment);
        fragment.setKeyInputHandler(null);

        PaymentMethod method = payment.getPaymentMethod();
        if (method != null) {
            clearPaymentInProgressInfo(method, null);
            incrementTransactionAttemptCount(payment);
        }
    }

    @Override
    public void onPaymentMethodPageCancelledPayment(PaymentMethodPageFragment fragment, DBPayment payment) {
        LogManager.log("Payment method page cancelled voidedPayment: %s", payment);
        fragment.setKeyInputHandler(null);

        // Refreshes the title even when no payment object is passed, because onPaymentDeleted only
        // logs and rebuilds the title.
        onPaymentDeleted(payment);

        PaymentMethod method = fragment.getPaymentMethod();
        // A non-null payment here is the payment whose void was cancelled, so its record is keyed
        // with that payment as the voided one.
        if (payment != null) {
            if (method != null) {
                clearPaymentInProgressInfo(method, payment);
                incrementTransactionAttemptCount(payment);
            }
            return;
        }

        // remove in-progress info (if any) if payment void is cancelled
        if (!fragment.isPreviousPaymentUnfinished() && !fragment.isLastPaymentTimedOut()) {
            clearPaymentInProgressInfo(method, null);
        }
    }

    /**
     * Counts attempts per order and payment method for terminal-based payments only. Other
     * payments and missing order or method are ignored.
     */
    private void incrementTransactionAttemptCount(DBPayment payment) {
        if (!payment.isTerminalBased()) return;

        DBOrder order = getOrder();
        PaymentMethod paymentMethod = payment.getPaymentMethod();
        if (order == null || paymentMethod == null) return;

        final int attemptNo = order.incrementTransactionAttempt(paymentMethod);
        LogManager.log("The next terminal-based transaction attempt No: %d for order: %s payment method: %s",attemptNo, order.mobileId, paymentMethod);
    }

    /**
     * Entry point after the payments page has collected all payments. Saves them with the change,
     * rebuilds the post-processing steps and starts running them. An already finalized order is
     * ignored, so a repeated callback can't run post-processing twice.
     */
    @Override
    public void onPaymentsPreparingComplete(List<DBPayment> payments, double chargeChange) {
        final DBOrder order = getOrder();
        if (order == null || order.isFinalized()) {
            return;
        }

        LogManager.log("Payments preparing complete for order: %s", order.getDebugDescription());

        order.setPayments(payments);
        mChange = chargeChange;
        order.saveWithRelations();

        createPostProcessingStepsForOrder(order);
        performPostProcessing();
    }

    /**
     * Decides which follow-up actions this order needs after payment, in the order they will run.
     * An additional-payment order gets no steps, so performPostProcessing reports completion at
     * once.
     */
    private void createPostProcessingStepsForOrder(final DBOrder order) {
        getPostProcessingSteps().clear();

        if (!order.isAdditionalPayment) {
            // Process gift cards
            List<DBOrderItem> giftCardsToActivate = order.findGiftCardsToActivate();

            if (!giftCardsToActivate.isEmpty()) {
                addPostProcessing(new GiftCardProcessing(giftCardsToActivate));
            }

            // Process synergy promotions
            if (order.qualifiesForSynergyRewards()) {
                addPostProcessing(new SynergyBonusesProcessing());
            }

            // Void synergy rewards and web payments of the returned order
            DBOrder returnedOrderWithPointsToVoid = order.getReturnedOrder();

            // The void step is added when the returned order has earned synergy rewards or has web
            // payments to void on refund.
            if (returnedOrderWithPointsToVoid != null) {
                if (returnedOrderWithPointsToVoid.hasEarnedSynergyRewards() ||
                    !returnedOrderWithPointsToVoid.getWebPaymentsToVoidOnRefund().isEmpty()) {
                    addPostProcessing(new SynergyVoidProcessing(returnedOrderWithPointsToVoid));
                }
            }

            List<DBOrderItem> orderItems = order.findPrepaidPackageItemsToProcess();
            List<DBOrderDiscount> orderDiscounts = order.findStoredDiscountsToProcess();
            if (!orderItems.isEmpty() || !orderDiscounts.isEmpty()) {
                // One step covers both prepaid package items and stored discounts and is added if
                // either list is non-empty.
                addPostProcessing(new PrepaidPackageItemsProcessing(orderItems, orderDiscounts));
            }

            if (order.marketingLogId != null) {
                addPostProcessing(new PromotionsProcessing(Collections.singletonList(order.marketingLogId)));
            }

            List<DBOrderItem> arItems = ListHelper.filter(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.isAstroReward();
                }
            });
            if (!arItems.isEmpty()) {
                addPostProcessing(new AstroRewardsProcessing(order, arItems));
            }

            DBCompany company = DBCompany.currentCompany();
            // Astro offers processing runs only when the company has Astro integration enabled and
            // at least one item carries an automatically assigned discount whose source is Astro.
            if (company != null &&
                company.enableAstroIntegration &&
                ListHelper.firstOrDefault(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        DBOrderDiscount auto = ListHelper.firstOrDefault(
                                item.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                                new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                                    @Override
                                    public Boolean getItem(DBOrderDiscount item) {
                                        DBDiscount discount = item.getDiscount();
                                        return discount != null && discount.getDiscountSource() == DBDiscount.DiscountSource.Astro;
                                    }
                                }
                        );
                        return auto != null;
                    }
                }) != null) {
                addPostProcessing(new AstroOffersProcessing(order));
            }

            if (DBLoyaltyProgram.isSumup()) {
                List<DBDiscount> sumupDiscounts = ListHelper.filter(order.getAppliedDiscounts(), new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount discount) {
                        // A discount counts as a SumUp reward when it has a non-null point cost of
                        // zero or more and a non-empty external id.
                        return discount.pointCost != null && discount.pointCost >= 0 && !TextUtils.isEmpty(discount.externalId);
                    }
                });
                if (!sumupDiscounts.isEmpty()) {
                    addPostProcessing(new SumupRewardsProcessing(order, sumupDiscounts));
                }
            }

            // The variable is reused. For a refund it stays the returned order and check-ins are
            // marked Returned; otherwise it points at the order itself and check-ins are marked
            // Finalized.
            boolean isRefund = returnedOrderWithPointsToVoid != null;
            EZLinksSyncManager.EZTeeProCheckIn.State checkinState = EZLinksSyncManager.EZTeeProCheckIn.State.Finalized;
            if (isRefund) {
                checkinState = EZLinksSyncManager.EZTeeProCheckIn.State.Returned;
            } else {
                returnedOrderWithPointsToVoid = order;
            }

            List<DBOrderItem> eztItems = returnedOrderWithPointsToVoid.getItemsWithEztProCheckIns();
            if(!eztItems.isEmpty()) {
                addPostProcessing(new EtnCheckInsFinalizeProcessing(checkinState, eztItems));
            }

            if (order.isLevelUpReturn()) {
                // Takes the first LevelUp payment on the order and passes it to the refund step.
                final DBLevelUpPayment payment = (DBLevelUpPayment) ListHelper.firstOrDefault(order.getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment item) {
                        return item.isLevelUp();
                    }
                });

                LevelUpRefundPostProcessing processing = new LevelUpRefundPostProcessing();
                processing.setLevelUpRefundPayment(payment);

                addPostProcessing(processing);
            }
        }
    }

    /**
     * Adds at most one step per class. A second step of the same class is dropped, even if it
     * carries different data.
     */
    private void addPostProcessing(PostPaymentsProcessing processing) {
        for (PostPaymentsProcessing p : getPostProcessingSteps()) {
            if (p.getClass() == processing.getClass()) {
                return;
            }
        }

        getPostProcessingSteps().add(processing);
    }

    /**
     * Runs the first unfinished step. That step's callback marks it finished and calls this method
     * again, so steps run one after another. For example, with gift card and promotions steps, the
     * gift card page is pushed first, and its success callback triggers promotions, whose success
     * callback finds no unfinished step and notifies the listener.
     */
    private void performPostProcessing() {
        // Without a view, no page can be pushed, so nothing runs and the listener is not notified
        // from here.
        if (getView() == null) {
            return;
        }

        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        final PostPaymentsProcessing step = getNextUnfinishedPostProcessing();
        if (step == null) {
            notifyListenerPaymentPreparingComplete(mChange);
            return;
        }

        // Order and callback are set before the step is shown or executed, so the step can report
        // success as soon as it starts.
        step.setOrder(order);
        step.setCallback(new Callback() {
            @Override
            public void onSuccess(Object result) {
                step.setFinished(true);
                step.setKeyInputHandler(null);

                performPostProcessing();
            }
        });

        // A step with its own page gets title, buttons and key input, is pushed onto the stack and
        // then initialised. A step without a page just executes in the background.
        ICFragment fragment = step.getFragment();
        if (fragment != null) {
            Button rightButton = step.getRightButton(getActivity());
            Button leftButton = step.getLeftButton(getActivity());

            fragment.getNavigationItem().setTitle(step.getTitle());
            fragment.getNavigationItem().setLeftButton(leftButton);
            fragment.getNavigationItem().setRightButton(rightButton);

            step.setKeyInputHandler(mRootLayout);
            navigationFragment.pushFragmentAnimated(fragment, false);

            step.onInit();
        } else {
            step.execute();
        }
    }

    /**
     * Returns the first unfinished step in list order, or null once all are finished or the list
     * is empty.
     */
    private PostPaymentsProcessing getNextUnfinishedPostProcessing() {
        for (PostPaymentsProcessing step : getPostProcessingSteps()) {
            if (!step.isFinished()) {
                return step;
            }
        }

        return null;
    }

    private void notifyListenerPaymentPreparingComplete(double chargeChange) {
        if (mListener != null) {
            mListener.onPaymentsPreparingComplete(this, chargeChange);
        }
    }

    /**
     * Pushes the receipt page with the change rounded by the company currency's cash rounding,
     * when a currency is known. The unrounded amount stays in mChange until finalizeOrder records
     * the difference.
     */
    public void showOrderFinalizePage(double change) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        final DBCompany company = DBCompany.currentCompany();
        final DBCurrency currency = company != null ? company.getCurrency() : null;
        if (currency != null) {
            change = currency.roundCash(change);
        }

        // A new finalize fragment is created on each call. The finalize callbacks below read this
        // field, so they rely on this method having run first.
        mOrderFinalizeFragment = new OrderFinalizeFragment();
        mOrderFinalizeFragment.setListener(this);
        mOrderFinalizeFragment.setOrder(order);
        mOrderFinalizeFragment.setChange(change);
        mOrderFinalizeFragment.setTotalTitle(getTotalTitle());

        String title = LocalizationManager.getString(R.string.print_receipt);
        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setText(R.string.action_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderFinalizeFragment.onCompleteButtonPressed();
            }
        });

        NavigationItem navigationItem = mOrderFinalizeFragment.getNavigationItem();
        navigationItem.setTitle(title);
        navigationItem.setRightPaddingDimenRes(R.dimen.zero);
        navigationItem.setRightButton(doneButton);

        navigationFragment.pushFragmentAnimated(mOrderFinalizeFragment, false);

        onOrderFinalizePageOpened();
    }

    /**
     * Runs the automatic actions for the receipt page: switch the customer display to the receipt,
     * open the cash drawer for cash payments, auto-print receipts and gift card slips, and skip
     * the page when allowed.
     */
    private void onOrderFinalizePageOpened() {
        final DBOrder order = getOrder();
        final DBCompany company = DBCompany.currentCompany();

        if (order == null || company == null) {
            return;
        }

        CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.RECEIPT);

        final Printer defaultPrinter = DeviceManager.getDefaultPrinter();

        if (order.hasCashPayments() && defaultPrinter != null) {
            defaultPrinter.openCashDrawer();
        }

        if (Settings.getBool(Settings.AUTO_PRINT_RECEIPT)) {
            LogManager.log("Auto-printing customer receipt");
            // Each print request goes through onOrderPrintButtonPressed, which finalizes the order
            // first, so auto-printing finalizes the order as soon as the page opens.
            onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.CUSTOMER_COPY);

            if (company.isPrintStarterReceiptEnabled() && order.getCustomAttributes().teeSheetCheckinInfo != null) {
                onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.STARTER_COPY);
            }
        }

        if (DBCompany.automaticallyPrintGiftCardActivationSlips() && !order.getSoldGiftCardItems().isEmpty()) {
            LogManager.log("Auto-printing gift card slips");
            onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.GIFT_CARD_SLIP);
        }

        // The receipt screen is skipped only when the setting is on and the cashier doesn't need
        // to see change, meaning no cash payments or zero rounded change. Skipping completes the
        // order right away.
        if (Settings.getBool(Settings.SKIP_RECEIPT_SCREEN) &&
                (!order.hasCashPayments() || mOrderFinalizeFragment.getChange() == 0)) {

            LogManager.log("Skipping receipt screen");
            onOrderCompleteButtonPressed();
        }
    }

    /**
     * Falls back to the activity known to DeviceManager when this fragment is detached, so
     * printing can still proceed. Without any activity, it only logs.
     */
    private void printOrderReceipt(DBOrder order, ReceiptSettings params) {
        Activity activity = getActivity();
        if (activity == null) {
            activity = DeviceManager.getActivity();
        }

        if (activity == null) {
            LogManager.log("Printing %s failed, activity is null.", params.getRenderMode());
            return;
        }

        OrderDetailsDialog.printReceiptForOrder(order, params, activity.getFragmentManager());
    }

    /**
     * Hides the left button of the page on top of the stack, so after finalization the user can't
     * navigate back into payment.
     */
    private void hideBackButton() {
        if (navigationFragment != null && navigationFragment.getTopFragment() != null) {
            Button button = navigationFragment.getTopFragment().getNavigationItem().getLeftButton();
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The body runs only the first time, because finalizing makes isFinalized() true. Later calls
     * from print, email, SMS or complete just hide the back button again.
     */
    private void finalizeOrder(DBOrder order) {
        if (!order.isFinalized()) {
            order.finalizeAndSave();

            // Add any extra change that was cut out of the change roundoff.
            double extraChange = Money.roundToCents(mChange - mOrderFinalizeFragment.getChange());
            mChange = mOrderFinalizeFragment.getChange();

            addExtraCashToDrawer(extraChange, LocalizationManager.getString(R.string.canada_change_rounding));

            final DBCompany company = DBCompany.currentCompany();
            boolean printCreditCardSlipEnabled = company != null && company.isCheckPrintEnabled();
            // A credit card slip prints only for a positive total with payments that need slips,
            // when the company's print setting is on.
            if(order.total > 0 && !order.getPaymentsWithCreditCardSlips().isEmpty() && printCreditCardSlipEnabled) {
                onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP);
            }

            CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(order, true);
        }

        hideBackButton();
    }

    @Override
    public void onOrderCompleteButtonPressed() {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        finalizeOrder(order);

        CustomerDisplayServer.getInstance().setCurrentOrderMobileId(null);

        if (mListener != null) {
            mListener.onOrderComplete(order);
        }

        updateCustomerMessagesWithLoyaltyProgramFlag();
        syncOrderIfNeeded(order);

        dismiss();
    }

    /**
     * Starts an immediate order sync when any listed condition holds; otherwise the order is left
     * for regular syncing. Reads the finalize fragment, so it requires showOrderFinalizePage to
     * have run.
     */
    private void syncOrderIfNeeded(DBOrder order){
        final boolean anyAppointmentsToSync = !order.getDepositedBookings().isEmpty();
        boolean syncImmediately = Settings.getBool(Settings.SYNC_ORDERS_IMMEDIATELY, false) ||
                                  Settings.getBool(Settings.SELF_ORDERING_ACTIVE) ||
                                  DBCompany.isLocationSwitchAllowed() ||
                                  order.isAdditionalPayment ||
                                  order.balance != 0 ||
                                  order.hasPrepaidPackages() ||
                                  order.getShippingOption().isPreparable() ||
                                  order.containsDiscountsWithLimitations() ||
                                  order.anyDataForHistoricalBasedDiscounts(true) ||
                                  // customer has the join loyalty program checkbox checked
                                  mOrderFinalizeFragment.isJoinLoyaltyProgramEnabled() ||
                                  // sync BookingChanges if there is deposited bookings
                                  anyAppointmentsToSync;
        // Perform order syncing if it is required
        if (syncImmediately) {
            // The running sync is stopped before the order sync scenario is added. Its completion
            // runnable then uploads booking changes, refreshes the customer's prepaid packages,
            // and broadcasts unfulfilled orders over local sync.
            SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                @Override
                public void run() {
                    SyncManager.getInstance().addSyncScenario(ICSyncScenario.orderSyncScenario(new Runnable() {
                        @Override
                        public void run() {
                            if(anyAppointmentsToSync){
                                WalkInAndBookingSyncManager.uploadBookingChanges();
                            }
                            if(order.hasPrepaidPackages() && order.getCustomer() != null){
                                // The customer is looked up again by mobileId, so the refresh uses
                                // the stored record's id and parent customer id.
                                DBCustomer customer = SyncableEntity.findByMobileId(DBCustomer.class, order.getCustomer().mobileId);
                                if(customer != null ) {
                                    ICSyncScenario prepaidPackagesRefreshSyncScenario = ICSyncScenario.prepaidPackagesRefreshSyncScenario(customer.id, customer.parentCustomerId);
                                    SyncManager.getInstance().addSyncScenario(prepaidPackagesRefreshSyncScenario);
                                }
                            }
                            if(order.isUnfulfilled()) {
                                // The order is re-read by mobileId, so the broadcast sends the
                                // stored copy after sync.
                                LocalSyncManager.getInstance().broadcastEntity(SyncableEntity.findByMobileId(DBOrder.class, order.mobileId));
                            }
                        }
                    }));
                }
            });
        }
    }

    /**
     * Copies the finalize page's loyalty opt-in, as 1 or 0, into every email and SMS receipt row
     * stored for this order. The rows are updated with ActiveAndroid's raw SET clause, matched by
     * orderMobileId.
     */
    private void updateCustomerMessagesWithLoyaltyProgramFlag() {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        int joinLoyaltyProgram = mOrderFinalizeFragment.isJoinLoyaltyProgramEnabled() ? 1 : 0;
        // Locale.US keeps the number in ASCII digits inside the SQL fragment.
        String joinLoyaltyProgramPair = String.format(Locale.US, "joinLoyaltyProgram=%d", joinLoyaltyProgram);
        new Update(DBOrderSmsReceipt.class)
                .set(joinLoyaltyProgramPair)
                .where("orderMobileId = ?", order.mobileId)
                .execute();

        new Update(DBOrderEmailReceipt.class)
                .set(joinLoyaltyProgramPair)
                .where("orderMobileId = ?", order.mobileId)
                .execute();
    }

    @Override
    public void onOrderPrintButtonPressed(ReceiptSettings.ReceiptType receiptType) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        finalizeOrder(order);

        printOrderReceipt(order, new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, receiptType));
    }

    @Override
    public void onEmailButtonPressedWithEmail(String email) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        finalizeOrder(order);

        final DBCustomer customer = order.getCustomer();
        final DBOrderEmailReceipt emailReceipt = new DBOrderEmailReceipt();
        final DBCompany dbCompany = DBCompany.currentCompany();

        emailReceipt.toEmail = email;
        // Without a current company, the sender address is an empty string.
        emailReceipt.fromEmail = dbCompany != null ? dbCompany.adminEmail : "";
        emailReceipt.orderId = order.id;
        emailReceipt.orderMobileId = order.mobileId;

        // The typed email is saved on the customer only when the customer is valid and has no
        // email yet, so an existing address is never replaced.
        if (DBCustomer.isValidCustomer(customer) && TextUtils.isEmpty(customer.email)) {
            customer.email = email;
            customer.saveWithoutRelations();
        }

        emailReceipt.saveWithoutRelations();
    }

    @Override
    public void onPhoneButtonPressedWithPhone(String phone) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        finalizeOrder(order);

        final DBCustomer customer = order.getCustomer();
        final DBOrderSmsReceipt smsReceipt = new DBOrderSmsReceipt();
        smsReceipt.phoneNumber = phone;
        smsReceipt.orderId = order.id;
        smsReceipt.orderMobileId = order.mobileId;

        if (DBCustomer.isValidCustomer(customer)) {
            // Unlike email, the phone always overwrites the customer's cell phone for a valid
            // customer, stored as digits only.
            customer.cellPhone = LocalizationManager.getNumericString(phone);
            customer.saveWithoutRelations();
        }

        smsReceipt.saveWithoutRelations();
    }

    @Override
    public void onApplyChangeToBalancePressed(double change) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        finalizeOrder(order);

        final DBCustomer customer = order.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        DBRegisterTask.createAddToStoreCreditTask(customer, change);
        // Change is zeroed both here and on the finalize page, so the page no longer shows change
        // due. The amount is also logged as a drawer entry.
        mChange = 0;
        mOrderFinalizeFragment.setChange(mChange);

        addExtraCashToDrawer(change, LocalizationManager.getString(R.string.change_added_to_store_credit));
    }

    /**
     * Records a drawer entry with the given amount and note, but only while a cash register is
     * active. A zero amount is ignored.
     */
    private void addExtraCashToDrawer(double amount, String reason) {
        if (amount == 0) {
            return;
        }

        if (DBCashRegister.getActiveCashRegister() != null) {
            DBDrawerEntry drawerEntry = new DBDrawerEntry();
            drawerEntry.notes = reason;
            drawerEntry.amount = amount;
            drawerEntry.saveWithoutRelations();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unlocks the order for edits again unless it was finalized. This pairs with
        // setChangesAllowed(false) in onViewCreated.
        super.onDismiss(dialog);
        LogManager.log("Payment dialog dismissed: %s.", this);

        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (!order.isFinalized()) {
            order.setChangesAllowed(true);
        }
    }

    /**
     * Stores the listener. It may be null, and every notification checks for null before calling
     * it.
     */
    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(listener.toString()
                    + " must implement EventListener");
        }
    }
}
