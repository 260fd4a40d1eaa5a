package com.velmeren.UI.Modules.Register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager.EZTeeProCheckIn;
import com.velmeren.Syncronization.Specific.Promotions.ValidatePromotionTask;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyBalanceCheckPopup;
import com.velmeren.UI.Modules.Register.Subpages.Astro.AstroRewardsPopup;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary.DrawerCloseSummaryPopup;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry.DrawerEntryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.GiftCard.GiftCardTabContainer;
import com.velmeren.UI.Modules.Register.Subpages.Installments.InstallmentsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.AgeVerificationPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderNotes.OrderNotesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.SearchInventory.SearchInventoryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.ShiftReport.ShiftReportPopup;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Valutec.ValutecRegisterSubpage;
import com.velmeren.UI.Modules.Restaurant.SplitBill.SplitBillPopup;
import com.velmeren.UI.Modules.TimeClock.TimeClockFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implements the payments dialog listener so the dialog opened by showPaymentsDialog reports
 * preparation, completion and cancellation back here. The abstract methods are what each concrete
 * register must provide, such as the cart fragment, empty orders and the order customer.
 */
public abstract class BaseRegisterFragment extends ModuleDetailFragment implements PaymentsFragmentDialog.EventListener {
    /** Currently processing order */
    protected DBOrder mOrder;

    /**
     * Read only on non-tablet devices, where its visibility tells whether the order details pane
     * is showing; while it is VISIBLE, cart refreshes also refresh the item-count title. It must
     * be assigned before showDetailFragment or hideDetailFragment run.
     */
    protected View mDetailContainer;

    /**
     * Copied onto the order by showPaymentsDialog and reset to false right after, so a request
     * applies to one payment dialog only; onChargeButtonPressed also resets it before validation
     * starts.
     */
    protected boolean mRainCheckRefundRequested = false;

    /**
     * Last loyalty reward lookup built by getBonusAmountTask; checkRewardsAmount stops the
     * previous task before replacing it, and the field can hold null when no lookup applies.
     */
    private WebTask mBonusAmountTask = null;
    /**
     * Non-null only while a promotion validation request is pending;
     * validatePromotionsOnServerIfNeeded treats a non-null value as a validation already running,
     * and the task's completion listener clears it.
     */
    private ValidatePromotionTask mValidatePromotionTask = null;
    /**
     * Mirrors what the customer display last reported; any value but None makes
     * onChargeButtonPressed ask the cashier before payment, and initWithOrder resets it to None
     * for each newly installed order.
     */
    private CustomerDisplayActivityStatus mCustomerDisplayActivityStatus = CustomerDisplayActivityStatus.None;

    /**
     * Non-null means a payments dialog is treated as open: customer-display receivers ignore their
     * events, and showPaymentsDialog and refundOrder refuse to open a second one. It is cleared by
     * onOrderComplete, onPaymentsCancelled, the refund dialog's cancel callback, and a close
     * broadcast carrying this dialog's hash code.
     */
    protected PaymentsFragmentDialog mPaymentsDialog;

