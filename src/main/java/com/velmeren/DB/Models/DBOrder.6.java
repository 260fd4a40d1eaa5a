package com.velmeren.DB.Models;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public double tax = 0f;

    @Column
    public Date finalizedDate;

    @Column
    public double discount;

    @Column
    public double tips = 0f;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public String customAttributes;

    @Column
    public Date createdOn;

    @Column
    public Integer previousOrderId;

    @Column
    public Long previousOrderMobileId;

    private boolean mTaxCalculated = false;

    private OrderCustomAttributes mCustomAttributesCache;

    private List<DBBooking> mAppointmentsToCheckout;

    private List<DBOrderTax> mOrderTaxes;

    public static class DeliveryFeeInfo {
        public String sku;
        public String name;
        public double amount;
    }

    public void applyCreditCardToken(DBCreditCardToken token) {
        // Associate this token with membership activations that don't have a credit card token assigned yet
        for (DBOrderItem orderItem : this.getItems()) {
            DBMembershipActivation activation = orderItem.getMembershipActivation();
            // Activations that already hold a token by either id keep it; only ones with neither
            // are set.
            if (activation == null || isValidEntityId(activation.creditCardTokenMobileId) || isValidEntityId(activation.creditCardTokenId)) {
                continue;
            }

            activation.creditCardTokenMobileId = token.mobileId;
            activation.creditCardTokenId = token.id;
        }
    }

    public DBOrderItem getDeliveryFeeItem() {
        return ListHelper.firstOrDefault(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.itemSource == DBOrderItem.ItemSource.DeliveryFee.getValue();
            }
        });
    }

    public void applyDeliveryFee(DeliveryFeeInfo fee) throws Exception {
        DBOrderItem deliveryFeeItem = this.getDeliveryFeeItem();
        // A null fee or zero amount removes any existing delivery fee item instead of keeping a
        // zero-priced line.
        if (fee == null || fee.amount == 0.0) {
            if (deliveryFeeItem != null) {
                this.removeItem(deliveryFeeItem);
            }
            return;
        }

        if (deliveryFeeItem == null) {
            // A new fee item needs a product with the fee SKU; without one the method throws and
            // the order is unchanged.
            DBProductService productService = DBProductService.findBySku(fee.sku, null);
            if (productService == null) {
                throw new Exception(String.format(LocalizationManager.getString(R.string.delivery_fee_product_not_found_format), fee.sku));
            }

            deliveryFeeItem = this.addProductService(productService, false, false);
            deliveryFeeItem.name = fee.name;
            deliveryFeeItem.itemSource = DBOrderItem.ItemSource.DeliveryFee.getValue();
            deliveryFeeItem.setMenuModifiersItems(new HashMap<>()); // Do not add modifiers to the delivery fee item
            // The fee item is appended at the end of the item list.
            this.addItem(deliveryFeeItem, this.getItems().size(), false);
        }

        deliveryFeeItem.price = fee.amount;
        deliveryFeeItem.onItemChanged();

        this.onOrderChanged();
    }

    public boolean anyMembershipItems() {
        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }

        return false;
    }

    public boolean anyMembershipWithRenewItems() {
        if (!anyMembershipItems()) {
            return false; // shortcut
        }

        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService == null || !productService.isMembership()) {
                continue;
            }

            // A membership counts as recurring when it is billed over more than one term instead
            // of charged in full, or when it auto-renews.
            boolean hasTerm = !productService.rmptChargeInFull && orderItem.getCustomAttributes().membershipTerm > 1;
            boolean hasRenew = productService.rmptAutoRenew;
            if (hasTerm || hasRenew) {
                return true;
            }
        }

        return false;
    }

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    private void broadcastEvent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("ORDER_KEY", this);
        BroadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean saveWithoutRelations() {
        // Pending edits held in the cached attributes object are serialized into the column first,
        // then the cache is rebuilt from that JSON, so the saved string and the in-memory object
        // match.
        if (mCustomAttributesCache != null) {
            customAttributes = mCustomAttributesCache.toJson();
        }
        reloadCustomAttributes();
        return super.saveWithoutRelations();
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonObject) throws ParseException, IllegalAccessException {
        // Map tableNumber to customReference
        if (jsonObject.has("tableNumber")) {
            try {
                jsonObject.putOpt("customReference", jsonObject.isNull("tableNumber") ? null : jsonObject.optString("tableNumber"));
                jsonObject.remove("tableNumber");
            } catch (JSONException ignore) { }
        }

        String oldCustomAttributes = customAttributes;
        super.mapPropertyValuesFromJSON(jsonObject);
        DBExternalMapping.saveMappingsFromJson(jsonObject);

        // The cache is rebuilt only when the mapped JSON changed the stored string, keeping
        // unsaved in-memory edits otherwise.
        if (!Objects.equals(customAttributes, oldCustomAttributes)) {
            reloadCustomAttributes();
        }
    }

    @Override
    public boolean saveWithRelations() {
        boolean dataSaved;
        ActiveAndroid.beginTransaction();
        try {
            // Customer info is copied into the custom attributes before any save so the persisted
            // JSON carries the current customer.
            getCustomAttributes().customerInfo = getCustomerInfo();

            // The order reference must exist before super.saveWithRelations() writes the order
            // row, so it is generated first.
            generateOrderReferenceIfNeeded();
            super.saveWithRelations();

            List<DBOrderItem> itemsList = getItems();
            int itemsCount = itemsList.size();
            if (itemsCount > 0) {
                LogManager.log("Saving items: %d", itemsCount);
            }

            // Each child is re-pointed at this order before saving, so children created before the
            // order had an id still get the order's current ids.
            for (DBOrderItem orderItem : itemsList) {
                orderItem.setOrder(this);
                orderItem.saveWithRelations();
            }

            List<DBPayment> paymentList = getPayments();
            int paymentsCount = paymentList.size();
            if (paymentsCount > 0) {
                LogManager.log("Saving payments: %d", paymentsCount);
            }

            for (DBPayment payment : paymentList) {
                payment.setOrder(this);
                payment.saveWithRelations();
            }

            List<DBTip> tipsList = getTips();
            int tipsCount = tipsList.size();
            if (tipsCount > 0) {
                LogManager.log("Saving tips: %d", tipsCount);
            }

            for (DBTip tip : tipsList) {
                tip.setOrder(this);
                tip.saveWithRelations();
            }

            List<DBOrderTax> taxList = getOrderTaxes();
            int taxesCount = taxList.size();
            if (taxesCount > 0) {
                LogManager.log("Saving order taxes: %d", taxesCount);
            }

            for (DBOrderTax orderTax : taxList) {
                orderTax.setOrder(this);
                orderTax.saveWithRelations();
            }

            LogManager.log("Updating the first sales person name...");
            updateFirstSalesPersonName();

            LogManager.log("Processing the associated appointments...");
            // Appointments are checked out inside the same transaction, so a failure after this
            // point also rolls back their status change.
            checkoutAssociatedAppointments();

            LogManager.log("Broadcasting the order save event...");
            broadcastEvent("ORDER_DID_SAVE");

            LogManager.log("Marking the transaction as successful...");
            // Everything above runs in one transaction; only reaching this line commits the order
            // and all of its children together.
            ActiveAndroid.setTransactionSuccessful();
            dataSaved = true;

        } catch (final Exception e) {
            LogManager.log(e, String.format("Order failed to save: %s", this));
            DeviceManager.recordException("Order failed to save");
            DeviceManager.recordAnalyticsEvent("db_order_save_failed", mobileId.toString());
            // The alert is shown only on the main thread, since dialogs cannot be created from a
            // background looper; background saves only log and record the failure.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ICAlertDialog.error("Order failed to save!");
            }
            dataSaved = true;
        } finally {
            LogManager.log("Saving order %s...", this);
            ActiveAndroid.endTransaction();
            LogManager.log("%s saving transaction has been finished", this);
        }
        return dataSaved;
    }

    @Override
    public boolean deleteWithRelations() {
        // Deletion is a soft delete inside one transaction: children are deleted, then the order
        // row is saved with its deleted flag. Any exception is logged and rolled back, yet the
        // method still returns true.
        ActiveAndroid.beginTransaction();
        try {
            // Marking first also frees restaurant tables and detaches appointments before the
            // children are removed.
            markAsDeleted();

            for (DBPayment payment : getPayments()) {
                payment.deleteWithRelations();
            }

            for (DBOrderItem orderItem : getItems()) {
                orderItem.deleteWithRelations();
            }

            for (DBOrderTax orderTax : getOrderTaxes()) {
                orderTax.deleteWithRelations();
            }

            for (DBTip tip : getTips()) {
                tip.deleteWithRelations();
            }

            for (DBOrderEmailReceipt orderEmailReceipt: getOrderEmailReceipts()) {
                orderEmailReceipt.deleteWithRelations();
            }

            for (DBOrderSmsReceipt orderSmsReceipt: getOrderSmsReceipts()) {
                orderSmsReceipt.deleteWithRelations();
            }

            saveWithoutRelations();
            broadcastEvent("ORDER_DELETED");

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ignored) {
            LogManager.log(ignored);
        } finally {
            ActiveAndroid.endTransaction();
        }

        return true;
    }

    @Override
    public void markAsDeleted() {
        super.markAsDeleted();
        clearAssociatedAppointments();
        updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

        for (DBPayment payment : getPayments()) {
            payment.markAsDeleted();
        }

        for (DBOrderItem orderItem : getItems()) {
            orderItem.markAsDeleted();
        }

        for (DBOrderTax orderTax : getOrderTaxes()) {
            orderTax.markAsDeleted();
        }

        for (DBTip tip : getTips()) {
            tip.markAsDeleted();
        }
    }

    /**
     * Items and payments get their back-reference to this order again, and items inherit the
     * order's tax-exempt flag before resuming, so totals recomputed in onOrderChanged() use the
     * restored state.
     */
    public void resume() {
        setChangesAllowed(true);

        setAstroRewardsRequested(false);

        for (DBOrderItem orderItem : getItems()) {
            orderItem.setOrder(this);
            orderItem.setTaxExempt(isTaxExempt());
            orderItem.resume();
        }

        for (DBPayment payment : getPayments()) {
            payment.setOrder(this);
        }

        // The tips field is refreshed from the tip records, since it may be stale after loading.
        tips = getTipAmount();
        DBWalkInCustomer.resumeWalkInCustomerForOrder(this);

        onOrderChanged();

        LogManager.log("Order resumed: %s", getDebugDescription());
    }

    @SuppressWarnings("unused")
    public String getDuration() {
        // Throws if createdOn is null. An order not yet finalized is measured up to now.
        java.util.Date orderCreatedDate = new java.util.Date(createdOn.getTime());
        java.util.Date orderFinalizedDate = finalizedDate != null ? new java.util.Date(finalizedDate.getTime()) : new java.util.Date();

        // Seconds are truncated and leftover seconds dropped: 3725 s gives "1 h 2 min", 59 s gives
        // an empty string.
        int durationSeconds = (int) ((orderFinalizedDate.getTime() - orderCreatedDate.getTime()) / 1000);

        int hours = durationSeconds / 3600;
        int mins = (durationSeconds % 3600) / 60;

        List<String> result = new ArrayList<>();

        if (hours > 0) {
            result.add(String.format(Locale.US, "%d h", hours));
        }

        if (mins > 0) {
            result.add(String.format(Locale.US, "%d min", mins));
        }

        return TextUtils.join(" ", result);
    }

    private void checkoutAssociatedAppointments() {
        // Appointments are checked out only once the order is finalized; the list is then cleared
        // so a later save does not check them out again.
        if (getAppointmentsToCheckout().isEmpty() || !isFinalized()) {
            return;
        }

        for (DBBooking booking : getAppointmentsToCheckout()) {
            booking.setOrder(this);
            booking.saveWithStatus(DBBooking.BookingStatus.CheckedOut);
        }

        mAppointmentsToCheckout = null;
        WalkInAndBookingSyncManager.uploadBookingChanges();
        IntentBuilder
                .dataDidChange(DBBooking.class)
                .broadcast();
    }

    public void clearAssociatedAppointments() {
        for (DBBooking bookingToClear : getAppointmentsToCheckout()) {
            bookingToClear.setOrder(null);
            bookingToClear.setOrderItem(null);
            bookingToClear.saveWithoutRelations();
        }

        mAppointmentsToCheckout = null;
    }

    /**
     * All existing tax records are first flagged deleted; generateItemsTaxes revives only those
     * whose tax id still has an amount, so taxes no longer used stay deleted.
     */
    private void generateOrderTaxRecords() {
        List<DBOrderTax> existingOrderTaxes = getOrderTaxes();
        for (DBOrderTax tax : existingOrderTaxes) {
            tax.markAsDeleted();
        }

        // EBT payments adjust item taxes before summing, so the totals reflect tax-exempt
        // EBT-covered items.
        if (hasEbtPayments()) {
            fixTaxesForEbtItems();
        }

        mOrderTaxes = generateItemsTaxes(getItems(), existingOrderTaxes);

        double orderTaxAmount = 0.0;
        for (DBOrderTax orderTax : getOrderTaxes()) {
            // Deleted records add nothing; the running sum is rounded to cents each step and only
            // logged.
            double taxAmount = orderTax.isDeleted ? 0.0 : orderTax.amount;
            orderTaxAmount = Money.roundToCents(orderTaxAmount + taxAmount);
        }

        LogManager.log("Order taxes generated, total tax: %s", orderTaxAmount);
    }

    private void fixTaxesForEbtItems() {
        List<DBPayment> ebtPayments = getEbtPayments();
        if (ebtPayments.isEmpty()) {
            return;
        }

        double ebtPaymentsAmount = 0.0;
        for (DBPayment payment : ebtPayments) {
            ebtPaymentsAmount = Money.add(ebtPaymentsAmount, payment.paymentAmount);
        }

        List<DBOrderItem> ebtItems = getEbtItems();
        // Items with the highest additional taxes are covered first, so the EBT amount removes as
        // much tax as possible.
        Collections.sort(ebtItems, new Comparator<DBOrderItem>() {
            @Override
            public int compare(DBOrderItem o1, DBOrderItem o2) {
                return Double.compare(o2.additionalTaxesValue, o1.additionalTaxesValue);
            }
        });

        for (DBOrderItem orderItem : ebtItems) {
            if (orderItem.getProductService() == null) {
                continue;
            }

            // Items fully covered by the remaining EBT amount become tax exempt. E.g. EBT 15.00
            // over items of 10.00 and 8.00: the first is exempt, the second is taxed on 8.00 -
            // 5.00 = 3.00 of taxable amount, and the loop stops.
            if (ebtPaymentsAmount >= orderItem.total) {
                ebtPaymentsAmount = Money.subtract(ebtPaymentsAmount, orderItem.total);
                orderItem.setTaxExempt(true);
                orderItem.recalculateTax();
                continue;
            }

            double amountToApplyTax = Money.subtract(orderItem.getTaxableAmount(), ebtPaymentsAmount);
            orderItem.recalculateTaxForAmount(amountToApplyTax);
            break;
        }
    }

    /**
     * Sums per-item tax amounts by tax id and merges them into the given records, reusing one with
     * a matching taxId or creating a new one. Null items return only the given records; the input
     * list itself is not changed, but its records are.
     */
    public static List<DBOrderTax> generateItemsTaxes(List<DBOrderItem> items, List<DBOrderTax> orderTaxes) {
        List<DBOrderTax> resultTaxList = new ArrayList<>();
        if (orderTaxes != null) {
            resultTaxList.addAll(orderTaxes);
        }

        if (items == null) {
            return resultTaxList;
        }

        DBOrder order = null;

        SparseArray<Double> summedUpTaxes = new SparseArray<>();
        for (DBOrderItem orderItem : items) {
            // The order for new tax records comes from the first item; with no items, new records
            // stay unlinked.
            if (order == null) {
                order = orderItem.getOrder();
            }

            HashMap<String, String> taxesMap = orderItem.getAmountByTaxMap();
            if (taxesMap == null) {
                continue;
            }

            for (Map.Entry<String, String> taxEntry : taxesMap.entrySet()) {
                // Map keys and values are numeric strings; a non-numeric entry throws
                // NumberFormatException.
                final Integer taxId = Integer.valueOf(taxEntry.getKey());
                Double taxAmount = Double.valueOf(taxEntry.getValue());
                Double existingTaxAmount = summedUpTaxes.get(taxId);
                if (existingTaxAmount == null) {
                    existingTaxAmount = 0.0;
                }

                // Partial sums keep four decimals so many small item amounts do not drift;
                // rounding to cents happens once at the end. E.g. 0.01234 + 0.01234 = 0.0247,
                // stored as 0.02.
                double resultAmount = Money.round(existingTaxAmount + taxAmount, 4);
                summedUpTaxes.put(taxId, resultAmount);
            }
        }

        for (int i = 0; i < summedUpTaxes.size(); i++) {
            final Integer nextItemTaxId = summedUpTaxes.keyAt(i);
            Double amount = summedUpTaxes.get(nextItemTaxId);
            DBOrderTax summedUpTax = ListHelper.firstOrDefault(resultTaxList, new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
                @Override
                public Boolean getItem(DBOrderTax orderTax) {
                    return orderTax.taxId.equals(nextItemTaxId);
                }
            });

            if (summedUpTax == null) {
                summedUpTax = new DBOrderTax();
                summedUpTax.taxId = nextItemTaxId;
                if (order != null) {
                    summedUpTax.setOrder(order);
                }
                DBTax tax = findById(DBTax.class, nextItemTaxId);
                if (tax != null) {
                    summedUpTax.name = tax.name;
                    summedUpTax.rate = tax.rate;
                    summedUpTax.isTaxPercentage = tax.isTaxPercentage;
                    summedUpTax.taxType = tax.taxType;
                }

                resultTaxList.add(summedUpTax);
            }

            summedUpTax.amount = amount;
            // A record marked deleted earlier is revived when its tax id is still in use.
            summedUpTax.isDeleted = false;
        }

        // Every record, including unused ones, is rounded to cents.
        for (DBOrderTax tax : resultTaxList) {
            tax.amount = Money.roundToCents(tax.amount);
        }

        return resultTaxList;
    }

    @Override
    protected void onPermanentIdAssigned(Integer oldId) {
        super.onPermanentIdAssigned(oldId);

        List<DBOrder> orderList = getReturns();
        for (DBOrder order : orderList) {
            order.previousOrderId = oldId;
            order.previousOrderMobileId = mobileId;
            order.saveWithoutRelations();
        }

        for (DBPayment payment : getPayments()) {
            payment.orderId = oldId;
            payment.orderMobileId = mobileId;
            payment.saveWithoutRelations();
        }

        // Items are queried by mobileId straight from the table rather than from the in-memory
        // list, so every stored item row is updated.
        for (DBOrderItem item : new Select().from(DBOrderItem.class).where("orderMobileId = ?", mobileId).execute()) {
            item.orderId = oldId;
            item.orderMobileId = mobileId;
            item.saveWithoutRelations();

            for (DBOrderItemMenuModifier modifier : item.getMenuModifiers()) {
                modifier.orderId = oldId;
                modifier.orderMobileId = mobileId;
                modifier.saveWithoutRelations();
            }

            DBMembershipActivation membershipActivation = item.getMembershipActivation();
            if (membershipActivation != null) {
                membershipActivation.orderId = oldId;
                membershipActivation.saveWithoutRelations();
            }
        }

        for (DBOrderTax tax : getOrderTaxes()) {
            tax.orderId = oldId;
            tax.orderMobileId = mobileId;
            tax.saveWithoutRelations();
        }

        for (DBTip tip : getTips()) {
            tip.orderId = oldId;
            tip.orderMobileId = mobileId;
            tip.saveWithoutRelations();
        }

        for (DBOrderEmailReceipt receipt : getOrderEmailReceipts()) {
            receipt.orderId = oldId;
            receipt.orderMobileId = mobileId;
            receipt.saveWithoutRelations();
        }

        for (DBOrderSmsReceipt receipt : getOrderSmsReceipts()) {
            receipt.orderId = oldId;
            receipt.orderMobileId = mobileId;
            receipt.saveWithoutRelations();
        }

        for (DBOrderDiscount orderDiscount : getOrderDiscounts()) {
            orderDiscount.orderId = oldId;
            orderDiscount.orderMobileId = mobileId;
            orderDiscount.saveWithoutRelations();
        }

        for (DBBooking booking : getBookings()) {
            booking.setOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBBooking booking : getDepositedBookings()) {
            booking.setDepositOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBWalkInCustomer walkInCustomer : getCheckIns()) {
            walkInCustomer.setOrder(this);
            walkInCustomer.saveWithoutRelations();
        }

        for (DBCustomerSale customerSale : getCustomerSales()) {
            customerSale.setOrder(this);
            customerSale.saveWithoutRelations();
        }

        // Void reports are looked up by entity type 0 and this mobileId.
        for (DBVoidReport voidReport : DBVoidReport.getAllWithEntityMobileId(0, mobileId)) {
            voidReport.entityId = oldId;
            voidReport.saveWithoutRelations();
        }

        for (DBBookingAddon addon : getAddons()) {
            addon.orderId = oldId;
            addon.saveWithoutRelations();
        }

        for (DBRefundDetails refundDetails : DBRefundDetails.getForOrder(this)) {
            refundDetails.orderId = oldId;
            refundDetails.saveWithoutRelations();
        }
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        Map<String, Object> result = super.toMapRepresentation();

        DBCustomer customer = getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            result.put("customer", customer.toMapRepresentation(true));
        }

        DBCreditCardToken creditCardToken = getCreditCardToken();
        if (creditCardToken != null) {
            result.put("creditCardToken", creditCardToken.toMapRepresentation());
        }

        List<Map<String, Object>> itemsList = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            itemsList.add(orderItem.toMapRepresentation());
        }

        // Voided items are sent in the same items list as the active ones.
        for (DBOrderItem voidedItem : getVoidedItems()) {
            itemsList.add(voidedItem.toMapRepresentation());
        }
        result.put("items", itemsList);

        List<Map<String, Object>> paymentsList = new ArrayList<>();
        for (DBPayment payment : getPayments()) {
            paymentsList.add(payment.toMapRepresentation());
        }
        result.put("payments", paymentsList);

        List<Map<String, Object>> taxesList = new ArrayList<>();
        for (DBOrderTax orderTax : getOrderTaxes()) {
            taxesList.add(orderTax.toMapRepresentation());
        }
        result.put("orderTaxes", taxesList);

        List<Map<String, Object>> tipsList = new ArrayList<>();
        for (DBTip tip : getTips()) {
            tipsList.add(tip.toMapRepresentation());
        }
        result.put("orderTips", tipsList);

        DBExternalMapping.appendMappingsToMapRepresentation(result, this);

        return result;
    }

    /**
     * Taxes are matched to items by mobileId; ids with no match are ignored and a null tax becomes
     * 0.0.
     */
    public void setTax(ArrayList<? extends DBOrderItem.ItemTaxProvider> arrayList) {
        for (final DBOrderItem.ItemTaxProvider itemTaxPair : arrayList) {
            DBOrderItem orderItem = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    return orderItem.mobileId.equals(itemTaxPair.getId());
                }

            });

            if (orderItem != null) {
                orderItem.tax = itemTaxPair.getTax() == null ? 0.0 : itemTaxPair.getTax().doubleValue();
            }
        }

        onOrderChanged();
        // The flag is set only after totals are recomputed with the new item taxes.
        mTaxCalculated = true;
    }
}
