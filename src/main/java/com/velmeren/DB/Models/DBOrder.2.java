package com.velmeren.DB.Models;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Table(id = "_id", name = "DBOrder")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    private List<DBOrderItem> mItems;
    private List<DBOrderItem> mVoidedItems;
    private List<DBTip> mTips;
    private List<DBPayment> mPayments;
    private List<DBOrderItem> mAccountReceivableItems;
    private List<DBOrderTax> mOrderTaxes;
    private boolean mTaxCalculated;

    @Column
    public double tips = 0;

    @Column
    public double total = 0;

    @Column
    public double discount;

    @Column
    public boolean isReturn;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public boolean isDiscountsAutomationDisabled = false;

    @Column
    public double balance = 0;

    @Column
    public Boolean isPaymentsSplitFinished;

    @Column
    public boolean isPaymentsSplitted;

    @Column
    public Integer paymentsSplitNumber;

    @Column
    public Date nextPaymentDate;

    @Column
    public String customAttributes;

    @Column
    public String temporaryOrderId;

    @Column
    public Boolean changesAllowed;

    @Column
    public Integer shippingOptionId;

    @Column
    public Integer shippingStatusId;

    @Column
    public Integer orderSourceId;

    public static class BillInfo {
        public DBOrder billTempOrder;
        public List<DBOrderItem> orderItems;
        public List<DBOrderTax> orderTaxes;
        public List<DBTip> tips;
        public List<DBPayment> payments;
        public double tipsAmount;
        public double chargeTotal;

        public final int billNumber;

        public BillInfo(int billNumber) {
            this.billNumber = billNumber;
        }
    }

    /**
     * Builds a per-bill view of a split check. It holds the items, tips and payments for one bill
     * number, plus a charge total that includes that bill's tips unsplit.
     */
    public BillInfo createBillInfo(final int billNumber) {
        final BillInfo billInfo = new BillInfo(billNumber);

        billInfo.orderItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                // Items with no splitBillNumber are shared and appear on every bill. Items with a
                // number appear only on the bill with that number. Tips and payments below use the
                // same rule.
                return item.splitBillNumber == null || Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        for (DBOrderItem item : billInfo.orderItems) {
            // Totals are recalculated before taxes are generated from these items, so each item's
            // total is current when its tax is computed.
            item.recalculateTotal(true);
        }

        billInfo.tips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip item) {
                return item.splitBillNumber == null || Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        billInfo.payments = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.splitBillNumber == null || Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        billInfo.orderTaxes = generateItemsTaxes(billInfo.orderItems, null);
        billInfo.tipsAmount = sumTips(billInfo.tips);

        // This is a transient order that holds only this bill's lists. Its totals are computed
        // from those lists and it is never saved by this method.
        DBOrder billTempOrder = new DBOrder();
        billTempOrder.customAttributes = this.customAttributes;
        billTempOrder.mItems = billInfo.orderItems;
        billTempOrder.mTips = billInfo.tips;
        billTempOrder.mPayments = billInfo.payments;
        billTempOrder.mOrderTaxes = billInfo.orderTaxes;
        billTempOrder.tips = billInfo.tipsAmount;
        billTempOrder.prepareTotals();

        int checkSplitNumber = getCheckSplitCount();
        // A single bill takes the same charge total the whole order would show, so it is never off
        // by a cent from rounding through calculateTotal and the split path.
        if (checkSplitNumber == 1) {
            // Use exactly the same charge total number that we calculate when there is only one bill
            billInfo.chargeTotal = billTempOrder.getChargeTotal();
        } else {
            double targetTotal = Money.roundToCents(billTempOrder.calculateTotal(false));

            // If we have Payment splitted
            if (isPaymentsSplitted) {
                targetTotal = Money.roundToCents(targetTotal / getPaymentSplitNumber());
            }

            // Every bill's share is rounded to whole cents, and only bill 0 is flagged to take up
            // any remainder. That keeps the bill shares summing to the split total.
            targetTotal = Money.roundToEven(targetTotal, checkSplitNumber, billNumber == 0);

            // Tips of this bill are added without split
            billInfo.chargeTotal = Money.add(targetTotal, billInfo.tipsAmount);
        }

        billInfo.billTempOrder = billTempOrder;

        return billInfo;
    }

    private OrderCustomAttributes mCustomAttributesCache;

    public OrderCustomAttributes getCustomAttributes() {
        // The parsed attributes are cached. After customAttributes is assigned directly, call
        // reloadCustomAttributes or stale values will be returned.
        if (mCustomAttributesCache == null) {
            mCustomAttributesCache = OrderCustomAttributes.fromJson(customAttributes);
        }
        return mCustomAttributesCache;
    }

    public void reloadCustomAttributes() {
        mCustomAttributesCache = null;
    }

    public int getTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts != null) {
            Integer value = transactionAttempts.get(paymentMethod.getId());
            if (value != null) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Returns the new attempt count for the payment method. The first call for a method returns 1.
     */
    public int incrementTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts == null) {
            transactionAttempts = new HashMap<>();
        }
        Integer paymentMethodId = paymentMethod.getId();
        Integer currentCount = transactionAttempts.get(paymentMethodId);
        if (currentCount == null) {
            currentCount = 0;
        }
        Integer newCount = currentCount + 1;
        transactionAttempts.put(paymentMethodId, newCount);
        // The map is written back in case getTransactionAttempt found it null and a new one was
        // created here. The count is only cached in the attributes object; it reaches the
        // customAttributes column only if that object is serialized back.
        getCustomAttributes().transactionAttempts = transactionAttempts;
        return newCount;
    }

    public double getOrderPackageItemsQuantity(final Integer orderPackageItemId, final Long itemId) {
        return ListHelper.sumDouble(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem item) {
                // The item with mobileId itemId is left out, so the sum is what other items
                // already redeem from the same package entry. orderPackageItemId must not be null.
                if (item.isPrepaidPackageRedemption() && orderPackageItemId.equals(item.orderPackageItemId)
                        && !item.mobileId.equals(itemId)) {
                    return item.redemptionQuantity;
                }
                return 0.0;
            }
        });
    }

    public boolean hasPrepaidPackages() {
        List<DBOrderItem> callingItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isPrepaidPackage();
            }
        });

        return callingItems.size() > 0;
    }

    public boolean isUnfulfilled() {
        return isUnfulfilled(shippingOptionId, shippingStatusId);
    }

    public boolean isOnline() {
        return isOnline(orderSourceId);
    }

    public static boolean isUnfulfilled(Integer shippingOptionId, Integer shippingStatusId) {
        int noneShippingOptionId = Shipping.Type.None.id;
        List doNotFulfill = Arrays.asList(
                Shipping.Status.ShippingNotRequired.getId(),
                Shipping.Status.Shipped.getId(),
                Shipping.Status.Delivered.getId(),
                Shipping.Status.Canceled.getId(),
                Shipping.Status.Undeliverable.getId()
        );

        // An order needs fulfilment only when it has a real shipping option (id above None) and a
        // known status not in the terminal list. A null status counts as not unfulfilled.
        return shippingOptionId != null && shippingOptionId > noneShippingOptionId && (
                shippingStatusId != null && !doNotFulfill.contains(shippingStatusId));
    }

    public static boolean isOnline(Integer orderSourceId) {
        return orderSourceId != null && OrderSource.fromId(orderSourceId).isOnline();
    }

    public boolean containsDiscountsWithLimitations() {
        final List<DBOrderDiscount> orderDiscounts = getActiveOrderDiscounts();

        DBOrderDiscount discountWithLimitation = ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount orderDiscount) {
                DBDiscount discount = orderDiscount.getDiscount();
                return discount != null && discount.getLimitationType() != DBDiscount.LimitationType.Unlimited;
            }
        });

        return discountWithLimitation != null;
    }

    public boolean anyDataForHistoricalBasedDiscounts(boolean useItems) {
        if (!DBCustomer.isValidCustomer(getCustomer())) {
            return false;
        }

        List<DBOrderItem> items = getItems();

        for (final DBDiscount discount : DBDiscount.getAutomatedDiscounts()) {
            if (discount.getAutomationSettings().type == DBDiscount.AutomationType.ProductBundle) {
                if (useItems) {
                    DBOrderItem item = ListHelper.firstOrDefault(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem orderItem) {
                            return discount.isProductApplicable(orderItem.getProductService());
                        }
                    });

                    if (item != null) {
                        return true;
                    }
                } else if (!discount.getAppliedProducts().isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isTaxCalculated() {
        return mTaxCalculated;
    }

    public boolean isChangesAllowed() {
        // A null value counts as allowed. Only an explicit FALSE blocks changes.
        return changesAllowed != Boolean.FALSE;
    }

    public void setChangesAllowed(boolean value) {
        changesAllowed = value;
    }

    public Shipping.Status getShippingStatus() {
        return Shipping.Status.withId(shippingStatusId);
    }

    public void setShippingStatus(Shipping.Status status) {
        shippingStatusId = status.getId();

        for (DBOrderItem item : getItems()) {
            item.setShippingStatus(status);
        }
    }

    public boolean isLocked() {
        return DBEntityLock.isEntityLocked(mobileId);
    }

    public List<DBOrderItem> getItemsWithEztProCheckIns() {
        List<DBOrderItem> itemsWithEztCheckInsList = new ArrayList<>();

        List<DBOrderItem> orderItems = getItems();
        for (DBOrderItem orderItem : orderItems) {
            if (orderItem.hasEztProCheckIns()) {
                itemsWithEztCheckInsList.add(orderItem);
            }
        }
        return itemsWithEztCheckInsList;
    }

    public static String getNextDefaultOrderNumber() {
        String[] queryArgs = new String[] {
                String.format("%s", DateUtil.beginningOfDay(DateUtil.now()).getTime()),
                ICDevice.getDeviceName()
        };
        String endPosition = "createdOn >= ? AND deviceName = ?";
        // The order number is the count of this device's orders created since the start of today,
        // plus the configured daily start offset, plus one. For example, with 5 orders today and a
        // start count of 100, the next number is "106". Deleted rows are counted too.
        long entriesCount = DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), "DBOrder", endPosition, queryArgs);
        int dailyOrderStartCount = Settings.getInt("DAILY_ORDER_START_COUNT", 0);
        return String.valueOf(entriesCount + dailyOrderStartCount + 1);
    }

    public static long getNotProcessedOnlineOrdersCount() {
        return new Select()
                .from(DBOrder.class)
                .where("isOnHold = 0")
                .and("isDeleted = 0")
                .and("shippingOptionId > ?", Shipping.Type.None.id)
                .and("shippingStatusId = ?", Shipping.Status.NotYetShipped.getId())
                .and(String.format("orderSourceId IN (%s)", OrderSource.ONLINE_IDS))
                .count();
    }

    public static void finalizeCompletedOrdersIfNeeded() {
        List<DBOrder> heldOrders = new Select()
                .from(DBOrder.class)
                .where("isOnHold = 1")
                .and("isInserted = 1")
                .and("isDeleted = 0")
                .execute();

        // Held orders are skipped when they are the transaction currently in progress. Only
        // complete orders are finalized here. temporaryOrderId must be non-null on held inserted
        // orders.
        for (DBOrder order : heldOrders) {
            final String currentTransactionId = Settings.getString("CURRENT_TRANSACTION_ID");
            if (!order.temporaryOrderId.equals(currentTransactionId) && order.isComplete()) {
                LogManager.log("Auto-finalizing completed order that failed to finalize: %s", order.getDebugDescription());
                order.finalizeAndSave();
            }
        }
    }

    public static DBOrder createEmptyOrder() {
        DBOrder order = new DBOrder();

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (guestCustomer != null) {
            order.setCustomer(guestCustomer);
        }

        return order;
    }

    public static DBOrder createEmptyRestaurantOrder() {
        DBOrder order = createEmptyOrder();
        order.setOrderType(DBOrderType.getDefaultOrderType());
        order.generateOrderReferenceIfNeeded();
        return order;
    }

    public void setPaymentSplitNumber(Integer paymentSplitNumber) {
        // A split count of 1 or less means no split. Any change resets the finished flag and the
        // next payment date.
        if (paymentSplitNumber != null && paymentSplitNumber > 1) {
            this.paymentsSplitNumber = paymentSplitNumber;
        } else {
            this.paymentsSplitNumber = null;
        }
        isPaymentsSplitted = this.paymentsSplitNumber != null;
        isPaymentsSplitFinished = false;
        nextPaymentDate = null;
    }

    public Integer getPaymentSplitNumber() {
        return paymentsSplitNumber;
    }

    public Boolean isInstallmentsAllowed() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.isInstallmentsAllowed) {
            return false;
        }
        if (!DBCustomer.isValidCustomer(getCustomer())) {
            return false;
        }
        if (total <= 0) {
            return false;
        }
        // If order has at least one membership or rental item, we don't allow installments
        boolean anyRentalOrMembershipItems = anyRentalOrMembershipItems();
        // If order doesn't have any item which qualified for installments, we don't allow installments
        boolean anyInstallmentsItems = anyInstallmentsItems();

        return !anyRentalOrMembershipItems && anyInstallmentsItems;
    }

    public boolean anyInstallmentsItems() {
        for (DBOrderItem item : getItems()) {
            if (item.getProductService() != null && item.getProductService().qualifiedForInstallment) {
                return true;
            }
        }
        return false;
    }

    public boolean anyRentalOrMembershipItems() {
        for (DBOrderItem item : getItems()) {
            if (item.getProductService() != null && item.getProductService().rmptProductTypeId != null && item.getProductService().rmptProductTypeId > 0 ) {
                return true;
            }
        }
        return false;
    }

    public void onOrderChanged() {
        // The first argument is the asserted condition, so editing a finalized order, or one where
        // changes are not allowed, raises the OrderEditingNotAllowed assertion.
        DeviceManager.assertError(isFinalized() || !isChangesAllowed(), DeviceManager.AssertionType.OrderEditingNotAllowed);

        // The check runs before recalculation because recalculating consumes the pending and
        // cleared discount state it inspects.
        boolean isAffectingLastDiscount = willDiscountProbablyBeInvalidated();
        List<Integer> oldDiscounts = getPendingDiscountsIds();
        recalculateDiscount();
        // When discounts shift, every item is refreshed and discounts are recalculated a second
        // time. This lets item-level amounts settle against the new discount set.
        if (isAffectingLastDiscount || didPendingDiscountsChange(oldDiscounts)) {
            for (DBOrderItem orderItem : getItems()) {
                orderItem.onItemChanged();
            }
            recalculateDiscount();
        }

        // Order of the steps: taxes follow discounts, totals follow taxes, and the installment and
        // obligation checks read the fresh totals.
        generateOrderTaxRecords();
        applyCartRestrictions();

        prepareTotals();
        fixPossibleInstallmentsIssue();
        adjustObligationIfNeeded();
        LogManager.log("Order changed: %s", this);
    }

    public void adjustObligationIfNeeded() {
        DBOrder returnedOrder = getReturnedOrder();
        // This only applies to returns of an order that still has an unpaid balance.
        if (!isReturn || returnedOrder == null || returnedOrder.balance <= 0) {
            return;
        }

        DBPayment creditToObligationPayment = ListHelper.firstOrDefault(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType() == PaymentMethod.Type.PayLater;
            }
        });
        if (creditToObligationPayment == null) {
            creditToObligationPayment = new DBPayment();
            creditToObligationPayment.paymentMethodId = PaymentMethod.Type.PayLater.getId();
            // The PayLater line is added as void, so it records the credit against the obligation
            // rather than taking money. It is created once and reused on later changes.
            creditToObligationPayment.setIsVoid(true);

            getPayments().add(creditToObligationPayment);
        }

        double total = getTotal();
        // A return total is negative, and its absolute value is the credit. The credit is capped
        // at the original order's open balance. For example, a total of -30 against a balance of
        // 20 gives a payment of 20.
        total = total < 0 ? Math.abs(total) : 0;

        creditToObligationPayment.paymentAmount = Money.roundToCents(Math.min(total, returnedOrder.balance));
    }

    private boolean didPendingDiscountsChange(List<Integer> oldDiscounts) {
        List<Integer> newDiscounts = getPendingDiscountsIds();
        if (oldDiscounts.size() != newDiscounts.size()) {
            return true;
        }

        // With equal sizes, identical non-empty sets report true and differing sets report false.
        // Two empty lists report no change.
        return newDiscounts.size() > 0 && newDiscounts.containsAll(oldDiscounts);
    }

    private boolean willDiscountProbablyBeInvalidated() {
        boolean hasInvalidatableDiscounts = ListHelper.firstOrDefault(DBDiscount.getAutomatedDiscounts(), new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount item) {
                return item.getAutomationSettings().invalidateByManualDiscount;
            }
        }) != null;
        if (!hasInvalidatableDiscounts) {
            return false;
        }

        // Any pending or cleared order-level discount may void automated discounts flagged
        // invalidateByManualDiscount. The same holds for item-level ones below.
        boolean hasClearedOrderDiscounts = getDiscountsToApply().size() > 0 || isDiscountsCleared();
        if (hasClearedOrderDiscounts) {
            return true;
        }

        DBOrderItem foundItem = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isItemLevelDiscountsCleared() || item.anyItemLevelDiscountsToApply();
            }
        });

        return foundItem != null;
    }

    private void fixPossibleInstallmentsIssue() {
        // If order doesn't qualified for installments but the payment split flag is set - reset split flag
        if (isPaymentsSplitted && (!DBCustomer.isValidCustomer(getCustomer()) || total <= 0 || anyRentalOrMembershipItems() || !anyInstallmentsItems())) {
            // Clearing the split also resets isPaymentsSplitted and the next payment date, through
            // setPaymentSplitNumber.
            setPaymentSplitNumber(null);
        }
    }

    public void setTaxExempt(boolean taxExempt) {
        // The early return also requires mTaxCalculated to match. Without that, the first call
        // with false on a fresh order would never mark taxes as calculated.
        if (isTaxExempt == taxExempt && mTaxCalculated == taxExempt) {
            return;
        }
        isTaxExempt = taxExempt;
        mTaxCalculated = taxExempt;

        for (DBOrderItem orderItem : getItems()) {
            orderItem.setTaxExempt(isTaxExempt);
            orderItem.onItemChanged();
        }

        onOrderChanged();
    }

    public boolean isTaxExempt() {
        return isTaxExempt;
    }

    public boolean isDisableAutomatedDiscounts() {
        return isDiscountsAutomationDisabled;
    }

    public void setDisableAutomatedDiscounts(boolean disableAutomatedDiscounts) {
        if (isDiscountsAutomationDisabled == disableAutomatedDiscounts) {
            return;
        }
        isDiscountsAutomationDisabled = disableAutomatedDiscounts;

        onOrderChanged();
    }

    private String getOrderSelection() {
        // Matches items linked either by the local mobile id or by the server id once one is
        // assigned. This covers rows created before and after sync.
        String result = String.format("orderMobileId = %s", this.mobileId);
        if (this.id != null) {
            result = String.format("(%s OR orderId = %s)", result, this.id);
        }
        return result;
    }

    public List<DBOrderItem> getItems() {
        // The items are lazily cached. After items are added or removed in the database, call
        // reloadItems so later reads see the change.
        if (mItems == null) {
            mItems = new Select()
                    .from(DBOrderItem.class)
                    .where(getOrderSelection())
                    .and("isDeleted = 0")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mItems;
    }

    private List<DBOrderItem> getVoidedItems() {
        if (mVoidedItems == null) {
            mVoidedItems = new Select()
                    .from(DBOrderItem.class)
                    .where(getOrderSelection())
                    .and("isDeleted = 1")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mVoidedItems;
    }

    public void reloadItems() {
        mItems = null;
        mVoidedItems = null;
    }

    public List<DBOrderItem> restoreAccountReceivableItems() {
        // The list is built once per instance from payments that carry an originalOrderId. Repeat
        // calls return the same list even if payments change.
        if (mAccountReceivableItems != null) {
            return mAccountReceivableItems;
        }

        mAccountReceivableItems = new ArrayList<>();

        List<DBPayment> oblPayments = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.originalOrderId != null;
            }
        });

        if (oblPayments.isEmpty()) {
            return mAccountReceivableItems;
        }

        Map<Integer, List<DBPayment>> paymentsByOrderId = ListHelper.groupBy(oblPayments, new ListHelper.ItemDelegate<DBPayment, Integer>() {
            @Override
            public Integer getItem(DBPayment item) {
                return item.originalOrderId;
            }
        });

        // One synthetic line is made per original order, priced at the sum of its payments. These
        // lines are not saved here.
        for (Map.Entry<Integer, List<DBPayment>> entry : paymentsByOrderId.entrySet()) {
            DBOrderItem item = new DBOrderItem();
            item.quantity = 1;
            item.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
            item.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format), entry.getKey());
            double total = ListHelper.sumDouble(entry.getValue(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                @Override
                public Double getItem(DBPayment item) {
                    return item.paymentAmount;
                }
            });
            item.total = item.price = total;

            mAccountReceivableItems.add(item);
        }

        return mAccountReceivableItems;
    }

    public List<DBOrderDiscount> getOrderDiscounts() {
        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            orderDiscounts.addAll(orderItem.getOrderDiscounts(null));
        }
        return orderDiscounts;
    }

    public List<DBOrderDiscount> getActiveOrderDiscounts() {
        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            orderDiscounts.addAll(orderItem.getActiveOrderDiscounts(null));
        }
        return orderDiscounts;
    }

    public List<DBCustomerSale> getCustomerSales() {
        From customerSelect = new Select()
                .from(DBCustomerSale.class)
                .where("orderMobileId = ?", this.mobileId);
        if (this.id != null) {
            // The or clause is applied to the whole where condition, so rows matching either the
            // mobile id or the server id are returned.
            customerSelect.or("orderId = ?", this.id);
        }
        return customerSelect.execute();
    }

    public List<DBBooking> getBookings() {
        From bookingSelect = new Select()
                .from(DBBooking.class)
                .where("orderMId = ?", this.mobileId);
        if (this.id != null) {
            bookingSelect.or("orderId = ?", this.id);
        }
        return bookingSelect.execute();
    }

    public List<DBBookingAddon> getAddons() {
        From addonsSelect = new Select()
                .from(DBBookingAddon.class)
                .where("orderMId = ?", this.mobileId);
        if (this.id != null) {
            addonsSelect.or("orderId = ?", this.id);
        }
        return addonsSelect.execute();
    }

    public List<DBBooking> getDepositedBookings() {
        From bookingSelect = new Select()
                .from(DBBooking.class)
                .where("depositOrderMId = ?", this.mobileId);
        if (this.id != null) {
            bookingSelect.or("depositOrderId = ?", this.id);
        }
        return bookingSelect.execute();
    }

    public List<DBWalkInCustomer> getCheckIns() {
        From bookingSelect = new Select()
                .from(DBWalkInCustomer.class)
                .where("orderMId = ?", this.mobileId);
        if (this.id != null) {
            bookingSelect.or("orderId = ?", this.id);
        }
        return bookingSelect.execute();
    }

    public List<DBDiscount> getAppliedDiscounts() {
        return getAppliedDiscounts(true);
    }

}
