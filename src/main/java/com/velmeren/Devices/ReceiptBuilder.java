/*
 * Turns an order into a list of ReceiptLineInfo entries for a kitchen printout and keeps the
 * stored choice of what heads a kitchen receipt. buildReceipt assembles the lines in print order.
 * It gets its header text from getKitchenHeaderTextForOrder and its items from
 * getArrangedOrderItems, and uses isItemPrintable to drop items that don't belong on the given
 * printer. The header choice is persisted through Settings and read on every build, so changing it
 * affects later receipts. createSampleOrder builds a small filled-in order that can be rendered as
 * a preview.
 */
package com.velmeren.Devices;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Modules.KitchenDisplay.Order.ItemInfo;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Utility class for building a receipt
 */

public class ReceiptBuilder {
    public static final String MODIFIER_SET_INDICATOR = "+ ";

    private DBOrder mOrder;
    private ReceiptSettings mReceiptSettings = new ReceiptSettings();

    /**
     * A null settings argument is replaced with a default instance, so the rest of the class can
     * read mReceiptSettings without null checks; getArrangedOrderItems and buildReceipt both allow
     * mOrder to be null.
     */
    public ReceiptBuilder(DBOrder order, ReceiptSettings receiptSettings) {
        mOrder = order;
        mReceiptSettings = receiptSettings != null ? receiptSettings : new ReceiptSettings();
    }

    /**
     * Settings key that holds the type id of the chosen kitchen header;
     * getDefaultKitchenReceiptHeaderType reads it and setDefaultChargeButtonAction writes it.
     */
    private final static String DEFAULT_KITCHEN_RECEIPT_HEADER = "DEFAULT_KITCHEN_RECEIPT_HEADER";

    /**
     * Header choices for kitchen receipts; each constant carries the integer id under which it is
     * stored in Settings.
     */
    public enum KitchenReceiptHeaderType {
        OrderType(1),
        CustomerName(2);

        private int mTypeId;

        KitchenReceiptHeaderType(int typeId) {
            mTypeId = typeId;
        }

        public int getTypeId() {
            return mTypeId;
        }

        /**
         * Scans the constants for one whose id matches; a null or unknown id falls back to
         * OrderType, so a missing or stale setting still yields a usable header type.
         */
        public static KitchenReceiptHeaderType fromId(Integer id) {
            for (KitchenReceiptHeaderType receiptHeaderType : values()) {
                if (id != null && id.equals(receiptHeaderType.getTypeId())) {
                    return receiptHeaderType;
                }
            }

            return KitchenReceiptHeaderType.OrderType;
        }

        /**
         * Returns the localized label for the choice; every constant other than CustomerName shows
         * the order-type label.
         */
        @Override
        public String toString() {
            switch (this) {
                case CustomerName:
                    return LocalizationManager.getString(R.string.customer_name);
                default:
                    return LocalizationManager.getString(R.string.restaurant_order_type);
            }
        }
    }

    /**
     * If nothing has been saved yet, OrderType's id is used as the default, so order-type headers
     * are what appear until a user chooses otherwise.
     */
    public static KitchenReceiptHeaderType getDefaultKitchenReceiptHeaderType() {
        return KitchenReceiptHeaderType.fromId(Settings.getInt(
                DEFAULT_KITCHEN_RECEIPT_HEADER, KitchenReceiptHeaderType.OrderType.getTypeId()));
    }

    public static void setDefaultChargeButtonAction(KitchenReceiptHeaderType receiptType) {
        Settings.putInt(DEFAULT_KITCHEN_RECEIPT_HEADER, receiptType.getTypeId());
    }

    /**
     * Returns the large header text for a kitchen receipt. If the customer-name header is chosen
     * and the order has a valid customer with a non-empty full name, the text is the upper-cased
     * last name, then a newline and the upper-cased first name. Otherwise it is the order type's
     * name. The result is null when no order type is set.
     */
    public static String getKitchenHeaderTextForOrder(DBOrder order) {
        String headerText = null;
        DBCustomer customer = order.getCustomer();

        String customerName = null;
        if (DBCustomer.isValidCustomer(customer) && !TextUtils.isEmpty(customer.fullName)) {
            customerName = customer.fullName;
        }

        boolean printCustomerName = customerName != null &&
                getDefaultKitchenReceiptHeaderType() == KitchenReceiptHeaderType.CustomerName;

        // This branch needs only fullName to be non-empty. If both first and last names are empty,
        // the result is an empty string, and buildReceipt then prints no header line.
        if (printCustomerName) {
            if (!TextUtils.isEmpty(customer.lastName)) {
                headerText = customer.lastName.toUpperCase();
            } else {
                // Starting from "" rather than null keeps the later concatenation from producing
                // the text "null". With only a first name, the result therefore begins with a
                // newline.
                headerText = "";
            }

            if (!TextUtils.isEmpty(customer.firstName)) {
                headerText += "\n" + customer.firstName.toUpperCase();
            }
        } else if (order.getOrderType() != null) {
            headerText = order.getOrderType().orderTypeName;
        }

        return headerText;
    }

