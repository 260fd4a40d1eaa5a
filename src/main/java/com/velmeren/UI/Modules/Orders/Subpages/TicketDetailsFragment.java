/*
 * Shows one order as a ticket: a title, an embedded order-details view, buttons to pay, resume,
 * print the bill or advance shipping, and an overflow menu of order actions. setOrder and
 * refreshOrder store the order, and invalidateView then works out every control's visibility from
 * the order's state, its lock device, its company and mShowActionElements. Broadcasts about
 * orders, entity locks and order saves make it re-fetch the order by mobileId. When the menu
 * opens, mMenuItemsActions maps each item title to its action, and onMenuItemSelected reads that
 * map to dispatch. The menu, print, resume and pay paths first run validateOrder, so they act only
 * on the order shown now; some actions are handed to the host through EventListener.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Orders.TipAdjustment.TipAdjustmentDialog;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyBonusesPopup;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFragment;
import com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base.VoidReasonDialog;
import com.velmeren.UI.Modules.Restaurant.SplitBill.SplitBillPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.OnSingleClickListener;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICActionMenuBuilder;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.velmeren.UserSession;
/**
 * The host is expected to implement EventListener; getListener casts the base listener to it. Each
 * callback is guarded by a null listener check before use.
 */
public class TicketDetailsFragment extends ICFragment implements ICActionMenuBuilder.ActionMenuListener {
    public interface EventListener extends ICFragment.EventListener {
        /**
         * Both the void flow and the delete flow report through this callback.
         */
        void onOrderVoided(DBOrder order);
        void onOrderRefundRequested(DBOrder order);
        void onShippingProgressRequested(DBOrder order);
        void onShippingCancelRequested(DBOrder order);
        void onShippingStatusUpdateRequested(DBOrder order);
    }

    private DBOrder mOrder;
    private View mView;
    /**
     * Created with the fragment and placed into R.id.order_details_container in onCreateView.
     * invalidateView pushes the order and its receipt mode into it.
     */
    private OrderDetailsFragment mOrderDetailsFragment = new OrderDetailsFragment();
    private MaterialGlyphButton mActionButton;
    private Button mShippingStatusProgressButton;
    private Button mResumeOrderButton;
    private Button mPrintBillOrderButton;
    private Button mPayButton;
    private TextView mLockedTextView;
    private View mSeparator;
    private View mOrderControlsLayout;
    /**
     * Holds entries only while the overflow menu is open. It is filled in orderActionButtonPressed
     * and set back to null on dismiss, so a late selection is ignored.
     */
    private Map<String, DBOrder.Action> mMenuItemsActions = null;
    /**
     * Defaults to true. When false, invalidateView hides the navigation action button and the
     * bottom controls layout, whatever the order state.
     */
    private boolean mShowActionElements = true;

