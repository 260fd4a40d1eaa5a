/*
 * Shows an order's details in a popup that wraps an OrderDetailsFragment, and uses the same dialog
 * type off screen to render printed receipts. printReceiptForOrder filters the order's items for
 * the receipt kind and notifies kitchen display clients. It then collects the target printers,
 * warns when printers are missing, and opens one dialog per receipt copy, followed by special
 * receipts for customer copies. In display mode the header's action menu maps titles back to
 * DBOrder.Action values. A chosen action either prints, schedules an email or SMS receipt, asks
 * the EventListener for a refund, or marks the order for resending. setOrder must be called before
 * the view is set up, because performAdditionalSetup hands mOrder to the fragment and builds the
 * header from it.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.SpecialReceipt.SpecialReceiptDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICActionMenuBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrderDetailsDialog extends PrintablePopupFragment implements ICActionMenuBuilder.ActionMenuListener {

    /**
     * Its only caller is onRefund, just before the dialog is dismissed.
     */
    public interface EventListener {
        void onOrderRefundRequested(DBOrder order);
    }

    /**
     * printReceiptForOrder calls this once for each receipt copy, so every copy gets its own
     * dialog instance.
     */
    public interface OrderReceiptDialogBuilder {
        OrderDetailsDialog createReceiptDialogFragment();
    }

    private EventListener mListener;
    private DBOrder mOrder;
    /**
     * Rebuilt each time the menu opens and cleared when it is dismissed. onMenuItemSelected
     * ignores any selection while it is null.
     */
    private Map<String, DBOrder.Action> mMenuItemsActions = null;
    private boolean mShowActionButton = true;

    /**
     * Runs during construction through an overridable factory. An override therefore runs before
     * the subclass's own field initializers have been applied.
     */
    protected final OrderDetailsFragment mOrderDetailsFragment = createOrderDetailsFragment();
    /**
     * Does nothing when the current order already has items. Otherwise it reads the fragment's
     * order 100 ms later and rebuilds the header.
     */
    protected BroadcastReceiver mSearchedOrderDataDidSyncListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mOrder != null && mOrder.getItems().size() > 0) {
                return;
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOrder = mOrderDetailsFragment.getOrder();
                    setupHeader();
                }
            }, 100);
        }
    };

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    protected OrderDetailsFragment createOrderDetailsFragment() {
        return new OrderDetailsFragment();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe, DBOrder.SEARCHED_ORDER_DETAILS_DID_SYNC, mSearchedOrderDataDidSyncListener);
    }

    @Override
    protected int getLoadingTextRes() {
        boolean isKitchenPrint = (mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT);
        boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();
        return isKitchenPrint
                ? (isFoodBusiness ? R.string.sending_to_kitchen : R.string.sending_expeditor_receipt_to_printer) :
                super.getLoadingTextRes();
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mOrderDetailsFragment;
    }

    private void setupHeader() {
        // In print mode the header and the render settings are left alone, so the print settings
        // given to the fragment are kept.
        if (isPrintMode()) {
            return;
        }

        String title = mOrder.getDisplayOrderId();
        boolean orderFromCurrentCompany = mOrder.isFromCurrentCompany();

        // The menu button appears only when it is enabled and the order is refundable or belongs
        // to the current company. In every other case the title names the owning company, or uses
        // the generic text when that company is not found.
        if (mShowActionButton && (mOrder.isRefundable() || orderFromCurrentCompany)) {
            MaterialGlyphButton actionButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_actionbutton_style);
            actionButton.setIcon(R.string.ic_more_vert);
            actionButton.setTextColor(getActivity().getResources().getColor(R.color.ic_theme_default_text_color));
            actionButton.setOnClickListener(mActionButtonOnClickListener);

            mOrderDetailsFragment.getNavigationItem().setRightButton(actionButton);
        } else {
            String cmpName = LocalizationManager.getString(R.string.another_cid);

            DBCompany company = SyncableEntity.findById(DBCompany.class, mOrder.companyId);
            if (company != null) {
                cmpName = company.name;
            }

            title = LocalizationManager.getString(R.string.order_from_another_cid_with_name, mOrder.getDisplayOrderId(), cmpName);
        }

        // Orders from another company are rendered as a preview, and the current company's orders
        // in display mode.
        ReceiptSettings.RenderMode renderMode = !orderFromCurrentCompany ? ReceiptSettings.RenderMode.RECEIPT_PREVIEW :
                ReceiptSettings.RenderMode.RECEIPT_DISPLAY;

        mOrderDetailsFragment.setReceiptSettings(new ReceiptSettings(renderMode));
        mOrderDetailsFragment.getNavigationItem().setTitle(title);
    }

    @Override
    protected void performAdditionalSetup(View view) {
        // The fragment must get the order before setupHeader runs, because both read it.
        mOrderDetailsFragment.setOrder(mOrder);
        setupHeader();
    }

    /**
     * Shared entry point behind all the overloads. Non-print render modes return after the kitchen
     * display step, before any printer work.
     */
    public static void printReceiptForOrder(final DBOrder order, final ReceiptSettings receiptSettings, final FragmentManager fragmentManager, final OrderReceiptDialogBuilder dialogBuilder) {
        LogManager.log("Printing order %s with settings %s", order, receiptSettings.toString());

        final ReceiptSettings.RenderMode renderMode = receiptSettings.getRenderMode();
        final boolean isKitchenReceipt = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        final boolean isStarterCopy = receiptSettings.getReceiptType() == ReceiptSettings.ReceiptType.STARTER_COPY;

        // An item list given in the settings takes priority over the order's own items. The
        // order's account-receivable items are appended in both cases.
        List<DBOrderItem> allItems = receiptSettings.getOrderItems() != null ? receiptSettings.getOrderItems() : order.getItems();
        allItems.addAll(order.restoreAccountReceivableItems());
        // Ordinary receipts keep every item. Kitchen prints keep items printable to the kitchen,
        // and the flag passed tells whether an explicit list was given. Starter copies keep only
        // starter items.
        List<DBOrderItem> items = ListHelper.filter(allItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return !(isKitchenReceipt || isStarterCopy)
                        || (isKitchenReceipt && item.isPrintableToKitchen(receiptSettings.getOrderItems() != null))
                        || (isStarterCopy && item.isPrintableOnStarterReceipt());

            }
        });

        boolean hasItemsToKitchen = !items.isEmpty();
        // Kitchen items are held back when the order can print later and printing is not forced.
        // Holding them back clears hasItemsToKitchen, so the kitchen pass ends with a toast unless
        // an OrderBarcode printer sets the flag again.
        boolean printableInFuture = isKitchenReceipt && hasItemsToKitchen && !receiptSettings.isForcePrint() && order.isPrintableInFuture();

        // items that will be printed later are not sent to the kitchen now
        if (printableInFuture) {
            hasItemsToKitchen = false;
        }

        // Saved orders send the unfiltered item list to connected kitchen displays unless the
        // items are held back. Any exception is printed and ignored, so printing still goes ahead.
        if (isKitchenReceipt && !printableInFuture && order.isSaved()) {
            try {
                KitchenDisplayServer.getInstance().notifyClientsAboutUpdate(order, allItems, receiptSettings.isForcePrint());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!ReceiptSettings.RenderMode.isPrintMode(renderMode)) {
            return;
        }

        // This checks the unfiltered list, so a receipt whose filter removed every item still gets
        // past this point.
        if (allItems.isEmpty()) {
            ICAlertDialog.toastError(R.string.no_items_to_print);
            return;
        }

        HashSet<Printer> printers = new HashSet<>();
        List<DBOrderItem> uncategorizedItems = new ArrayList<>();

        Printer printer = receiptSettings.getPrinter();
        if (isKitchenReceipt) {
            // A printer given in the settings becomes the only target; otherwise every enabled
            // kitchen printer is used.
            List<Printer> kitchenPrinters = printer != null
                    ? Collections.singletonList(printer) : DeviceManager.getEnabledKitchenPrinters();

            // all possible category ids
            HashSet<String> allCategoryIds = new HashSet<>();

            for (Printer kitchenPrinter : kitchenPrinters) {
                List<DBOrderItem> subItems = items;

                if (kitchenPrinter.getCategories() == null) {
                    for (DBCategory category : DBCategory.getTopLevelCategories()) {
                        allCategoryIds.add(category.id.toString());
                    }
                } else {
                    allCategoryIds.addAll(kitchenPrinter.getCategories());
                }

                // Printers with the OrderBarcode layout take the unfiltered item list and mark the
                // order as having kitchen items, even when the items are otherwise held back.
                if (kitchenPrinter.getKitchenReceiptLayoutOption() == Printer.KitchenReceiptLayoutOption.OrderBarcode) {
                    subItems = allItems;
                    hasItemsToKitchen = true;
                }

                final Printer categoryPrinter = kitchenPrinter;
                // A printer with its own category list keeps only the items printable to it. Each
                // printer is added only if it is left with at least one item.
                if (categoryPrinter.getCategories() != null) {
                    subItems = ListHelper.filter(subItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem orderItem) {
                            return orderItem.isPrintableToKitchen(categoryPrinter);
                        }
                    });
                }

                if (!subItems.isEmpty()) {
                    printers.add(kitchenPrinter);
                }
            }

            if (!hasItemsToKitchen) {
                boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();
                ICAlertDialog.toastError(isFoodBusiness ? R.string.no_items_to_send_to_kitchen :
                        R.string.no_items_to_send_to_expeditor);
                return;
            }

            // Items whose top-level category no printer covers are collected only to trigger the
            // warning below, and they do not stop printing. Items with no top-level category are
            // never collected.
            for (DBOrderItem orderItem : items) {
                DBCategory category = orderItem.getTopLevelCategory();
                if (category != null && !allCategoryIds.contains(category.id.toString())) {
                    uncategorizedItems.add(orderItem);
                }
            }
        } else {
            // Non-kitchen receipts fall back to the default printer when none is given.
            if (printer == null) {
                printer = DeviceManager.getDefaultPrinter();
            }

            if (printer != null) {
                printers.add(printer);
            }
        }

        final boolean noAvailablePrinters = printers.isEmpty();
        // The warning is posted to the main looper, so this method may be called from any thread.
        // Printing stops only when there is no printer at all; uncovered items just produce the
        // toast.
        if (noAvailablePrinters || !uncategorizedItems.isEmpty()) {
            final String errorMessage = LocalizationManager.getString(isKitchenReceipt
                    ? R.string.no_assigned_kitchen_printers
                    : R.string.no_default_printer);

            if (!isKitchenReceipt && noAvailablePrinters) {
                DeviceManager.logPrinters();
                DeviceManager.recordAnalyticsEvent("printer_no_default");
            }

            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A kitchen print with no printers shows no toast while at least one kitchen
                    // display device is connected.
                    if (isKitchenReceipt && noAvailablePrinters && KitchenDisplayServer.getInstance().getConnectedDevices().size() > 0) {
                        return;
                    }

                    ICAlertDialog.toastError(errorMessage);
                }
            });

            if (noAvailablePrinters) {
                return;
            }
        }

        // Without a fragment manager no dialog can be shown, so the user only gets a toast.
        if (fragmentManager == null) {
            ICAlertDialog.toastError("Error: unable to send order to printer");
            return;
        }

        // The filtered items are written back into the caller's settings, and the default branch
        // below renders with those same settings.
        receiptSettings.setOrderItems(items);

        // Gift card slips print one copy per gift-card item that is not a prepaid account,
        // numbered from 1. For example, two gift cards give copies 1 and 2 with one item each.
        // Each copy gets a new ReceiptSettings built only from the render mode and receipt type.
        if (receiptSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP) {
            List<DBOrderItem> itemsWithGiftCards = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.getGiftCard() != null && !item.isPrepaidAccount();
                }
            });
            for (int i = 0; i < itemsWithGiftCards.size(); i++) {
                ReceiptSettings settings = new ReceiptSettings(receiptSettings.getRenderMode(), receiptSettings.getReceiptType());
                settings.setPrintIndex(i + 1);
                settings.setOrderItems(Collections.singletonList(itemsWithGiftCards.get(i)));
                renderAndPrintReceipt(order, settings, fragmentManager, printers, dialogBuilder.createReceiptDialogFragment());
            }
        } else if (receiptSettings.getReceiptType() == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            // One credit card slip per payment, each with an empty item list.
            for (int i = 0; i < order.getPayments().size(); i++) {
                ReceiptSettings settings = new ReceiptSettings(receiptSettings.getRenderMode(), receiptSettings.getReceiptType());
                settings.setPrintIndex(i + 1);
                settings.setOrderItems(new ArrayList<DBOrderItem>());
                renderAndPrintReceipt(order, settings, fragmentManager, printers, dialogBuilder.createReceiptDialogFragment());
            }
        } else if (receiptSettings.getRenderMode() == ReceiptSettings.RenderMode.CHECK_PRINT) {
            // Check prints produce one copy per check split, and each copy carries the full
            // filtered list.
            for (int i = 0; i < order.getCheckSplitCount(); i++) {
                ReceiptSettings settings = new ReceiptSettings(receiptSettings.getRenderMode(), receiptSettings.getReceiptType());
                settings.setPrintIndex(i + 1);
                settings.setOrderItems(items);
                renderAndPrintReceipt(order, settings, fragmentManager, printers, dialogBuilder.createReceiptDialogFragment());
            }
        } else {
            renderAndPrintReceipt(order, receiptSettings, fragmentManager, printers, dialogBuilder.createReceiptDialogFragment());
        }

        // Special receipts go to the same printers after the main receipts.
        printSpecialReceiptsIfNeeded(order, receiptSettings, fragmentManager, printers);
    }

    private static void printSpecialReceiptsIfNeeded(
            DBOrder order, ReceiptSettings receiptSettings, FragmentManager fragmentManager, HashSet<Printer> printers) {

        // Only customer copies carry special receipts.
        if (receiptSettings.getReceiptType() != ReceiptSettings.ReceiptType.CUSTOMER_COPY) {
            return;
        }

        Map<DBProductService, Integer> specialReceipts = order.getSpecialReceipts();
        if (specialReceipts.isEmpty()) {
            return;
        }

        // The loop stops as soon as the total passes 1, since that is all it needs to know.
        int totalCount = 0;
        for (Map.Entry<DBProductService, Integer> entry : specialReceipts.entrySet()) {
            totalCount += entry.getValue();
            if (totalCount > 1) {
                break;
            }
        }

        boolean isNumberRequired = totalCount > 1;

        // Numbering starts at 1 only when more than one special receipt prints. For example, {A:1}
        // prints once with index 0, while {A:2} prints indexes 1 and 2.
        int index = isNumberRequired ? 1 : 0;

        for (Map.Entry<DBProductService, Integer> entry : specialReceipts.entrySet()) {
            DBProductService service = entry.getKey();
            for (int i = 0; i < entry.getValue(); ++i) {
                SpecialReceiptDialog.renderAndPrintReceipt(service, fragmentManager, printers, index++);
            }
        }
    }

    /**
     * The print index goes into the fragment tag, so each copy shown in one pass has a distinct
     * tag.
     */
    private static void renderAndPrintReceipt(final DBOrder order, final ReceiptSettings receiptSettings, FragmentManager fragmentManager, HashSet<Printer> printers, OrderDetailsDialog receiptDialogFragment) {
        receiptDialogFragment.setOrder(order);
        receiptDialogFragment.setReceiptSettings(receiptSettings);
        receiptDialogFragment.setPrinters(new ArrayList<>(printers));
        receiptDialogFragment.show(fragmentManager, String.format("orderDetailsPrintReceipt_%s", receiptSettings.getPrintIndex()));
    }

    /**
     * Creates plain OrderDetailsDialog instances for each copy.
     */
    public static void printReceiptForOrder(final DBOrder order, final ReceiptSettings receiptSettings, final FragmentManager fragmentManager) {
        printReceiptForOrder(order, receiptSettings, fragmentManager, new OrderReceiptDialogBuilder() {
            @Override
            public OrderDetailsDialog createReceiptDialogFragment() {
                return new OrderDetailsDialog();
            }
        });
    }

    /**
     * Prints with settings built only from the render mode.
     */
    public static void printReceiptForOrder(final DBOrder order, final ReceiptSettings.RenderMode renderMode, final FragmentManager fragmentManager) {
        printReceiptForOrder(order, new ReceiptSettings(renderMode), fragmentManager);
    }

    private View.OnClickListener mActionButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            orderActionButtonPressed(view);
        }
    };

    /**
     * Action titles come from toString and double as map keys, so of two actions with the same
     * title only the later one stays in the map.
     */
    private void orderActionButtonPressed(View v) {
        List<DBOrder.Action> possibleActions = mOrder.getApplicableActions();

        String itemTitles[] = new String[possibleActions.size()];
        mMenuItemsActions = new HashMap<>(possibleActions.size());
        for (int i = 0; i < itemTitles.length; i++) {
            DBOrder.Action action = possibleActions.get(i);
            itemTitles[i] = action.toString();
            mMenuItemsActions.put(itemTitles[i], action);
        }

        ICActionMenuBuilder actionMenuBuilder = new ICActionMenuBuilder(getActivity());
        actionMenuBuilder.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mMenuItemsActions = null;
            }
        });

        actionMenuBuilder.showActionsMenu(v, itemTitles, this);
    }

    @Override
    public void onMenuItemSelected(String menuItem) {

        if (mMenuItemsActions == null)
            return;
        DBOrder.Action action = mMenuItemsActions.get(menuItem);
        if (action == null)
            return;

        if (action == DBOrder.Action.Email) {
            requestEmailOrNumber(true);
        }

        if (action.isPrintAction()) {
            // A print action not matched below prints a merchant copy.
            ReceiptSettings.ReceiptType receiptType = ReceiptSettings.ReceiptType.MERCHANT_COPY;
            if (action == DBOrder.Action.PrintCustomerCopy)
                receiptType = ReceiptSettings.ReceiptType.CUSTOMER_COPY;
            else if (action == DBOrder.Action.PrintGiftCopy)
                receiptType = ReceiptSettings.ReceiptType.GIFT_COPY;
            else if (action == DBOrder.Action.PrintStarterCopy)
                receiptType = ReceiptSettings.ReceiptType.STARTER_COPY;
            else if (action == DBOrder.Action.PrintPreviewCopy)
                receiptType = ReceiptSettings.ReceiptType.PREVIEW_COPY;
            else if (action == DBOrder.Action.PrintCreditCardSlips)
                receiptType = ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP;
            else if (action == DBOrder.Action.PrintGiftCardSlips)
                receiptType = ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;

            final ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, receiptType);
            // Print requests from the menu use the regular receipt print mode with the chosen copy
            // type.
            printReceiptForOrder(mOrder, receiptSettings, getFragmentManager());
        }

        if (action == DBOrder.Action.SendToKitchen) {
            // Sends the order to the kitchen with settings built only from the render mode.
            printReceiptForOrder(mOrder, ReceiptSettings.RenderMode.KITCHEN_PRINT, getFragmentManager());
        }

        if (action == DBOrder.Action.Text) {
            requestEmailOrNumber(false);
        }

        if (action == DBOrder.Action.Refund) {
            onRefund();
        }

        // Marks the order and its children as inserted again, then closes the dialog.
        if (action == DBOrder.Action.ResendOrder) {
            Diagnostics.markOrderWithChildrenAsInserted(mOrder);
            dismiss();
        }
    }

    /**
     * The listener is optional, and the dialog closes either way.
     */
    private void onRefund() {
        if (getListener() != null) {
            getListener().onOrderRefundRequested(mOrder);
        }

        dismiss();
    }

    private void requestEmailOrNumber(final boolean isEmail) {

        ICAlertDialog.requestEmailOrPhone(mOrder, isEmail, new Callback<String>() {
            @Override
            public void onSuccess(final String value) {
                // The value is handled in a later message on the looper of the thread that runs
                // onSuccess, not inside the callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isEmail)
                            onEmailEntered(value);
                        else
                            onPhoneNumberEntered(value);
                    }
                });
            }
        });
    }

    /**
     * An invalid address only shows an error toast. A valid one is saved as an email receipt
     * record, with the current company's admin email as sender, or null when there is no current
     * company.
     */
    void onEmailEntered(String email) {

        if (!LocalizationManager.validateEmail(email)) {
            ICAlertDialog.toastError(R.string.email_format_incorrect);
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        DBOrderEmailReceipt emailReceipt = new DBOrderEmailReceipt();
        emailReceipt.toEmail = email;

        emailReceipt.fromEmail = company != null ? company.adminEmail : null;
        emailReceipt.orderId = mOrder.id;
        emailReceipt.orderMobileId = mOrder.mobileId;
        emailReceipt.saveWithoutRelations();

        ICAlertDialog.toastMessage(R.string.receipt_sending_scheduled);
    }

    void onPhoneNumberEntered(String phone) {

        // The value returned by checkPhone is stored, not the raw input, and null means the format
        // was rejected.
        phone = DBOrderSmsReceipt.checkPhone(phone);
        if (phone == null) {
            ICAlertDialog.toastError(R.string.phone_format_incorrect);
            return;
        }

        DBOrderSmsReceipt smsReceipt = new DBOrderSmsReceipt();

        smsReceipt.phoneNumber = phone;
        smsReceipt.orderId = mOrder.id;
        smsReceipt.orderMobileId = mOrder.mobileId;
        smsReceipt.saveWithoutRelations();

        ICAlertDialog.toastMessage(R.string.receipt_sending_scheduled);
    }

    /**
     * Read when the header is built, so it must be set before the view is set up.
     */
    public void showActionButton(boolean show) {
        mShowActionButton = show;
    }
}