    /**
     * An item is printable only if it passes both isPrintableToKitchen checks. One check takes the
     * target printer; the other takes whether the settings supply an explicit item list.
     */
    public boolean isItemPrintable(DBOrderItem item, Printer printer) {
        return item.isPrintableToKitchen(printer)
                && item.isPrintableToKitchen(mReceiptSettings.getOrderItems() != null);
    }

    /**
     * Counts the units that will print. An item without display units contributes its quantity,
     * while an item with display units contributes 1. For example, quantity 3 without display
     * units plus one item with display units gives 4. In RECEIPT_PRINT mode every item with
     * positive quantity counts; in other modes it must also pass isItemPrintable.
     */
    public int getPrintableItemsCount(Printer printer, boolean isReceiptSettingsEnabled) {
        int printableItemsCount = 0;
        List<DBOrderItem> items = mReceiptSettings.getOrderItems() != null && isReceiptSettingsEnabled ?
                mReceiptSettings.getOrderItems() : mOrder.getItems();
        for (DBOrderItem item : items) {
            if (item.quantity > 0 && (mReceiptSettings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PRINT || isItemPrintable(item, printer))) {
                printableItemsCount += item.getDisplayUnits().isEmpty() ? item.quantity : 1;
            }
        }
        return printableItemsCount;
    }

