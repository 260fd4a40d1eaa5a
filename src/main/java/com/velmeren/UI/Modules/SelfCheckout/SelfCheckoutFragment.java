/*
 * Runs a customer-facing self-checkout screen as a pager of subpages driven by one SaleState
 * value, with an order built from scanned or searched products and paid by pin pad card, cash or a
 * payment-method page. setSaleState is the hub: subpage and popup listener callbacks decide the
 * next state and call it, and it switches scanner key handling, the inactivity timer and the shown
 * page, then tells the hosting DialogFragment, which reshapes its navigation buttons. The order,
 * its customer and the cash load-money flags are fields shared across these callbacks, and
 * resetShoppingCart replaces the order each time the state returns to NotStarted. Broadcast
 * receivers reload the slider images and the order's customer when synced records change.
 */
package com.velmeren.UI.Modules.SelfCheckout;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.legacy.app.FragmentPagerAdapter;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CancelWebPaymentTask;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.MatrixCombinationsPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.AccountOperationFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.CashChangeDecisionFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.FinishFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountOptionsPopUpWindow;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountPopupFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.ItemModifiersPopupFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.BasePaymentFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.CashPaymentFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.PaymentFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentsFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.ServiceMenuPopUpWindow;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.SplitViewsFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.StartFragment;
import com.velmeren.UI.Shared.Components.CustomerPresenceCheckControl;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.LongPressDetector;
import com.velmeren.UI.Shared.Components.MultiClickDetector;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.ICViewPager;
import com.velmeren.UI.Shared.Controls.ImageAutoSlider;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements every subpage and popup listener itself, so each page reports back to this one
 * object, which picks the next SaleState.
 */
public class SelfCheckoutFragment extends ModuleDetailFragment implements StartFragment.EventListener, SplitViewsFragment.EventListener, PaymentsFragment.EventListener, BasePaymentFragment.EventListener, FinishFragment.EventListener, PaymentMethodPageFragment.EventListener, CashPaymentFragment.EventListener, HouseAccountTask.HouseAccountCompletionListener, CashChangeDecisionFragment.EventListener, HouseAccountOptionsPopUpWindow.EventListener, HouseAccountPopupFragment.EventListener, CustomerPresenceCheckControl.CustomerDidNotRespondListener, ServiceMenuPopUpWindow.EventListener, KeyInputReadyFrameLayout.KeyInputListener, ItemModifiersPopupFragment.EventListener, MatrixCombinationsPopupFragment.EventListener, DialogInterface.OnDismissListener, AccountOperationFragment.EventListener {

    /**
     * Where-clause used for product lookups: it leaves out services, gift cards, a sku of '000'
     * and products with a nonzero rmptProductTypeId; searchItems appends " AND sku = ?" to it.
     */
    public final static String PRODUCTS_SEARCH_FILTER = "isService == 0 AND isGiftCard == 0 AND sku <> '000' AND (rmptProductTypeId IS NULL OR rmptProductTypeId == 0)";
    /**
     * The same filter narrowed to products flagged isCustomerFavorite.
     */
    public final static String PRODUCTS_SEARCH_FAVORITE_ONLY_FILTER = PRODUCTS_SEARCH_FILTER + " AND isCustomerFavorite == 1";

    /**
     * Implemented by the host below; setSaleState calls saleStateChanged after it has switched
     * pages, and the other methods let the module ask the host for overlays, closing and the
     * service menu.
     */
    public interface EventListener extends ICFragment.EventListener {
        void cameraOperationNeeded(View view, CameraOperationCompletion completion);
        void closeRequested();
        void serviceMenuRequested();
        void backButtonVisibilityChangeRequested(boolean isVisible);
        void saleStateChanged(SaleState state);
    }

    /**
     * Full-screen host for the module fragment: it owns the left and right navigation buttons,
     * rebuilds them on each sale state change, and runs the timed overlay that the module asks for
     * before resetting or deleting.
     */
    public static class DialogFragment extends FullscreenDialogModule.ClosableCustomerFacingDialogFragment implements SelfCheckoutFragment.EventListener {
        private HouseAccountOptionsPopUpWindow mHouseAccountOptionsPopUpWindow;
        private ServiceMenuPopUpWindow mServiceMenuPopUpWindow;

        private int mButtonPadding;
        private Button mLeftNavigation;
        private Button mRightNavigation;

        /**
         * A long press calls askForServiceMenuPassword, so the service menu always sits behind the
         * password prompt.
         */
        final private LongPressDetector mServiceMenuButtonLongPressDetector =
                new LongPressDetector(5 * 1000, new LongPressDetector.LongPressListener() {
                    @Override
                    public void onLongPress(MotionEvent event) {
                        askForServiceMenuPassword();
                    }
                });

        /**
         * Five clicks on the blank left button, wired in makeServiceMenuButton, also lead to the
         * password prompt.
         */
        final private MultiClickDetector mServiceMenuButtonClicksDetector =
                new MultiClickDetector(5, new MultiClickDetector.ClicksListener() {
                    @Override
                    public void onClicks() {
                        askForServiceMenuPassword();
                    }
                });

        /**
         * Three clicks on the blank right button close the dialog directly, with no password.
         */
        final private MultiClickDetector mExitMenuButtonClicksDetector =
                new MultiClickDetector(3, new MultiClickDetector.ClicksListener() {
                    @Override
                    public void onClicks() {
                        close();
                    }
                });

        /**
         * The cast holds because setModuleFragment is given a SelfCheckoutFragment; any other
         * module type would fail here.
         */
        private SelfCheckoutFragment getSelfCheckoutFragment() {
            return (SelfCheckoutFragment)getModuleFragment();
        }

        /**
         * Registers this dialog as the module's listener; if setSaleState runs before this,
         * getListener is null and the navigation buttons get no state notice.
         */
        @Override
        public void setModuleFragment(ModuleDetailFragment moduleFragment) {
            super.setModuleFragment(moduleFragment);
            getSelfCheckoutFragment().setListener(this);
        }