    /**
     * Matches orders by temporaryOrderId rather than by reference, so a separate DBOrder instance
     * carried in the intent still matches the current order; only an update of the order currently
     * in the register is forwarded to customer-facing displays.
     */
    private BroadcastReceiver mOrderUpdatedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            DBOrder order = (DBOrder) intent.getSerializableExtra(DBOrder.ORDER_KEY);
            DBOrder currentOrder = getOrder();
            if (order != null && currentOrder != null) {
                if (order.temporaryOrderId.equals(currentOrder.temporaryOrderId)) {
                    // if order has been updated and it is the current order - send notification
                    getShoppingCartFragment().sendUpdatedOrderToCustomerFacingDisplaysIfNeeded();
                }
            }
        }
    };

    /**
     * After another employee takes over the device, a full-service restaurant goes through the
     * normal cancel path, which asks for permission when the order is unsaved, while other
     * business types keep the order and reassign its salesperson to the new current user.
     */
    private BroadcastReceiver mUserDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
                onOrderCancelRequested();
            } else {
                getOrder().assignSalesPerson(DBEmployee.getCurrentUser(), true);
            }
        }
    };

    /**
     * The id in the intent is compared with mPaymentsDialog.hashCode(); only a close event whose
     * id equals it clears the field, so a close event from any other dialog instance leaves the
     * current reference in place.
     */
    private BroadcastReceiver mPaymentDialogStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            boolean isOpen = intent.getBooleanExtra(PaymentsFragmentDialog.EXTRA_IS_OPENED, false);
            int dialogId = intent.getIntExtra(PaymentsFragmentDialog.EXTRA_DIALOG_ID, 0);

            if (!isOpen && mPaymentsDialog != null) {
                int currentDialogId = mPaymentsDialog.hashCode();
                if (dialogId == currentDialogId) {
                    // Prevent further access to the payments dialog that is already closed.
                    mPaymentsDialog = null;
                }
            }
        }
    };

    /**
     * Adds a product chosen on the customer display. The sticky broadcast is cleared before any
     * early return, so the event is consumed even when it is then ignored. The item is found by id
     * or SKU, stamped with the advertisement id and item source from the intent, and passed to
     * productToBuyReceived, which is empty here unless overridden.
     */
    private BroadcastReceiver mCustomerDisplayItemToBuyReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Item to buy received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_ITEM_TO_BUY_DID_ARRIVE");

            if (mPaymentsDialog != null) {
                LogManager.log("Payment dialog is open, order items cannot be changed, ignoring.");
                return;
            }

            DBProductService item = null;
            if (intent.hasExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY")) {
                int itemId = intent.getIntExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY", -1);
                // -1 is getIntExtra's fallback here, so an id extra that is not an int ends
                // processing instead of looking up a product.
                if (itemId == -1) return;

                item = DBProductService.findById(DBProductService.class, itemId);
            }

            // When both extras are present the SKU lookup runs second and replaces the id result,
            // so the SKU decides the item; an empty SKU ends processing even if the id already
            // matched.
            if (intent.hasExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY")) {
                String sku = intent.getStringExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY");
                if (TextUtils.isEmpty(sku)) return;

                item = DBProductService.findBySku(sku, null);
            }

            // A product that no lookup found ends processing without any message.
            if (item == null) return;

            if (intent.hasExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY")) {
                item.adId = intent.getIntExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY", 0);
            }

            if (intent.hasExtra("CUSTOMER_DISPLAY_SOURCE_OPTION")) {
                item.itemSource = intent.getIntExtra("CUSTOMER_DISPLAY_SOURCE_OPTION", DBOrderItem.ItemSource.Register.getValue());
            }

            productToBuyReceived(item);
        }
    };

    /**
     * Applies a discount the customer picked on the display, with the same sticky clearing and
     * payments-dialog guard as the item receiver; ids rejected by getReceivedDiscount are dropped.
     */
    private final BroadcastReceiver mCustomerDisplaySelectedDiscountReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Selected discount received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_SELECTED_DISCOUNT_DID_ARRIVE");

            if (mPaymentsDialog != null) {
                LogManager.log("Payment dialog is open, order items cannot be changed, ignoring.");
                return;
            }

            DBDiscount discount = getReceivedDiscount(intent);

            if (discount != null) {
                selectedDiscountReceived(discount);
            }
        }
    };

    /**
     * Removes a discount the customer deselected on the display; the discount must resolve through
     * getReceivedDiscount and be currently applied, otherwise nothing changes.
     */
    private final BroadcastReceiver mCustomerDisplayUnSelectedDiscountReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Unselected discount received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_UNSELECTED_DISCOUNT_DID_ARRIVE");

            if (mPaymentsDialog != null) {
                LogManager.log("Payment dialog is open, order items cannot be changed, ignoring.");
                return;
            }

            DBDiscount discount = getReceivedDiscount(intent);

            if (discount != null) {
                unSelectedDiscountReceived(discount);
            }
        }
    };

    /**
     * Receives the customer identified on the display in one of two forms: an OrderCustomerInfo
     * object, handled with the reward rules below, or a plain customer id that is loaded and set
     * as the order customer. Both forms end by updating the display activity status and refreshing
     * the cart unless an early return skips that.
     */
    private BroadcastReceiver mCustomerDisplayCustomerArrivedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Customer info received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_CUSTOMER_INFO_DID_ARRIVE");

            if (mPaymentsDialog != null) {
                LogManager.log("Payment dialog is open, customer cannot be changed, ignoring.");
                return;
            }

            Serializable customerInfoStorage = intent.getSerializableExtra("CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY");
            CustomerDisplayActivityStatus customerDisplayStatus = CustomerDisplayActivityStatus.None;

            if (customerInfoStorage instanceof DBOrder.OrderCustomerInfo) {
                DBOrder order = getOrder();
                if (order != null) {
                    DBOrder.OrderCustomerInfo newCustomerInfo = (DBOrder.OrderCustomerInfo) customerInfoStorage;
                    DBOrder.OrderCustomerInfo currentCustomerInfo = order.getCustomerInfo();
                    boolean shouldNotifyClients = true;
                    boolean isRewardsPending = false;

                    // A null rewardAmount means the display has not finished looking up rewards,
                    // so the status becomes DataLoading and charging will ask for confirmation
                    // first.
                    if (newCustomerInfo.rewardAmount == null) {
                        isRewardsPending = true;
                    }

                    if (currentCustomerInfo == null) {
                        order.setCustomerInfo(newCustomerInfo);
                    } else {
                        // The current info is kept only when both carry the same non-empty phone,
                        // the new info still has rewards pending, and the current info already has
                        // a valid reward. For example, current phone P with a loaded reward and
                        // new info for P with a null reward keeps the current info; a different
                        // phone, or new info whose reward is filled in, replaces it.
                        boolean isSamePhone = !TextUtils.isEmpty(newCustomerInfo.cellPhone) && newCustomerInfo.cellPhone.equals(currentCustomerInfo.cellPhone);
                        boolean keepCurrentCustomerInfo = isSamePhone && isRewardsPending && currentCustomerInfo.hasValidReward();

                        if (!keepCurrentCustomerInfo) {
                            order.setCustomerInfo(newCustomerInfo);
                        }
                    }

                    if (isRewardsPending) {
                        customerDisplayStatus = CustomerDisplayActivityStatus.DataLoading;
                    } else {
                        LogManager.log("newCustomerInfo.rewardAmount: %.2f", newCustomerInfo.rewardAmount);
                    }

                    // Under an isSynergy() program the order customer is also reconciled with the
                    // phone the display returned, and the display is notified unless a replacement
                    // below has changed the customer.
                    if (DBLoyaltyProgram.isSynergy()) {
                        // If the current customer doesn't match the number returned by the CD, the order's customer is cleared
                        // and replaced by the local customer with that number or by the received customer info.
                        DBCustomer currentCustomer = order.getCustomer();
                        // Trace: a valid order customer with the same phone changes nothing and
                        // the display is notified. Otherwise a local customer with that phone
                        // replaces the order customer; with no local match but a valid order
                        // customer, that customer is cleared and only the received info remains.
                        // Both replacement cases skip the notification. A guest order with no
                        // local match keeps its state and the display is notified.
                        boolean currentCustomerMatchesNumber = DBCustomer.isValidCustomer(currentCustomer) && Objects.equals(currentCustomer.cellPhone, newCustomerInfo.cellPhone);
                        if (!currentCustomerMatchesNumber) {
                            DBCustomer foundCustomer = TextUtils.isEmpty(newCustomerInfo.cellPhone) ? null : DBCustomer.findByCellPhone(newCustomerInfo.cellPhone);
                            if (foundCustomer != null || DBCustomer.isValidCustomer(currentCustomer)) {
                                clearOrderCustomer();

                                if (foundCustomer == null) {
                                    order.setCustomerInfo(newCustomerInfo);
                                } else {
                                    setOrderCustomer(foundCustomer, false);
                                }
                                shouldNotifyClients = false;
                            }
                        }

                        if (shouldNotifyClients) {
                            // This notifies the CD about the order update
                            CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(order, false);
                        }
                    }
                }
            } else {
                // Without an OrderCustomerInfo payload the intent must carry a customer id; 0
                // means none, and an id that does not load is ignored.
                long customerId = intent.getLongExtra("CUSTOMER_DISPLAY_CUSTOMER_ID_KEY", 0);
                if (customerId == 0) return;
                DBCustomer customer = SyncableEntity.load(DBCustomer.class, customerId);
                if (customer == null) return;
                setOrderCustomer(customer, false);
            }

            // Reached for both payload forms; on the id path the status returns to None because
            // customerDisplayStatus keeps its initial value.
            setCustomerDisplayActivityStatus(customerDisplayStatus);
            invalidateShoppingCart();
        }
    };

    /**
     * Shared by the IN_PROGRESS and CANCELLED actions registered in observeBroadcasts; it clears
     * the sticky broadcast under whichever action arrived.
     */
    private BroadcastReceiver mCustomerDisplayActivityProgressReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            LogManager.logWithPrefix("FROM CD", "Customer activity notification: %s", action);
            BroadcastManager.clearStickyBroadcast(action);

            if (mPaymentsDialog != null) {
                LogManager.log("Payment dialog is open, customer data cannot be changed, ignoring.");
                return;
            }

            // Any action other than cancellation, which for the two registered actions means
            // IN_PROGRESS, marks the customer as entering data; cancellation resets the status to
            // None.
            CustomerDisplayActivityStatus newStatus = action.equals("CUSTOMER_DISPLAY_ACTIVITY_CANCELLED")
                    ? CustomerDisplayActivityStatus.None
                    : CustomerDisplayActivityStatus.DataEntering;

            setCustomerDisplayActivityStatus(newStatus);
        }
    };

    /**
     * Receives remote check-ins under REMOTE_PRODUCTS_INFO_KEY; the list is cast unchecked, and
     * addTeeProCheckInsFromList ignores a null or empty list.
     */
    private BroadcastReceiver mEzTeeProductsDidArriveReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            List<EZTeeProCheckIn> eztProCheckIns = (List<EZTeeProCheckIn>) intent.getSerializableExtra("REMOTE_PRODUCTS_INFO_KEY");
            addTeeProCheckInsFromList(eztProCheckIns);
        }
    };

    /**
     * None means no display activity; DataEntering and DataLoading both make
     * checkCustomerDisplayActivity ask the cashier before payment, each with its own message.
     */
    enum CustomerDisplayActivityStatus {
        None,
        DataEntering,
        DataLoading,
    }

    public CustomerDisplayActivityStatus getCustomerDisplayActivityStatus() {
        return mCustomerDisplayActivityStatus;
    }

    /**
     * Returns early when the status is unchanged, so the log records only real transitions.
     */
    public void setCustomerDisplayActivityStatus(CustomerDisplayActivityStatus status) {
        if (mCustomerDisplayActivityStatus == status) return;
        mCustomerDisplayActivityStatus = status;
        LogManager.log("CD activity status changed to: %s", status);
    }

    /**
     * Convenience overload that passes true as the flag; addTeeProCheckInsFromList adds each
     * check-in product through it.
     */
    protected DBOrderItem addProductService(DBProductService item) throws Exception {
        return addProductService(item, true);
    }

    protected abstract DBOrderItem addProductService(DBProductService item, boolean flag) throws Exception;
    protected abstract void onBuyAgain(DBProductService item);
    protected abstract BaseShoppingCartFragment getShoppingCartFragment();
    protected abstract DBOrder createEmptyOrder();
    protected abstract void clearOrderCustomer();
    protected abstract void setOrderCustomer(DBCustomer customer, boolean loyaltyScanned);
    protected abstract com.velmeren.Configuration.Module.Type getModuleType();
    protected abstract void onPutHoldAllowed();
    protected abstract void validateOrderAndRunIfValid(Runnable action);
    protected abstract void resumeTicketWithBalance(DBOrder order);
    public abstract void onOrderItemSelected(DBOrderItem orderItem);

    public abstract int addRegisterSubPage(Class<? extends ICFragment> subPageClass);

    /**
     * Does nothing when there is no cart fragment; the promotion validation listener calls it
     * before checking getView().
     */
    protected void setShoppingCartState(BaseShoppingCartFragment.State state) {
        BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
        if (shoppingCartFragment != null) {
            shoppingCartFragment.setState(state);
        }
    }

    /**
     * Redraws the cart and, on phones with the details pane showing, also refreshes the item-count
     * title in the module header.
     */
    protected void invalidateShoppingCart() {
        getShoppingCartFragment().invalidateView();

        if (!ICDevice.isTablet() && mDetailContainer != null && mDetailContainer.getVisibility() == View.VISIBLE) {
            showOrderItemsCountTitle();
        }
    }

    /**
     * Entry point for order changes made outside this fragment; it only refreshes the cart view
     * and does not save the order.
     */
    public void onOrderChanged() {
        invalidateShoppingCart();
    }

    /**
     * Registers every receiver when observe is true and unregisters them when false, with the
     * activity-progress receiver bound to two actions. The customer-display events are observed as
     * sticky broadcasts, and their receivers clear them on arrival.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        DBCompany company = DBCompany.currentCompany();
        boolean gfEnabled = company != null && company.isGolfEnabled();

        // Cached check-ins are merged into the order before the receivers are registered;
        // addTeeProCheckInsFromList calls EZLinksSyncManager.clearProductInfoCache() at its end,
        // after using the cached list.
        if (gfEnabled && observe) {
            addEZLinksProductsIfNeeded();
        }

        BroadcastManager.observeBroadcast(observe, "REMOTE_PRODUCTS_DID_ARRIVE", mEzTeeProductsDidArriveReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_CUSTOMER_INFO_DID_ARRIVE", mCustomerDisplayCustomerArrivedReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_ITEM_TO_BUY_DID_ARRIVE", mCustomerDisplayItemToBuyReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_SELECTED_DISCOUNT_DID_ARRIVE", mCustomerDisplaySelectedDiscountReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_UNSELECTED_DISCOUNT_DID_ARRIVE", mCustomerDisplayUnSelectedDiscountReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_ACTIVITY_IN_PROGRESS", mCustomerDisplayActivityProgressReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_ACTIVITY_CANCELLED", mCustomerDisplayActivityProgressReceiver);
        BroadcastManager.observeBroadcast(observe, PaymentsFragmentDialog.TAG, mPaymentDialogStateReceiver);
        BroadcastManager.observeBroadcast(observe, UserSession.USER_DID_SWITCH_ON_DEVICE_EVENT, mUserDidSwitchReceiver);
        BroadcastManager.observeBroadcast(observe, DBOrder.ORDER_UPDATED, mOrderUpdatedReceiver);
    }

    /**
     * Resolves the discount id carried by the intent; 0, the fallback for a missing extra, and any
     * other id rejected by isValidEntityId yield null without a lookup.
     */
    private DBDiscount getReceivedDiscount(Intent intent) {
        int discountId = intent.getIntExtra("CUSTOMER_DISPLAY_DISCOUNT_ID_KEY", 0);
        if (!SyncableEntity.isValidEntityId(discountId)) {
            return null;
        }

        return DBDiscount.findById(DBDiscount.class, discountId);
    }

    /**
     * Unfinished-order recovery is posted to run 1000 ms later on the handler of the thread that
     * created the view; on phones the header also gets an add-items action.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new Handler().postDelayed(
            new Runnable() {
                public void run() {
                    startUnfinishedOrderRecovery();
                }
            }, 1000
        );

        if (!ICDevice.isTablet()) {
            showDetailsAction();
        }
    }

    /**
     * Saves the current order as unfinished on each pause so startUnfinishedOrderRecovery can
     * offer it later; saveUnfinishedOrder drops the saved id instead when the order is empty or
     * belongs to another company.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveUnfinishedOrder(getOrder());
    }

    /**
     * Runs the action only on an editable order and reports whether it ran; on a locked order the
     * user sees a warning and the action is dropped.
     */
    protected boolean performActionOnOrder(Runnable action) {
        if (isOrderLocked()) {
            ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
            return false;
        } else {
            action.run();
            return true;
        }
    }

    /**
     * Treats a missing order as locked, and so are disabled orders and orders whose changes are
     * disallowed, such as the one showPaymentsDialog has just handed to payment.
     */
    protected boolean isOrderLocked() {
        DBOrder order = getOrder();
        return order == null || order.isDisabled || !order.isChangesAllowed();
    }


    /**
     * Returns without output when no kitchen device is connected. A missing order shows an error
     * toast; an order that is printable in the future has its already-sent items voided on the
     * kitchen instead of being printed now.
     */
    protected void sendOrderToKitchen(final DBOrder order) {
        if (!DeviceManager.hasConnectedKitchenDevices()) return;

        if (order == null) {
            ICAlertDialog.toastError("Sending order to kitchen failed. Order not found.");
            return;
        }

        if (order.isPrintableInFuture()) {
            voidOrderOnKitchenIfNeeded(order);
        } else {
            OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, getFragmentManager());
        }
    }

    /**
     * Nothing happens unless some item was already sent. The kitchen receives a forced print in
     * which each item is a clone flagged deleted, and the sent-to-kitchen records for the original
     * items are deleted afterwards even when printing threw, because the exception is only
     * printed.
     */
    protected void voidOrderOnKitchenIfNeeded(final DBOrder order) {
        if (!order.hasItemsSentToKitchen()) {
            return;
        }
        final List<DBOrderItem> orderItems = order.getItems();

        List<DBOrderItem> deletedItems = new ArrayList<>();
        for (DBOrderItem orderItem : orderItems) {
            DBOrderItem clonedItem = orderItem.clone();
            clonedItem.isDeleted = true;
            deletedItems.add(clonedItem);
        }

        try {
            ReceiptSettings printerSettings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT, deletedItems);
            printerSettings.setForcePrint(true);
            OrderDetailsDialog.printReceiptForOrder(order, printerSettings, getFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }

        DBSentToKitchen.deleteForItems(orderItems);
    }

    /**
     * Passes false as the on-hold flag; onPause and the clearing calls with null use this form.
     */
    private void saveUnfinishedOrder(DBOrder order) {
        saveUnfinishedOrder(order, false);
    }

    /**
     * A non-empty order of the current company is locked through LocalSyncManager, marked on hold
     * with isOnHold passed as setOnHold's second argument, saved with relations, and its mobileId
     * stored under UNFINISHED_ORDER_MID_KEY. Any other input, including null, removes the stored
     * key, which is how cancelOrder, processInfoForPage and others discard a pending recovery.
     */
    private void saveUnfinishedOrder(DBOrder order, boolean isOnHold) {
        if (order != null && !order.getItems().isEmpty() && order.isFromCurrentCompany()) {
            LogManager.log("Unfinished order saved as on-hold.");
            LocalSyncManager.getInstance().setOrderLock(order.mobileId, true, null);
            order.setOnHold(true, isOnHold);
            order.saveWithRelations();
            Settings.putLong(Settings.UNFINISHED_ORDER_MID_KEY, order.mobileId);
        } else {
            if (Settings.hasKey(Settings.UNFINISHED_ORDER_MID_KEY)) {
                LogManager.log("Unfinished order info is cleared.");
                Settings.removeKey(Settings.UNFINISHED_ORDER_MID_KEY);
            }
        }
    }

    /**
     * The order is saved on hold before the popup opens. When bills are split the register starts
     * a new order, and for a full-service restaurant that locks out after each sale, dismissing
     * the popup signs the user out if the order was split. Paying every bill removes that dismiss
     * listener first, so completion goes through onOrderComplete without signing out.
     */
    protected void showSplitBill() {
        final DBOrder order = getOrder();
        order.saveAsOnHoldAndNotify();

        final SplitBillPopup splitBillPopup = new SplitBillPopup();
        splitBillPopup.setOrder(order);
        splitBillPopup.setEventListener(new SplitBillPopup.EventListener() {
            @Override
            public void onBillSplit() {
                initWithNewOrder();

                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant && company.shouldLockOutAfterEverySale()) {
                    splitBillPopup.setDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!order.isSplit) return;
                                lockOut();
                            }
                        }
                    );
                }
            }

            public void onAllBillsPaid() {
                splitBillPopup.setDismissListener(null);
                splitBillPopup.dismiss();
                onOrderComplete(order);
            }
        });

        splitBillPopup.show(getFragmentManager(), SplitBillPopup.class.getName());
    }

    /**
     * Shows the item count as a localized plural in the module title; a missing order counts as 0
     * and an existing one uses getItemsAbsCount, so 3 items select the plural form for 3.
     */
    protected void showOrderItemsCountTitle() {
        RootActivity activity = (RootActivity) getActivity();
        if (activity == null) return;

        int count = getOrder() == null ? 0 : getOrder().getItemsAbsCount();
        String title = LocalizationManager.getQuantityString(R.plurals.items_format, count, count);
        activity.setModuleTitle(title);
    }

    /**
     * Builds a single header action with an add glyph and the add-items label; tapping it calls
     * showInventoryPopup, which is empty here unless overridden.
     */
    protected void showDetailsAction() {
        RootActivity activity = (RootActivity) getActivity();
        View actionContainer = LayoutInflater.from(activity).inflate(R.layout.view_module_action, null);
        ArrayList<View> actionsList = new ArrayList<>();
        actionsList.add(actionContainer);

        MaterialGlyphView actionView = (MaterialGlyphView) actionContainer.findViewById(R.id.actionView);
        actionView.setText(R.string.ic_add);
        actionView.setTextColor(activity.getResources().getColorStateList(R.color.button_inverted_selector));

        TextView textView = (TextView) actionContainer.findViewById(R.id.text);
        textView.setText(R.string.add_items);

        actionContainer.setBackgroundColor(getResources().getColor(R.color.ic_theme_accent_color));
        actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInventoryPopup();
            }
        });

        activity.setModuleActionsViews(getModuleType(), actionsList);
    }

    /**
     * Shows the details pane on phones, refreshes its title and points the header back button at
     * hideDetailFragment; without an activity the back button is left unchanged.
     */
    protected void showDetailFragment() {
        showOrderItemsCountTitle();
        mDetailContainer.setVisibility(View.VISIBLE);

        RootActivity activity = (RootActivity) getActivity();
        if (activity == null) return;

        activity.setUpBackButton(getModuleType(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailFragment();
            }
        });
    }

    /**
     * Reverses showDetailFragment: hides the pane, removes the back handler and restores the
     * current module's description as the title.
     */
    protected void hideDetailFragment() {
        mDetailContainer.setVisibility(View.GONE);

        RootActivity activity = (RootActivity) getActivity();
        activity.setUpBackButton(getModuleType(), null);
        activity.setModuleTitle(activity.getCurrentModule().getDescriptionKey());
    }

    /**
     * Target of the add-items header action; empty here.
     */
    protected void showInventoryPopup() {}

    /**
     * Target of products chosen on the customer display; empty here, so those picks have no effect
     * unless overridden.
     */
    protected void productToBuyReceived(DBProductService item) {}

    /**
     * Reads the mobileId saved by saveUnfinishedOrder, where 0 means none, and clears the key at
     * once so each saved id is tried only once. Resumption is requested only when the register
     * already holds a different order and the saved one exists, is not deleted, belongs to the
     * current company, is on hold and is incomplete; the request broadcasts activation of the
     * register module with the order's getId() under onHoldOrderModelId, the key
     * processInfoForPage reads.
     */
    private void startUnfinishedOrderRecovery() {
        long unfinishedOrderMid = Settings.getLong(Settings.UNFINISHED_ORDER_MID_KEY, 0);
        if (unfinishedOrderMid == 0L) return;

        LogManager.log("Unfinished order mobileId detected: %d", unfinishedOrderMid);
        saveUnfinishedOrder(null);

        DBOrder order = getOrder();
        if (order != null && order.mobileId != unfinishedOrderMid) {
            DBOrder unfinishedOrder = DBOrder.findByMobileId(DBOrder.class, unfinishedOrderMid);
            if (unfinishedOrder != null && !unfinishedOrder.isDeleted && unfinishedOrder.isFromCurrentCompany() && unfinishedOrder.isOnHold() && !unfinishedOrder.isComplete()) {
                LogManager.log("Unfinished order resuming request: %s", unfinishedOrder);
                DeviceManager.recordAnalyticsEvent("order_recovered");
                IntentBuilder.activateModule(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.REGISTER))
                        .putUserInfo("onHoldOrderModelId", unfinishedOrder.getId())
                        .broadcast();
            } else {
                LogManager.log("Unfinished order is not found or doesn't need to be resumed: %d", unfinishedOrderMid);
            }
        } else {
            LogManager.log("Unfinished order already resumed: %s", order);
        }
    }

    /**
     * Adds a display-selected discount to the applied list and reapplies the whole list; an
     * already applied discount is ignored. Without stacking, loyalty discounts are removed first:
     * applied [A, L] with loyalty discount L plus received B gives [A, B], while with stacking it
     * gives [A, L, B].
     */
    protected void selectedDiscountReceived(DBDiscount receivedDiscount) {
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();

        if (order == null || company == null) return;

        List<DBDiscount> discounts = order.getAppliedDiscounts();

        if (discounts.contains(receivedDiscount)) {
            return;
        }

        if (!company.allowDiscountStacking) {
            List<DBDiscount> loyaltyDiscounts = order.getAppliedLoyaltyDiscounts();
            discounts.removeAll(loyaltyDiscounts);
        }

        discounts.add(receivedDiscount);
        order.applyDiscounts(discounts);

        invalidateShoppingCart();
    }

    /**
     * Removes a display-deselected discount and reapplies the rest; a discount that is not applied
     * changes nothing and does not refresh the cart.
     */
    protected void unSelectedDiscountReceived(DBDiscount receivedDiscount) {
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();

        if (order == null || company == null) return;

        List<DBDiscount> discounts = order.getAppliedDiscounts();

        if (!discounts.contains(receivedDiscount)) {
            return;
        }

        discounts.remove(receivedDiscount);
        order.applyDiscounts(discounts);

        invalidateShoppingCart();
    }

    /**
     * Saved orders get the save-and-close message and unsaved ones the cancel message; confirming
     * calls onOrderCancelRequested and the negative button only dismisses.
     */
    public void showCancelOrderConfirmationDialog() {
        ICAlertDialog.confirm(
            R.string.app_general_please_confirm,
            getOrder().isSaved() ? R.string.confirm_order_save_and_close : R.string.confirm_order_cancel,
            R.string.app_general_confirm, R.string.app_general_cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onOrderCancelRequested();
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
    }

    /**
     * Closing a saved order needs no permission. Discarding an unsaved cart goes through
     * PincodeDialog.runActionWithPermission with ALLOW_CANCEL_ORDER_IN_CART, and cancelOrder runs
     * only on success.
     */
    protected void onOrderCancelRequested() {
        if (getOrder().isSaved()) {
            cancelOrder();
        } else {
            PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), DBAccessPermissionRules.ALLOW_CANCEL_ORDER_IN_CART, R.string.enter_pin_code_for_cancel_order, R.string.user_has_no_permissions_to_cancel_order, new Callback<DBEmployee>() {
                @Override
                public void onSuccess(DBEmployee user) {
                    cancelOrder();
                }
            }, getFragmentManager());
        }
    }

    /**
     * A saved order stays stored and a warning toast is shown, its placeholder filled with the
     * localized orders or tickets name. The sharing text applies when local sync is active, or
     * when the kitchen display is active without live streaming; && binds tighter than ||, so live
     * streaming only matters for the kitchen display. In every case the unfinished-order key is
     * dropped and a fresh order replaces the current one.
     */
    protected void cancelOrder() {
        if (getOrder().isSaved()) {
            LogManager.log("Order was saved and closed");
            final int nameId = DBCompany.getCurrentBusinessType().isRestaurant() ? R.string.app_name_orders : R.string.tickets;
            final boolean isSharingEnabled = LocalSyncManager.isActive() || DBKitchenDisplay.isActive() && !DBKitchenDisplay.isLiveStreamingEnabled();
            final int errorMsgId = isSharingEnabled ? R.string.save_and_close_order_warning_sharing_enabled : R.string.save_and_close_order_warning;
            ICAlertDialog.toastError(LocalizationManager.getString(errorMsgId, LocalizationManager.getString(nameId)));
        } else {
            LogManager.log("Order was cancelled and will not be saved");
        }
        saveUnfinishedOrder(null);
        initWithNewOrder();
    }

    /**
     * Creates an order through the subclass and installs it with initWithOrder, which winds down
     * the previous order first.
     */
    protected void initWithNewOrder() {
        initWithOrder(createEmptyOrder());
    }

    /**
     * Returns true when a drawer dialog was shown, in which case onOperationSucceeded goes to that
     * dialog instead of running now. An expired register asks for a close, a closed one for an
     * open, and Disabled, Open or any other state returns false.
     */
    protected boolean showCashRegisterDialogIfNeeded(final Runnable onOperationSucceeded) {
        if (DBCashRegister.getCurrentState() != DBCashRegister.State.Disabled) {
            DBCashRegister.State registerState = DBCashRegister.getCurrentState();
            boolean isExpired = DBCashRegister.getCurrentState() ==  DBCashRegister.State.Expired;
            boolean isOpenRequired = !isExpired && registerState == DBCashRegister.State.Closed;

            if (isExpired) {
                showCashRegisterDialogWithType(DrawerDialog.DrawerType.Close, onOperationSucceeded);
                return true;
            }

            if (isOpenRequired) {
                showCashRegisterDialogWithType(DrawerDialog.DrawerType.Open, onOperationSucceeded);
                return true;
            }
        }

        return false;
    }

    /**
     * With drawer PIN protection the current user must authorize first; otherwise the dialog opens
     * directly.
     */
    protected void showCashRegisterDialogWithType(final DrawerDialog.DrawerType drawerType, final Runnable operation) {
        if (!DBCompany.protectDrawerWithPinCode()) {
            showDrawerDialog(drawerType, operation);
            return;
        }

        PincodeDialog.authorizeAsEmployee(DBEmployee.getCurrentUser(), R.string.please_authorize_for_drawer_operation, new Runnable() {
            @Override
            public void run() {
                showDrawerDialog(drawerType, operation);
            }
        });
    }

    private void showDrawerDialog(final DrawerDialog.DrawerType drawerType, final Runnable operation) {
        showDrawerDialog(drawerType, operation, true);
    }

    /**
     * A close first runs checkTipAdjustment and then calls itself with shouldCheckAdjustment false
     * so the check is not repeated; the drawer dialog is reached only through that callback's
     * onSuccess, so choosing to keep adjusting does not open it. Opens, and closes that passed the
     * check, open the physical drawer and show the dialog tagged by the drawer type.
     */
    private void showDrawerDialog(final DrawerDialog.DrawerType drawerType, final Runnable operation, boolean shouldCheckAdjustment) {
        if (shouldCheckAdjustment && drawerType == DrawerDialog.DrawerType.Close) {
            checkTipAdjustment(new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    showDrawerDialog(drawerType, operation, false);
                }
            });
        } else {
            openCashDrawerOfDefaultPrinter();

            DrawerDialog drawerDialog = new DrawerDialog();
            drawerDialog.setType(drawerType);
            drawerDialog.setSuccessAction(operation);
            drawerDialog.show(getFragmentManager(), drawerType.toString());
        }
    }

    /**
     * No-op when no default printer is configured.
     */
    protected void openCashDrawerOfDefaultPrinter() {
        Printer defaultPrinter = DeviceManager.getDefaultPrinter();
        if (defaultPrinter != null) {
            defaultPrinter.openCashDrawer();
        }
    }

    /**
     * Returns false after showing a message when clock-in is required for sales and there is no
     * current user, or the user can clock in but is not clocked in; in the second case the dialog
     * can jump to the time clock module with this employee preselected. Users who cannot clock in,
     * and settings without the requirement, pass.
     */
    protected boolean validateClockInForSaleRequirement() {
        DBTimeClockSettings timeTrackingSettings = DBTimeClockSettings.currentTimeClockSettings();
        if (timeTrackingSettings != null && timeTrackingSettings.requireClockInForSale) {
            final DBEmployee user = DBEmployee.getCurrentUser();
            if (user == null) {
                ICAlertDialog.error(R.string.no_current_user);
                return false;
            } else if (user.canClockIn && !user.isClockedIn()) {
                int titleResId = R.string.clock_in_is_required;
                int msgResId = R.string.clock_in_to_make_sales;

                AlertDialog.Builder clockInDialogBuilder = new AlertDialog.Builder(getActivity())
                        .setTitle(titleResId)
                        .setMessage(msgResId)
                        .setPositiveButton(R.string.clock_in, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivateModuleIntentBuilder builder = IntentBuilder.activateModule(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.TIME_CLOCK));
                                    builder.putUserInfo(TimeClockFragment.EMPLOYEE_TO_SELECT_KEY, user);
                                    builder.broadcast();
                                }
                            }
                        })
                        .setNegativeButton(R.string.app_general_dismiss, null);
                clockInDialogBuilder.show();

                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when the customer display reports activity and a confirmation was shown instead
     * of continuing. The wait button has no listener, while ignore-and-proceed resets the status
     * to None and calls onChargeButtonPressed again, which then passes this check.
     */
    private boolean checkCustomerDisplayActivity() {
        CustomerDisplayActivityStatus activityStatus = getCustomerDisplayActivityStatus();
        if (activityStatus == CustomerDisplayActivityStatus.None) {
            return false;
        }

        LogManager.log("CD user activity is in progress, asking the Cashier for the confirmation to proceed to payments...");

        ICAlertDialog.confirm(
            R.string.app_general_warning,
            activityStatus == CustomerDisplayActivityStatus.DataLoading ? R.string.customer_reward_loading_on_cd : R.string.customer_entering_data_on_cd,
            R.string.wait,
            R.string.ignore_and_proceed_to_payment,
            null,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setCustomerDisplayActivityStatus(CustomerDisplayActivityStatus.None);
                    onChargeButtonPressed();
                }
            }
        );

        return true;
    }

    /**
     * Returns false when the cart still has pending data requests; the cashier can wait, or
     * proceed, which cancels those requests and runs proceedAction through
     * validateOrderAndRunIfValid rather than directly. Returns true when nothing is pending so the
     * caller continues.
     */
    protected boolean validatePendingDataLoading(final Runnable proceedAction) {
        final BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
        if (shoppingCartFragment.hasPendingDataLoadingRequests()) {
            // If there are any loading requests on the Cart part yet, they should be completed or canceled first

            DialogInterface.OnClickListener confirmationAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shoppingCartFragment.cancelAllPendingDataLoadingRequests(getOrder());
                    validateOrderAndRunIfValid(proceedAction);
                }
            };

            ICAlertDialog.confirm(
                R.string.customer_data_processing_in_progress,
                R.string.customer_data_processing_skip_confirm,
                R.string.wait,
                R.string.proceed,
                null,
                confirmationAction
            );
            return false;
        }

        return true;
    }

    /**
     * Start of the charge flow: display activity may defer it, otherwise the rain-check flag is
     * cleared and validation leads to the payments dialog.
     */
    public void onChargeButtonPressed() {
        LogManager.log("Charge button pressed.");

        if (checkCustomerDisplayActivity()) return;

        mRainCheckRefundRequested = false;
        validateOrderAndShowPaymentDialog();
    }

    public void onClearButtonPressed() {
        showCancelOrderConfirmationDialog();
    }

    /**
     * Only a configured program whose isSynergy() holds shows the balance check popup, and the
     * cart redraws when the popup is dismissed; a disabled order gets a warning instead.
     */
    public void onCustomerLongPressed() {
        DBOrder order = getOrder();
        if (order != null && order.isDisabled) {
            ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
            return;
        }

        if (DBLoyaltyProgram.currentProgram() == null) return;
        if (DBLoyaltyProgram.isSynergy()) {
            SynergyBalanceCheckPopup balanceCheckPopup = new SynergyBalanceCheckPopup();
            balanceCheckPopup.setOrder(order);
            balanceCheckPopup.setDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            invalidateShoppingCart();
                        }
                    }
            );
            balanceCheckPopup.show(getFragmentManager(), "SynergyBalanceCheckPopup");
        }
    }

    /**
     * With local sync enabled, holding first tests connectivity behind a progress dialog; on
     * failure the cashier can hold anyway without sending, or cancel, which only logs. Without
     * local sync onPutHoldAllowed runs directly.
     */
    public void onHoldButtonPressed() {
        if (LocalSyncManager.isLocalSyncEnabled()) {
            ICProgressDialog.processing();
            LocalSyncManager.getInstance().testConnectivity(new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    ICProgressDialog.dismiss();
                    onPutHoldAllowed();
                }

                @Override
                public void onError(Exception e) {
                    ICProgressDialog.dismiss();
                    ICAlertDialog.confirm(
                        LocaleHelper.ERROR,
                        LocalizationManager.getString(R.string.connection_is_not_restored),
                        R.string.proceed_without_sending,
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogManager.log("User chose 'Proceed' (and save order on hold without sending)");
                                onPutHoldAllowed();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogManager.log("User chose 'Cancel'");
                            }
                        }
                    );
                }
            });
        } else {
            onPutHoldAllowed();
        }
    }

    /**
     * Passes true as loyaltyScanned to setOrderCustomer.
     */
    public void onCustomerSelected(DBCustomer selectedCustomer) {
        this.setOrderCustomer(selectedCustomer, true);
    }

    /**
     * Each order toggle goes through performActionOnOrder, so a locked order keeps its setting and
     * shows a warning.
     */
    public void onDisableAutomatedDiscountsStateChanged(final boolean disableDiscounts) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                getOrder().setDisableAutomatedDiscounts(disableDiscounts);
                invalidateShoppingCart();
            }
        });
    }

    /**
     * Same guard as the discount toggle; the tax exempt value is set on the whole order before the
     * cart redraws.
     */
    public void onTaxExemptStateChanged(final boolean taxExempt) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                getOrder().setTaxExempt(taxExempt);
                invalidateShoppingCart();
            }
        });
    }

    /**
     * Same guard; the order receives the toggle value through setCdpEnabled before the cart
     * redraws.
     */
    public void onCdpStateChanged(final boolean enableCdp) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                getOrder().setCdpEnabled(enableCdp);
                invalidateShoppingCart();
            }
        });
    }

    /**
     * The order gets the customer's parent or the customer itself, while the item keeps the
     * customer passed in; the item's group number resets to 0 and its salesperson becomes the
     * order's default. The item is then selected, and on phones the details pane closes.
     */
    protected void selectItemForCustomer(DBOrderItem item, DBCustomer customer) {
        getOrder().setCustomer(customer.getParentOrSelf());

        item.setCustomer(customer);
        item.customerGroupNumber = 0;
        item.setSalesPerson(getOrder().getDefaultSalesperson());

        invalidateShoppingCart();

        if (!ICDevice.isTablet() && mDetailContainer.getVisibility() == View.VISIBLE) {
            showOrderItemsCountTitle();
        }

        onOrderItemSelected(item);

        if (!ICDevice.isTablet()) {
            hideDetailFragment();
        }
    }

    /**
     * Clears any pending unfinished-order recovery first, then handles each recognized key in the
     * order written below; several keys in one call are processed one after another, and each can
     * install its own order.
     */
    @Override
    public void processInfoForPage(Map<String, Object> params) {
        saveUnfinishedOrder(null);

        if (params.containsKey("productService")) {
            processBuyAgain(params.get("productService"));
        }

        if (params.containsKey("onHoldOrderModelId")) {
            processOnHoldOrderResume(params.get("onHoldOrderModelId"), params.get("showPaymentDialog"));
        }

        if (params.containsKey("marketingCampaignId")) {
            processMarketingCampaign(params.get("marketingCampaignId"), params.get("discountCode"));
        }

        if (params.containsKey("refundOrderMobileId")) {
            processOrderRefund(params.get("refundOrderMobileId"), params.get("orderItemsForRefund"), params.get("orderTipsForRefund"));
        }

        if (params.containsKey("orderWithBalanceMobileId")) {
            processOrderWithBalance(params.get("orderWithBalanceMobileId"));
        }

        if (params.containsKey("customerQrCode")) {
            processCustomerQrCode(params.get("customerQrCode"));
        }

        if (params.containsKey("bookingWithDeposit")) {
            processDepositOrderCharge(params.get("bookingWithDeposit"));
        }

        // Both house account values must be present; values of the wrong type are ignored by
        // processHouseAccountData.
        if (params.containsKey("houseAccountOrderItem") && params.containsKey("houseAccountCustomer")) {
            processHouseAccountData(params.get("houseAccountOrderItem"), params.get("houseAccountCustomer"));
        }

        if (params.containsKey("bookingForDepositCharge")) {
            processAppointmentDepositCharge(
                    params.get("bookingForDepositCharge"),
                    params.get("depositAmount"),
                    params.get("customer"),
                    params.get("orderItem")
            );
        }
    }

    /**
     * Ignores data of the wrong type; otherwise behaves as if the item had been chosen for that
     * customer.
     */
    private void processHouseAccountData(Object orderItemData, Object customerData) {
        if (!(orderItemData instanceof DBOrderItem) || !(customerData instanceof DBCustomer)) {
            return;
        }

        selectItemForCustomer((DBOrderItem) orderItemData, (DBCustomer) customerData);
    }

    /**
     * Builds a one-entry map from campaign id to discount code, using an empty code when none was
     * given, and lets the cart apply it; the id must be an Integer.
     */
    private void processMarketingCampaign(Object marketingCampaignId, Object discountCode) {
        Map<Integer, String> promotions = new HashMap<>();
        promotions.put(
            (Integer) marketingCampaignId,
            discountCode == null ? "" : (String) discountCode
        );
        getShoppingCartFragment().onPromotionsSelected(promotions);
    }

    /**
     * The code must be a String; the cart performs the customer lookup.
     */
    private void processCustomerQrCode(Object qrCode) {
        getShoppingCartFragment().onCustomerQrCodeScanned((String) qrCode);
    }

    /**
     * The order must load from a Long mobileId; item and tip values that are not lists become
     * null, and refundOrder shows its excluded-items warning only when the item list is null.
     */
    @SuppressWarnings("unchecked")
    private void processOrderRefund(Object mobileIdData, Object orderItemsData, Object orderTipsData) {
        DBOrder order = loadOrder(mobileIdData);
        List<DBOrderItem> orderItems = orderItemsData instanceof List ? (List<DBOrderItem>) orderItemsData : null;
        List<DBTip> orderTips = orderTipsData instanceof List ? (List<DBTip>) orderTipsData : null;

        if (order != null) {
            refundOrderIfPermissible(order, orderItems, orderTips);
        }
    }

    /**
     * Loads the order by mobileId and hands it to the subclass to resume with its balance; invalid
     * ids do nothing.
     */
    private void processOrderWithBalance(Object mobileIdData) {
        DBOrder order = loadOrder(mobileIdData);

        if (order != null) {
            resumeTicketWithBalance(order);
        }
    }

    /**
     * Builds a fresh no-show charge order for a booking: the product with SKU "002" gets the
     * booking deposit as price, is tax exempt, excluded from automated discounts, tagged as a
     * deposit charge and linked to the booking. A missing deposit, missing product or invalid
     * customer leaves the register unchanged; an exception while building the item is only logged
     * and the new order is installed anyway.
     */
    private void processDepositOrderCharge(Object bookingData) {
        if (!(bookingData instanceof DBBooking)) return;

        DBBooking booking = (DBBooking) bookingData;
        DBProductService product = DBProductService.findBySku("002", "");

        if (booking.depositAmount == null || product == null) return;

        DBOrder newOrder = createEmptyOrder();
        DBCustomer customer = booking.getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) return;
        newOrder.setCustomer(customer.getParentOrSelf());

        try {
            DBOrderItem orderItem = newOrder.addProductService(product, false);
            orderItem.itemSource = DBOrderItem.ItemSource.BookingDepositCharge.getValue();
            orderItem.name = LocalizationManager.getString(R.string.booking_no_show);
            orderItem.price = booking.depositAmount;
            orderItem.setTaxExempt(true);
            orderItem.setDisableAutomatedDiscounts(true);

            newOrder.addItem(orderItem, 0, true);
            booking.setOrder(newOrder);
            booking.setOrderItem(orderItem);
        } catch (Exception e) {
            LogManager.log(e);
        }

        initWithOrder(newOrder);
    }

    /**
     * All four values must have the expected types and the item's gift card must be a prepaid
     * account, or nothing happens. The item is repriced to the deposit, its gift card amount set
     * to the same value, and each part of the booking is pointed at the new order and saved; a
     * 40.0 deposit gives price 40.0 and card amount 40.0.
     */
    private void processAppointmentDepositCharge(Object bookingData, Object depositData, Object customerData, Object orderItemData) {
        if (!(bookingData instanceof DBBooking) || !(depositData instanceof Double) ||
            !(customerData instanceof DBCustomer) || !(orderItemData instanceof DBOrderItem)) {
            return;
        }

        DBBooking booking = (DBBooking) bookingData;
        double deposit = (Double) depositData;
        DBCustomer customer = (DBCustomer) customerData;
        DBOrderItem orderItem = (DBOrderItem) orderItemData;
        DBGiftCard giftCard = orderItem.getGiftCard();

        if (!DBGiftCard.isPrepaidAccount(giftCard)) return;

        DBOrder newOrder = createEmptyOrder();
        newOrder.setCustomer(customer.getParentOrSelf());

        try {
            orderItem.itemSource = DBOrderItem.ItemSource.BookingDeposit.getValue();
            orderItem.price = deposit;
            giftCard.amount = deposit;
            orderItem.setTaxExempt(true);
            orderItem.setDisableAutomatedDiscounts(true);

            newOrder.addItem(orderItem, 0, true);
            for (DBBooking bookingPart : booking.getAllParts()) {
                bookingPart.setDepositOrder(newOrder);
                bookingPart.saveWithoutRelations();
            }
        } catch (Exception e) {
            LogManager.log(e);
        }

        initWithOrder(newOrder);
    }

    /**
     * Accepts only a Long; 0 means no order and returns null without a lookup.
     */
    private DBOrder loadOrder(Object mobileIdData) {
        if (!(mobileIdData instanceof Long)) {
            return null;
        }

        Long mobileId = (Long) mobileIdData;
        if (mobileId == 0L) return null;

        return SyncableEntity.load(DBOrder.class, mobileId);
    }

    /**
     * An exception from the subclass is logged, and the cart is refreshed in either case.
     */
    private void processBuyAgain(Object data) {
        if (!(data instanceof DBProductService)) return;

        try {
            onBuyAgain((DBProductService) data);
        } catch (Exception e) {
            LogManager.log(e);
        }
        invalidateShoppingCart();
    }

    /**
     * Consumes the customer's reward description by nulling it, so the birthday notice shows once,
     * and saves the order as unfinished with the on-hold flag true. When the description contains
     * the birthday keyword the method returns and runs again on dismissal of the notice, and that
     * second pass finds the description null and proceeds. After validation, orders set to reach
     * the kitchen on charge are sent before the payments dialog opens.
     */
    protected void validateOrderAndShowPaymentDialog() {
        final DBOrder order = getOrder();

        String birthdayReward = null;
        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        if (customerInfo != null && customerInfo.rewardDescription != null) {
            birthdayReward = customerInfo.rewardDescription;
            customerInfo.rewardDescription = null;
        }

        saveUnfinishedOrder(order, true);

        if (birthdayReward != null && birthdayReward.toLowerCase().contains(DBLoyaltyProgram.BIRTHDAY_REWARD_KEYWORD)) {
            ICAlertDialog
                .notify(
                    LocalizationManager.getString(R.string.reward_birthday_title),
                    LocalizationManager.getString(R.string.reward_birthday_message)
                )
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        validateOrderAndShowPaymentDialog();
                    }
                });

            return;
        }

        validateOrderAndRunIfValid(
            new Runnable() {
                @Override
                public void run() {
                    if (DBSentToKitchen.getTimeToSendAction() == DBSentToKitchen.TimeToSendAction.AfterChargeButton) {
                        sendOrderToKitchen(order);
                    }
                    showPaymentsDialog();
                }
            }
        );
    }

    /**
     * The rain-check flag is copied and cleared and changes are disallowed before the already-open
     * check, so both take effect even when an open dialog makes the method return. A dialog opens
     * only when an activity and its fragment manager exist, with this fragment as its listener.
     */
    protected void showPaymentsDialog() {
        DBOrder order = getOrder();

        LogManager.log("Request to show payments dialog for order: %s", order);
        order.setIsRainCheckRefund(mRainCheckRefundRequested);
        mRainCheckRefundRequested = false;
        order.setChangesAllowed(false);

        if (mPaymentsDialog != null) {
            LogManager.log("Payment dialog is already open: %s, ignoring...", mPaymentsDialog);
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager != null) {
                mPaymentsDialog = PaymentsFragmentDialog.create(order, this);
                mPaymentsDialog.setFullScreen(true);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                mPaymentsDialog.show(fragmentTransaction, PaymentsFragmentDialog.TAG);
            }
        }
    }

    /**
     * Called when payments are ready to finalize: the finalize page is shown and the recovery key
     * is cleared, so a later restart does not offer this order for resumption.
     */
    @Override
    public void onPaymentsPreparingComplete(PaymentsFragmentDialog dialog, double remaining) {
        showOrderFinalizePage(dialog, remaining);
        saveUnfinishedOrder(null);
    }

    /**
     * Orders configured to reach the kitchen after payment are sent here, before the finalize page
     * shows the remaining amount.
     */
    private void showOrderFinalizePage(PaymentsFragmentDialog dialog, double remaining) {
        DBOrder order = getOrder();

        if (DBSentToKitchen.getTimeToSendAction() == DBSentToKitchen.TimeToSendAction.AfterPayment) {
            sendOrderToKitchen(order);
        }

        dialog.showOrderFinalizePage(remaining);
    }

    /**
     * Clears the dialog reference, then for golf-enabled companies routes a finalized order
     * onward: tee sheet check-in info opens the TEE_SHEET module and stops there, otherwise items
     * with check-ins open the EZTEE_PRO module.
     */
    @Override
    public void onOrderComplete(DBOrder order) {
        mPaymentsDialog = null;

        DBCompany company = DBCompany.currentCompany();

        if (company != null && company.isGolfEnabled() && order.isFinalized()) {
            if (order.getCustomAttributes().teeSheetCheckinInfo != null) {
                IntentBuilder.activateModule(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.TEE_SHEET)).broadcast();
                return;
            }

            if (!order.getItemsWithEztProCheckIns().isEmpty()) {
                IntentBuilder.activateModule(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.EZTEE_PRO)).broadcast();
            }
        }
    }

    /**
     * Requests sign-out by broadcasting UserSession.SIGN_OUT_REQUEST.
     */
    protected void lockOut() {
        BroadcastManager.sendBroadcast(new Intent(UserSession.SIGN_OUT_REQUEST));
    }

    /**
     * After the refund-with-receipt permission is granted, a lock keyed by the original order's
     * mobileId and the refund operation is taken through LocalSyncManager; refundOrder runs only
     * when the lock succeeds, and a failure shows its message. initWithOrder later releases this
     * lock unless the next order returns the same original.
     */
    protected void refundOrderIfPermissible(final DBOrder orderToRefund, final List<DBOrderItem> orderItemsForRefund, final List<DBTip> orderTipsForRefund) {
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), DBAccessPermissionRules.ALLOW_TO_REFUND_WITH_RECEIPT, R.string.enter_managers_pincode_to_make_refund, R.string.user_has_no_permissions_for_refund, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee data) {
                Long lockId = DBEntityLock.mobileIdForOperation(orderToRefund.mobileId, DBEntityLock.OPERATION_REFUND);
                LocalSyncManager.getInstance().setOrderLock(lockId, true, new Callback() {
                    @Override
                    public void onSuccess(Object data) {
                        refundOrder(orderToRefund, orderItemsForRefund, orderTipsForRefund);
                    }

                    @Override
                    public void onError(Exception error) {
                        ICAlertDialog.toastError(error.getMessage());
                    }
                });
            }
        }, getFragmentManager());
    }

    /**
     * Shows the generic error title with the localized message.
     */
    protected void showValidationError(int messageId) {
        ICAlertDialog.error(LocaleHelper.ERROR, LocalizationManager.getString(messageId));
    }

    /**
     * When the exception carries an order item, that item is flagged for required action according
     * to the exception type, the cart redraws and the item is selected before the error dialog
     * appears.
     */
    protected void showValidationError(final DBOrder.OrderInvalidException exception) {
        Object userData = exception.getUserData();
        if (userData instanceof DBOrderItem) {
            final DBOrderItem orderItem = (DBOrderItem) userData;
            orderItem.actionsRequired = exception.getType().isActionRequired();
            invalidateShoppingCart();
            onOrderItemSelected(orderItem);
        }
        ICAlertDialog.error(exception.getAlertTitle(), exception.getMessage());
    }

    /**
     * Builds the refund order, then checks each original item for a refund line whose
     * getReturnItem equals it and collects the names without one: original items A and B with only
     * A returned produce "- B". The warning is shown only when no explicit item list was given.
     * When isLevelUpTransactionAttached() holds the refund goes straight to a payments dialog;
     * otherwise it becomes the register order.
     */
    protected void refundOrder(DBOrder originalOrder, List<DBOrderItem> items, List<DBTip> tips) {
        final DBOrder refundOrder = originalOrder.createRefundOrder(items, tips);

        StringBuilder missedItemsBuilder = new StringBuilder();
        boolean allItemsIncluded = true;
        for (final DBOrderItem orderItem : originalOrder.getItems()) {
            DBOrderItem refundItem = ListHelper.firstOrDefault(refundOrder.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return Objects.equals(item.getReturnItem(), orderItem);
                }
            });
            if (refundItem == null) {
                missedItemsBuilder.append(String.format("- %s\n", orderItem.name));
                allItemsIncluded = false;
            }
        }
        if (items == null && !allItemsIncluded) {
            String message = String.format("%s:\n\n%s", LocalizationManager.getString(R.string.these_items_were_not_included_to_refund), missedItemsBuilder);
            ICAlertDialog.warning(message);
        }

        if (refundOrder.isLevelUpTransactionAttached()) {
            if (mPaymentsDialog != null) {
                LogManager.log("Payment dialog is already open: %s, ignoring...", mPaymentsDialog);
                return;
            }

            // Its listener mirrors the fragment's own but does not clear the unfinished-order key,
            // and cancelling only drops the dialog reference; the dialog is shown through the
            // child fragment manager.
            mPaymentsDialog = PaymentsFragmentDialog.create(refundOrder, new PaymentsFragmentDialog.EventListener() {
                @Override
                public void onPaymentsPreparingComplete(PaymentsFragmentDialog dialog, double remaining) {
                    showOrderFinalizePage(dialog, remaining);
                }

                @Override
                public void onOrderComplete(DBOrder order) {
                    BaseRegisterFragment.this.onOrderComplete(order);
                }

                @Override
                public void onPaymentsCancelled() {
                    mPaymentsDialog = null;
                }
            });
            mPaymentsDialog.setFullScreen(true);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            mPaymentsDialog.show(fragmentTransaction, PaymentsFragmentDialog.TAG);
        } else {
            initWithOrder(refundOrder);
        }
    }

    /**
     * Returns the order last passed to setOrder, or null until one is installed.
     */
    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Besides storing the order, records its temporaryOrderId under CURRENT_TRANSACTION_ID and
     * gives the customer display server its mobileId as a string; the order must not be null.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        Settings.putString(DBOrder.CURRENT_TRANSACTION_ID, order.temporaryOrderId);
        CustomerDisplayServer.getInstance().setCurrentOrderMobileId(String.valueOf(order.mobileId));
    }

    /**
     * Resumes a held order by mobileId: the order is locked through LocalSyncManager first and
     * only on success resumed, installed and, when requested, taken straight to charging. A zero
     * id or an order that does not load does nothing, and a lock failure shows its message.
     */
    private void processOnHoldOrderResume(Object mobileIdData, Object proceedToPaymentData) {
        if (!(mobileIdData instanceof Long)) return;

        Long mobileId = (Long) mobileIdData;
        // A present showPaymentDialog value must be a Boolean; absence means false.
        final boolean proceedToTakePayment = proceedToPaymentData != null ? (Boolean) proceedToPaymentData : false;
        if (mobileId == 0L) return;

        final DBOrder order = SyncableEntity.load(DBOrder.class, mobileId);
        if (order == null) return;

        LogManager.log("Order resume requested: %s", order.getDebugDescription());
        LocalSyncManager.getInstance().setOrderLock(order.mobileId, true, new Callback() {
            @Override
            public void onSuccess(Object data) {
                order.resume();
                initWithOrder(order);
                if (proceedToTakePayment) {
                    onChargeButtonPressed();
                }
            }

            @Override
            public void onError(Exception error) {
                ICAlertDialog.toastError(error.getMessage());
            }
        });
    }

    /**
     * Installs an order as the register's current one; deleted orders and the order already in the
     * register are rejected with a toast. The previous order is wound down, and the new one is
     * evicted from cache if saved, opened for changes unless it has EBT payments or
     * isLevelUpReturn() holds, and handed to setOrder and the cart.
     */
    protected void initWithOrder(DBOrder order) {
        LogManager.lineSeparator();
        LogManager.log("Register inited with new order: %s", order);

        if (order.isDeleted) {
            LogManager.log("Attempt to resume deleted order, ignoring...");
            ICAlertDialog.toastError(R.string.order_deleted_error);
            return;
        }

        // The customer display is reset for this order before the same-order check, so it runs
        // even when that check rejects the order.
        CustomerDisplayServer.getInstance().popToRootState(order);

        DBOrder previousOrder = getOrder();
        if (previousOrder != null) {
            if (order.mobileId.equals(previousOrder.mobileId)) {
                LogManager.log("Same order is already in Register, ignoring...");
                ICAlertDialog.toastError(R.string.order_already_resumed_error);
                return;
            }

            // Virtual payments are removed before the saved-order handling below, so they are not
            // part of what it saves.
            previousOrder.removeVirtualPaymentsIfNeeded();

            if (previousOrder.isSaved()) {
                previousOrder.removeFromCacheWithRelations();
                if (!previousOrder.isFinalized()) {
                    previousOrder.prepareTotals();
                }
                previousOrder.setChangesAllowed(false);
                previousOrder.saveWithRelations();
            }

            // A locked previous order is unlocked and broadcast to other devices; an unlock
            // failure only shows a toast and the broadcast still happens.
            if (previousOrder.isLocked()) {
                LocalSyncManager.getInstance().setOrderLock(previousOrder.mobileId, false, new Callback() {
                    @Override
                    public void onError(Exception error) {
                        ICAlertDialog.toastError(LocalizationManager.getString(R.string.failed_to_unlock_order,
                                error != null ? error.getMessage() : "No details"));
                    }
                });
                LocalSyncManager.getInstance().broadcastEntity(previousOrder);
            }

            // When the previous order was a refund, its original order is broadcast once the
            // refund is finalized.
            DBOrder previousReturnedOrder = previousOrder.getReturnedOrder();
            if (previousReturnedOrder != null) {
                if (previousOrder.isFinalized()) {
                    LocalSyncManager.getInstance().broadcastEntity(previousReturnedOrder);
                }

                DBOrder returnedOrder = order.getReturnedOrder();
                // Leaving a refund of order 42 for another refund of order 42 keeps the refund
                // lock, while moving to a plain sale or to a refund of a different order releases
                // it.
                if (returnedOrder == null || !Objects.equals(returnedOrder.mobileId, previousReturnedOrder.mobileId)) {
                    Long lockId = DBEntityLock.mobileIdForOperation(previousReturnedOrder.mobileId, DBEntityLock.OPERATION_REFUND);
                    LocalSyncManager.getInstance().setOrderLock(lockId, false, null);
                }
            }
        }

        if (order.isSaved()) {
            order.removeFromCacheWithRelations();
        }

        // Orders with EBT payments or with isLevelUpReturn() true open read-only; all others are
        // editable again even if an earlier install or payment had frozen them.
        order.setChangesAllowed(!order.hasEbtPayments() && !order.isLevelUpReturn());
        setCustomerDisplayActivityStatus(CustomerDisplayActivityStatus.None);
        setOrder(order);
        getShoppingCartFragment().loadOrderRelatedInfo(order);
    }

    /**
     * Without force, an existing salesperson that is a different object blocks the change; with no
     * salesperson yet, the same employee, or force, setSalesperson runs.
     */
    public void onOrderItemApplySalesPersonToAllItems(DBEmployee employee, boolean force) {
        DBEmployee salesperson = getOrder().getSalesperson();
        if (salesperson != null && salesperson != employee && !force) {
            return;
        }

        getOrder().setSalesperson(employee, force);
    }

    /**
     * Without force, orders with fewer than two items are left unchanged; force applies the
     * category even to a single item.
     */
    public void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory category, boolean force) {
        if (getOrder().getItems().size() < 2 && !force) {
            return;
        }

        getOrder().assignTaxCategoryToItems(category, force);
    }

    /**
     * Releases the dialog reference so charging can open a new dialog, then lets the current order
     * adjust its obligation and redraws the cart.
     */
    @Override
    public void onPaymentsCancelled() {
        LogManager.log("Payments dialog was cancelled: %s", mPaymentsDialog);

        // Prevent further access to the payments dialog that is already closed.
        mPaymentsDialog = null;

        DBOrder currentOrder = getOrder();
        if (currentOrder != null) {
            currentOrder.adjustObligationIfNeeded();
        }

        invalidateShoppingCart();
    }

    /**
     * Returns null without a company; otherwise order notes and the shift report are added. Drawer
     * entries follow the register state: Open gives entry, close and X report; Closed gives only
     * open; another enabled state such as Expired gives close and X report; a Z report reprint is
     * offered whenever the drawer is enabled. Pin pad, gift card, rewards, order reference and
     * AstroRewards entries follow device support and company settings.
     */
    protected List<SubpageType> createOrderOptions() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return null;
        }

        ArrayList<SubpageType> result = new ArrayList<>();
        result.add(SubpageType.OrderNotes);

        if (DBProductService.hasAgeRestrictedItems()) {
            result.add(SubpageType.AgeVerification);
        }

        boolean isDrawerEnabled = DBCashRegister.getCurrentState() != DBCashRegister.State.Disabled;
        DBCashRegister.State drawerState = DBCashRegister.getCurrentState();

        if (isDrawerEnabled) {
            if (drawerState == DBCashRegister.State.Open) {
                result.add(SubpageType.DrawerEntry);
            }

            if (drawerState == DBCashRegister.State.Closed) {
                result.add(SubpageType.DrawerOpen);
            } else {
                result.add(SubpageType.DrawerClose);
                result.add(SubpageType.XReport);
            }

            result.add(SubpageType.ReprintZReport);
        }

        result.add(SubpageType.ShiftReport);

        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice != null) {
            if (paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.BATCH_CLOSE)) {
                result.add(SubpageType.PinPadCloseBatch);
            }
            if (paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.FORCE_AUTH)) {
                result.add(SubpageType.PinPadForceAuth);
            }
        }

        if (company.isIntegratedGiftCardProcessingEnabled()) {
            result.add(SubpageType.GiftCardBalance);
        }

        if (DBLoyaltyProgram.isSynergy()) {
            result.add(SubpageType.CheckRewards);
        }

        if (company.isOrderReferencePromptEnabled()) {
            result.add(SubpageType.OrderReference);
        }

        if (company.enableAstroIntegration) {
            result.add(SubpageType.AstroRewards);
        }

        return result;
    }

    /**
     * Lists the option titles in a dialog anchored at the view's screen x and raised from the
     * bottom edge by the view's height; a pick passes the SubpageType at the same index to
     * onOrderOptionSelected. Without a dialog window nothing is shown.
     */
    public void onShowOrderOptions(View v, int popupWidth) {
        final List<SubpageType> subPageTypes = createOrderOptions();
        
        List<String> orderOptionItems = new ArrayList<>();
        for (int i = 0; i < subPageTypes.size(); i++) {
            orderOptionItems.add(subPageTypes.get(i).getMenuOptionTitle(getOrder()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_dropdown, orderOptionItems.toArray(new String[]{}));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface ignored, int optionIndex) {
                SubpageType subpageType = subPageTypes.get(optionIndex);
                onOrderOptionSelected(subpageType);
            }
        });

        AlertDialog dialog = builder.create();

        Window optionsWindow = dialog.getWindow();
        if (optionsWindow == null) return;

        WindowManager.LayoutParams layoutParams = optionsWindow.getAttributes();

        int[] viewPosition = new int[2];
        v.getLocationOnScreen(viewPosition);
        layoutParams.x = viewPosition[0];
        layoutParams.y = v.getHeight();
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        optionsWindow.setAttributes(layoutParams);

        dialog.show();
        dialog.getWindow().setLayout(popupWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Passes straight through when tip adjusting is off, there is no orders module, or no local
     * order has an unadjusted tip. Otherwise the cashier either goes back to adjust, reported as
     * onError(null), or proceeds, which marks all orders as tip adjusted before onSuccess.
     */
    private void checkTipAdjustment(final Callback<Object> onSuccess) {
        DBCompany company = DBCompany.currentCompany();
        com.velmeren.Configuration.Module ordersModule = com.velmeren.Configuration.Module.getModuleByType(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.ORDERS));

        if ((company == null || !company.isTipAdjustEnabled()) || ordersModule == null || !DBOrder.anyLocalWithUnadjustedTip()) {
            onSuccess.onSuccess(null);
            return;
        }

        String title = LocalizationManager.getString(R.string.app_general_please_confirm);
        String message = LocalizationManager.getString(R.string.some_tips_still_unadjusted, ordersModule.getDescriptionKey());
        LogManager.log("Confirmation requested: '%s'", message);

        ICAlertDialog.confirm(title, message, R.string.continue_to_adjust, R.string.proceed,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogManager.log("User chose 'Continue to adjust'");
                    onSuccess.onError(null);
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogManager.log("User chose 'Proceed' (and mark all orders as adjusted)");
                    DBOrder.markAllAsTipAdjusted();
                    onSuccess.onSuccess(null);
                }
            }
        );
    }

    /**
     * Handles options that need an action rather than a subpage and returns true when it did. Both
     * drawer options pick the dialog type from the live register state rather than from the option
     * chosen, so a menu built before a state change still opens the matching dialog.
     */
    protected boolean onOrderOptionSelected(SubpageType subpageType) {
        if (subpageType == SubpageType.DrawerClose || subpageType == SubpageType.DrawerOpen) {
            final DrawerDialog.DrawerType type = DBCashRegister.getCurrentState() == DBCashRegister.State.Closed
                    ? DrawerDialog.DrawerType.Open : DrawerDialog.DrawerType.Close;
            showCashRegisterDialogWithType(type, null);
            return true;
        }

        if (subpageType == SubpageType.PinPadCloseBatch) {
            // Batch close is confirmed after tip adjustment is settled; when the device reports
            // completion, its message, or a localized default when it gives none, is shown as
            // success or error.
            checkTipAdjustment(new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.pinpad_settings_close_batch)
                        .setMessage(R.string.pinpad_close_batch_confirm)
                        .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ICProgressDialog.show(R.string.please_wait, R.string.pinpad_closing_batch);

                                PaymentDevice defaultPaymentDevice = DeviceManager.getDefaultPaymentDevice();
                                if (defaultPaymentDevice != null) {
                                    defaultPaymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                                        @Override
                                        public void onPinPadOperationCompleted(boolean success, String message, Object response) {
                                            ICProgressDialog.dismiss();

                                            if (success) {
                                                ICAlertDialog.success(message == null ? LocalizationManager.getString(R.string.pinpad_batch_closed) : message);
                                            } else {
                                                ICAlertDialog.error(message == null ? LocalizationManager.getString(R.string.pinpad_batch_close_failed) : message);
                                            }
                                        }
                                    });

                                    defaultPaymentDevice.performOperation(PaymentDeviceController.DeviceOperation.BATCH_CLOSE, null);
                                }
                            }
                        })
                        .setNegativeButton(R.string.app_general_cancel, null)
                        .show();
                }
            });

            return true;
        }

        if (subpageType == SubpageType.PinPadForceAuth) {
            // Force authorization needs a confirmation; the device listener closes the progress
            // dialog and shows the device's message or a generic success or error text.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pinpad_settings_force_auth)
                    .setMessage(R.string.pinpad_settings_force_auth_descr)
                    .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ICProgressDialog.show(R.string.please_wait, R.string.pinpad_waiting);

                            PaymentDevice mDevice = DeviceManager.getDefaultPaymentDevice();
                            if (mDevice != null) {
                                mDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                                    @Override
                                    public void onPinPadOperationCompleted(boolean success, String message, Object response) {
                                        ICProgressDialog.dismiss();

                                        if (success) {
                                            ICAlertDialog.success(message == null ? LocaleHelper.SUCCESS : message);
                                        } else {
                                            ICAlertDialog.error(message == null ? LocaleHelper.ERROR : message);
                                        }
                                    }
                                });

                                mDevice.performOperation(PaymentDeviceController.DeviceOperation.FORCE_AUTH, null);
                            }
                        }
                    })
                    .setNegativeButton(R.string.app_general_cancel, null)
                    .show();

            return true;
        }

        final DBEmployee currentEmployee = DBEmployee.getCurrentUser();
        // Shift reports need the ACCESS_SHIFT_REPORT permission for the current user, and then
        // that user's PIN, before the report shows.
        if (subpageType == SubpageType.ShiftReport && currentEmployee != null) {
            if (!DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_SHIFT_REPORT)) {
                ICAlertDialog.error(R.string.user_has_no_permissions_to_view_shift_report);
                return false;
            }

            PincodeDialog.authorizeAsEmployee(currentEmployee, R.string.please_authorize_for_shift_report, new Runnable() {
                @Override
                public void run() {
                    showShiftReport(currentEmployee);
                }
            });
        }

        if (subpageType == SubpageType.XReport) {
            showXReportIfPermissible();
            return true;
        }

        if (subpageType == SubpageType.ReprintZReport) {
            reprintZReportIfPermissible();
            return true;
        }

        if (subpageType == SubpageType.AgeVerification) {
            showAgeVerificationDialog();
            return true;
        }

        if (subpageType == SubpageType.CheckRewards) {
            onCustomerLongPressed();
            return true;
        }

        if (subpageType == SubpageType.OrderReference) {
            showOrderReferencePrompt(new Runnable() {
                @Override
                public void run() {
                    invalidateShoppingCart();
                }
            });
            return true;
        }

        if (subpageType == SubpageType.AstroRewards) {
            showAstroRewardsDialog();
            return true;
        }

        return false;
    }

    /**
     * Drawer entry opens the physical cash drawer before the subpage, behind the current user's
     * PIN when drawers are protected, and then the subpage is added only after authorization;
     * other subpages are added directly.
     */
    protected void onOrderSubPageSelected(final Class<? extends RegisterSubPageFragment> subPageClass) {
        if (subPageClass == DrawerEntryContainerFragment.class) {
            if (DBCompany.protectDrawerWithPinCode()) {
                PincodeDialog.authorizeAsEmployee(DBEmployee.getCurrentUser(), R.string.please_authorize_for_drawer_operation, new Runnable() {
                    @Override
                    public void run() {
                        openCashDrawerOfDefaultPrinter();
                        addRegisterSubPage(subPageClass);
                    }
                });
                return;
            } else {
                openCashDrawerOfDefaultPrinter();
            }
        }

        addRegisterSubPage(subPageClass);
    }

    /**
     * Shown through the child fragment manager for the given employee.
     */
    protected void showShiftReport(DBEmployee employee) {
        ShiftReportPopup.showPrintableReport(employee, getChildFragmentManager());
    }

    /**
     * Requires ACCESS_Z_REPORT through PincodeDialog before reprintZReport runs.
     */
    protected void reprintZReportIfPermissible() {
        PincodeDialog.runActionWithPermission(
            DBEmployee.getCurrentUser(),
            DBAccessPermissionRules.ACCESS_Z_REPORT,
            R.string.enter_managers_pincode_to_reprint_z_report,
            R.string.user_has_no_permissions_to_reprint_z_report,
            new Callback<DBEmployee>() {
                public void onSuccess(DBEmployee dbEmployee) {
                    reprintZReport();
                }
            },
            getFragmentManager()
        );
    }

    /**
     * Looks up this device's undeleted drawers closed within the last 7 days, newest first. None
     * gives an error toast, one prints at once, and several produce a picker labeled with the
     * close date and the close employee, falling back to getEmployee() and then to an
     * unknown-employee text.
     */
    protected void reprintZReport() {
        Date weekAgoDate = DateUtil.addDaysToDate(DateUtil.now(), -7);

        final List<DBCashRegister> cashRegisters = new Select()
                .from(DBCashRegister.class)
                .where("isDeleted = 0 AND closeDateTime IS NOT NULL")
                .and("deviceId = ?", ICDevice.getDeviceId())
                .and("closeDateTime >= ?", weekAgoDate.getTime())
                .orderBy("closeDateTime DESC")
                .execute();

        if (cashRegisters.isEmpty()) {
            ICAlertDialog.toastError(R.string.error_no_closed_cash_registers_found);
            return;
        }

        if (cashRegisters.size() == 1) {
            reprintZReportForDrawer(cashRegisters.get(0));
            return;
        }

        List<String> drawerLabels = new ArrayList<>();

        for (DBCashRegister drawer : cashRegisters) {
            Object closeInfo = drawer.getEmployee();
            DBEmployee closeEmployee = drawer.getCloseEmployee();

            if (closeEmployee != null) {
                //Override the close info with the current drawer close employee if it's available
                closeInfo = closeEmployee;
            }

            drawerLabels.add(String.format("Closed on %s (%s)", drawer.getFormattedCloseDate(), closeInfo == null ? LocalizationManager.getString(R.string.employee_unknown) : closeInfo));
        }

        final String[] items = new String[drawerLabels.size()];
        drawerLabels.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select drawer:");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                reprintZReportForDrawer(cashRegisters.get(item));
            }
        });

        builder.create().show();
    }

    /**
     * Passes true as the third argument of showPrintableReport, where showXReport passes false.
     */
    private void reprintZReportForDrawer(DBCashRegister drawer) {
        LogManager.log("Drawer Close > Z Report printing");
        DrawerCloseSummaryPopup.showPrintableReport(drawer, getChildFragmentManager(), true, null);
        LogManager.log("Drawer Close > Z Report printed");
    }

    /**
     * Requires ACCESS_X_REPORT through PincodeDialog before showXReport runs.
     */
    protected void showXReportIfPermissible() {
        PincodeDialog.runActionWithPermission(
            DBEmployee.getCurrentUser(),
            DBAccessPermissionRules.ACCESS_X_REPORT,
            R.string.enter_managers_pincode_to_view_x_report,
            R.string.user_has_no_permissions_to_view_x_report,
            new Callback<DBEmployee>() {
                public void onSuccess(DBEmployee dbEmployee) {
                    showXReport();
                }
            },
            getFragmentManager()
        );
    }

    /**
     * Shows the report for activeRegister.clone() rather than for the register itself; with no
     * active register an error toast appears.
     */
    public void showXReport() {
        DBCashRegister activeRegister = DBCashRegister.getActiveCashRegister();
        if (activeRegister == null) {
            ICAlertDialog.toastError(R.string.cash_register_not_found_error);
            return;
        }

        DBCashRegister clone = activeRegister.clone();
        DrawerCloseSummaryPopup.showPrintableReport(clone, getFragmentManager(), false, null);
    }

    /**
     * Prefills the prompt with the order's reference or, when none is set, the next default order
     * number; the entered value is stored whatever button index is reported, and onComplete may be
     * null.
     */
    protected void showOrderReferencePrompt(final Runnable onComplete) {
        final DBOrder order = getOrder();
        String messageText = order.getOrderReference() != null ? order.getOrderReference() : DBOrder.getNextDefaultOrderNumber();
        String question = LocalizationManager.getString(R.string.register_table_number_prompt);

        ICAlertDialog.prompt(
            question,
            messageText,
            InputType.TYPE_CLASS_TEXT,
            new ICAlertDialog.PromptValueEnteredListener() {
                @Override
                public void onPromptValueEntered(String value, int buttonIndex) {
                    order.setOrderReference(value);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }
        );
    }

    /**
     * Shows the popup for the order's highest age restriction and stores the result on the order;
     * errors are only logged.
     */
    protected void showAgeVerificationDialog() {
        final DBOrder order = getOrder();

        if (order == null) {
            return;
        }

        AgeVerificationPopupFragment.show(getFragmentManager(), order.getMaxAgeRestriction(), new Callback<DBOrder.AgeVerificationInfo>() {
            @Override
            public void onSuccess(DBOrder.AgeVerificationInfo data) {
                order.getCustomAttributes().ageVerificationInfo = data;
            }

            @Override
            public void onError(Exception error) {
                if (error != null) {
                    LogManager.log(error.getMessage());
                }
            }
        });
    }

    /**
     * Returns true when a verification popup was shown, and then the callback runs only after a
     * successful verification; false, also returned without an order, means the caller may add the
     * product at once. isAgeVerificationRequired decides whether this product's restriction needs
     * a new check.
     */
    protected boolean checkAgeRestrictionForProduct(DBProductService item, final Callback<Void> callback) {
        final DBOrder order = getOrder();

        if (order == null) {
            return false;
        }

        int productAgeRestrictions = item.getAgeRestriction();
        if (order.isAgeVerificationRequired(productAgeRestrictions)) {
            AgeVerificationPopupFragment.show(getFragmentManager(), productAgeRestrictions, new Callback<DBOrder.AgeVerificationInfo>() {
                @Override
                public void onSuccess(DBOrder.AgeVerificationInfo data) {
                    order.getCustomAttributes().ageVerificationInfo = data;
                    callback.onSuccess(null);
                }

                @Override
                public void onError(Exception error) {
                    if (error != null) {
                        LogManager.log(error.getMessage());
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Rejects full refunds, system orders and guest or invalid customers with an error. The
     * request is sent for the parent-or-self customer and the loading dialog is shown after it
     * starts; completion dismisses it, drops the result when the fragment has no activity, and
     * otherwise shows only rewards not already applied.
     */
    protected void showAstroRewardsDialog() {
        final DBOrder order = getOrder();

        if (order == null) {
            return;
        }

        if (order.isFullRefund() || order.isSystem()) {
            ICAlertDialog.error(R.string.astro_refund_error);
            return;
        }

        final DBCustomer customer = order.getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) {
            ICAlertDialog.error(R.string.astro_guest_error);
            return;
        }

        AstroRewardsSyncManager.requestAstroRewards(
            customer.getParentOrSelf(),
            new TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>>() {
                @Override
                public void onCompleted(ICJsonTask task, boolean success, String message, final List<GetAstroRewardsTask.AstroReward> rewards) {
                    ICProgressDialog.dismiss();

                    if (getActivity() == null) return;

                    if (!success) {
                        ICAlertDialog.error(message);
                        return;
                    }

                    List<GetAstroRewardsTask.AstroReward> available = filterAstroRewards(order, rewards);

                    if (available.isEmpty()) {
                        ICAlertDialog.error(R.string.no_rewards_available);
                        return;
                    }

                    AstroRewardsPopup.show(getChildFragmentManager(), order, customer, available);
                }
            }
        );

        ICProgressDialog.loading(R.string.requesting_astro_for_rewards_list);
    }

    /**
     * Keeps rewards that no order item already carries by astro reward id, and rewards with an
     * empty id are kept; empty inputs return the given list itself. Rewards r1 and r2 with an item
     * holding r1 give [r2].
     */
    protected List<GetAstroRewardsTask.AstroReward> filterAstroRewards(DBOrder order, List<GetAstroRewardsTask.AstroReward> rewards) {
        final List<DBOrderItem> orderItems = order.getItems();

        if (rewards.isEmpty() || orderItems.isEmpty()) {
            return rewards;
        }

        List<GetAstroRewardsTask.AstroReward> available = new ArrayList<>();

        for (final GetAstroRewardsTask.AstroReward reward : rewards) {
            DBOrderItem appliedReward = null;

            if (!TextUtils.isEmpty(reward.rewardId)) {
                appliedReward = ListHelper.firstOrDefault(
                    orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem orderItem) {
                            return reward.rewardId.equals(orderItem.getAstroRewardId());
                        }
                    }
                );
            }

            if (appliedReward == null) {
                // If 'orderItems' list contains a ticket item that has 'rewardId' of the specified 'reward',
                //  the 'reward' is considered to be applied. Otherwise, it's available.
                available.add(reward);
            }
        }

        return available;
    }

    /**
     * Turns remote check-ins into order items. Entries are grouped by TTID, or by SKU plus amount
     * when there are more than 8, and each group becomes one item per product, with the group's
     * quantities summed, slot names joined into the notes and the check-ins attached. The distinct
     * customers of all groups and the last processed group's course and tee time become the
     * order's tee sheet info, and the first customer in HashSet iteration order is matched to a
     * local customer.
     */
    private void addTeeProCheckInsFromList(List<EZTeeProCheckIn> eztProCheckIns) {
        if (eztProCheckIns == null || eztProCheckIns.isEmpty()) {
            return;
        }

        boolean itemsQuantityInitialized = false;

        TeeSheetCheckIn teeSheetCheckinInfo = new TeeSheetCheckIn();
        Set<TeeSheetCustomer> customers = new HashSet<>();

        Map<String, List<EZTeeProCheckIn>> pricedPackageMap = new HashMap<>();
        boolean pricedPackageDetected = eztProCheckIns.size() > 8;
        LogManager.log("Check-ins should be grouped: %s", pricedPackageDetected);

        for (EZTeeProCheckIn eztProCheckIn : eztProCheckIns) {
            // With more than 8 check-in lines, lines with the same sku and amount are combined
            // into a single item with the summed quantity.

            String key = pricedPackageDetected ? String.format("%s%s", eztProCheckIn.sku, eztProCheckIn.amount) : eztProCheckIn.TTID;

            List<EZTeeProCheckIn> items = pricedPackageMap.get(key);

            if (items == null) {
                items = new ArrayList<>();
                pricedPackageMap.put(key, items);
            }

            items.add(eztProCheckIn);
        }

        // HashMap key order is unspecified, so groups reach the cart, and course and tee time are
        // overwritten, in no fixed order.
        for (String key : pricedPackageMap.keySet()) {
            List<EZTeeProCheckIn> eztProPackage = pricedPackageMap.get(key);

            if (eztProPackage.size() == 0) {
                LogManager.log("Empty check-in list in key %s", key);
                continue;
            }

            EZTeeProCheckIn mainCheckIn = eztProPackage.get(0);
            // A group whose SKU matches no product is logged and skipped; the other groups
            // continue.
            DBProductService item = DBProductService.findBySku(mainCheckIn.sku, "");
            if (item == null) {
                LogManager.log(LocalizationManager.getString(R.string.product_with_sku_not_found_format, mainCheckIn.sku));
                continue;
            }

            List<DBProductService> kitItems = new ArrayList<>();

            if (item.isKit) {
                // A kit contributes the products from getKitProducts, called with the group's
                // amount for both arguments, and each has its kit values cleared after being
                // added; a plain product instead takes the check-in amount as its price.
                kitItems = item.getKitProducts(mainCheckIn.amount, mainCheckIn.amount);
            } else {
                kitItems.add(item);
            }

            try {
                for (DBProductService product : kitItems) {
                    // One unit is taken off the quantity addProductService returned and each
                    // check-in quantity added; if the added item starts at 1, quantities 2 and 1
                    // end at 3.
                    DBOrderItem orderItem = addProductService(product);
                    orderItem.quantity -= 1;

                    StringBuilder notesStringBuilder = new StringBuilder();

                    for (EZTeeProCheckIn eztProPackageItem : eztProPackage) {
                        orderItem.quantity += eztProPackageItem.quantity;
                        notesStringBuilder.append(eztProPackageItem.slotName).append("; ");

                        TeeSheetCustomer customer = new TeeSheetCustomer();
                        // Integer.valueOf throws on a non-numeric contactID and parse throws on a
                        // bad tee time; either ends the group in the catch, leaving items already
                        // added in the order and the group not counted as initialized.
                        customer.customerId = Integer.valueOf(eztProPackageItem.contactID);
                        customer.firstName = eztProPackageItem.firstName;
                        customer.lastName = eztProPackageItem.lastName;

                        customers.add(customer);

                        DBOrderItem.OrderItemCustomAttributes orderItemCustomAttributes = orderItem.getCustomAttributes();
                        if (orderItemCustomAttributes.ezTeeProCheckIns == null) {
                            orderItemCustomAttributes.ezTeeProCheckIns = new ArrayList<>();
                        }

                        orderItemCustomAttributes.ezTeeProCheckIns.add(eztProPackageItem);
                    }

                    String notes = notesStringBuilder.toString();
                    orderItem.setNotes(notes);

                    if (item.isKit) {
                        product.clearKitValues();
                    } else {
                        orderItem.price = mainCheckIn.amount;
                    }

                    orderItem.onItemChanged();
                    orderItem.recalculateTotal();
                }

                teeSheetCheckinInfo.courseName = mainCheckIn.courseName;
                teeSheetCheckinInfo.teeTime = SyncableEntity.sReceiveDateFormatter.parse(mainCheckIn.teeTime);
                // Set only after a group completes, so one complete group is enough for the order
                // to receive tee sheet info.
                itemsQuantityInitialized = true;
            } catch (Exception e) {
                LogManager.log("Failed to add products to cart: %s", e.getMessage());
            }
        }

        DBOrder currentOrder = getOrder();
        // Without any complete group the order's tee sheet info is left as it was, but the order
        // is still marked changed, the cart redrawn and the check-in cache cleared.
        if (itemsQuantityInitialized) {
            teeSheetCheckinInfo.customers = new ArrayList<>(customers);
            currentOrder.getCustomAttributes().teeSheetCheckinInfo = teeSheetCheckinInfo;

            if (!teeSheetCheckinInfo.customers.isEmpty()) {
                TeeSheetCustomer externalCustomer = teeSheetCheckinInfo.customers.get(0);
                setOrderCustomerFromExternal(externalCustomer);
            }
        }

        currentOrder.onOrderChanged();
        invalidateShoppingCart();

        EZLinksSyncManager.clearProductInfoCache();
    }

    /**
     * Requires customer sync to be enabled and a non-guest contact. A local mapping is used
     * directly; otherwise a remote search by first and last name runs, the mapping is checked
     * again afterwards, and if still absent a customer with that name and a new mapping are
     * created. A failed search assigns the guest customer.
     */
    private void setOrderCustomerFromExternal(final TeeSheetCustomer externalCustomer) {
        DBCompany company = DBCompany.currentCompany();
        boolean isCustomerSyncEnabled = company != null && company.isEZTeeProCustomerSyncEnabled;

        if (!isCustomerSyncEnabled) {
            LogManager.log("External customer: EZTee Pro customer sync is not enabled, no need to match to our customer");
            return;
        }

        if (externalCustomer.isGuest()) {
            LogManager.log("External customer: TeeSheetCustomer is guest, no need to match to our customer");
            return;
        }

        final String externalCustomerId = String.valueOf(externalCustomer.customerId);
        LogManager.log("External customer: local search for the external customer id: %s...", externalCustomerId);

        DBCustomer searchResult = findCustomerByEZTeeProContact(externalCustomerId);
        if (searchResult != null) {
            LogManager.log("External customer: match found locally: %s", searchResult);
            // Local matches skip onOrderChanged here; addTeeProCheckInsFromList calls it right
            // after this method returns.
            getOrder().setCustomer(searchResult);
            return;
        }

        LogManager.log("External customer: remote search for the external customer id: %s...", externalCustomerId);
        CustomerSearchSyncManager.performCustomerSearch(CustomerSearchTask.prepareParams(String.format("%s %s", externalCustomer.firstName, externalCustomer.lastName), CustomerSearchTask.SearchFilter.Name), new Callback() {
            @Override
            public void onSuccess(Object data) {
                DBCustomer matchedCustomer = findCustomerByEZTeeProContact(externalCustomerId);

                if (matchedCustomer == null) {
                    LogManager.log("External customer: %s was not found remotely, creating a new one...", externalCustomerId);
                    DBCustomer newCustomer = DBCustomer.createNew();
                    newCustomer.firstName = externalCustomer.firstName;
                    newCustomer.lastName = externalCustomer.lastName;

                    DBExternalMapping newMapping = new DBExternalMapping(newCustomer.mobileId, externalCustomerId, DBExternalMapping.ENTITY_TYPE_CUSTOMERS, DBExternalMapping.CONNECTION_TYPE_EZTEE_PRO);
                    // The mapping is built from the new customer's mobileId before either is
                    // saved, and both are saved so later lookups by contact id find this customer.
                    newCustomer.saveWithRelations();
                    newMapping.saveWithRelations();

                    matchedCustomer = newCustomer;
                } else {
                    LogManager.log("External customer: match found locally: %s", matchedCustomer);
                }

                setCustomer(matchedCustomer);
            }

            @Override
            public void onError(Exception error) {
                setCustomer(DBCustomer.getGuestCustomer());
            }

            private void setCustomer(final DBCustomer customer) {
                if (customer == null) {
                    return;
                }

                final DBOrder currentOrder = getOrder();
                currentOrder.setCustomer(customer);
                currentOrder.onOrderChanged();

                invalidateShoppingCart();
            }
        });
    }

    /**
     * Resolves a customer through the external id mapping for the CONNECTION_TYPE_EZTEE_PRO
     * connection type.
     */
    private DBCustomer findCustomerByEZTeeProContact(String ezTeeProId) {
        return DBExternalMapping.customerByExternalId(ezTeeProId, DBExternalMapping.CONNECTION_TYPE_EZTEE_PRO);
    }

    /**
     * Applies check-ins cached before this fragment started observing; an empty cache does
     * nothing.
     */
    private void addEZLinksProductsIfNeeded() {
        ArrayList<EZTeeProCheckIn> cachedCheckIns = EZLinksSyncManager.getProductInfoCache();
        if (cachedCheckIns.isEmpty()) {
            return;
        }

        addTeeProCheckInsFromList(cachedCheckIns);
    }

    /**
     * Builds, but does not start, the reward lookup for a customer; null means no lookup applies.
     * It stops at no program, loyalty disabled, no order, isSumup(), nothing to look up, or
     * connected customer display clients. isSynergy() programs need a phone on the customer or the
     * order info, others a valid synced customer, and the result, or INVALID_REWARDS_AMOUNT on
     * failure, goes into fresh customer info that replaces the order's before the cart redraws.
     */
    protected WebTask getBonusAmountTask(final DBCustomer customer) {
        final DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (loyaltyProgram == null) return null;

        final DBCompany company = DBCompany.currentCompany();
        boolean isLoyaltyProgramEnabled = company != null && company.isLoyaltyProgramEnabled();

        if (!isLoyaltyProgramEnabled) return null;

        final DBOrder order = getOrder();
        if (order == null) return null;

        if (DBLoyaltyProgram.isSumup(loyaltyProgram)) return null;

        DBOrder.OrderCustomerInfo currentCustomerInfo = order.getCustomerInfo();
        String orderTicketCustomerCellPhone = currentCustomerInfo != null ? currentCustomerInfo.cellPhone : null;

        boolean isSynergyLoyalty = DBLoyaltyProgram.isSynergy(loyaltyProgram);
        // For isSynergy(), retrieval is skipped only when both phones are empty; an empty customer
        // phone with order info phone P still retrieves.
        boolean shouldRetrieveRewards = isSynergyLoyalty
                ? /* customer's cellPhone is either known to the Customer or the Order */
                (!(TextUtils.isEmpty(customer.cellPhone) && TextUtils.isEmpty(orderTicketCustomerCellPhone)))
                : /* local customer w/o issues */
                DBCustomer.isValidSyncedCustomer(customer);

        if (!shouldRetrieveRewards) return null;

        boolean isCustomerDisplayConnected = CustomerDisplayServer.getInstance().hasConnectedClients();
        LogManager.log("CD clients connected: %s", isCustomerDisplayConnected);
        
        if (isCustomerDisplayConnected) {
            return null;
        }

        final DBOrder.OrderCustomerInfo newOrderCustomerInfo = new DBOrder.OrderCustomerInfo();
        newOrderCustomerInfo.cellPhone = customer.cellPhone;

        final Runnable updateShoppingCart = new Runnable() {
            @Override
            public void run() {
                order.setCustomerInfo(newOrderCustomerInfo);
                invalidateShoppingCart();
            }
        };

        Callback memberInfoCallback = new Callback<CustomerInfo.LoyaltyInfo>() {
            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo data) {
                if (data != null) {
                    newOrderCustomerInfo.setLoyaltyInfo(data);
                }

                updateShoppingCart.run();
            }

            @Override
            public void onError(Exception error) {
                LogManager.log(error);
                newOrderCustomerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                updateShoppingCart.run();
            }
        };

        // The order info phone wins when present: customer phone A with order info phone B
        // requests rewards for B, while the new info still records A.
        String customerCellPhone = orderTicketCustomerCellPhone == null ? newOrderCustomerInfo.cellPhone : orderTicketCustomerCellPhone;
        WebTask amountTask = isSynergyLoyalty
                ? SynergyOperationTask.createAmountRequest(customerCellPhone, memberInfoCallback)
                : new GetBonusAmountTask(customer.id, DBCustomer.BonusType.Loyalty, new TaskWithResultCompletionListener<GetBonusAmountTask.Response>() {
                    @Override
                    public void onCompleted(ICJsonTask task, boolean success, String errorMessage, GetBonusAmountTask.Response response) {
                        if (success) {
                            String loyaltyId = String.valueOf(customer.id);
                            CustomerInfo.LoyaltyInfo loyaltyInfo = new CustomerInfo.LoyaltyInfo(loyaltyId, response.rewards, null);
                            newOrderCustomerInfo.setLoyaltyInfo(loyaltyInfo);

                        } else {
                            LogManager.log(new Exception(errorMessage));
                            newOrderCustomerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                        }

                        updateShoppingCart.run();
                    }
                });

        return amountTask;
    }

    /**
     * Stops the previous lookup before storing the new one, which may be null, and lets the cart
     * decide what to do with it.
     */
    protected void checkRewardsAmount(DBCustomer customer) {
        BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
        if (shoppingCartFragment == null) return;

        if (mBonusAmountTask != null) {
            mBonusAmountTask.stop();
        }

        mBonusAmountTask = getBonusAmountTask(customer);

        shoppingCartFragment.checkRewardsAmountOnline(mBonusAmountTask);
    }

    protected void loadCustomerBonusesIfNeeded(DBCustomer customer) {
        BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
        if (shoppingCartFragment != null) {
            shoppingCartFragment.loadCustomerBonusesIfNeeded(customer);
        }
    }

    /**
     * Returns true when validation is pending or was just started, in which case the callback
     * comes later from the task. With no marketingLogId it runs the callback at once and returns
     * false, and when a validation is already pending it returns true without using this callback.
     */
    protected boolean validatePromotionsOnServerIfNeeded(final Callback<Void> callback) {
        if (mValidatePromotionTask != null) return true;

        DBOrder order = getOrder();

        if (order.marketingLogId == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return false;
        }

        validatePromotionsOnServer(callback);
        return true;
    }

    /**
     * Validates the order's single marketingLogId on the server with the cart in loading state.
     * Invalid results remove their discount codes and clear marketingLogId when it matches, then
     * an error shows and the cart redraws without calling the callback; a request failure shows
     * its message. Only when every result is valid does the callback run.
     */
    protected void validatePromotionsOnServer(final Callback<Void> callback) {
        final DBOrder order = getOrder();

        List promotionsList = Collections.singletonList(order.marketingLogId);

        mValidatePromotionTask = new ValidatePromotionTask(promotionsList, new TaskWithResultCompletionListener<List<ValidatePromotionTask.PromotionValidationResult>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, List<ValidatePromotionTask.PromotionValidationResult> results) {
                // The cart leaves its loading state and the task field is cleared first, so a
                // result dropped because the view is gone does not block later validations.
                setShoppingCartState(BaseShoppingCartFragment.State.Default);
                mValidatePromotionTask = null;

                if (getView() == null) {
                    return;
                }

                if (!success) {
                    ICAlertDialog.error(message);
                    return;
                }

                boolean isAnythingMissing = false;
                for (ValidatePromotionTask.PromotionValidationResult result : results) {
                    if (!result.isValid) {
                        isAnythingMissing = true;
                        if (!TextUtils.isEmpty(result.discountCode)) {
                            order.removeAppliedPromotions(result.discountCode);
                        }
                        if (result.promotionId.equals(order.marketingLogId)) {
                            order.marketingLogId = null;
                        }
                    }
                }

                if (isAnythingMissing) {
                    ICAlertDialog.error(R.string.promotion_validation_error);
                    invalidateShoppingCart();
                    return;
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });

        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mValidatePromotionTask.execute();
    }

    /**
     * Works only when the company's gift card provider supports refunds and the SKU "001" product
     * exists. A gift card item for the amount is created with code, amount and remaining amount
     * filled, then its refund counterpart is added with the card amount negated; cashing out 25.0
     * gives a card of 25.0 and a refund card of -25.0. Exceptions are reported through
     * ICAlertDialog.
     */
    public void onGiftCardCashOut(String code, double amount) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.getGiftCardProvider().isRefundSupported()) {
            return;
        }

        DBProductService giftCardRefundProduct = DBProductService.findBySku("001", null);
        DBOrder currentOrder = getOrder();

        if (currentOrder == null || giftCardRefundProduct == null) return;

        try {
            DBOrderItem orderItemForGiftCard = currentOrder.addProductService(giftCardRefundProduct, false);
            orderItemForGiftCard.quantity = 1;
            orderItemForGiftCard.price = amount;
            orderItemForGiftCard.total = amount;

            DBGiftCard giftCard = orderItemForGiftCard.getGiftCard();
            if (giftCard != null) {
                giftCard.giftCardCode = code;
                giftCard.amount = amount;
                giftCard.remainingAmount = amount;
                orderItemForGiftCard.setGiftCard(giftCard);
            }

            DBOrderItem refundOrderItem = orderItemForGiftCard.createRefundOrderItem(currentOrder);

            DBGiftCard refundGiftCard = refundOrderItem.getGiftCard();
            if (refundGiftCard != null) {
                refundGiftCard.amount = -amount;
                refundOrderItem.onItemChanged();
            }

            currentOrder.addItem(refundOrderItem);
            currentOrder.onOrderChanged();

            invalidateShoppingCart();
        } catch (Exception e) {
            ICAlertDialog.reportException(e);
        }
    }

    /**
     * titleId is the title returned by toString, menuOptionResId the menu label, and subpageClass
     * the page to add. Entries with a null class are not subpages, and several of them are handled
     * as actions in onOrderOptionSelected.
     */
    public enum SubpageType {
        OrderNotes(R.string.register_order_notes, OrderNotesContainerFragment.class),
        AgeVerification(R.string.age_verification, null),
        Tips(R.string.tips, TipsContainerFragment.class),
        DrawerEntry(R.string.register_subpage_drawer_entry, DrawerEntryContainerFragment.class),
        DrawerOpen(R.string.drawer_open, null),
        DrawerClose(R.string.drawer_close, null),
        ReprintZReport(R.string.reprint_z_report, null),
        PreviewReceipt(R.string.order_preview, null),
        PrintCheck(R.string.order_print_check, null),
        SplitCheck(R.string.order_split_check, null),
        SearchInventory(R.string.register_subpage_search_inventory, SearchInventoryContainerFragment.class),
        Valutec(R.string.register_subpage_valutec, ValutecRegisterSubpage.class),
        Shipping(R.string.register_subpage_shipping, OrderTypeContainerFragment.class),
        PinPadCloseBatch(R.string.pinpad_settings_close_batch, null),
        PinPadForceAuth(R.string.pinpad_settings_force_auth, null),
        Installments(R.string.installments, InstallmentsContainerFragment.class),
        GiftCardBalance(R.string.register_subpage_gift_card, GiftCardTabContainer.class),
        CheckRewards(R.string.check_rewards, null),
        /**
         * The only entry with a separate menu label; getMenuOptionTitle replaces it with the
         * current order type name when one is set.
         */
        OrderType(R.string.restaurant_order_type, R.string.change_order_type_details, OrderTypeContainerFragment.class),
        ShiftReport(R.string.shift_report, null),
        XReport(R.string.x_report, null),
        ProductEdit(R.string.product_edit, null),
        VoidOrder(R.string.void_order, null),
        OrderReference(R.string.edit_order_reference, null),
        AstroRewards(R.string.astro_rewards, null),
        ;

        public final int titleId;
        public final int menuOptionResId;
        public Class<? extends RegisterSubPageFragment> subpageClass;

        /**
         * Uses the title resource as the menu label too.
         */
        SubpageType(int titleId, Class<? extends RegisterSubPageFragment> subpage) {
            this(titleId, titleId, subpage);
        }

        SubpageType(int titleId, int menuOptionResId, Class<? extends RegisterSubPageFragment> subpage) {
            this.titleId = titleId;
            this.menuOptionResId = menuOptionResId;
            this.subpageClass = subpage;
        }

        /**
         * For OrderType with an order that has an order type, formats
         * change_order_type_details_format with the type name; every other case, including
         * OrderType without one, falls out of the switch to the menu resource string.
         */
        public String getMenuOptionTitle(DBOrder order) {
            switch (this) {
                case OrderType:
                    if (order != null) {
                        DBOrderType orderType = order.getOrderType();
                        if (orderType != null) {
                            String menuItemTitleFormat = LocalizationManager.getString(R.string.change_order_type_details_format);
                            return String.format(menuItemTitleFormat, orderType.orderTypeName);
                        }
                    }
            }

            return LocalizationManager.getString(menuOptionResId);
        }

        /**
         * Returns the localized title, so an adapter or log that prints the enum shows the title
         * instead of the constant name.
         */
        public String toString() {
            return LocalizationManager.getString(titleId);
        }
    }

}