    /**
     * Collects the items a receipt should show. It starts with the order's restored receivable
     * items, then adds the order's own items unless the receipt is a credit card slip. An explicit
     * item list in the settings replaces everything gathered so far. The list is then reshaped
     * according to the render mode and receipt type.
     */
    public List<DBOrderItem> getArrangedOrderItems() {
        List<DBOrderItem> items = new ArrayList<>();

        if (mOrder != null) {
            items.addAll(mOrder.restoreAccountReceivableItems());
        }

        if (mOrder != null && mReceiptSettings.getReceiptType() != ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            items.addAll(mOrder.getItems());

            if (mReceiptSettings.getOrderItems() != null) {
                items = mReceiptSettings.getOrderItems();
            }

            // Kitchen mode builds a new list of clones, so changing quantities here never touches
            // the order's own items.
            if (mReceiptSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT) {
                List<DBOrderItem> groupItems = new ArrayList<>();
                for (DBOrderItem item : items) {
                    // With grouping on, items whose ItemInfo compares equal are merged into the
                    // first clone by adding their quantities. For example, two equal lines of 1
                    // and 2 become one line of 3.
                    if (mReceiptSettings.isItemGroupingEnabled()) {
                        boolean isFound = false;
                        ItemInfo inItem = new ItemInfo(item);
                        for (DBOrderItem groupItem : groupItems) {
                            if (new ItemInfo(groupItem).equals(inItem, mReceiptSettings.isItemGroupingEnabled())) {
                                groupItem.quantity += item.quantity;
                                isFound = true;
                                break;
                            }
                        }

                        if (!isFound) {
                            groupItems.add(item.clone());
                        }

                    } else {
                        // Without grouping, an item without display units is split into one clone
                        // per unit, each with quantity 1, so quantity 3 gives three lines. An item
                        // with display units stays a single clone with its full quantity.
                        boolean shouldGroup = !item.getDisplayUnits().isEmpty();
                        int quantity = shouldGroup ? 1 : (int) item.quantity;
                        for (int i = 0; i < quantity; i++) {
                            DBOrderItem groupItem = item.clone();
                            groupItem.quantity = shouldGroup ? groupItem.quantity : 1;
                            groupItems.add(groupItem);
                        }
                    }
                }

                return groupItems;
            } else if (ReceiptSettings.ReceiptType.isGiftReceipt(mReceiptSettings.getReceiptType())) {
                items = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return !item.isRefund();
                    }
                });
            } else {
                // Other receipts drop items whose itemType is 1, then append the order's discount
                // items at the end.
                items = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return item.itemType != 1;
                    }
                });

                items.addAll(mOrder.getDiscountItems());
            }
        }

        return items;
    }

    /**
     * Builds the kitchen printout for the given printer. The result is empty when there is no
     * order or when the render mode is not KITCHEN_PRINT. The lines come in this order: header,
     * preparation date, timestamp and staff, customer or order type, shipping status, reference,
     * cancellation banner, delivery block, items, notes, order id, item count, and finally a cut.
     */
    public ArrayList<ReceiptLineInfo> buildReceipt(Printer printer) {
        ArrayList<ReceiptLineInfo> result = new ArrayList<>();

        boolean printKitchenReceipt = mReceiptSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;

        if (mOrder == null || !printKitchenReceipt) {
            return result;
        }

        DBCustomer customer = mOrder.getCustomer();
        String customerName = null;
        if (DBCustomer.isValidCustomer(customer) && !TextUtils.isEmpty(customer.fullName)) {
            customerName = LocalizationManager.getString(
                    R.string.order_call_name_format, customer.fullName);
        }

        Shipping.Type shippingType = mOrder.getShippingOption();
        DBOrderType orderType = mOrder.getOrderType();

        // Chooses where the customer and order type appear. When the customer name is the header,
        // the order type is printed as a line below it. Otherwise the formatted customer name is
        // printed as a line instead.
        boolean printCustomerName = customerName != null &&
                getDefaultKitchenReceiptHeaderType() == KitchenReceiptHeaderType.CustomerName;

        String headerText = getKitchenHeaderTextForOrder(mOrder);
        if (!TextUtils.isEmpty(headerText)) {
            ReceiptLineInfo yearInfo = new ReceiptLineInfo(ReceiptLineInfo.FontSize.LARGE, headerText);
            yearInfo.setFontAlignment(ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER);
            result.add(yearInfo);
        }

        // The shipping date is only printed for preparable shipping types, and only when a date is
        // set.
        if (shippingType.isPreparable() && mOrder.shippingDate != null) {
            String shippingText = "\nDATE " + LocalizationManager.formatDate(
                    new Date(mOrder.shippingDate.getTime()),
                    131097);
            ReceiptLineInfo shippingInfo = new ReceiptLineInfo(ReceiptLineInfo.FontSize.MEDIUM_NARROW, shippingText);
            shippingInfo.setFontAlignment(ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER);
            result.add(shippingInfo);
        }

        result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.LINE_FEED));

        // For an order on hold, the timestamp is the time it was last put on hold rather than its
        // creation time, when that time is recorded.
        Date date = mOrder.isOnHold() && mOrder.lastPutOnHoldDate != null ? mOrder.lastPutOnHoldDate : mOrder.createdOn;
        String orderDateString = LocalizationManager.formatDate(date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
        result.add(new ReceiptLineInfo(orderDateString));

        String registerName = ICDevice.getUserDefinedName();
        DBCustomer employee = DBEmployee.getCurrentUser();
        String employeeNameString = employee != null ? employee.getFirstNameWithLastInitial() : "";
        // The register name is appended after " @ ", but only when one is defined; with no current
        // user the line starts directly with " @ ".
        employeeNameString += TextUtils.isEmpty(registerName) ? "" : " @ " + registerName;
        result.add(new ReceiptLineInfo(employeeNameString));

        if (printCustomerName && orderType != null) {
            result.add(new ReceiptLineInfo(ReceiptLineInfo.FontAlignment.ALIGNMENT_LEFT,
                    orderType.orderTypeName));
        }

        if (!printCustomerName && customerName != null) {
            result.add(new ReceiptLineInfo(ReceiptLineInfo.FontAlignment.ALIGNMENT_LEFT,
                    customerName));
        }

        Shipping.Status shippingStatus = mOrder.getShippingStatus();

        // The status line appears only for statuses whose id is greater than NotYetShipped's id.
        if (shippingStatus != null && shippingStatus.getId() > Shipping.Status.NotYetShipped.getId()) {
            result.add(new ReceiptLineInfo(ReceiptLineInfo.FontAlignment.ALIGNMENT_LEFT,
                    shippingStatus.toString()));
        }

        String reference = mOrder.getOrderReference();
        result.add(new ReceiptLineInfo(
                LocalizationManager.getString(R.string.order_reference_format, reference)));

        List<DBOrderItem> items = getArrangedOrderItems();

        // The cancellation banner appears when the whole order is deleted or when any deleted item
        // would print on this printer. Its text says which of the two cases applies.
        boolean isOrderOrItemCanceled = mOrder.isDeleted;
        if (!isOrderOrItemCanceled) {
            for (DBOrderItem item : items) {
                if (item.isDeleted && isItemPrintable(item, printer)) {
                    isOrderOrItemCanceled = true;
                    break;
                }
            }
        }

        if (isOrderOrItemCanceled) {
            String canceledOrderText = LocalizationManager.getString(mOrder.isDeleted ? R.string.kitchen_receipt_cancelled_order_header : R.string.kitchen_receipt_cancelled_item_header);
            ReceiptLineInfo cancelledOrderLineInfo = new ReceiptLineInfo(ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER, "\n" + canceledOrderText);
            cancelledOrderLineInfo.setFontColor(ReceiptLineInfo.FontColor.SECONDARY);
            result.add(cancelledOrderLineInfo);
        }

        result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.SEPARATOR));

        // The delivery block requires three things: a shippable type, stored shipping details, and
        // an order type set to show the address on receipts.
        boolean shouldPrintAddress = shippingType.isShippable() &&
                !TextUtils.isEmpty(mOrder.shippingDetailsData) &&
                (orderType != null && orderType.showAddressOnReceipt);

        if (shouldPrintAddress) {
            Shipping.Info shippingInfo = mOrder.getShippingInfo();

            String receiverName = "";
            // The receiver name is used only when both first and last name are present.
            if (!TextUtils.isEmpty(shippingInfo.firstName) && !TextUtils.isEmpty(shippingInfo.lastName)) {
                receiverName = String.format("%s %s", shippingInfo.firstName, shippingInfo.lastName);
            }

            String address = shippingInfo.getFormattedAddress();
            String phone = LocalizationManager.formatPhoneNumber(shippingInfo.phone);
            String email = shippingInfo.email;

            String addressDetails = "";
            if (!TextUtils.isEmpty(receiverName)) {
                addressDetails += LocalizationManager.getString(R.string.shipping_receipt_name, receiverName) + "\n";
            }

            if (!TextUtils.isEmpty(address)) {
                addressDetails += LocalizationManager.getString(R.string.shipping_receipt_address, address) + "\n";
            }

            if (!TextUtils.isEmpty(phone)) {
                addressDetails += LocalizationManager.getString(R.string.shipping_receipt_phone, phone) + "\n";
            }

            if (!TextUtils.isEmpty(email)) {
                addressDetails += LocalizationManager.getString(R.string.shipping_receipt_email, email) + "\n";
            }

            // Each part present ends with a newline. trim removes the last one before the delivery
            // title is prefixed. If no part is present, no block or extra separator is added.
            if (!TextUtils.isEmpty(addressDetails)) {
                addressDetails = LocalizationManager.getString(R.string.receipt_delivery) + "\n" + addressDetails.trim();
                result.add(new ReceiptLineInfo(ReceiptLineInfo.FontAlignment.ALIGNMENT_LEFT, addressDetails));
                result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.SEPARATOR));
            }
        }

        result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.LINE_FEED));

        for (DBOrderItem item : items) {
            // Items that don't belong on this printer are skipped, including deleted ones, so a
            // cancelled item only shows up on the printer that would have made it.
            if (!isItemPrintable(item, printer)) {
                continue;
            }

            if (item.isDeleted) {
                String cancelledItemText = LocalizationManager.getString(R.string.kitchen_receipt_cancelled_item);
                ReceiptLineInfo cancelledOrderLineInfo = new ReceiptLineInfo(ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER, cancelledItemText);
                result.add(cancelledOrderLineInfo);
            }

            String descriptionForItem = item.getOrderItemDescriptionForReceiptSettings(mReceiptSettings).trim();

            boolean hasItemDescription = !TextUtils.isEmpty(descriptionForItem);
            String itemNameString = String.format("%s x %s", item.formatQuantity(), item.getKitchenName());
            // With no description, a newline is added to the name line so each item keeps the same
            // blank spacing below it.
            result.add(new ReceiptLineInfo(ReceiptLineInfo.FontSize.LARGE, itemNameString + (hasItemDescription ? "" : "\n")));

            if (hasItemDescription) {
                // The description contains HTML-style markup. Line breaks become newlines and the
                // remaining listed tags and entity text are removed, because a receipt line
                // carries plain text.
                descriptionForItem = descriptionForItem.replace("<br/>", "\n");
                descriptionForItem = descriptionForItem.replace("<b>", "");
                descriptionForItem = descriptionForItem.replace("</b>", "");
                descriptionForItem = descriptionForItem.replace("&nbsp", "");
                descriptionForItem = descriptionForItem.replace("<font color='red'>", "");
                descriptionForItem = descriptionForItem.replace("</font>", "");

                ReceiptLineInfo descriptionLineInfo = new ReceiptLineInfo(ReceiptLineInfo.FontSize.MEDIUM_NARROW, descriptionForItem + "\n");
                descriptionLineInfo.setFontColor(ReceiptLineInfo.FontColor.SECONDARY);
                result.add(descriptionLineInfo);
            }
        }

        result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.SEPARATOR));
        String formattedNotes = mOrder.getFormattedNotes(mOrder.getKitchenNotes());
        if (!TextUtils.isEmpty(formattedNotes)) {
            result.add(new ReceiptLineInfo(formattedNotes));
        } else {
            result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.LINE_FEED));
        }
        String orderIdString = String.format("* %s *", mOrder.getOrderId());
        result.add(new ReceiptLineInfo(ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER, orderIdString));

        // The item count is read from the settings rather than computed here, so the caller must
        // store it there before building; getPrintableItemsCount is one way to compute it.
        int printableItemsCount = mReceiptSettings.getPrintableItemsCount();
        String itemsString = LocalizationManager.getQuantityString(
                R.plurals.items_format, printableItemsCount, printableItemsCount);
        result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.LINE_FEED));
        result.add(new ReceiptLineInfo(ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER, itemsString));
        result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.LINE_FEED));
        result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.LINE_FEED));

        result.add(new ReceiptLineInfo(ReceiptLineInfo.Type.LINE_CUT));

        return result;
    }

    /**
     * Builds a sample order with two items, a customer and a cash payment that includes a tip. A
     * restaurant company gets a restaurant order with an order type set, chosen in turn from the
     * order's own type, the first available type, or a new "To-Go" type.
     */
    public static DBOrder createSampleOrder() {
        DBCompany company = DBCompany.currentCompany();
        boolean isRestaurant = company != null && company.getBusinessType().isRestaurant();
        DBOrder order = isRestaurant ? DBOrder.createEmptyRestaurantOrder() : DBOrder.createEmptyOrder();

        if (isRestaurant) {
            DBOrderType orderType = order.getOrderType();
            if (orderType == null) {
                orderType = DBOrderType.getFirstAvailable();
            }

            if (orderType == null) {
                orderType = new DBOrderType();
                orderType.orderTypeName = "To-Go";
            }

            order.setOrderType(orderType);
        }

        ArrayList<DBOrderItem> items = new ArrayList<>();
        DBOrderItem orderItem = new DBOrderItem(order);
        orderItem.name = "CAFE LATTE";
        orderItem.sku = "1234567";
        orderItem.quantity = 1;
        orderItem.price = 4;
        orderItem.total = 4;
        orderItem.setDisableAutomatedDiscounts(true);
        // The item note is only added for restaurants.
        if (isRestaurant) {
            orderItem.setNotes("Extra shot");
        }
        items.add(orderItem);
        orderItem = new DBOrderItem(order);
        orderItem.name = "RASPBERRY SCONE";
        orderItem.sku = "1234568";
        orderItem.quantity = 1;
        orderItem.price = 2;
        orderItem.total = 2;
        orderItem.setDisableAutomatedDiscounts(true);
        items.add(orderItem);

        DBCustomer customer = DBCustomer.createNew();
        customer.firstName = "Summer";
        customer.lastName = "Smith";
        customer.cellPhone = "5555555555";
        customer.updateFullName();

        order.setCustomer(customer);

        // A failure while adding items is logged and the order is still returned, in which case
        // the payment is based on whatever total the order has.
        try {
            order.addItems(null, items, true);
        } catch (Exception e) {
            LogManager.log(e);
        }

        PaymentMethod samplePaymentMethod = new PaymentMethod(1, PaymentMethod.Type.Cash, null, R.string.payment_method_Cash, R.string.ic_monetization_on, false);
        double tipAmount = Money.roundToCents(1);

        DBPayment payment = new DBPayment();
        payment.setPaymentMethod(samplePaymentMethod);
        payment.setTipAmount(tipAmount);
        // The payment is built after addItems so that order.total already includes the items. The
        // paid, approved and requested amounts are all the total plus the tip; for example, if the
        // total is 6, each is 7.
        payment.paymentAmount = order.total + tipAmount;
        payment.approvedAmount = payment.paymentAmount;
        payment.requestedAmount = payment.paymentAmount;

        order.setPayments(Collections.singletonList(payment));

        return order;
    }
}
