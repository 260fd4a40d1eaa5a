package com.velmeren.DB.Models;
import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public boolean isReturn;

    @Column
    public double discount;

    @Column
    public double tax = 0.00;

    @Column
    public double total = 0.00;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public boolean isTipAdjusted;

    @Column
    public boolean isDiscountsAutomationDisabled = false;

    @Column
    public double balance = 0.00;

    @Column
    public boolean hasOfflinePayments;

    @Column
    public Integer cashRegisterId;

    @Column
    public String firstSalesPersonName;

    @Column
    public Date processingStartDate;

    @Column
    public Date shippingDate;

    private List<DBPayment> mWebPaymentsToVoidOnRefund;

    @Override
    public void removeFromCacheWithRelations() {
        // The order's own cache entry is removed first, then every child collection is cleared as
        // well.
        super.removeFromCacheWithRelations();

        this.removeChildEntitiesFromCache(this.getItems());
        this.removeChildEntitiesFromCache(this.getPayments());
        this.removeChildEntitiesFromCache(this.getOrderDiscounts());
        this.removeChildEntitiesFromCache(this.getOrderTaxes());
        this.removeChildEntitiesFromCache(this.getTips());
        this.removeChildEntitiesFromCache(this.getOrderEmailReceipts());
        this.removeChildEntitiesFromCache(this.getOrderSmsReceipts());

        LogManager.log("Order removed from cache %s", this);
    }

    public void removeChildEntitiesFromCache(List<? extends OrderChildObject> entities) {
        for (SyncableEntity entity : entities) {
            entity.removeFromCacheWithRelations();
        }
    }

    /**
     * Splits the charge total into splitCount shares that differ by at most one cent. For a
     * negative total every share is negative too.
     */
    public ArrayList<Double> getSplitTotals(int splitCount) {
        double chargeTotal = getChargeTotal();
        ArrayList<Double> splitTotals = new ArrayList<>();
        // A split count of 0, 1 or less returns the whole charge total as a single entry, which
        // also keeps the modulo below from dividing by zero.
        if (splitCount < 2) {
            splitTotals.add(chargeTotal);
            return splitTotals;
        }

        int sign = chargeTotal >= 0 ? 1 : -1;
        // Works in whole cents so the splits always add back to the rounded total. The sign is
        // taken off first so the remainder is never negative, then put back on every share.
        int totalCents = (int) Math.round(Money.roundToCents(Math.abs(chargeTotal)) * 100.0);
        int remainderCents = totalCents % splitCount;
        // Worked numbers: a charge total of 10.00 split 3 ways gives 1000 cents with a remainder
        // of 1, so the base is 999 / 300 = 3.33 and the result is 3.33, 3.33, 3.34.
        double baseAmount = (totalCents - remainderCents) / (splitCount * 100.0);

        // Only splitCount - remainderCents entries get the base amount. The loop below adds the
        // rest, so the list always holds exactly splitCount entries.
        for (int i = 0; i < splitCount - remainderCents; i++) {
            splitTotals.add(Money.roundToCents(baseAmount * sign));
        }
        // the remaining cents are spread one per split
        for (; remainderCents > 0; remainderCents--) {
            splitTotals.add(Money.roundToCents((baseAmount + 0.01) * sign));
        }
        return splitTotals;
    }

    public boolean hasItemsSentToKitchen() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isSentToKitchen();
            }
        }) != null;
    }

    public boolean hasItemsNeededToBeSentToKitchen() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isPrintableToKitchen(true) && !item.isSentToKitchen();
            }
        }) != null;
    }

    public boolean mustBeVoided() {
        // An order with kitchen-sent or voided items has to be voided rather than removed.
        return (hasItemsSentToKitchen() || !getVoidedItems().isEmpty());
    }

    public boolean hasCashPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.Cash.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOfflinePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isOffline) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRewardPointsPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.RewardPoints.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSignatureBasedPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType().isSignatureBased()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTipAdjustablePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isTipAdjustable()) {
                return true;
            }
        }
        return false;
    }

    public boolean isLevelUpReturn() {
        return isReturn && isLevelUpTransactionAttached();
    }

    public boolean isLevelUpTransactionAttached() {
        return getCustomAttributes().levelUpTransaction != null;
    }

    public boolean hasEbtPayments() {
        return !getEbtPayments().isEmpty();
    }

    public List<DBPayment> getEbtPayments() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                return payment.getPaymentType() == PaymentMethod.Type.Ebt;
            }
        });
    }

    public boolean qualifiesForSynergyRewards() {
        return DBLoyaltyProgram.isSynergy() && !hasRewardPointsPayments() && !hasEarnedSynergyRewards() && getLoyaltyEligibleTotal() > 0;
    }

    public boolean hasEarnedSynergyRewards() {
        return DBLoyaltyProgram.isSynergy() && !TextUtils.isEmpty(getCustomAttributes().synergyInfo);
    }

    /**
     * Only items with positive quantity count, so returned lines never raise the age requirement.
     * Returns 0 when no product has an age restriction.
     */
    public int getMaxAgeRestriction() {
        int ageRestriction = 0;
        for (DBOrderItem item : getItems()) {
            DBProductService product = item.getProductService();
            if (item.quantity > 0 && product != null) {
                ageRestriction = Math.max(ageRestriction, product.getAgeRestriction());
            }
        }
        return ageRestriction;
    }

    public boolean isAgeVerificationRequired(int requiredAge) {
        AgeVerificationInfo verificationInfo = getCustomAttributes().ageVerificationInfo;
        // A required age of 0 or less never requires verification. Otherwise a missing or lower
        // verified age does.
        return requiredAge > 0 && (verificationInfo == null || verificationInfo.verifiedAge == null || verificationInfo.verifiedAge < requiredAge);
    }

    public List<DBOrderItem> findGiftCardsToActivate() {
        List<DBOrderItem> result = new ArrayList<>();
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return result;
        }
        for (DBOrderItem item : getItems()) {
            DBGiftCard giftCard = item.getGiftCard();
            // Non-gift-card types are always included. Plain gift cards are skipped only when the
            // company uses an external gift card provider.
            if (giftCard != null && (giftCard.type != DBGiftCard.Type.GiftCard.ordinal() || company.getGiftCardProvider() != DBCompany.GiftCardProvider.External)) {
                result.add(item);
            }
        }
        return result;
    }

    public List<DBOrderItem> findPrepaidPackageItemsToProcess() {
        List<DBOrderItem> result = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            if ((item.isPrepaidPackage() || item.isPrepaidPackageRedemption()) && !item.isOrderPackageItemProcessed()) {
                result.add(item);
            }
        }
        return result;
    }

    public List<DBOrderDiscount> findStoredDiscountsToProcess() {
        List<DBOrderDiscount> result = new ArrayList<>();
        Map<Integer, DiscountApplyDecision> storedDiscountDecisions = getDiscountApplyDecisions(DiscountApplyDecision.Store);
        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            // Only discounts with an id whose decision is Store and that have not been processed
            // yet are returned.
            if (orderDiscount.discountId != null && storedDiscountDecisions.containsKey(orderDiscount.discountId) && !orderDiscount.isOrderPackageItemProcessed()) {
                result.add(orderDiscount);
            }
        }
        return result;
    }

    private void updateShippingInfo() {
        Shipping.Type shippingOption = Shipping.Type.None;
        Shipping.Status shippingStatus = Shipping.Status.ShippingNotRequired;
        // When shipping is unsupported, the option, the status and the info are all reset.
        if (!isShippingInfoSupported()) {
            setShippingOption(shippingOption);
            setShippingStatus(shippingStatus);
            setShippingInfo(null);
            return;
        }

        Shipping.Type newOption = getShippingOption();
        Shipping.Info info = getShippingInfo();
        // For restaurants, every item gets its own copy of the shipping date, so later changes to
        // info.date do not reach the items.
        if (DBCompany.getCurrentBusinessType().isRestaurant() && newOption.isPreparable() && info.date != null) {
            // for Restaurants we set shipping date for all the items
            for (DBOrderItem item : getItems()) {
                item.setShippingDate(new Date(info.date.getTime()));
            }
        }

        // Preparable options may create or update the order customer from the shipping info.
        // Non-preparable options drop the shipping info.
        if (newOption.isPreparable()) {
            shippingStatus = Shipping.Status.NotYetShipped;
            DBCustomer orderCustomer = DBCustomer.createOrUpdateFromShippingInfo(getCustomer(), info);
            if (orderCustomer != null) {
                setCustomer(orderCustomer, false);
            }
            info.updateForType(newOption);
        } else {
            setShippingInfo(null);
        }
        setShippingOption(newOption);
        setShippingStatus(shippingStatus);
    }

    /**
     * Estimates the reward points this order would earn. It returns 0 when the program needs no
     * calculation, when the built-in program has no valid customer, or when the Sumup program has
     * neither a customer nor a cell phone on the order.
     */
    public double getEstimatedRewardPoints() {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (!DBLoyaltyProgram.requiresPointsCalculation(loyaltyProgram)) {
            return 0;
        }

        boolean isValidCustomer = DBCustomer.isValidCustomer(getCustomer());
        if (!isValidCustomer && DBLoyaltyProgram.isBuiltIn(loyaltyProgram)) {
            return 0;
        }

        if (!isValidCustomer && DBLoyaltyProgram.isSumup(loyaltyProgram)) {
            OrderCustomerInfo customerInfo = getCustomerInfo();
            if (customerInfo == null || TextUtils.isEmpty(customerInfo.cellPhone)) {
                return 0;
            }
        }

        // A null pointsForPurchase counts as 0, which makes amountPerPoint 0 and so the estimate
        // 0.
        double amountPerPoint = loyaltyProgram.dollarsForPurchase * (loyaltyProgram.pointsForPurchase != null ? loyaltyProgram.pointsForPurchase : 0);
        double loyaltyRate = getLoyaltyRate();

        // Returns 0 when no payment is loyalty eligible, or when the points setup is zero, NaN or
        // infinite. This keeps the item division below from producing garbage.
        if (Double.compare(loyaltyRate, 0) == 0 || Double.compare(amountPerPoint, 0) == 0 || Double.isNaN(amountPerPoint) || Double.isInfinite(amountPerPoint)) {
            return 0;
        }
        double points = 0;
        double exchangeRate;

        exchangeRate = loyaltyProgram.getExchangeRate();
        LogManager.log("Loyalty program exchange rate: %s", exchangeRate);

        for (DBOrderItem item : getItems()) {
            if (item.isLoyaltyEligible()) {
                // Each eligible item's total is converted to points, then scaled by the exchange
                // rate and by the share of the order paid with loyalty eligible methods.
                double itemPoints = item.total / amountPerPoint;
                if (!Double.isInfinite(itemPoints) && !Double.isNaN(itemPoints)) {
                    points += itemPoints * (exchangeRate * loyaltyRate);
                }
            }
        }
        points = Money.round(points, 2);
        return points;
    }

    public double getRewardPointsSpent() {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (!DBLoyaltyProgram.isBuiltIn(loyaltyProgram) || !DBLoyaltyProgram.isPointBasedDiscount(loyaltyProgram)) {
            return 0;
        }

        return ListHelper.sumInt(getAppliedDiscounts(), new ListHelper.ItemDelegate<DBDiscount, Integer>() {
            @Override
            public Integer getItem(DBDiscount discount) {
                return discount.pointCost;
            }
        });
    }

    /**
     * Returns the fraction of the order total that was paid with loyalty eligible payments.
     */
    private double getLoyaltyRate() {
        double paymentAmount = 0;
        for (DBPayment payment : getPayments()) {
            if (payment.isLoyaltyEligible()) {
                paymentAmount += payment.paymentAmount;
            }
        }

        // A zero total returns 0 instead of dividing by it. Worked numbers: 30 paid with eligible
        // methods on a 40 total gives a rate of 0.75.
        return Double.compare(getTotal(), 0) == 0 ? 0 : paymentAmount / getTotal();
    }

    /**
     * Returns the non-deleted items grouped by customer group, each group led by its customer. An
     * empty list is returned when there is no current company.
     */
    public List<DBOrderItem.RestaurantOrderItem> getRestaurantOrderItems() {
        DBCompany company = DBCompany.currentCompany();
        List<DBOrderItem.RestaurantOrderItem> result = new ArrayList<>();
        if (company == null) {
            return result;
        }

        Map<Integer, List<DBOrderItem.RestaurantOrderItem>> itemsByCustomerGroup = new HashMap<>();
        List<DBOrderItem> orderItems = getItems();

        DBCustomer orderCustomer = getCustomer();
        if (orderCustomer == null) {
            orderCustomer = DBCustomer.getGuestCustomer();
        }

        // Group 0 always starts with the order customer header, falling back to the guest customer
        // when the order has none.
        itemsByCustomerGroup.put(0, new ArrayList<DBOrderItem.RestaurantOrderItem>());
        itemsByCustomerGroup.get(0).add(new DBOrderItem.RestaurantOrderItem(0, orderCustomer));

        for (DBOrderItem orderItem : orderItems) {
            if (orderItem.isDeleted) {
                continue;
            }

            Integer groupNumber = orderItem.customerGroupNumber;
            boolean assignedToCustomer = orderItem.customerId != null || orderItem.customerMobileId != null;
            // Items in group 0, or items with no customer of their own, are given the order
            // customer. This writes to the item itself, not only to the returned list.
            if (groupNumber == 0 || !assignedToCustomer) {
                orderItem.setCustomer(orderCustomer);
            }

            DBCustomer itemCustomer = orderItem.getCustomer();
            // The first item seen for a group adds that group's customer header, then the group's
            // items follow. Deleted items never create a group.
            if (!itemsByCustomerGroup.containsKey(groupNumber)) {
                itemsByCustomerGroup.put(groupNumber, new ArrayList<DBOrderItem.RestaurantOrderItem>());
                if (itemCustomer != null) {
                    itemsByCustomerGroup.get(groupNumber).add(new DBOrderItem.RestaurantOrderItem(groupNumber, itemCustomer));
                }
            }

            itemsByCustomerGroup.get(groupNumber).add(new DBOrderItem.RestaurantOrderItem(groupNumber, orderItem));
        }

        // The group lists come out in HashMap iteration order, not sorted by group number. Within
        // each group the header comes first.
        for (List<DBOrderItem.RestaurantOrderItem> orderItemList : itemsByCustomerGroup.values()) {
            result.addAll(orderItemList);
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("%s%s%s:ref:%s:cr:%s:items:%s:disc:%s:tax:%s:total:%s",
                super.toString(),
                isFinalized() ? ":f" : "",
                isChangesAllowed() ? "" : ":cna",
                getOrderReference(),
                cashRegisterId,
                getItems().size(),
                discount,
                getPreparedTaxTotal(),
                getTotal());
    }

    public String getDebugDescription() {
        double taxAmount = 0;
        for (DBOrderTax orderTax : getOrderTaxes()) {
            if (!orderTax.isDeleted) {
                taxAmount = Money.add(taxAmount, orderTax.amount);
            }
        }

        double discountAmount = 0;
        for (DBOrderDiscount orderDiscount : getOrderDiscounts()) {
            if (!orderDiscount.isDeleted) {
                discountAmount = Money.add(discountAmount, orderDiscount.amount);
            }
        }

        return String.format("%s:subtotal:%s:tip:%s:taxOn:%s:tax:%s:dbTax:%s:automationOn:%s:discount:%s:dbDiscount:%s",
                toString(),
                getSubTotalExclTax(),
                getTipAmount(),
                !isTaxExempt,
                getTaxAmount(),
                taxAmount,
                !isDiscountsAutomationDisabled,
                getDiscount(),
                discountAmount);
    }

    public String getLineItemsDescription(int level) {
        StringBuilder sb = new StringBuilder();
        for (DBOrderItem orderItem : getItems()) {
            sb.append(orderItem.toString(level)).append("\r\n");
        }
        return sb.toString().trim();
    }

    public String getTotalsDescription(int level) {
        StringBuilder sb = new StringBuilder();
        for (OrderTotal orderTotal : getOrderTotals()) {
            sb.append(orderTotal.toString(level)).append("\r\n");
        }
        return sb.toString().trim();
    }

    public int getItemsAbsCount() {
        return ListHelper.sumInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem item) {
                // Items with display units count as 1 each. Other items count by the absolute
                // value of their quantity, truncated to an int.
                return item.getDisplayUnits().isEmpty() ? (int)Math.abs(item.quantity) : 1;
            }
        });
    }

    private void updateFirstSalesPersonName() {
        // Takes the name of the first service item that has a sales person. The field is left
        // unchanged when there is none.
        for (DBOrderItem orderItem : getItems()) {
            if (!orderItem.isService) {
                continue;
            }

            DBEmployee salesPerson = orderItem.getSalesPerson();
            if (salesPerson != null) {
                firstSalesPersonName = salesPerson.getFirstNameWithLastInitial();
                break;
            }
        }
    }

    /**
     * The result is built once and cached on this instance, so payments added later are not picked
     * up until a new order object is used.
     */
    public List<DBPayment> getWebPaymentsToVoidOnRefund() {
        if (mWebPaymentsToVoidOnRefund != null) {
            return mWebPaymentsToVoidOnRefund;
        }

        mWebPaymentsToVoidOnRefund = new ArrayList<>();
        for (DBPayment orderPayment : getPayments()) {
            WebPaymentTask.WebPaymentType paymentType = orderPayment.getWebPaymentType();
            if (paymentType == null) {
                continue;
            }

            boolean isSynergy = paymentType == WebPaymentTask.WebPaymentType.SynergyRewardPoints
                    || paymentType == WebPaymentTask.WebPaymentType.SynergyGiftCard;
            if (!isSynergy) {
                continue;
            }

            // Each entry is a new, void-marked copy of a Synergy web payment, used to show what
            // will be voided on refund. The original payments are not changed.
            DBPayment voidedPayment = new DBPayment();
            voidedPayment.paymentAmount = orderPayment.paymentAmount;
            voidedPayment.approvedAmount = orderPayment.getApprovedAmount();
            voidedPayment.paymentMethodId = orderPayment.paymentMethodId;
            voidedPayment.customAttributes = orderPayment.customAttributes;
            voidedPayment.externalTransactionData = orderPayment.externalTransactionData;
            voidedPayment.setIsVoid(true);
            voidedPayment.paymentDescription = String.format("%s %s", orderPayment.getMethodName(), LocalizationManager.getString(R.string.will_be_voided_suffix));

            mWebPaymentsToVoidOnRefund.add(voidedPayment);
        }
        return mWebPaymentsToVoidOnRefund;
    }

    /**
     * Matches unsynced orders (no server id) finalized on this device that are not on hold or
     * deleted, and that either have a tip-adjustable payment or an open balance. The device id and
     * method ids are inserted straight into the SQL text.
     */
    private static String localOrdersWithUnadjustedTipPredicate() {
        return String.format(
            "isTipAdjusted = 0 and isOnHold = 0 and isDeleted = 0 and " +
            "id is null and (" +
                "exists(select * from DBPayment where paymentMethodId in (%s) and orderMobileId = DBOrder.mobileId)" +
                "or " +
                "balance > 0" +
            ")" +
            " and finalizedDeviceId = '%s'",
            ListHelper.join(ListHelper.select(PaymentMethod.Type.tipAdjustableTypes(), new ListHelper.ItemDelegate<PaymentMethod.Type, Integer>() {
                @Override
                public Integer getItem(PaymentMethod.Type type) {
                    return type.getId();
                }
            })),
            ICDevice.getDeviceId());
    }

    public static boolean anyLocalWithUnadjustedTip() {
        return new Select().from(DBOrder.class).where(localOrdersWithUnadjustedTipPredicate()).exists();
    }

    public boolean isTipAdjustable() {
        // Mirrors the SQL predicate above for a single complete order.
        return isComplete() && id == null && !isTipAdjusted && (hasTipAdjustablePayments() || balance > 0);
    }

    public boolean validateEbtRestrictions() {
        boolean hasEbtItems = false;
        int itemsCanBePurchasedWithEbt = 0;
        int itemsCannotBePurchasedWithEbt = 0;
        for (DBOrderItem item : getItems()) {
            DBProductService productService = item.getProductService();
            if (productService == null) {
                // Order items without product shouldn't be taken into account
                continue;
            }

            hasEbtItems = hasEbtItems || productService.ebtQualified;
            if (item.quantity > 0) {
                itemsCanBePurchasedWithEbt++;
            } else {
                itemsCannotBePurchasedWithEbt++;
            }
        }

        // Valid when there are no EBT-qualified products, or when the product lines are all
        // positive quantity or all zero or negative. A mix of sales and returns fails only if some
        // product is EBT-qualified. Lines without a product are ignored.
        return !hasEbtItems || (itemsCanBePurchasedWithEbt <= 0) || (itemsCannotBePurchasedWithEbt <= 0);
    }

    public static List<OrderRegisterInfo> getAvailableRegisters() {
        List<OrderRegisterInfo> registers = ListHelper.processCursor(
            OrderRegisterInfo.class,
            DBOrder.getAvailableRegistersCursor(),
            new ListHelper.ICursorMapper<OrderRegisterInfo>() {
                @Override
                public void mapEntity(OrderRegisterInfo entity, Cursor cursor) {
                    entity.mapFromCursor(cursor);
                }
            });

        OrderRegisterInfo unknownRegister = ListHelper.firstOrDefault(registers, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo item) {
                return TextUtils.isEmpty(item.name);
            }
        });

        if (unknownRegister != null) {
            // Only the first register with an empty name is relabelled.
            unknownRegister.name = "Unknown";
        }

        final String currentRegisterName = ICDevice.getUserDefinedName();
        OrderRegisterInfo currentRegister = ListHelper.firstOrDefault(registers, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo item) {
                // A null name would throw here. Only the first blank-named entry was renamed
                // above.
                return item.name.equals(currentRegisterName);
            }
        });

        if (currentRegister == null) {
            // The current register is inserted at the top, or just after the "Unknown" entry when
            // one exists. This assumes that blank-named entry sorts first in the query result.
            int index = unknownRegister == null ? 0 : 1;
            registers.add(index, new OrderRegisterInfo(currentRegisterName));
        }

        return registers;
    }

    public static Cursor getAvailableRegistersCursor() {
        String sql = getAvailableRegistersQuery();
        return ActiveAndroid.getDatabase().rawQuery(sql, null);
    }

    private static String getAvailableRegistersQuery() {
        StringBuilder sqlBuilder = new StringBuilder();

        // The register name is used both as the cursor _id column and as the display name.
        sqlBuilder.append("SELECT DISTINCT O.[registerName] _id, O.[registerName] name");
        sqlBuilder.append(" FROM [DBOrder] O");
        sqlBuilder.append(" ORDER BY O.[registerName]");

        return sqlBuilder.toString();
    }

    public boolean isPrintableInFuture() {
        if (!getShippingOption().isPreparable()) {
            return false;
        }
        // Uses the processing start date and falls back to the shipping date. With no date at all,
        // the order counts as printable in the future.
        Date printTime = processingStartDate;
        if (printTime == null) {
            printTime = shippingDate;
        }
        return printTime == null || printTime.getTime() > DateUtil.now().getTime();
    }

    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    public static class OrderRegisterInfo {
        public String _id;
        public String name;

        public OrderRegisterInfo(){}

        public OrderRegisterInfo(String name) {
            this.name = name;
            this._id = name;
        }

        public OrderRegisterInfo mapFromCursor(Cursor cursor) {
            this._id = cursor.getString(0);
            this.name = cursor.getString(1);
            return this;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            return TextUtils.isEmpty(_id) ? 0 : _id.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o instanceof OrderRegisterInfo) {
                // Equality compares only the hash codes of _id, so registers with an empty or null
                // _id are all equal to each other.
                return hashCode() == o.hashCode();
            }

            return super.equals(o);
        }
    }
}