    public void setShowActionElements(boolean showActionElements) {
        this.mShowActionElements = showActionElements;
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public DBOrder getOrder() { return mOrder; }
    /**
     * Only stores the order until onCreateView has set mView, because invalidateView returns early
     * while mView is null.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        invalidateView();
    }

    /**
     * Reloads the shown order from storage by its mobileId and redraws with whatever
     * findByMobileId returns. A null result hides the view through invalidateView's else branch.
     */
    public void refreshOrder() {
        DBOrder order = this.getOrder();
        if (order != null) {
            this.setOrder(SyncableEntity.findByMobileId(DBOrder.class, order.mobileId));
        }
    }

    /**
     * Any data change on DBEntityLock or DBOrder, or an ORDER_DID_SAVE broadcast, triggers
     * refreshOrder. This is how lock changes from other devices show up in the buttons.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcasts(observe, mOrderRelatedDataChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBEntityLock.class),
                SyncableEntity.getDataDidChangeEventName(DBOrder.class),
                DBOrder.ORDER_DID_SAVE
        );
    }

    private BroadcastReceiver mOrderRelatedDataChangeReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            refreshOrder();
        }
    };

    /**
     * True only when both orders are non-null and share a mobileId. For example, a callback
     * holding an order with mobileId "A" while the fragment now shows "B" returns false, so stale
     * callbacks do nothing.
     */
    private boolean validateOrder(DBOrder order) {
        DBOrder currentOrder = this.getOrder();
        return order != null
                && currentOrder != null
                && order.mobileId.equals(currentOrder.mobileId);
    }

    /**
     * Recomputes the whole screen from the current order; it is safe to call repeatedly. Without
     * both an order and a current company, the view is made INVISIBLE and the title and right
     * button are cleared.
     */
    public void invalidateView() {
        if (mView == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();

        if (order != null && company != null) {
            Shipping.Type type = order.getShippingOption();
            Shipping.Status status = order.getShippingStatus();

            boolean isOnHold = order.isOnHold();
            boolean isFromCurrentCompany = order.isFromCurrentCompany();
            // An order counts as locked on another device when LocalSyncManager reports a
            // non-empty device name for its mobileId. That name is also shown in the locked
            // message.
            final String lockedDeviceName = LocalSyncManager.getInstance().getOrderLockDeviceName(order.mobileId);
            final boolean isLockedOnDevice = !TextUtils.isEmpty(lockedDeviceName);
            final boolean isQSR = company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant;


            // Orders from another company are rendered in RECEIPT_PREVIEW mode; orders from this
            // company use RECEIPT_DISPLAY.
            mOrderDetailsFragment.setReceiptSettings(new ReceiptSettings(!order.isFromCurrentCompany() ?
                    ReceiptSettings.RenderMode.RECEIPT_PREVIEW : ReceiptSettings.RenderMode.RECEIPT_DISPLAY));
            mOrderDetailsFragment.setOrder(order);

            boolean hasShippingStatus = status != Shipping.Status.ShippingNotRequired;
            // Progress toward fulfilment is offered only while the shipping status reports it is
            // awaiting fulfilment for this shipping type.
            boolean showStatusChangeButton = status.isAwaitingFulfillment(type);
            // Resume and pay are mutually exclusive unless the order is complete. Example: an
            // unlocked, on-hold, incomplete order gives resume true and pay false. An unlocked
            // order that is not on hold gives resume false and pay true.
            boolean showResumeOrderButton = !isLockedOnDevice && isOnHold && !order.isComplete();
            boolean showPayOrderButton = !isLockedOnDevice && (!isOnHold || order.isComplete());
            // The overflow button needs action elements enabled, a refundable or same-company
            // order, and at least one of resume or pay allowed. A locked order therefore has no
            // overflow button.
            boolean showActionButton = mShowActionElements
                    && (order.isRefundable() || isFromCurrentCompany)
                    && (showPayOrderButton || showResumeOrderButton);
            // This takes the place of the Pay button. Example: an unlocked, not-on-hold order
            // awaiting fulfilment shows the status button, and showPayButton then becomes false.
            boolean showShippingStatusProgressButton = showPayOrderButton && showStatusChangeButton;
            // Pay appears for resumable orders or orders whose debt is not covered, unless the
            // order is locked or the shipping-progress button is showing. A fully paid,
            // not-on-hold order without shipping shows no Pay button.
            boolean showPayButton = !isLockedOnDevice && !showShippingStatusProgressButton && (showResumeOrderButton || !order.isDebtCovered());
            // Split orders do not get the Resume button even when resumable; paying them goes
            // through the split-bill popup instead.
            boolean showResumeButton = showResumeOrderButton && !order.isSplit;
            // Print bill shows when paying is allowed and no shipping status change is pending.
            boolean isPrintBillButton = showPayOrderButton && !showStatusChangeButton;
            boolean showLockedTextView = isOnHold && isLockedOnDevice;
            // The bottom controls area and its separator are shown only for same-company orders
            // with action elements enabled and at least one visible control or the locked message.
            boolean showOrderControls = mShowActionElements && isFromCurrentCompany &&
                    (showShippingStatusProgressButton || showPayButton || showResumeButton || isPrintBillButton || showLockedTextView);

            // The title prefers the server id, then the order reference for quick-service
            // restaurants, then the mobileId. Example: id null, QSR, reference "12" gives "#12".
            // With a shipping status, " - " plus that status's text for the type is appended.
            String ticketName = (order.id != null) ? order.id + "" :
                    (isQSR && !TextUtils.isEmpty(order.getOrderReference())) ?
                            order.getOrderReference() + "" : order.mobileId + "";

            if (hasShippingStatus) {
                ticketName += " - " + status.toString(type);
            }

            getNavigationItem().setTitle("#" + ticketName);
            getNavigationItem().setRightButton(showActionButton ? mActionButton : null);
            mPayButton.setVisibility(showPayButton ? View.VISIBLE : View.GONE);
            mShippingStatusProgressButton.setVisibility(showShippingStatusProgressButton ? View.VISIBLE : View.GONE);
            if (showShippingStatusProgressButton) {
                // The button text is the action name of the next shipping status, so pressing it
                // advances the order by one step.
                mShippingStatusProgressButton.setText(status.getNext(type).getActionName(type));
            }
            mResumeOrderButton.setVisibility(showResumeButton ? View.VISIBLE : View.GONE);
            mPrintBillOrderButton.setVisibility(isPrintBillButton ? View.VISIBLE : View.GONE);

            mView.setVisibility(View.VISIBLE);

            mLockedTextView.setVisibility(showLockedTextView ? View.VISIBLE : View.GONE);
            // The text is set on every redraw, even while the message is hidden, with the lock
            // device name filled into the localized format.
            mLockedTextView.setText(String.format(LocalizationManager.getString(R.string.order_locked), lockedDeviceName));

            mOrderControlsLayout.setVisibility(showOrderControls ? View.VISIBLE : View.GONE);
            mSeparator.setVisibility(showOrderControls ? View.VISIBLE : View.GONE);
        } else {
            mView.setVisibility(View.INVISIBLE);
            getNavigationItem().setTitle(null);
            getNavigationItem().setRightButton(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resources = this.getActivity().getResources();

        mView = inflater.inflate(R.layout.fragment_ticket_details, container, false);

        mOrderControlsLayout = mView.findViewById(R.id.orderControlsLayout);
        mSeparator = mView.findViewById(R.id.separator);
        mLockedTextView = (TextView) mView.findViewById(R.id.lockedMessage);

        mActionButton = new MaterialGlyphButton(this.getActivity(), null, R.attr.ic_theme_actionbutton_style);
        mActionButton.setText(R.string.ic_more_vert);
        mActionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.icon_font_size));
        mActionButton.setTextColor(resources.getColor(R.color.ic_theme_default_text_color));
        mActionButton.setOnClickListener(mActionButtonOnClickListener);

        // The embedded details use compact mode on this screen.
        OrderDetailsFragment.VisibilitySettings rewardsSettings = new OrderDetailsFragment.VisibilitySettings();
        rewardsSettings.showInCompactMode = true;
        mOrderDetailsFragment.setVisibilitySettings(rewardsSettings);

        this.getChildFragmentManager().beginTransaction()
                .replace(R.id.order_details_container, mOrderDetailsFragment)
                .commit();

        mShippingStatusProgressButton = (Button)mView.findViewById(R.id.status_button);
        mShippingStatusProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onShippingProgressRequested(getOrder());
                }
            }
        });

        mPrintBillOrderButton = (Button)mView.findViewById(R.id.print_bill_button);
        mPrintBillOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printOrderReceipts(getOrder(), ReceiptSettings.ReceiptType.CUSTOMER_COPY);
            }
        });

        mResumeOrderButton = (Button)mView.findViewById(R.id.resume_order_button);
        // OnSingleClickListener is used for Resume and Pay, which start register flows, while the
        // other buttons use plain click listeners.
        mResumeOrderButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // false means the register opens the resumed order without its payment dialog. The
                // Pay path passes true.
                onOrderOnHoldResumeRequested(getOrder(), false);
            }
        });

        mPayButton = (Button)mView.findViewById(R.id.pay_button);
        mPayButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onPayOrderRequested(getOrder());
            }
        });


        this.invalidateView();

        return mView;
    }

    //--------------------------------------------------------
    // Order action button
    //--------------------------------------------------------

    private View.OnClickListener mActionButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TicketDetailsFragment.this.orderActionButtonPressed(view);
        }
    };

    /**
     * Builds the overflow menu from the order's applicable actions, using each action's toString
     * as both the displayed title and the map key. If two actions had the same title, HashMap.put
     * would keep only the later one.
     */
    private void orderActionButtonPressed(View view) {
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();

        if (order == null || company == null) {
            return;
        }

        List<DBOrder.Action> actions = order.getApplicableActions();
        String[] menuItems = new String[actions.size()];
        mMenuItemsActions = new HashMap<>(actions.size());
        for (int i = 0; i < menuItems.length; i++) {
            DBOrder.Action action = actions.get(i);
            menuItems[i] = action.toString();
            mMenuItemsActions.put(menuItems[i], action);
        }

        ICActionMenuBuilder menuBuilder = new ICActionMenuBuilder(this.getActivity());
        menuBuilder.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mMenuItemsActions = null;
            }
        });
        // This fragment is the ActionMenuListener, so a tap arrives in onMenuItemSelected with the
        // chosen title.
        menuBuilder.showActionsMenu(view, menuItems, this);
    }

    @Override
    public void onMenuItemSelected(String title) {
        if (mMenuItemsActions == null) {
            return;
        }

        final DBOrder order = getOrder();
        if (!validateOrder(order)) {
            LogManager.log("Menu option selected for invalid order, ignoring");
            return;
        }

        DBOrder.Action action = mMenuItemsActions.get(title);
        if (action == null) {
            return;
        }

        if (action == DBOrder.Action.Email) {
            this.requestEmailOrPhone(order, true);
        }

        if (action.isPrintAction()) {
            // Print actions default to a merchant copy. The checks below switch the type for the
            // customer, gift, preview, starter, credit card slip and gift card slip actions; any
            // other print action stays a merchant copy.
            ReceiptSettings.ReceiptType receiptType = ReceiptSettings.ReceiptType.MERCHANT_COPY;

            if (action == DBOrder.Action.PrintCustomerCopy) {
                receiptType = ReceiptSettings.ReceiptType.CUSTOMER_COPY;
            }

            if (action == DBOrder.Action.PrintGiftCopy) {
                receiptType = ReceiptSettings.ReceiptType.GIFT_COPY;
            }

            if (action == DBOrder.Action.PrintPreviewCopy) {
                receiptType = ReceiptSettings.ReceiptType.PREVIEW_COPY;
            }

            if (action == DBOrder.Action.PrintStarterCopy) {
                receiptType = ReceiptSettings.ReceiptType.STARTER_COPY;
            }

            if (action == DBOrder.Action.PrintCreditCardSlips){
                receiptType = ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP;
            }

            if (action == DBOrder.Action.PrintGiftCardSlips){
                receiptType = ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
            }

            this.printOrderReceipts(order, receiptType);
        }

        if (action == DBOrder.Action.SendToKitchen) {
            this.sendOrderToKitchen(order);
        }

        if (action == DBOrder.Action.UpdateRewards) {
            this.updateSynergyRewards(order);
        }

        if (action == DBOrder.Action.Text) {
            this.requestEmailOrPhone(order, false);
        }

        if (action == DBOrder.Action.Refund && this.getListener() != null) {
            this.getListener().onOrderRefundRequested(order);
        }

        if (action == DBOrder.Action.ShippingCancel && this.getListener() != null) {
            this.getListener().onShippingCancelRequested(order);
        }

        if (action == DBOrder.Action.ShippingStatus && this.getListener() != null) {
            this.getListener().onShippingStatusUpdateRequested(order);
        }

        if (action == DBOrder.Action.Void) {
            this.onVoidOrderRequested(order);
        }

        // Delete is refused when the order is locked, or when its temporaryOrderId equals the
        // transaction id stored under DBOrder.CURRENT_TRANSACTION_ID. Otherwise it asks for
        // confirmation and then a permission check by PIN.
        if (action == DBOrder.Action.Delete) {
            if (order.isLocked()) {
                ICAlertDialog.toastError(R.string.order_is_locked_for_editing);
            } else if (order.temporaryOrderId.equals(Settings.getString(DBOrder.CURRENT_TRANSACTION_ID))) {
                ICAlertDialog.toastError(R.string.remove_order_to_delete);
            } else {
                ICAlertDialog.confirm(R.string.order_delete,
                        R.string.order_delete_confirmation,
                        R.string.app_general_cancel,
                        R.string.app_general_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                                        208, R.string.enter_pin_code_for_delete_order,
                                        R.string.user_has_no_permissions_to_delete_order, new Callback<DBEmployee>() {
                                            @Override
                                            public void onSuccess(DBEmployee result) {
                                                // After the permission check passes, the order and
                                                // its relations are deleted and the entity is
                                                // broadcast to local sync peers. The host is then
                                                // told through onOrderVoided, the same path as
                                                // voiding.
                                                order.deleteWithRelations();
                                                LocalSyncManager.getInstance().broadcastEntity(order);
                                                if (getListener() != null) {
                                                    getListener().onOrderVoided(order);
                                                }
                                            }
                                        }, getFragmentManager());
                            }
                        });
            }
        }

        if (action == DBOrder.Action.ResendOrder) {
            // Resending only hands the order to Diagnostics.markOrderWithChildrenAsInserted;
            // nothing is printed or shown here.
            Diagnostics.markOrderWithChildrenAsInserted(order);
        }

        if (action == DBOrder.Action.PrintCheck){
            // Split orders open the split-bill popup to choose a bill. Other orders print in
            // CHECK_PRINT mode with no receipt type.
            if(order.isSplit){
                this.showSplitBill(order);
            } else {
                this.printOrderReceipts(order, ReceiptSettings.RenderMode.CHECK_PRINT, null);
            }
        }

        if (action == DBOrder.Action.SplitBill) {
            this.showSplitBill(order);
        }

        if (action == DBOrder.Action.OrderReference) {
            this.showOrderReferencePrompt(order);
        }

        if (action == DBOrder.Action.AdjustTip) {
           this.showTipAdjustDialog(order);
        }
    }

    /**
     * Tips can only be adjusted on the device that finalized the order. Elsewhere an error names
     * that register and device, for example "Bar (Tab-1)", or a generic error if either name is
     * empty.
     */
    private void showTipAdjustDialog(DBOrder order) {
        if (!order.isFinalizedOnThisDevice()) {
            if (TextUtils.isEmpty(order.finalizedRegisterName) || TextUtils.isEmpty(order.finalizedDeviceName)) {
                ICAlertDialog.error(R.string.no_finalized_device_in_order);
            } else {
                ICAlertDialog.error(LocalizationManager.getString(R.string.tips_should_be_adjusted_on_another_register,
                        String.format("%s (%s)", order.finalizedRegisterName, order.finalizedDeviceName)));
            }
            return;
        }
        final TipAdjustmentDialog tipAdjustmentDialog = new TipAdjustmentDialog();
        tipAdjustmentDialog.setOrder(order);
        tipAdjustmentDialog.show(getFragmentManager(), "tipAdjustmentDialog");
    }

    /**
     * The prompt starts from the existing reference or the next default order number and accepts
     * numeric input only.
     */
    protected void showOrderReferencePrompt(final DBOrder order) {

        String initialValue = (order.getOrderReference() != null) ? order.getOrderReference() : DBOrder.getNextDefaultOrderNumber();

        ICAlertDialog.prompt(LocalizationManager.getString(R.string.register_table_number_prompt), initialValue, InputType.TYPE_CLASS_NUMBER,
                new ICAlertDialog.PromptValueEnteredListener() {
                    @Override
                    public void onPromptValueEntered(String value, int which) {
                        // The new value is saved on the order alone, then announced both as a
                        // local DBOrder data change and to local sync peers before this view is
                        // redrawn. The local broadcast also reaches this fragment's own receiver,
                        // which reloads the order.
                        order.setOrderReference(value);
                        order.saveWithoutRelations();
                        IntentBuilder.dataDidChange(DBOrder.class).broadcast();
                        LocalSyncManager.getInstance().broadcastEntity(order);
                        TicketDetailsFragment.this.invalidateView();
                    }
                });
    }

    /**
     * Printing goes through OrderDetailsDialog.printReceiptForOrder and is skipped, with a log
     * line, when the order is no longer the one shown.
     */
    private void printOrderReceipts(DBOrder order, ReceiptSettings.RenderMode renderMode, ReceiptSettings.ReceiptType type) {
        if(!validateOrder(order)){
            LogManager.log("Request to print receipt for invalid order, ignoring");
            return;
        }
        ReceiptSettings receiptSettings = new ReceiptSettings(renderMode, type);
        OrderDetailsDialog.printReceiptForOrder(order, receiptSettings, getFragmentManager());
    }

    /**
     * Shortcut for normal receipt printing with the given copy type.
     */
    private void printOrderReceipts(DBOrder order, ReceiptSettings.ReceiptType type) {
        this.printOrderReceipts(order, ReceiptSettings.RenderMode.RECEIPT_PRINT, type);
    }

    private void updateSynergyRewards(DBOrder order) {
        SynergyBonusesPopup frag = new SynergyBonusesPopup();
        frag.setOrder(order);
        // Closing the rewards popup reloads the order through mPopupDialogDismissListener, so
        // updated rewards appear.
        frag.setDismissListener(this.mPopupDialogDismissListener);
        frag.show(this.getFragmentManager(), "SynergyBonusesUpdatePopup");
    }

    /**
     * Force-prints every item of the order in kitchen mode, then records a DBSentToKitchen entry
     * for each item that isPrintableToKitchen(true) accepts. The print request is made before the
     * records are created.
     */
    private void sendOrderToKitchen(DBOrder order) {
        ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT, order.getItems());
        receiptSettings.setForcePrint(true);
        OrderDetailsDialog.printReceiptForOrder(order, receiptSettings, getFragmentManager());
        for(DBOrderItem orderItem : order.getItems()) {
            if(orderItem.isPrintableToKitchen(true)) {
                DBSentToKitchen.createForOrderItem(orderItem);
            }
        }
    }

    /**
     * One prompt serves both channels: isEmail chooses email handling or SMS handling for the
     * value returned by ICAlertDialog.requestEmailOrPhone.
     */
    private void requestEmailOrPhone(DBOrder order, boolean isEmail) {
        final ICAlertDialog.PromptValueEnteredListener emailOrPhoneEnteredListener = new ICAlertDialog.PromptValueEnteredListener() {
            @Override
            public void onPromptValueEntered(final String val, int index) {
                // Handle the entered value on the next loop iteration.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isEmail) {
                            onEmailEntered(order, val);
                        } else {
                            onPhoneNumberEntered(order, val);
                        }
                    }
                });
            }
        };

        ICAlertDialog.requestEmailOrPhone(order, isEmail, new Callback<String>() {
            @Override
            public void onSuccess(String destination) {
                emailOrPhoneEnteredListener.onPromptValueEntered(destination, 0);
            }
        });
    }

    /**
     * An invalid address only shows a toast. A valid one saves a DBOrderEmailReceipt addressed
     * from the company admin email, or null with no company, linked by both order id and mobileId.
     * Only the record is saved here; the toast reports the sending as scheduled.
     */
    void onEmailEntered(DBOrder order, String destinationEmail) {
        if (!LocalizationManager.validateEmail(destinationEmail)) {
            ICAlertDialog.toastMessage(R.string.email_format_incorrect);
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        DBOrderEmailReceipt emailReceipt = new DBOrderEmailReceipt();
        emailReceipt.toEmail = destinationEmail;
        emailReceipt.fromEmail = (company != null) ? company.adminEmail : null;
        emailReceipt.orderId = order.id;
        emailReceipt.orderMobileId = order.mobileId;
        emailReceipt.saveWithoutRelations();

        ICAlertDialog.toastMessage(R.string.receipt_sending_scheduled);
    }

    void onPhoneNumberEntered(DBOrder order, String phoneNumber) {
        // checkPhone's result replaces the typed number, and a null result is treated as an
        // invalid format.
        phoneNumber = DBOrderSmsReceipt.checkPhone(phoneNumber);
        if (phoneNumber == null) {
            ICAlertDialog.toastMessage(R.string.phone_format_incorrect);
            return;
        }

        DBOrderSmsReceipt smsReceipt = new DBOrderSmsReceipt();
        smsReceipt.phoneNumber = phoneNumber;
        smsReceipt.orderId = order.id;
        smsReceipt.orderMobileId = order.mobileId;
        smsReceipt.saveWithoutRelations();

        ICAlertDialog.toastMessage(R.string.receipt_sending_scheduled);
    }

    //--------------------------------------------------------
    // Voiding order routines
    //--------------------------------------------------------

    private void onVoidOrderRequested(final DBOrder order) {
        // When local sync is on, voiding is allowed only on the sync server device. A locked order
        // is refused next, and then the PIN dialog checks the employee's permission.
        if (LocalSyncManager.isLocalSyncEnabled() && !LocalSyncManager.isServer()) {
            ICAlertDialog.error(R.string.voiding_on_hold_is_not_permitted_error);
            return;
        }

        if (order.isLocked()) {
            ICAlertDialog.toastError(R.string.order_is_locked_for_editing);
            return;
        }

        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 208,
                R.string.enter_pin_code_for_void_item, R.string.user_has_no_permissions_to_void,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee employee) {
                        TicketDetailsFragment.this.voidOrder(employee);
                    }
                },
                getFragmentManager());
    }

    /**
     * Re-reads the current order when permission is granted, and passes the approving employee to
     * the reason dialog. Peers and the host are notified only after that dialog reports the void.
     */
    private void voidOrder(DBEmployee approvedByEmployee) {
        final DBOrder order = this.getOrder();
        VoidReasonDialog voidDialog = new VoidReasonDialog();
        voidDialog.setOrder(order);
        voidDialog.setApprovedBy(approvedByEmployee);
        voidDialog.setEventListener(new VoidReasonDialog.EventListener() {
            @Override
            public void onVoided() {
                LocalSyncManager.getInstance().broadcastEntity(order);
                if (getListener() != null) {
                    getListener().onOrderVoided(order);
                }
            }
        });
        voidDialog.show(getFragmentManager(), "voidReasonDialogTag");
    }

    //--------------------------------------------------------
    // Order related routines
    //--------------------------------------------------------

    protected void onOrderOnHoldResumeRequested(DBOrder order, boolean showPaymentDialog) {
        if(!validateOrder(order)){
            LogManager.log("Request to resume invalid order, ignoring");
            return;
        }

        // Only full-service restaurants check ownership. The check passes for a company admin, for
        // any user when the order has no salesperson, and otherwise only when the salesperson's id
        // equals the current user's id.
        if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
            DBEmployee employee = DBEmployee.getCurrentUser();
            boolean hasPermissionToResumeOrder = (employee != null) && employee.isCompanyAdmin;

            if (!hasPermissionToResumeOrder && order.getSalesperson() != null) {
                hasPermissionToResumeOrder = employee != null && Objects.equals(order.getSalesperson().id, employee.id);
            } else {
                hasPermissionToResumeOrder = true;
            }

            if (!hasPermissionToResumeOrder) {
                ICAlertDialog.warning(R.string.dont_have_access_to_other_server_order);
                return;
            }
        }

        // Resuming switches to the company's register module through a broadcast carrying the
        // order id and the payment-dialog flag. If LocalSyncManager reports the order cannot be
        // resumed, nothing happens.
        if (LocalSyncManager.getInstance().canResumeOrder(order.mobileId)) {
            IntentBuilder
                    .activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("onHoldOrderModelId", order.getId())
                    .putUserInfo("showPaymentDialog", showPaymentDialog)
                    .broadcast();
        }
    }

    /**
     * The checks run in priority order: split orders open the split-bill popup, on-hold orders
     * resume with the payment dialog, and orders with a positive balance open the register to
     * collect it. Any other order only shows an error toast. For example, a split order that is
     * also on hold goes to the split-bill popup.
     */
    protected void onPayOrderRequested(DBOrder order) {
        if(!validateOrder(order)){
            LogManager.log("Request to pay invalid order, ignoring");
            return;
        }
        if(order.isSplit) {
            showSplitBill(order);
        } else if (order.isOnHold) {
            this.onOrderOnHoldResumeRequested(order, true);
        } else if (order.balance > 0) {
            IntentBuilder
                    .activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("orderWithBalanceMobileId", order.getId())
                    .broadcast();
        } else {
            ICAlertDialog.toastError("This ticket is full paid already");
        }
    }

    /**
     * The popup redraws this view after each split. When every bill is paid it dismisses itself
     * and requests sign-out if the company locks out after every sale.
     */
    private void showSplitBill(DBOrder order){
        final SplitBillPopup splitBillPopup = new SplitBillPopup();
        splitBillPopup.setOrder(order);
        splitBillPopup.setEventListener(new SplitBillPopup.EventListener() {
            @Override
            public void onBillSplit() {
                TicketDetailsFragment.this.invalidateView();
            }

            @Override
            public void onAllBillsPaid() {
                splitBillPopup.dismiss();

                DBCompany company = DBCompany.currentCompany();
                if(company != null && company.shouldLockOutAfterEverySale()) {
                    BroadcastManager.sendBroadcast(new Intent(UserSession.SIGN_OUT_REQUEST));
                }
            }
        });

        splitBillPopup.show(getFragmentManager(), SplitBillPopup.class.getName());
    }

    /**
     * Used by the rewards popup so that the order is reloaded from storage when the popup closes.
     */
    private DialogInterface.OnDismissListener mPopupDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            TicketDetailsFragment.this.refreshOrder();
        }
    };
}