        @Override
        public void onIdentityVerified() {
            super.onIdentityVerified();
            // Once identity is verified, an intent is broadcast to switch to the company's
            // register module.
            IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER)).broadcast();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Read by both create*NavigationButton methods, so it must be set before they run.
            mButtonPadding = GraphicsHelper.dpToPx(getActivity(), 10);
        }

        @Override
        public Button createRightNavigationButton() {
            // Starts in the cancel style, right-aligned and 150dp wide; makeExitButton or
            // makeHouseAccountButton later set its text and click action.
            mRightNavigation = new Button(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
            mRightNavigation.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            mRightNavigation.setPadding(0, 0, mButtonPadding, 0);
            mRightNavigation.setWidth(GraphicsHelper.dpToPx(getActivity(), 150));
            return mRightNavigation;
        }

        @Override
        public Button createLeftNavigationButton() {
            // Starts 100dp wide; makeBackButton and makeCancelButton widen it to 300dp when they
            // give it a label.
            mLeftNavigation = new Button(getActivity(), null, R.attr.ic_theme_delete_linkbutton_style);
            mLeftNavigation.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mLeftNavigation.setPadding(mButtonPadding, 0, 0, 0);
            mLeftNavigation.setWidth(GraphicsHelper.dpToPx(getActivity(), 100));
            return mLeftNavigation;
        }

        /**
         * Blank text, so the button is invisible in effect, and only a burst of five clicks
         * reacts.
         */
        private void makeServiceMenuButton() {
            mLeftNavigation.setText("");
            mLeftNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mServiceMenuButtonClicksDetector.onClickEvent();
                }
            });
        }

        /**
         * The back label hands off to navigateBack, which decides the prior sale state from the
         * current one.
         */
        private void makeBackButton() {
            mLeftNavigation.setTextColor(getResources().getColor(R.color.ic_theme_colored_text_color));
            mLeftNavigation.setText(R.string.selfcheckout_back_simple);
            mLeftNavigation.setTextSize(28);
            mLeftNavigation.setWidth(GraphicsHelper.dpToPx(getActivity(), 300));
            mLeftNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSelfCheckoutFragment().navigateBack();
                }
            });
        }

        /**
         * The cancel action clears the inactivity timer, alerts and keyboard first, so none of
         * them outlive the sale being dropped.
         */
        private void makeCancelButton() {
            mLeftNavigation.setTextColor(getResources().getColor(R.color.ic_theme_default_warning_color));
            mLeftNavigation.setText(R.string.self_checkout_cancel_sale);
            mLeftNavigation.setTextSize(28);
            mLeftNavigation.setWidth(GraphicsHelper.dpToPx(getActivity(), 300));
            mLeftNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSelfCheckoutFragment().mCustomerPresenceCheckControl.reset();

                    getSelfCheckoutFragment().hideAlert();
                    getSelfCheckoutFragment().hideKeyboard();

                    // A null order or a paid total of 0 has nothing to refund, so the overlay runs
                    // and the state then returns to NotStarted, which builds a new order;
                    // otherwise payments are refunded first.
                    if (getSelfCheckoutFragment().mOrder == null || getSelfCheckoutFragment().mOrder.getPaidTotal() == 0) {
                        runCameraOperation(null, new CameraOperationCompletion() {
                            @Override
                            public void onOperationFinished() {
                                getSelfCheckoutFragment().setSaleState(SaleState.NotStarted);
                            }
                        });
                    }
                    else {
                        refundPayments();
                    }
                }
            });
        }

        /**
         * Cancels the order's first payment as a house-account web payment, then calls itself
         * until the paid total is 0. Example: payments of 5 and 3 give paid 8; the first cancel
         * leaves 3, the recursive call cancels the next payment, paid reaches 0, and the overlay
         * then NotStarted follow. On any failure the error is toasted, the state goes back to
         * InProgress and the payments not yet cancelled stay on the order. It needs an order with
         * a customer and at least one payment whose externalTransactionData parses as
         * GiftCardPaymentInfo.
         */
        private void refundPayments() {
            final DBOrder order = getSelfCheckoutFragment().mOrder;
            final List<DBPayment> payments = order.getPayments();
            final DBPayment payment = payments.get(0);

            DBPayment.GiftCardPaymentInfo paymentInfo = JsonParser.fromJson(payment.externalTransactionData, DBPayment.GiftCardPaymentInfo.class);
            Map<String, Object> paymentAttributes = new HashMap<>();
            // The code and logId stored in the payment's JSON are sent as the "cellPhone" and
            // "logId" attributes of the cancel request.
            paymentAttributes.put("cellPhone", paymentInfo.code);
            paymentAttributes.put("logId", paymentInfo.logId);

            CancelWebPaymentTask cancelPaymentTask = new CancelWebPaymentTask(WebPaymentTask.WebPaymentType.HouseAccount, payment, order.getCustomer().id, payment.paymentAmount, false, paymentAttributes, new CancelWebPaymentTask.CancelWebPaymentCompletionListener() {
                @Override
                public void onCancelWebPaymentCompleted(boolean isSuccess, String errorMessage, DBPayment payment, CancelWebPaymentTask.CancelWebPaymentResponse response) {
                    ICProgressDialog.dismiss();

                    if (isSuccess) {
                        // The payment returned by the callback is removed from the list, and the
                        // list is written back with setPayments so that getPaidTotal sees the
                        // change.
                        payments.remove(payment);
                        order.setPayments(payments);

                        if (order.getPaidTotal() != 0) {
                            refundPayments();
                        }
                        else {
                            runCameraOperation(null, new CameraOperationCompletion() {
                                @Override
                                public void onOperationFinished() {
                                    getSelfCheckoutFragment().setSaleState(SaleState.NotStarted);
                                }
                            });
                        }
                    }
                    else {
                        ICAlertDialog.toastError(errorMessage);
                        getSelfCheckoutFragment().setSaleState(SaleState.InProgress);
                    }
                }
            });

            // The progress dialog opens once the task has started and is dismissed at the top of
            // the completion callback, on success or failure.
            cancelPaymentTask.execute();
            ICProgressDialog.processing();
        }

        /**
         * Blank text in the default typeface; only the three-click detector closes the dialog from
         * here.
         */
        private void makeExitButton() {
            mRightNavigation.setText("");
            mRightNavigation.setTextColor(getResources().getColor(R.color.ic_theme_default_warning_color));
            mRightNavigation.setTypeface(Typeface.DEFAULT);

            mRightNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mExitMenuButtonClicksDetector.onClickEvent();
                }
            });
        }

        /**
         * Shown only while shopping and only when the self-checkout config has enableGiftCard; a
         * tap opens the house account options popup.
         */
        private void makeHouseAccountButton() {
            mRightNavigation.setText(LocalizationManager.getString(R.string.self_checkout_house_account_button_title));
            mRightNavigation.setTextColor(getResources().getColor(R.color.ic_theme_accent_color));
            mRightNavigation.setTypeface(Typeface.DEFAULT_BOLD);
            mRightNavigation.setTextSize(28);

            mRightNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHouseAccountOptions();
                }
            });
        }

        /**
         * Both buttons start as invisible and each case shapes and shows the ones it needs:
         * NotStarted, Finished, ChangeDecision and AccountOperation show neither. Payment and
         * PinPadPayment show Back; Started and InProgress show Cancel and, with gift cards
         * enabled, the house account button. CashPayment sets a null left visibility so the Back
         * button keeps whatever visibility backButtonVisibilityChangeRequested last gave it.
         */
        @Override
        public void saleStateChanged(SaleState saleState) {
            DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
            int rightVisibility = View.INVISIBLE;
            Integer leftVisibility = View.INVISIBLE;

            switch (saleState) {
                case NotStarted:
                    getNavigationFragment().setNavigationBarHiddenAnimated(false, false);
                    break;
                case Started:
                case InProgress:
                    getNavigationFragment().setNavigationBarHiddenAnimated(false, false);
                    makeCancelButton();
                    leftVisibility = View.VISIBLE;
                    if (selfCheckout != null && selfCheckout.enableGiftCard) {
                        makeHouseAccountButton();
                        rightVisibility = View.VISIBLE;
                    }
                    break;
                case Payment:
                    makeBackButton();
                    leftVisibility = View.VISIBLE;
                    break;
                case PinPadPayment:
                    makeBackButton();
                    leftVisibility = View.VISIBLE;
                    break;
                case Finished:
                    break;
                case CashPayment:
                    makeBackButton();
                    leftVisibility = null;
                    break;
                case ChangeDecision:
                    break;
                case AccountOperation:
                    break;
            }

            if (leftVisibility != null) {
                mLeftNavigation.setVisibility(leftVisibility);
            }
            mRightNavigation.setVisibility(rightVisibility);
        }

        @Override
        public void closeRequested() {
            close();
        }

        @Override
        public void serviceMenuRequested() {
            askForServiceMenuPassword();
        }

        @Override
        public void backButtonVisibilityChangeRequested(boolean isVisible) {
            mLeftNavigation.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void cameraOperationNeeded(View view, CameraOperationCompletion completion) {
            runCameraOperation(view, completion);
        }

        /**
         * Anchors the options popup under the right button; the module gets its events, and the
         * dim background it shows is hidden again in onPopUpWindowDismiss.
         */
        private void showHouseAccountOptions() {
            mHouseAccountOptionsPopUpWindow = new HouseAccountOptionsPopUpWindow(getSelfCheckoutFragment().getActivity());
            mHouseAccountOptionsPopUpWindow.setListener(getSelfCheckoutFragment());
            mHouseAccountOptionsPopUpWindow.showAsDropDown(mRightNavigation);

            getSelfCheckoutFragment().mPopupBackgroundView.setVisibility(View.VISIBLE);
        }

        private void showServiceMenu() {
            mServiceMenuPopUpWindow = new ServiceMenuPopUpWindow(getSelfCheckoutFragment().getActivity());
            mServiceMenuPopUpWindow.setListener(getSelfCheckoutFragment());

            mServiceMenuPopUpWindow.showAtLocation(getSelfCheckoutFragment().mPopupBackgroundView, Gravity.CENTER, 0, 0);

            getSelfCheckoutFragment().mPopupBackgroundView.setVisibility(View.VISIBLE);
        }

        /**
         * The entered text must equal the stored service menu password; a mismatch or a null value
         * closes the prompt with no message.
         */
        private void askForServiceMenuPassword() {
            ICAlertDialog.prompt(R.string.self_checkout_service_menu_enter_text, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new ICAlertDialog.PromptValueEnteredListener() {
                @Override
                public void onPromptValueEntered(String value, int id) {
                    String password = DBSelfCheckout.getServiceMenuPassword();
                    if (value != null && value.equals(password)) {
                        showServiceMenu();
                    }
                }
            });
        }

        /**
         * Dismisses the house account popup, adds the given view or the default camera layout over
         * the content, and after 2000 ms removes it and runs the completion. Callers put their
         * state change in the completion, so the reset or item removal happens only after the
         * overlay has shown. The Handler is made on the calling thread's looper, so the delayed
         * removal runs there.
         */
        public void runCameraOperation( View view, final CameraOperationCompletion completion ) {
            if (mHouseAccountOptionsPopUpWindow != null && mHouseAccountOptionsPopUpWindow.isShowing()) {
                mHouseAccountOptionsPopUpWindow.dismiss();
            }

            final View viewToAdd;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                viewToAdd = inflater.inflate(R.layout.selfcheckout_camera_operation, null, false);
            }
            else {
                viewToAdd =  view;
            }

            getContentContainer().addView(viewToAdd);

            // The overlay stays visible for two seconds before the completion runs
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    getContentContainer().removeView(viewToAdd);

                    if (completion != null) {
                        completion.onOperationFinished();
                    }
                }
            }, 2000);
        }
    }

    /**
     * navigateBack steps to ordinal - 1, so the order of these constants is the back-navigation
     * order; reordering them changes where Back leads.
     */
    public enum SaleState {
        NotStarted,
        Started,
        InProgress,
        Payment,
        PinPadPayment,
        CashPayment,
        ChangeDecision,
        AccountOperation,
        Finished
    }

    /**
     * Run after the overlay view has been removed from the content container.
     */
    private interface CameraOperationCompletion {
        void onOperationFinished();
    }

    /**
     * Alerts shown by this fragment are kept here so hideAlert can close them on timeout or
     * cancel; onDismiss drops each one the user closes.
     */
    private final List<AlertDialog> mDisplayedAlerts = new ArrayList<>();

    /**
     * Dim layer shown behind popup windows and hidden when they report dismissal.
     */
    private View mPopupBackgroundView;
    /**
     * Shown while shopping and hidden on the start page, where the image slider plays unblurred.
     */
    private View mStaticBackground;

    private ICViewPager mContentPager;
    /**
     * Backing list for the pager adapter; showPage appends pages or swaps one for a new page of
     * the same class.
     */
    private ArrayList<ICFragment> mSubPages;

    /**
     * These pages live for the whole fragment; the pin pad and cash pages are instead made anew
     * for each payment.
     */
    private SplitViewsFragment mSplitViewsFragment = new SplitViewsFragment();
    private StartFragment mStartFragment = new StartFragment();
    private PaymentFragment mPaymentFragment = new PaymentFragment();
    private PinPadPaymentFragment mPinPadPaymentFragment;
    private CashPaymentFragment mCashPaymentFragment;
    private CashChangeDecisionFragment mCashChangeDecisionFragment = new CashChangeDecisionFragment();
    private FinishFragment mFinishFragment = new FinishFragment();
    private AccountOperationFragment mAccountOperationFragment = new AccountOperationFragment();
    /**
     * Inactivity timer restarted in setSaleState with the configured screen timeouts; when it
     * expires onCustomerDidNotRespond runs.
     */
    private CustomerPresenceCheckControl mCustomerPresenceCheckControl;

    private HouseAccountPopupFragment mHouseAccountOperationFragment;
    private ItemModifiersPopupFragment mItemModifiersPopupFragment;
    private MatrixCombinationsPopupFragment mMatrixCombinationsPopupFragment;

    private ImageAutoSlider mImageSlider;

    /**
     * Assigned only at the end of setSaleState, so code run during a state switch still reads the
     * previous state.
     */
    private SaleState mSaleState;
    /**
     * Replaced with a fresh order by resetShoppingCart on every return to NotStarted; the
     * receivers and callbacks assume it is set.
     */
    private DBOrder mOrder;
    /**
     * True when the change decision follows a completed cash payment and false when it follows
     * leaving the cash page; onChangeApplied reads it to choose Finished or InProgress.
     */
    private boolean mCashPaymentFinished;

    /**
     * Set by changeDecision before the ChangeDecision state, which passes it to the change page
     * and to the success alert.
     */
    private double mChangeToApply;

    /**
     * Given focus after each cart reset.
     */
    FrameLayout mLayout;

    public List<ICFragment> getSubPagesAvailable() {
        return mSubPages;
    }

    public SaleState getSaleState() {
        return mSaleState;
    }

    /**
     * Steps run in a fixed order: scanner key handling, inactivity timer, page switch, search
     * focus, listener notice, then the stored state. Key events are handled only in NotStarted, so
     * a scan on the start screen reaches onKeyInputCompleted and then searchItems.
     */
    public void setSaleState(SaleState saleState) {
        DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();

        switch (saleState) {
            case NotStarted:
                getScannerReadyFrameLayout().setHandleKeyEvents(true);
                break;
            default:
                getScannerReadyFrameLayout().setHandleKeyEvents(false);
                break;
        }

        switch (saleState) {
            case Started:
            case InProgress:
                // A missing config or an unset timeout passes 0 to restart.
                mCustomerPresenceCheckControl.restart(selfCheckout != null && selfCheckout.checkoutScreenTimeout != null ? selfCheckout.checkoutScreenTimeout : 0);
                break;
            case Finished:
                mCustomerPresenceCheckControl.restart(selfCheckout != null && selfCheckout.receiptScreenTimeout != null ? selfCheckout.receiptScreenTimeout : 0);
                break;
            default:
                // Every other state, payment pages included, stops the timer, so a customer paying
                // is never timed out.
                mCustomerPresenceCheckControl.reset();
                break;
        }

        switch (saleState) {
            case NotStarted:
                // Each return to NotStarted throws away the current order and makes a new one with
                // the guest customer.
                resetShoppingCart();

                showPage(mStartFragment);
                mStaticBackground.setVisibility(View.GONE);
                mImageSlider.setBlurred(false);
                mImageSlider.resume();
                break;
            case Started:
            case InProgress:
                mStaticBackground.setVisibility(View.VISIBLE);
                mSplitViewsFragment.reset();
                mImageSlider.setBlurred(true);
                mImageSlider.pause();
                showPage(mSplitViewsFragment);
                mSplitViewsFragment.setSaleState(saleState);
                invalidateShoppingCart();
                break;
            case Payment:
                showPage(mPaymentFragment);
                break;
            case PinPadPayment:
                showPage(mPinPadPaymentFragment);
                break;
            case Finished:
                showPage(mFinishFragment);
                mFinishFragment.init(DBSelfCheckout.currentSelfCheckout(), mOrder);

                // With the autoPrintReceipt setting on, the customer copy prints as soon as the
                // finish page shows.
                if (Settings.getBool("autoPrintReceipt", false)) {
                    onOrderPrintButtonPressed();
                }
                break;
            case CashPayment:
                showPage(mCashPaymentFragment);
                break;
            case ChangeDecision:
                // The page is reset and given the change amount and order before it is shown, and
                // init runs once it is the current page.
                mCashChangeDecisionFragment.reset();
                mCashChangeDecisionFragment.setChangeAmount(mChangeToApply);
                mCashChangeDecisionFragment.setOrder(mOrder);
                showPage(mCashChangeDecisionFragment);
                mCashChangeDecisionFragment.init();
                break;
            // Each order item whose gift card is a prepaid account is queued; processAccounts
            // starts the work and onAccountProcessingComplete brings the flow to Finished.
            case AccountOperation:
                mAccountOperationFragment.reset();
                for (DBOrderItem item : mOrder.getItems()) {
                    if (DBGiftCard.isPrepaidAccount(item.getGiftCard())) {
                        mAccountOperationFragment.addAccountToProcess(item);
                    }
                }
                showPage(mAccountOperationFragment);
                mAccountOperationFragment.processAccounts();
                break;
        }

        // The search field takes focus only while shopping, so scanner input goes to it there and
        // not on payment or finish pages.
        if (mSplitViewsFragment != null) {
            switch (saleState) {
                case Started:
                case InProgress:
                    mSplitViewsFragment.focusOnSearch(true);
                    break;
                default:
                    mSplitViewsFragment.focusOnSearch(false);
                    break;
            }
        }

        if (getListener() != null) {
            ((SelfCheckoutFragment.EventListener)getListener()).saleStateChanged(saleState);
        }

        // Stored last, after all pages and the listener have reacted to the new state.
        this.mSaleState = saleState;
    }

    @Override
    protected int getActiveFragmentUiVisibility() {
        // Both overrides hand the fragment the device's full-screen UI flags.
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    public KeyInputReadyFrameLayout getScannerReadyFrameLayout() {
        // The layout's root is a KeyInputReadyFrameLayout; this is only valid after onCreateView
        // has set view.
        return (KeyInputReadyFrameLayout)view;
    }

    @Override
    public void onDetach() {
        if (mImageSlider != null) {
            // Slides are cleared before the fragment detaches.
            mImageSlider.clearSlides();
        }
        super.onDetach();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Views, pager adapter, page listeners, slider images and timer must all exist before
        // setSaleState(NotStarted) at the end, which uses every one of them.
        view = inflater.inflate(R.layout.fragment_self_checkout, container, false);

        getScannerReadyFrameLayout().setKeyInputListener(this);

        mLayout=(FrameLayout)view.findViewById(R.id.frameLayout);
        mPopupBackgroundView = view.findViewById(R.id.popupBackground);
        mStaticBackground = view.findViewById(R.id.staticBackground);

        mSubPages = new ArrayList<>();

        mContentPager = (ICViewPager)view.findViewById(R.id.contentPager);
        mContentPager.setAdapter(new PagerAdapter(getChildFragmentManager()));

        mStartFragment.setListener(this);
        mSplitViewsFragment.setListener(this);
        mPaymentFragment.setListener(this);
        mCashChangeDecisionFragment.setListener(this);
        mFinishFragment.setListener(this);
        mAccountOperationFragment.setListener(this);

        mImageSlider = (ImageAutoSlider)view.findViewById(R.id.imageSlider);

        init();

        mCustomerPresenceCheckControl = new CustomerPresenceCheckControl(15, 5, getActivity());
        mCustomerPresenceCheckControl.setCustomerDidNotRespondListener(this);

        setSaleState(SaleState.NotStarted);

        return view;
    }

    @Override
    public void onProductServiceSelected(DBProductService service) {
        // The one-argument form adds one unit.
        onProductServiceSelected(service, 1);
    }

    /**
     * Kits are never added as such: each component goes through the one-argument form, so it is
     * added as one unit whatever quantity was asked. Services, gift cards and products with a
     * nonzero rmptProductTypeId are ignored with no message. A product with attributes or matrix
     * choices opens a popup, and the item is added later by its callback. Otherwise, with
     * grouping, quantity 3 gives one item of quantity 1 + 2 = 3; without it, three separate items.
     */
    public void onProductServiceSelected(DBProductService service, Integer quantity) {
        if (service.isKit) {
            for (DBProductService kitProductService : service.getKitProducts()) {
                onProductServiceSelected(kitProductService);
                // Kit values are cleared only after that component has been added to the order.
                kitProductService.clearKitValues();
            }

            return;
        }

        if (!service.isService &&
                (service.rmptProductTypeId == null || service.rmptProductTypeId == 0) &&
                !service.isGiftCard){
            if (service.hasAttributes()) {
                mItemModifiersPopupFragment = new ItemModifiersPopupFragment();
                mItemModifiersPopupFragment.setProductService(service);
                mItemModifiersPopupFragment.setListener(this);
                PopupFragment.show(getFragmentManager(), mItemModifiersPopupFragment);
                return;
            }
            if(service.needsMatrixCombinationSelection()){
                mMatrixCombinationsPopupFragment = new MatrixCombinationsPopupFragment();
                mMatrixCombinationsPopupFragment.setProductService(service);
                mMatrixCombinationsPopupFragment.setListener(this);
                PopupFragment.show(getFragmentManager(), mMatrixCombinationsPopupFragment);
                return;
            }
            DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
            try {
                boolean itemGrouping =
                        (selfCheckout != null && selfCheckout.enableItemGrouping == Boolean.TRUE);


                // Passes true as the third argument, while onItemModifiersSelected passes false
                // and then adds the item itself with addItem.
                DBOrderItem item = mOrder.addProductService(service, itemGrouping, true);
                if (! itemGrouping) {
                    for (int i = 1; i < quantity ; i++) {
                        mOrder.addProductService(service, false, true);
                    }
                }
                else if(quantity > 1){
                    // The extra units are added to the grouped item, then item and order are told
                    // of the change so totals update.
                    item.quantity += (quantity -1);
                    item.onItemChanged();
                    mOrder.onOrderChanged();
                }
            } catch (Exception ex) {
                String errorMessage = ex.getMessage();
                LogManager.log(errorMessage);
                ICAlertDialog.toastError(errorMessage);
                return;
            }

            // InProgress re-renders the cart and restarts the checkout timer after each add.
            setSaleState(SaleState.InProgress);
        }
    }

    @Override
    public  void  onMatrixCombinationsSelected(List<DBProductService.SearchItem> listSearchItems, DBEmployee employee, DBCustomer customer) {
        // Each chosen combination is added with its own selected quantity, through the same
        // grouping rules as a scanned product.
        for (DBProductService.SearchItem item: listSearchItems
             ) {
            onProductServiceSelected(DBProductService.createFromSearchItem(item),item.selectedQuantity);
        }
    }

    /**
     * The item is built with false as third argument, given the chosen attributes, and then added
     * explicitly with addItem before the cart moves to InProgress.
     */
    @Override
    public void onItemModifiersSelected(DBProductService service, Map<DBProductAttributes, List<DBProductAttributesMap>> selectedAttributes){
        DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();

        try{
            boolean itemGrouping = (selfCheckout != null && selfCheckout.enableItemGrouping != null && selfCheckout.enableItemGrouping);

            final DBOrderItem item = mOrder.addProductService(service, itemGrouping, false);
            item.setAttributes(selectedAttributes);
            mOrder.addItem(item);

            setSaleState(SaleState.InProgress);
        } catch (Exception ex) {
            String errorMessage = ex.getMessage();
            LogManager.log(errorMessage);
            ICAlertDialog.toastError(errorMessage);
        }
    }

    /**
     * Sets the order's customer; only NotStarted moves on to Started, and any other state is
     * applied again so the current page refreshes.
     */
    private void onCustomerSelected(DBCustomer customer) {
        mOrder.setCustomer(customer);

        SaleState saleState = getSaleState();

        switch (saleState) {
            case NotStarted:
                saleState = SaleState.Started;
                break;
        }

        setSaleState(saleState);
    }

    /**
     * The item is optional; if addItem throws, the error is toasted and the state is left
     * unchanged.
     */
    @Override
    public void onHouseAccountItemInsertRequested(DBCustomer customer, DBOrderItem item) {
        mOrder.setCustomer(customer);

        if (item != null) {
            try {
                mOrder.addItem(item);
            } catch (Exception ex) {
                String errorMessage = ex.getMessage();
                LogManager.log(errorMessage);
                ICAlertDialog.toastError(errorMessage);
                return;
            }
        }

        setSaleState(SaleState.InProgress);
    }

    /**
     * Stores the load-money flags for the Cash branch of onPaymentMethodSelected, which clears
     * them once the cash page is shown.
     */
    @Override
    public void onHouseAccountPaymentMethodSelected(PaymentMethod method,
                                                    DBOrderItem accountToLoadMoney) {
        mLoadMoneyMode = (method.type == PaymentMethod.Type.Cash);
        mAccountToLoadMoney = accountToLoadMoney;

        onPaymentMethodSelected(method);
    }

    @Override
    public void onHouseAccountRequestCompleted(DBCustomer customer, DBGiftCard giftCard) {
        // The account that was looked up becomes the order's customer.
        if (customer != null) {
            mOrder.setCustomer(customer);
        }
    }

    /**
     * Only runs when a listener is set. The item is removed after the overlay finishes, and an
     * empty cart returns to Started, otherwise to InProgress.
     */
    @Override
    public void onDeleteButtonPressed(int position, final DBOrderItem item) {
        if (getListener() != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View imageView = inflater.inflate(R.layout.selfcheckout_camera_operation_parent, null, false);

            ((SelfCheckoutFragment.EventListener)getListener()).cameraOperationNeeded(imageView, new CameraOperationCompletion() {
                @Override
                public void onOperationFinished() {
                    mOrder.removeItem(item);
                    setSaleState(mOrder.getItems().isEmpty() ? SaleState.Started : SaleState.InProgress);
                }
            });
        }
    }

    @Override
    public void onSearchTextEntered(String text) {
        searchItems(text);
    }

    /**
     * Text completed on the scanner-ready layout is handled as a typed search.
     */
    @Override
    public void onKeyInputCompleted(String inputText) {
        onSearchTextEntered(inputText);
    }
    @Override
    public boolean onKeyEvent(KeyEvent event, String inputText) {
        return false;
    }

    @Override
    public void onStartButtonPressed() {
        setSaleState(SaleState.Started);
    }

    @Override
    public void onServiceMenuButtonPressed() {
        if (getListener() != null) {
            ((SelfCheckoutFragment.EventListener)getListener()).serviceMenuRequested();
        }
    }

    @Override
    public void onExitButtonPressed() {
        if (getListener() != null) {
            ((SelfCheckoutFragment.EventListener)getListener()).closeRequested();
        }
    }

    /**
     * A page class is made through its no-argument constructor after the state has already moved
     * to Payment; if that fails the error is toasted and the Payment state stays.
     */
    @Override
    public void onPaymentMethodSelected(final PaymentMethod method) {
        // Only the self-checkout's own pages show in its payment page; the card's page is the self
        // ordering kiosk's, so the card goes to the pin pad page below.
        if (method.getFragmentClass() != null && com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.PaymentMethodPageFragment.class.isAssignableFrom(method.getFragmentClass())) {
            setSaleState(SaleState.Payment);

            com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.PaymentMethodPageFragment fragment = null;

            try {
                Class<?> fragmentClass = method.getFragmentClass();
                fragment = (com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.PaymentMethodPageFragment)fragmentClass.newInstance();
            } catch (IllegalAccessException |  java.lang.InstantiationException e) {
                ICAlertDialog.toastError("Failed to create payment method subpage");
                return;
            }

            mPaymentFragment.showPaymentPage(mOrder, method, fragment);
        }
        else {
            // Card payments get a new pin pad page for the whole remaining total; cash goes
            // through the cashless check; any other type does nothing here.
            switch (method.type) {
                case CreditCard:
                    mPinPadPaymentFragment = new PinPadPaymentFragment();
                    mPinPadPaymentFragment.setWaitingMessage(R.string.selfcheckout_cc_payment_waiting_for_pin_pad);
                    mPinPadPaymentFragment.setMargin(20);
                    mPinPadPaymentFragment.setOrder(mOrder);
                    mPinPadPaymentFragment.setPaymentMethod(method);
                    mPinPadPaymentFragment.setIsRefund(false);
                    mPinPadPaymentFragment.setRequestedPaymentAmount(mOrder.getTotalToPay());
                    mPinPadPaymentFragment.setListener(this);

                    setSaleState(SaleState.PinPadPayment);
                    break;
                case Cash:
                    // On a Cashless-type kiosk a plain cash sale needs confirmation and a house
                    // account first; loading money to an account skips that step.
                    if (DBKioskDevice.getCurrent().getDeviceType() == DBKioskDevice.DeviceType.Cashless && !mLoadMoneyMode) {
                        confirmCashlessMode(false);
                    } else {

                        showCashPayment(mLoadMoneyMode, mAccountToLoadMoney, false);

                            // Reset after use
                            mLoadMoneyMode = false;
                            mAccountToLoadMoney = null;

                            break;
                        }
            }
        }
    }

    /**
     * Set by onHouseAccountPaymentMethodSelected and read once by the next cash page, then reset.
     */
    private boolean mLoadMoneyMode = false;
    private DBOrderItem mAccountToLoadMoney;

    /**
     * After the warning is confirmed, a customer that isValidCustomer and has a house account goes
     * straight to the cash page; otherwise a GetAccount form opens and its completion sets the
     * customer before the cash page. forceMode reaches the cash page's forceCashless. The dialog
     * is tracked so hideAlert can close it.
     */
    private void confirmCashlessMode(final boolean forceMode) {
        AlertDialog dialog = ICAlertDialog.warning(R.string.selfcheckout_cashless_warning, R.string.app_general_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (mOrder != null) {
                    DBCustomer customer = mOrder.getCustomer();
                    if (DBCustomer.isValidCustomer(customer) && customer.getHouseAccount() != null) {

                        showCashPayment(mLoadMoneyMode, mAccountToLoadMoney, forceMode);

                        // Reset after use
                        mLoadMoneyMode = false;
                        mAccountToLoadMoney = null;

                    } else {
                        showHouseAccountForm(HouseAccountFragment.FormMode.GetAccount, new HouseAccountPopupFragment.EventListener() {
                            @Override
                            public void onHouseAccountRequestCompleted(DBCustomer customer, DBGiftCard giftCard) {
                                mOrder.setCustomer(customer);

                                showCashPayment(mLoadMoneyMode, mAccountToLoadMoney, forceMode);

                                // Reset after use
                                mLoadMoneyMode = false;
                                mAccountToLoadMoney = null;
                            }

                            @Override
                            public void onHouseAccountItemInsertRequested(DBCustomer customer, DBOrderItem item) {
                            }

                            @Override
                            public void onHouseAccountPaymentMethodSelected(PaymentMethod paymentMethod, DBOrderItem accountToLoadMoney) {
                            }
                        });
                    }
                }
            }
        });
        dialog.setOnDismissListener(this);
        mDisplayedAlerts.add(dialog);
    }

    /**
     * A new cash page is made each time; connect may throw, and then an error alert shows and the
     * sale state does not change. The amount asked for is the order's remaining total.
     */
    private void showCashPayment(boolean loadMoneyMode, DBOrderItem accountToLoadMoney, boolean forceCashless) {
        mCashPaymentFragment = new CashPaymentFragment();
        mCashPaymentFragment.setLoadMoneyMode(loadMoneyMode);
        mCashPaymentFragment.setAccountToLoadMoney(accountToLoadMoney);
        mCashPaymentFragment.setOrder(mOrder);
        mCashPaymentFragment.setListener(SelfCheckoutFragment.this);
        mCashPaymentFragment.forceCashless(forceCashless);

        try {
            mCashPaymentFragment.connect();
            mCashPaymentFragment.setPaymentAmount(mOrder.getTotalToPay());
            setSaleState(SaleState.CashPayment);
        } catch (Exception e) {
            ICAlertDialog.error(e.getMessage());
        }
    }

    @Override
    public void onBackNavigation() {
    }

    /**
     * Kitchen printers get the order first, when any are connected, and then the finish page
     * shows.
     */
    @Override
    public void onAccountProcessingComplete() {
        if (DeviceManager.hasConnectedKitchenDevices()) {
            OrderDetailsDialog.printReceiptForOrder(mOrder,
                    ReceiptSettings.RenderMode.KITCHEN_PRINT, getFragmentManager());
        }
        setSaleState(SaleState.Finished);
    }

    /**
     * These two forward payment-page events to the shared payment-method handlers.
     */
    @Override
    public void onPaymentFinished(DBPayment payment) {
        onPaymentMethodPageFinishedPayment(payment, true);
    }

    @Override
    public void onPaymentCancelled(DBPayment payment) {
        onPaymentMethodPageCancelledPayment(payment);
    }

    //PaymentMethodPageFragment.EventListener implementation
    @Override
    public void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean changeSaleState) {
        List<DBPayment> payments = mOrder.getPayments();
        payment.createdOn = DateUtil.sqlNow();
        payments.add(payment);
        mOrder.setPayments(payments);

        double orderTotal = mOrder.getChargeTotal();
        double paymentTotal = mOrder.getPaidTotal();
        boolean orderCompletelyPaid = paymentTotal == orderTotal;

        if (orderCompletelyPaid) {
            mOrder.finalizeAndSave();
            boolean accountOperationNeeded = accountOperationNeeded();
            if (changeSaleState) {
                if (accountOperationNeeded) {
                    setSaleState(SaleState.AccountOperation);
                } else {
                    if (DeviceManager.hasConnectedKitchenDevices()) {
                        OrderDetailsDialog.printReceiptForOrder(mOrder, ReceiptSettings.RenderMode.KITCHEN_PRINT, getFragmentManager());
                    }
                    setSaleState(SaleState.Finished);
                }
            }
        } else {
            if (changeSaleState) {
                if (payment.getPaymentType() == PaymentMethod.Type.GiftCard) {
                    ICAlertDialog.success(String.format(LocalizationManager.getString(R.string.self_checkout_partial_payment_message),
                            Money.formatCurrency(orderTotal - paymentTotal)));
                }
                setSaleState(SaleState.InProgress);
            }
        }
    }

    /**
     * Passes a subpage's request to the host, which sets the left button's visibility; CashPayment
     * keeps that value.
     */
    @Override
    public void backButtonVisibilityChangeRequested(boolean isVisible) {
        if (getListener() != null) {
            ((SelfCheckoutFragment.EventListener)getListener()).backButtonVisibilityChangeRequested(isVisible);
        }
    }

    @Override
    public void onPaymentMethodPagePaymentError(String errorMessage) {
    }

    @Override
    public void onPaymentMethodPageCancelledPayment(DBPayment payment) {
    }

    @Override
    public void onPaymentMethodPageCompletedPayments() {
    }

    @Override
    public void onPaymentMethodPagePaymentRetry() {
    }

    /**
     * Disconnects the cash device; a positive amount goes to the change decision with
     * cashPaymentFinished false, so onChangeApplied returns to shopping; otherwise straight back
     * to InProgress.
     */
    @Override
    public void cashPaymentNavigateBackRequested(final double changeAmount) {
        mCashPaymentFragment.disconnect();

        if (changeAmount > 0) {
            changeDecision(changeAmount, false);
        } else {
            setSaleState(SaleState.InProgress);
        }
    }

    /**
     * Whether prepaid accounts need processing is read before the payment is recorded. The handler
     * changes state itself only when there is no change and no account work; otherwise this method
     * moves on. Example: change 2.50 saves the order, then shows the change page with 2.50 and
     * cashPaymentFinished true.
     */
    @Override
    public void cashPaymentFinished(DBPayment payment, double changeAmount) {
        boolean accountOperationNeeded = accountOperationNeeded();
        mCashPaymentFragment.disconnect();
        onPaymentMethodPageFinishedPayment(payment, changeAmount == 0 && !accountOperationNeeded);
        if (changeAmount > 0) {
            changeDecision(changeAmount, true);
        } else if (accountOperationNeeded) setSaleState(SaleState.AccountOperation);
    }

    /**
     * Returns to shopping first, then asks the cashless confirmation with forceMode true.
     */
    @Override
    public void cashPaymentForceCashlessMode() {
        setSaleState(SaleState.InProgress);
        confirmCashlessMode(true);
    }

    /**
     * True as soon as one item's gift card is a prepaid account; an order with no items gives
     * false.
     */
    private boolean accountOperationNeeded() {
        for (DBOrderItem item : mOrder.getItems()) {
            if (DBGiftCard.isPrepaidAccount(item.getGiftCard())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both fields must be set before ChangeDecision, since setSaleState and onChangeApplied read
     * them.
     */
    private void changeDecision(double changeAmount, boolean cashPaymentFinished) {
        mChangeToApply = changeAmount;
        mCashPaymentFinished = cashPaymentFinished;
        setSaleState(SaleState.ChangeDecision);
    }

    /**
     * Closing from the finish page resets to NotStarted, which starts a new order.
     */
    @Override
    public void onCloseButtonPressed() {
        setSaleState(SaleState.NotStarted);
    }

    /**
     * Only saves a receipt request record tied to the order's id and mobileId, with the company
     * admin address as sender.
     */
    @Override
    public void onEmailButtonPressedWithEmail(String email) {
        DBOrderEmailReceipt emailRequest = new DBOrderEmailReceipt();
        emailRequest.toEmail = email;
        emailRequest.fromEmail = DBCompany.currentCompany().adminEmail;
        emailRequest.orderId = mOrder.id;
        emailRequest.orderMobileId = mOrder.mobileId;
        emailRequest.saveWithoutRelations();
    }

    /**
     * Likewise only saves a text receipt request for the order.
     */
    @Override
    public void onPhoneButtonPressedWithPhone(String phone) {
        DBOrderSmsReceipt textRequest = new DBOrderSmsReceipt();
        textRequest.phoneNumber = phone;
        textRequest.orderId = mOrder.id;
        textRequest.orderMobileId = mOrder.mobileId;
        textRequest.saveWithoutRelations();
    }

    /**
     * Prints the customer copy; setSaleState also calls this on Finished when autoPrintReceipt is
     * on.
     */
    @Override
    public void onOrderPrintButtonPressed() {
        ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.CUSTOMER_COPY);
        OrderDetailsDialog.printReceiptForOrder(mOrder, settings, getFragmentManager());
    }

    //- HouseAccount Completion
    @Override
    public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorMessage, HouseAccountTask.HouseAccountResponse response) {
        ICProgressDialog.dismiss();

        if (success) {
            onCustomerSelected(response.customer);
        }
        else {
            ICAlertDialog.toastError(errorMessage);
        }
    }

    @Override
    public void onTipsReceived(double tipsAmount) {
    }

    // Cash Change Decision Page
    @Override
    public void onChangeApplied(boolean changeDispensed) {
        if (!changeDispensed) {
            AlertDialog dialog = ICAlertDialog.success(String.format("%s has been added to your Market Card", Money.formatCurrency(mChangeToApply)));
            dialog.setOnDismissListener(this);
            mDisplayedAlerts.add(dialog);
        }

        if (mCashPaymentFinished) {
            if (accountOperationNeeded())
                setSaleState(SaleState.AccountOperation);
            else {
                if (DeviceManager.hasConnectedKitchenDevices()) {
                    OrderDetailsDialog.printReceiptForOrder(mOrder, ReceiptSettings.RenderMode.KITCHEN_PRINT, getFragmentManager());
                }
                setSaleState(SaleState.Finished);
            }
        }
        else {
            setSaleState(SaleState.InProgress);
        }
    }

    @Override
    public void onPopUpWindowDismiss( PopupWindow popupWindow ) {
        // Hides the dim layer shown behind the house account options and service menu popups.
        mPopupBackgroundView.setVisibility(View.GONE);
    }

    /**
     * Each house account option opens the account popup in its own form mode, with this fragment
     * as listener.
     */
    @Override
    public void onOpenButtonPressed() {
        showHouseAccountForm(HouseAccountFragment.FormMode.CreateAccount);
    }

    @Override
    public void onUpdateButtonPressed() {
        showHouseAccountForm(HouseAccountFragment.FormMode.ValidateAccount);
    }

    @Override
    public void onLoadButtonPressed() {
        showHouseAccountForm(HouseAccountFragment.FormMode.LoadMoney);
    }

    @Override
    public void onCheckButtonPressed() {
        showHouseAccountForm(HouseAccountFragment.FormMode.CheckBalance);
    }

    @Override
    public void onChangePinButtonPressed() {
        showHouseAccountForm(HouseAccountFragment.FormMode.UpdatePin);
    }

    @Override
    public void onForgotButtonPressed() {
        showHouseAccountForm(HouseAccountFragment.FormMode.ResetPin);
    }

    /**
     * On the finish page the timeout simply closes to a new sale with no overlay. In other states
     * the keyboard, alerts and open popups are closed, the timer is reset, and the overlay runs
     * before NotStarted discards the order.
     */
    @Override
    public void onCustomerDidNotRespond() {
        hideKeyboard();
        hideAlert();

        SaleState saleState = getSaleState();

        switch (saleState) {
            case Finished:
                onCloseButtonPressed();
                return;
        }

        if (mHouseAccountOperationFragment != null && mHouseAccountOperationFragment.isVisible()) {
            mHouseAccountOperationFragment.dismiss();
        }

        if (mItemModifiersPopupFragment != null && mItemModifiersPopupFragment.isVisible()) {
            mItemModifiersPopupFragment.dismiss();
        }

        if (mMatrixCombinationsPopupFragment != null && mMatrixCombinationsPopupFragment.isVisible()) {
            mMatrixCombinationsPopupFragment.dismiss();
        }

        mCustomerPresenceCheckControl.reset();

        ((SelfCheckoutFragment.EventListener)getListener()).cameraOperationNeeded(null, new CameraOperationCompletion() {
            @Override
            public void onOperationFinished() {
                setSaleState(SaleState.NotStarted);
            }
        });
    }

    // View interaction
    private void showPage(ICFragment fragment) {
        // Pages are added to the pager lazily, the first time they are shown. A page made anew for
        // a sale, such as a payment page, takes the place of the earlier page of its class, which
        // leaves the pager; no other page is removed. The offscreen limit is raised to the page
        // count so that no page already created is destroyed when the user moves away from it.
        int position = getSubPagesAvailable().indexOf(fragment);

        // Looks for the first page of the same class when this instance is not in the list;
        // setting position ends the loop at that first match. Example: pages [Start, SplitViews,
        // Cash#1] and a new Cash#2 replace index 2, so position is 2.
        for (int i = 0; position < 0 && i < getSubPagesAvailable().size(); i++) {
            if (getSubPagesAvailable().get(i).getClass() == fragment.getClass()) {
                getSubPagesAvailable().set(i, fragment);
                mContentPager.getAdapter().notifyDataSetChanged();
                position = i;
            }
        }

        // No page of that class yet, so the page is appended and shown at the last index.
        if (position < 0) {
            getSubPagesAvailable().add(fragment);
            mContentPager.getAdapter().notifyDataSetChanged();
            mContentPager.setOffscreenPageLimit(getSubPagesAvailable().size());
            position = getSubPagesAvailable().size() - 1;
        }

        mContentPager.setCurrentItem(position, false);
    }

    /**
     * Collects up to three non-empty image URLs into the slider; with no self-checkout config the
     * slides stay as they are. It runs on view creation and whenever DBSelfCheckout data changes.
     */
    public void init() {
        DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
        if (selfCheckout != null) {
            ArrayList<String> urls = new ArrayList<>();

            if (!TextUtils.isEmpty(selfCheckout.imageUrl1)) {
                urls.add(selfCheckout.imageUrl1);
            }

            if (!TextUtils.isEmpty(selfCheckout.imageUrl2)) {
                urls.add(selfCheckout.imageUrl2);
            }

            if (!TextUtils.isEmpty(selfCheckout.imageUrl3)) {
                urls.add(selfCheckout.imageUrl3);
            }

            mImageSlider.setSlides(ImageAutoSlider.toSlides(urls.toArray(new String[0])));
        }
    }

    /**
     * Pin pad goes back to InProgress; cash resets its own page and keeps the state. Other states
     * step to the previous constant: Payment (3) goes to InProgress (2), ChangeDecision (6) to
     * CashPayment (5). NotStarted has no previous constant and stays NotStarted.
     */
    public void navigateBack() {
        if (mSaleState == SaleState.PinPadPayment || mSaleState == SaleState.CashPayment) {
            if (mSaleState == SaleState.CashPayment) {
                mCashPaymentFragment.reset();
            }
            else {
                setSaleState(SaleState.InProgress);
            }

            return;
        }

        int previousStateIndex = mSaleState.ordinal() - 1;
        if (previousStateIndex >= 0) {
            setSaleState(SaleState.values()[previousStateIndex]);
            hideKeyboard();
        } else {
            setSaleState(SaleState.NotStarted);
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // The base broadcasts are observed along with DBSelfCheckout and DBCustomer data changes.
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBSelfCheckout.class), mSelfCheckoutDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCustomer.class), mCustomerDataDidChangeReceiver);
    }

    /**
     * With no customer on the order, the guest customer is set if one exists; otherwise the order
     * reloads its customer's data. It needs mOrder, which onCreateView sets.
     */
    private BroadcastReceiver mCustomerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mOrder.getCustomer() == null) {
                DBCustomer customer = DBCustomer.getGuestCustomer();
                if (customer != null){
                    mOrder.setCustomer(customer);
                }
            } else {
                mOrder.reloadCustomerData();
            }
        }
    };

    private BroadcastReceiver mSelfCheckoutDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            init();
        }
    };

    /**
     * The one-argument form uses this fragment as the popup's listener.
     */
    private void showHouseAccountForm(HouseAccountFragment.FormMode mode) {
        showHouseAccountForm(mode, this);
    }

    /**
     * Keeps the popup in mHouseAccountOperationFragment so the inactivity timeout can dismiss it.
     */
    private void showHouseAccountForm(HouseAccountFragment.FormMode mode, HouseAccountPopupFragment.EventListener listener) {
        mHouseAccountOperationFragment = new HouseAccountPopupFragment();
        mHouseAccountOperationFragment.setFormMode(mode);
        mHouseAccountOperationFragment.setListener(listener);

        PopupFragment.show(getFragmentManager(), mHouseAccountOperationFragment);
    }

    /**
     * Empty text is ignored. A text starting with any comma-separated prefix, used as written,
     * starts a house account lookup; with prefixes "12,34", "3456" is a card. Other text must
     * equal a sku under the product filter, the first match is added, and no match toasts not
     * found.
     */
    public void searchItems(String searchString) {
        if (!TextUtils.isEmpty(searchString)) {
            DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
            boolean isHouseAccount = false;

            if (selfCheckout != null && !TextUtils.isEmpty(selfCheckout.marketAccountPrefixes)) {
                for (String prefix : selfCheckout.marketAccountPrefixes.split(",")) {
                    if (searchString.startsWith(prefix)) {
                        isHouseAccount = true;
                        break;
                    }
                }
            }

            if (isHouseAccount) {
                HouseAccountTask.HouseAccountInfo accountInfo = new HouseAccountTask.HouseAccountInfo();
                accountInfo.operation = HouseAccountTask.AccountOperation.Get.getValue();
                accountInfo.marketCardNumber = searchString;

                new HouseAccountTask(accountInfo, this).execute();
                ICProgressDialog.processing();
            }
            else {
                List<DBProductService.SearchItem> searchItems = DBProductService.searchProductsWithCombinations(PRODUCTS_SEARCH_FILTER + " AND sku = ?", new String[]{searchString});

                if (searchItems.size() > 0) {
                    DBProductService productService = DBProductService.createFromSearchItem(searchItems.get(0));

                    if (productService != null) {
                        onProductServiceSelected(productService);
                    }
                }
                else {
                    ICAlertDialog.toastError(R.string.products_not_found);
                }
            }
        }
    }

    /**
     * A new order gets the guest customer when one exists and the kiosk device id (null with no
     * device), and the split view page is pointed at it and reset.
     */
    private void resetShoppingCart() {
        mOrder = new DBOrder();

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (guestCustomer != null) {
            mOrder.setCustomer(guestCustomer);
        }

        DBKioskDevice kioskDevice = DBKioskDevice.getCurrent();
        mOrder.setKioskDeviceId(kioskDevice == null ? null : kioskDevice.id);

        mSplitViewsFragment.setOrder(mOrder);
        mSplitViewsFragment.reset();

        invalidateShoppingCart();

        if (mLayout != null) {
            mLayout.requestFocus();
        }
    }

    private void invalidateShoppingCart() {
        mSplitViewsFragment.invalidateShoppingCart();
    }

    // People presence check
    private void hideAlert() {
        // Dismisses each tracked alert still showing, then forgets them all.
        for (AlertDialog alert: mDisplayedAlerts) {
            if (alert.isShowing()) {
                alert.dismiss();
            }
        }
        mDisplayedAlerts.clear();
    }

    @Override
    public void onDismiss( DialogInterface dialog ) {
        // Called for tracked alerts when they close, so the list only holds ones still open.
        mDisplayedAlerts.remove(dialog);
    }

    /**
     * Serves the pages in mSubPages by position; getItemPosition returns POSITION_NONE for a page
     * no longer in the list, so notifyDataSetChanged drops it from the pager.
     */
    final class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem( int position ) {
            return getSubPagesAvailable().get(position);
        }

        @Override
        public int getCount() {
            return getSubPagesAvailable().size();
        }

        @Override
        public int getItemPosition(Object object) {
            return getSubPagesAvailable().contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A page that another has taken the place of is removed rather than detached, so that
            // the new page is made for its position.
            if (getSubPagesAvailable().contains(object)) {
                super.destroyItem(container, position, object);
            } else {
                getChildFragmentManager().beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
                getChildFragmentManager().executePendingTransactions();
            }
        }
    }
}
