package com.velmeren.DB.Models;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.ListHelper.ItemDelegate;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Order entity persisted through ActiveAndroid in table DBOrder, primary key column _id. Monetary
 * fields are doubles that go through Money helpers and are rounded to cents before they are
 * stored.
 */
@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public Integer assignedSalesPersonId;
    @Column
    public Integer deliveryEmployeeId;
    @Column
    public Integer deliveryProviderId;
    @Column
    public double discount;
    @Column
    public double earnedRewardPoints;
    @Column
    public Date finalizedDate;
    @Column
    public String finalizedDeviceId;
    @Column
    public String finalizedDeviceName;
    @Column
    public String finalizedRegisterName;
    @Column
    public boolean hasOfflinePayments;
    @Column
    public boolean isPaymentsSplitted;
    @Column
    public boolean isReturn;
    @Column
    public Integer kioskDeviceId;
    @Column
    public Date lastPutOnHoldDate;
    private List<DBBooking> mAppointmentsToCheckout;
    private DBEmployee mDeliveryEmployee;
    private DBEmployee mSalesperson;
    @Column
    public Date nextPaymentDate;
    @Column
    public Integer orderSourceId;
    @Column
    public Integer previousOrderId;
    @Column
    public Long previousOrderMobileId;
    @Column
    public double rewardPoints;
    @Column
    public boolean shouldApplySalespersonToAllItems;
    /**
     * Cached totals written by prepareTotals and finalizeOrder. They are not recalculated from
     * items on read, so getTotal() returns whatever was last prepared.
     */
    @Column
    public double subtotalExclTax = 0;
    @Column
    public double tax = 0;
    /**
     * Only one of tax and taxes is non-zero after setPreparedTaxTotal. The other is reset to 0, so
     * getTotal(boolean) can add both without counting tax twice.
     */
    @Column
    public double taxes = 0;
    @Column
    public double tips = 0;
    @Column
    public double total = 0;
    @Column
    public double balance = 0;
    /**
     * Not a column, so it is lost when the order is reloaded from the database. It must be set on
     * the instance that is finalized.
     */
    public boolean isAdditionalPayment = false;
    @Column
    public Integer companyId;
    @Column
    public Integer salesPersonId;
    @Column
    public Date createdOn;
    @Column
    public boolean isOnHold;

    // Salesperson //////////////////////////////////////////////////////////////////////////////

    public DBEmployee getSalesperson() {
        // Lazy lookup that runs only when an assigned id exists. A cleared id leaves the cached
        // employee as null.
        if (mSalesperson == null && assignedSalesPersonId != null) {
            mSalesperson = new Select().from(DBEmployee.class).where("id = ?", assignedSalesPersonId).executeSingle();
        }
        return mSalesperson;
    }

    /**
     * Passing false clears the order-level salesperson, not only the flag. The flag is set first
     * so that assignSalespersonToItemsIfNeeded sees the new value.
     */
    public void setSalesperson(DBEmployee employee, boolean shouldApplySalespersonToAllItems) {
        this.shouldApplySalespersonToAllItems = shouldApplySalespersonToAllItems;
        setSalesperson(shouldApplySalespersonToAllItems ? employee : null);
    }

    public void setSalesperson(DBEmployee salesperson) {
        this.mSalesperson = salesperson;
        this.assignedSalesPersonId = salesperson != null ? salesperson.id : null;
        assignSalespersonToItemsIfNeeded();
    }

    /**
     * Auto-assignment happens only when the company enables it. It will not replace a salesperson
     * already applied to all items unless force is true.
     */
    public void assignSalesPerson(DBEmployee employee, boolean force) {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldAutoAssignSalesPerson() && (!shouldApplySalespersonToAllItems() || force)) {
            setSalesperson(employee, true);
        }
    }

    // Delivery /////////////////////////////////////////////////////////////////////////////////

    public Shipping.DeliveryProvider getDeliveryProvider() {
        return Shipping.DeliveryProvider.withId(deliveryProviderId);
    }

    public void setDeliveryProvider(Shipping.DeliveryProvider provider) {
        setDeliveryProviderId(provider == null ? null : Integer.valueOf(provider.getId()));
    }

    public void setDeliveryProviderId(Integer deliveryProviderId) {
        this.deliveryProviderId = deliveryProviderId;
    }

    public DBEmployee getDeliveryEmployee() {
        if (mDeliveryEmployee == null && deliveryEmployeeId != null) {
            mDeliveryEmployee = DBEmployee.findById(DBEmployee.class, deliveryEmployeeId);
        }
        return mDeliveryEmployee;
    }

    /**
     * The id is set first because setDeliveryEmployeeId clears the cached employee. Swapping these
     * two lines would drop the object just assigned.
     */
    public void setDeliveryEmployee(DBEmployee deliveryEmployee) {
        setDeliveryEmployeeId(deliveryEmployee == null ? null : deliveryEmployee.id);
        this.mDeliveryEmployee = deliveryEmployee;
    }

    /**
     * Clears the cache so the next getDeliveryEmployee reloads by the new id.
     */
    public void setDeliveryEmployeeId(Integer deliveryEmployeeId) {
        this.mDeliveryEmployee = null;
        this.deliveryEmployeeId = deliveryEmployeeId;
    }

    // Appointments /////////////////////////////////////////////////////////////////////////////

    private List<DBBooking> getAppointmentsToCheckout() {
        if (mAppointmentsToCheckout == null) {
            mAppointmentsToCheckout = new Select().from(DBBooking.class)
                    .where("isDeleted = 0")
                    .and("orderMId = ?", mobileId)
                    .execute();
        }
        // Covers a null result from execute, so callers always get a list they can iterate.
        if (mAppointmentsToCheckout == null) {
            mAppointmentsToCheckout = new ArrayList<>();
        }
        return mAppointmentsToCheckout;
    }

    public void setAppointmentsToCheckout(List<DBBooking> appointmentsToCheckout) {
        this.mAppointmentsToCheckout = appointmentsToCheckout;
    }

    // Prepared totals //////////////////////////////////////////////////////////////////////////

    private double getPreparedTaxTotal() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.useAvalaraTax ? tax : taxes;
    }

    /**
     * Takes a boxed Double, so a null taxTotal would throw on unboxing.
     */
    private void setPreparedTaxTotal(Double taxTotal) {
        DBCompany company = DBCompany.currentCompany();
        // Avalara tax is kept in tax, built-in taxes in taxes
        if (company != null && company.useAvalaraTax) {
            this.taxes = 0;
            this.tax = taxTotal;
        } else {
            this.tax = 0;
            this.taxes = taxTotal;
        }
    }

    /**
     * Leaves total alone when the tip is unchanged. Otherwise it rebuilds total with the same
     * formula as getTotal(true), using the stored subtotal and discount.
     */
    private void setPreparedTipTotal(double tips) {
        if (this.tips == tips) {
            return;
        }
        this.tips = tips;
        this.total = Money.roundToCents(subtotalExclTax - discount + getPreparedTaxTotal() + this.tips);
    }

    // Totals //////////////////////////////////////////////////////////////////////////////////////

    public double getSubTotalExclTax() {
        double result = 0;
        for (DBOrderItem item : getItems()) {
            result = Money.add(result, item.getSubTotal());
        }
        return Money.roundToCents(result);
    }

    public double getDiscountedSubTotal() {
        return Money.subtract(getSubTotalExclTax(), getDiscount());
    }

    public double getTipEligibleSubTotal() {
        double result = 0;
        for (DBOrderItem item : getItems()) {
            result = Money.add(result, item.getTipEligibleSubTotal());
        }
        return Money.roundToCents(result);
    }

    public double getAmountPayableByLoyalty() {
        double result = 0;
        for (DBOrderItem item : getItems()) {
            // Negative item subtotals, such as returns, are clamped to 0. This keeps them from
            // lowering the loyalty-payable amount.
            if (item.isPayableByLoyalty()) result = Money.add(result, Math.max(item.getDiscountedSubtotal(), 0));
        }
        return Money.roundToCents(result);
    }

    public double getLoyaltyEligibleTotal() {
        double result = 0;
        for (DBOrderItem item : getItems()) {
            if (item.isLoyaltyEligible()) result = Money.add(result, Math.max(item.getDiscountedSubtotal(), 0));
        }
        return Money.roundToCents(result);
    }

    public double getDiscount() {
        double result = 0;
        for (DBOrderItem item : getItems()) {
            result = Money.add(result, item.getDiscountAmount());
        }
        return Money.roundToCents(result);
    }

    public double getTaxAmount() {
        DBCompany company = DBCompany.currentCompany();

        if (company != null && company.useAvalaraTax) {
            double result = 0;
            for (DBOrderItem item : getItems()) {
                // Sums with plain doubles and rounds once at the end. The other totals use
                // Money.add at each step.
                result += item.getTaxAmount();
            }

            return Money.roundToCents(result);
        } else {
            return Money.roundToCents(
                    ListHelper.sumDouble(
                            getOrderTaxes(),
                            new ItemDelegate<DBOrderTax, Double>() {
                                @Override
                                public Double getItem(DBOrderTax item) {
                                    // Order taxes flagged as deleted stay in the list until
                                    // finalization, so they count as 0 here.
                                    return !item.isDeleted ? item.amount : 0;
                                }
                            }
                    )
            );
        }
    }

    public double getPendingTipAmount() {
        // Tips from payments are shown as pending only while no tip is applied to the order.
        // Counting both would add the tip twice to getCustomerTotal.
        if (getTipAmount() != 0) {
            // pending tip amount makes sense only when tip is not applied
            return 0;
        }

        return ListHelper.sumDouble(
                getPaymentsWithTips(),
                new ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment item) {
                        return item.getTipAmount();
                    }
                }
        );
    }

    public double getTipAmount() {
        return sumTips(getTips());
    }

    public static double sumTips(List<DBTip> tips) {
        double result = 0;
        for (DBTip tip : tips) {
            result = Money.add(result, tip.amount);
        }

        return Money.roundToCents(result);
    }

    public double getTotal() {
        return total;
    }

    public double getCustomerTotal() {
        return Money.add(getTotal(), getPendingTipAmount());
    }

    public double getChargeTotal () {
        double total = getCustomerTotal();

        if (isPaymentsSplitted) {
            // Divides the customer total by the split count and rounds to cents. For example,
            // 100.00 split 3 ways gives 33.33 per charge. A split number of 0 would give an
            // infinite result.
            double splitNumber = getPaymentSplitNumber().intValue();
            total = Money.roundToCents(total / splitNumber);
        }

        return total;
    }

    public void prepareTotals() {

        LogManager.log("Start prepare totals: %s", this);

        LogManager.log(
                "Order totals BEFORE: total:%s, subtotal:%s, discount:%s, tax:%s, tip:%s",
                this.total, this.subtotalExclTax, this.discount, this.getPreparedTaxTotal(), this.tips);

        // Subtotal and discount must be stored before calculateTotal. getTotal(boolean) reads
        // these fields, not the item sums.
        this.subtotalExclTax = getSubTotalExclTax();
        this.discount = getDiscount();
        this.total = calculateTotal(true);

        LogManager.log(
                "Order totals AFTER: total:%s, subtotal:%s, discount:%s, tax:%s, taxes:%s tip:%s",
                this.total, this.subtotalExclTax, this.discount, this.tax, this.taxes, this.tips);

        LogManager.log("End prepare totals: %s", this);
    }

    private double calculateTotal(boolean includeTips)
    {
        // Stores the tax in tax or in taxes, depending on the current company's Avalara setting,
        // before summing.
        double tax = getTaxAmount();
        setPreparedTaxTotal(tax);

        return getTotal(includeTips);
    }

    public double getTotal(boolean addTips) {
        return Money.roundToCents(subtotalExclTax - discount + tax + taxes + (addTips ? tips : 0));
    }

    // Other ////////////////////////////////////////////////////////////////////////////////////

    public void setKioskDeviceId(Integer kioskDeviceId) {
        this.kioskDeviceId = kioskDeviceId;
    }

    public boolean isComplete() {
        // The order counts as complete when it is finalized, or when it is fully paid with at
        // least one payment and no unprocessed gift cards.
        return isFinalized()
                || (getTotalToPay() == 0 && !getPayments().isEmpty() && !hasUnprocessedGiftCards());
    }

    public boolean isFinalized() {
        // Having a valid server id also counts as finalized, even when finalizedDate is null.
        return finalizedDate != null || isValidEntityId(id);
    }

    /**
     * Builds customer info from receipts or the card holder only when there is no valid customer
     * and no stored info.
     */
    private void saveNewCustomerInfoIfNeeded() {
        if (DBCustomer.isValidCustomer(getCustomer())) {
            return;
        }

        if (getCustomerInfo() != null) {
            return;
        }

        List<DBOrderEmailReceipt> emailReceipts = getOrderEmailReceipts();
        List<DBOrderSmsReceipt> smsReceipts = getOrderSmsReceipts();
        List<DBPayment> integratedCardPayments = getIntegratedCardPayments();

        if (emailReceipts.isEmpty() && smsReceipts.isEmpty() && integratedCardPayments.isEmpty()) {
            return;
        }

        OrderCustomerInfo customerInfo = new OrderCustomerInfo();
        boolean isValid = false;

        if (!emailReceipts.isEmpty()) {
            customerInfo.email = getOrderEmailReceipts().get(0).toEmail;
            isValid = true;
        }

        if (!smsReceipts.isEmpty()) {
            customerInfo.cellPhone = getOrderSmsReceipts().get(0).phoneNumber;
            isValid = true;
        }

        // The card holder name is used only when there is exactly one integrated card payment.
        // With several cards it is unclear whose name to take.
        if (integratedCardPayments.size() == 1) {
            String cardHolderName = integratedCardPayments.get(0).getPaymentTransactionInfo().mCardHolderName;
            if (!TextUtils.isEmpty(cardHolderName)) {
                // A name containing "/" is read as LAST/FIRST. For example, "DOE/JOHN" gives
                // firstName JOHN and lastName DOE. Text after a second "/" is ignored.
                String[] holderNameComponents = cardHolderName.split("/");
                if (holderNameComponents.length > 1) {
                    customerInfo.firstName = holderNameComponents[1];
                    customerInfo.lastName = holderNameComponents[0];
                } else {
                    customerInfo.firstName = cardHolderName;
                }
                isValid = true;
            }
        }

        if (isValid) {
            setCustomerInfo(customerInfo);
        }
    }

    /**
     * Does nothing when finalizeOrder refuses, for example when the order is already finalized.
     */
    public void finalizeAndSave() {
        if (!finalizeOrder()) {
            return;
        }

        setOnHold(false, false);
        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();

        // In self-ordering mode, a missing register or one opened on another day is replaced with
        // a new one.
        if ( Settings.getBool("SELF_ORDERING_ACTIVE") &&
                ( cashRegister == null || !DateUtil.isOnTheSameDay(cashRegister.openDateTime, DateUtil.now())))
        {
            cashRegister = new DBCashRegister();
            cashRegister.saveWithoutRelations();
        }

        setCashRegister(cashRegister);

        List<DBPayment> payments = getPayments();

        for (DBPayment payment : payments) {
            // A refunded payment must be stored as negative, so a positive refunded amount has its
            // sign flipped.
            if (payment.paymentAmount > 0 && payment.paymentStatusId == DBPayment.PaymentStatus.REFUNDED.id) {
                payment.paymentAmount = Money.roundToCents(payment.paymentAmount * -1);
            }
        }

        // createdOn takes the first payment's time, falling back to the finalization time.
        this.createdOn = payments.isEmpty() ? finalizedDate : payments.get(0).createdOn;

        saveWithRelations();
    }

    private boolean finalizeOrder() {
        // Changes are locked even when finalization is then refused below.
        setChangesAllowed(false);

        if (this.isFinalized()) {
            LogManager.log("WARNING: Attempting to finalize order that has already been finalized!");
            LogManager.log("Order details: %s", getDebugDescription());
            return false;
        }

        saveNewCustomerInfoIfNeeded();

        this.finalizedDate = DateUtil.sqlNow();
        this.finalizedDeviceId = ICDevice.getDeviceId();
        this.finalizedDeviceName = ICDevice.getDeviceName();
        this.finalizedRegisterName = ICDevice.getUserDefinedName();
        // Keeps an existing source. Otherwise it uses Kiosk when self-ordering is active and
        // NorvaTor when it is not.
        this.orderSourceId = this.orderSourceId != null
                ? this.orderSourceId : Settings.getBool("SELF_ORDERING_ACTIVE")
                ? OrderSource.Kiosk.getId() : OrderSource.NorvaTor.getId();

        if (isOnHold()) {
            setOnHoldDate(this.finalizedDate);
            this.lastPutOnHoldDate = null;
        }

        DBCompany company = DBCompany.currentCompany();
        // With no current company, AddToOriginalTicket is the default behaviour.
        DBCompany.PayLaterBehavior payLaterBehavior = company == null
                ? DBCompany.PayLaterBehavior.AddToOriginalTicket
                : DBCompany.PayLaterBehavior.fromId(company.payLaterBehavior);
        DBOrder originalOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);

        assignTipsFromPayments(getPaymentsWithTips());

        // Computed before the branches below, which move or delete payments. The original order's
        // balance is reduced by this amount later.
        double nonPayLaterAmount = 0;
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                nonPayLaterAmount = Money.add(nonPayLaterAmount, payment.paymentAmount);
            }
        }

        // An additional payment moves its real payments onto the original order as receivables and
        // deletes this order. If the original order cannot be found, this branch does nothing.
        if (isAdditionalPayment && payLaterBehavior == DBCompany.PayLaterBehavior.AddToOriginalTicket) {
            if (originalOrder != null) {
                // Add payments to the original pay later order
                List<DBPayment> paymentsToMove = new ArrayList<>();
                for (DBPayment payment : getPayments()) {
                    if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                        payment.setAccountReceivable(true);
                        payment.setOrder(originalOrder);
                        payment.markAsInserted();
                        paymentsToMove.add(payment);
                    }
                }
                // Clears the list before deleteWithRelations, so the moved payments are not
                // deleted together with this order.
                getPayments().clear();
                originalOrder.getPayments().addAll(paymentsToMove);

                deleteWithRelations();
                removeFromCacheWithRelations();

                LogManager.log("Order finalized: %s", originalOrder);
            }
        } else {
            markAsInserted();

            // Any balance still left before pay-later amounts are added marks the order as a
            // receivable.
            getCustomAttributes().accountReceivable = this.balance > 0;

            this.salesPersonId = UserSession.getInstance().getCurrentUserId();

            List<DBOrderItem> prepaidPackageOrderItems =
                    ListHelper.filter(this.getItems(), new ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem item) {
                            return item.isPrepaidPackageRedemption();
                        }
                    });

            if (prepaidPackageOrderItems.size() > 0) {
                for (DBOrderItem orderItem : prepaidPackageOrderItems) {
                    // Reserve prepaid package quantity
                    DBOrderPackageItem orderPackageItem = orderItem.getOrderPackageItem();

                    if (orderPackageItem != null) {
                        // Reserves package quantity. For example, quantity 5 with redemption 2
                        // leaves 3.
                        orderPackageItem.quantity = Money.subtract(orderPackageItem.quantity, orderItem.redemptionQuantity);
                        orderPackageItem.saveWithoutRelations();
                    }
                }
            }

            if (this.isPaymentsSplitted) {
                Calendar cal = Calendar.getInstance();

                // Split payments are scheduled 10 minutes ahead for PayPal merchants and one month
                // ahead for all others.
                if (company != null && company.getMerchantType() == DBCompany.MerchantType.PayPal) {
                    cal.add(Calendar.MINUTE, 10);
                } else {
                    cal.add(Calendar.MONTH, 1);
                }

                nextPaymentDate = new Date(cal.getTimeInMillis());
            }

            if (!isAdditionalPayment) {
                this.earnedRewardPoints = getEstimatedRewardPoints();
                this.rewardPoints = getRewardPointsSpent();
            }

            // Remove pay later payments and link additional payments to the original order
            for (DBPayment payment : getPayments()) {
                // Pay-later payments are never kept. On a normal order their amount moves into
                // balance. On an additional payment it is removed from the total, and the subtotal
                // is set to match.
                if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                    if (!isAdditionalPayment) {
                        this.balance = Money.add(this.balance, payment.paymentAmount);
                    } else {
                        // The pay later payment should be removed from the order
                        this.total = Money.subtract(this.total, payment.paymentAmount);
                        this.subtotalExclTax = this.total;
                    }
                    payment.deleteWithRelations();
                }

                if (this.isAdditionalPayment) {
                    // Remember the original order ID
                    payment.originalOrderId = this.previousOrderId;
                    payment.originalOrderMobileId = this.previousOrderMobileId;
                }
            }

            // Mark order items as finalized
            for (DBOrderItem item : getItems()) {
                item.removeReservedDiscounts();

                item.actionsRequired = false;

                if (this.isAdditionalPayment) {
                    // Items on an additional-payment order are deleted, because the sale belongs
                    // to the original order.
                    item.deleteWithRelations();
                } else {
                    // Price and cost are frozen at finalization. Return items keep their existing
                    // cost.
                    item.price = item.getPriceWithAttributes();

                    if (!item.isReturn()) {
                        item.cost = item.getCostWithIngredients();
                    }

                    // Activate memberships for item customers, if any
                    item.completeMembershipActivationIfNeeded();
                    item.reserveQuantityIfNeeded();
                }
            }

            // Delete removed order taxes
            for (DBOrderTax orderTax : getOrderTaxes()) {
                if (orderTax.isDeleted) {
                    orderTax.deleteWithRelations();
                }
            }

            // Delete removed signed waivers
            for (DBOrderItem orderItem : getItems()) {
                for (DBSignedWaiver waiver : DBSignedWaiver.getForOrderItem(orderItem, true)) {
                    if (waiver.isDeleted) {
                        waiver.deleteWithRelations();
                    }
                }
            }

            // Delete removed and zero tips
            for (DBTip tip : getTips()) {
                // Tips that are deleted or zero are not persisted.
                if (tip.isDeleted || tip.amount == 0) {
                    tip.deleteWithRelations();
                }
            }

            // Mark payments as not void
            for (DBPayment payment : getPayments()) {
                payment.setIsVoid(false);
            }

            generateCustomerSalesIfNeeded();

            // Mark order tables as available after a successful order finalization
            updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

            this.hasOfflinePayments = hasOfflinePayments();

            removeFromCacheWithRelations();

            LogManager.log("Order finalized: %s", this);
        }

        updateShippingInfo();

        // Reduces the original order's balance by the real amount paid. For example, a balance of
        // 50.00 with 20.00 paid leaves 30.00.
        if (originalOrder != null && isAdditionalPayment) {
            originalOrder.balance = Money.subtract(originalOrder.balance, nonPayLaterAmount);
            originalOrder.markAsUpdated();
            originalOrder.saveWithRelations();
            originalOrder.removeFromCacheWithRelations();
        }

        // Every deposited booking gets the full sum of deposit item prices, not a per-booking
        // share.
        double depositAmount = ListHelper.sumDouble(this.getItems(), new ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem item) {
                return item.getItemSource() == DBOrderItem.ItemSource.BookingDeposit ? item.price : 0;
            }
        });

        for (DBBooking booking : this.getDepositedBookings()) {
            booking.depositAmount = depositAmount;
            booking.markAsUpdated();
            booking.saveWithoutRelations();
        }

        return true;
    }

    /**
     * Records product sales for built-in ProductBundle automated discounts. It runs only for a
     * valid customer with items.
     */
    private void generateCustomerSalesIfNeeded() {
        LogManager.log("Starting customer sales generation for order #%d", this.mobileId);

        final DBCustomer customer = getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) {
            LogManager.log("Customer sales generation skipped: customer is null or guest");
            return;
        }

        final List<DBOrderItem> orderItems = getItems();

        if (orderItems.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no order items");
            return;
        }

        List<DBDiscount> frequentFeeders = DBDiscount.getAutomatedDiscounts(DBDiscount.AutomationType.ProductBundle, DBDiscount.DiscountSource.BuiltIn);

        if (frequentFeeders.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no frequent feeder programs found");
            return;
        }

        for (DBDiscount discount : frequentFeeders) {
            StringBuilder builder = new StringBuilder(String.format("Discount: %s. ", discount.couponCode));

            List<DBDiscountAppliedToProductService> products = discount.getAppliedProducts();
            if (products.isEmpty()) {
                LogManager.log(builder.append("No products - skipping").toString());
                continue;
            }

            for (final DBDiscountAppliedToProductService product : products) {
                builder.append(String.format("Product: %s, ", product.productSku));

                List<DBOrderItem> itemsWithDiscountApplied = ListHelper.filter(orderItems, new ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return product.productId.equals(item.productId);
                    }
                });

                if (itemsWithDiscountApplied.isEmpty()) {
                    builder.append("no items - skipping. ");
                    continue;
                }

                builder.append(String.format("items found: %s. ", itemsWithDiscountApplied.size()));

                for (DBOrderItem orderItem : itemsWithDiscountApplied) {
                    // Skips any item, customer and discount combination that already has a sale,
                    // so running this again creates no duplicates.
                    DBCustomerSale duplicateCheck = new Select().from(DBCustomerSale.class)
                            .where("orderItemMobileId = ?", orderItem.mobileId)
                            .and("customerMobileId = ?", customer.mobileId)
                            .and("discountId = ?", discount.id)
                            .executeSingle();

                    if (duplicateCheck != null) {
                        builder.append(String.format("Item: %s - duplicate", orderItem.mobileId));
                        continue;
                    }

                    DBCustomerSale customerSale = new DBCustomerSale();
                    customerSale.setOrder(this);
                    customerSale.setOrderItem(orderItem);
                    customerSale.setCustomer(customer);
                    customerSale.productId = orderItem.productId;
                    customerSale.sku = orderItem.sku;
                    customerSale.quantity = orderItem.quantity;
                    customerSale.companyId = companyId;
                    customerSale.discountId = discount.id;
                    customerSale.discountCode = discount.couponCode;

                    customerSale.saveWithRelations();

                    builder.append(String.format("Item: %s - created", orderItem.mobileId));
                }
            }

            LogManager.log(builder.toString());
        }

        LogManager.log("Customer sales generation finished");
    }
}
