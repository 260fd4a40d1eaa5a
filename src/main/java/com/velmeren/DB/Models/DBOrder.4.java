package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Table(id = "_id", name = "DBOrder")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public Integer salesPersonId;

    @Column
    public Integer orderTypeId;

    @Column
    public Integer shippingOptionId;

    @Column
    public boolean isMemberPriceEligible = false;

    @Column
    public double tips = 0.0;

    @Column
    public String shippingDetailsData;
    @Column
    public Date shippingDate;
    @Column
    public Date processingStartDate;
    @Column
    public Date processingEndDate;

    @Column
    public Integer cashRegisterId;
    @Column
    public Long cashRegisterMobileId;

    @Column
    public Integer creditCardTokenId;

    @Column
    public Integer checkSplitCount;

    @Column
    public boolean shouldApplySalespersonToAllItems;

    @Column
    public boolean shouldApplyTaxCategoryToAllItems;

    @Column
    public Integer previousOrderId;
    @Column
    public Long previousOrderMobileId;

    @Column
    public boolean isTaxExempt = false;

    private DBCreditCardToken mCreditCardToken;
    private List<DBPayment> mPayments;
    private List<DBPayment> mWebPaymentsToVoidOnRefund;
    private List<DBOrderTax> mOrderTaxes;
    private List<DBTip> mTips;

    private DBOrder mReturnOrder;

    public DBCreditCardToken getCreditCardToken() {
        if (mCreditCardToken == null && creditCardTokenId != null) {
            mCreditCardToken = DBCreditCardToken.findById(DBCreditCardToken.class, creditCardTokenId);
        }

        return mCreditCardToken;
    }

    public void setCreditCardToken(DBCreditCardToken creditCardToken) {
        creditCardTokenId = creditCardToken != null ? creditCardToken.id : null;
        mCreditCardToken = creditCardToken;
    }

    /**
     * The order's customer info cell phone takes priority over the customer record. When neither
     * has a number, this returns an empty string, never null.
     */
    public String getCustomerRewardsNumber() {
        String phone = null;
        DBCustomer customer = getCustomer();

        OrderCustomerInfo customerInfo = getCustomerInfo();
        if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
            phone = customerInfo.cellPhone;
        } else if (DBCustomer.isValidCustomer(customer)) {
            phone = customer.cellPhone;
        }
        return phone != null ? phone : "";
    }

    /**
     * A null register leaves both register ids unchanged.
     */
    private void setCashRegister(DBCashRegister cashRegister) {
        if (cashRegister != null) {
            cashRegisterId = cashRegister.id;
            cashRegisterMobileId = cashRegister.mobileId;
        }
    }

    /**
     * Every payment is pointed at this order before it is cached, and tips are then rebuilt from
     * the payments that carry a tip.
     */
    public void setPayments(List<DBPayment> payments) {
        for (DBPayment payment : payments) {
            payment.setOrder(this);
        }

        mPayments = payments;
        assignTipsFromPayments(getPaymentsWithTips());
    }

    public void removePayment(final DBPayment payment) {
        // The payment is marked deleted even when it was never saved (it has no id), so anything
        // still holding it sees it as removed.
        getPayments().remove(payment);
        payment.isDeleted = true;

        if (payment.getId() != null) {
            // Integrated card payments are kept as deleted records instead of being removed
            if (payment.getPaymentType().isIntegratedCard()) {
                payment.saveWithoutRelations();
            } else {
                payment.deleteWithRelations();
            }
        }

        // Tips are collected before setTips below runs, because setTips deletes any tip that is
        // not in the new list.
        final List<DBTip> unaffectedTips = new ArrayList<>();
        for (DBTip tip : getTips()) {
            if (!payment.mobileId.equals(tip.paymentMobileId)) {
                unaffectedTips.add(tip);
            }
        }

        // The tip and discount changes run through forceOrderChanges so they still apply when
        // changes to the order are otherwise not allowed.
        forceOrderChanges(new Runnable() {
            @Override
            public void run() {
                setTips(unaffectedTips);
                removePaymentDiscount(payment);
            }
        });

        // Removing an EBT payment recalculates the EBT items' tax exemption and totals from the
        // order's own tax-exempt state.
        if (payment.getPaymentType() == PaymentMethod.Type.Ebt) {
            forceOrderChanges(new Runnable() {
                @Override
                public void run() {
                    for (DBOrderItem item : getEbtItems()) {
                        item.setTaxExempt(isTaxExempt());
                        item.recalculateTotal(true);
                    }
                    onOrderChanged();
                }
            });
        }

        LogManager.log("Payment: %s removed from order %s", payment, this);
    }

    public void forceOrderChanges(Runnable runnable) {
        forceOrderChanges(runnable, true);
    }

    /**
     * Changes are allowed only while the runnable runs, and the previous state is put back
     * afterwards. If the runnable throws, that state is not restored and no event is sent.
     */
    public void forceOrderChanges(Runnable runnable, boolean sendNotification) {
        final boolean isChangingAllowed = isChangesAllowed();
        setChangesAllowed(true);
        runnable.run();
        setChangesAllowed(isChangingAllowed);

        if (sendNotification) {
            broadcastEvent("ORDER_UPDATED");
        }
    }

    public List<DBOrder> getReturns() {
        // When the order has an id, returns are matched by either id or mobileId. When it has
        // none, only mobileId is used, since the order is not yet synced.
        String condition = id != null ? "previousOrderId = " + id.toString() + " OR " : "";

        List<DBOrder> orders = new Select().from(DBOrder.class).where(condition + "previousOrderMobileId = ?", mobileId).execute();
        return orders != null ? orders : new ArrayList<DBOrder>();
    }

    /**
     * The result is cached only when it is found, so a lookup that returns null runs the query
     * again next time. previousOrderId takes priority over previousOrderMobileId.
     */
    public DBOrder getReturnedOrder() {
        if (previousOrderId == null && previousOrderMobileId == null) {
            return null;
        }

        if (mReturnOrder != null) {
            return mReturnOrder;
        }

        From query = new Select().from(DBOrder.class);
        if (previousOrderId != null) {
            query.where("id == ?", previousOrderId);
        } else {
            query.where("mobileId == ?", previousOrderMobileId);
        }

        mReturnOrder = query.executeSingle();
        return mReturnOrder;
    }

    public List<DBPayment> getPayments() {
        if (mPayments == null) {
            mPayments = new ArrayList<>();

            // Only payments that are neither deleted nor voided are loaded. The list is then
            // cached until reloadPayments clears it.
            String condition = getOrderSelection() + " AND isDeleted = 0 AND isVoid = 0";
            List<DBPayment> payments = new Select().from(DBPayment.class).where(condition).execute();
            for (DBPayment payment : payments) {
                PaymentMethod.Type paymentType = payment.getPaymentType();
                // Some stored payments are loaded again as subclass records found by mobileId.
                // removeFromCache comes first so the cached base instance does not stand in for
                // the subclass. The lookup result is added as it is, even if it is null.
                if (Integer.valueOf(30).equals(payment.creditCardProviderId) && (paymentType == PaymentMethod.Type.GiftCard ||
                        paymentType == PaymentMethod.Type.OutsidePayment || paymentType == PaymentMethod.Type.RewardPoints)) {
                    payment.removeFromCache();
                    mPayments.add(DBLevelUpPayment.findByMobileId(DBLevelUpPayment.class, payment.mobileId));
                } else if (payment.getCustomAttributes().devicePaymentMethodId == 9) {
                    payment.removeFromCache();
                    mPayments.add(DBAccountPayment.findByMobileId(DBAccountPayment.class, payment.mobileId));
                } else {
                    mPayments.add(payment);
                }
            }
        }

        return mPayments;
    }

    private List<DBPayment> getIntegratedCardPayments() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType().isIntegratedCard();
            }
        });
    }

    public List<DBPayment> getPaymentsWithCreditCardSlips() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType().isIntegratedCard() && !item.getCreditCardReceiptHtml(ReceiptSettings.ReceiptType.MERCHANT_COPY).isEmpty();
            }
        });
    }

    public List<DBPayment> getPaymentsWithTips() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getTipAmount() > 0;
            }
        });
    }

    public DBPayment getPaymentWithSignature() {
        for (DBPayment payment : getPayments()) {
            if (!TextUtils.isEmpty(payment.signature)) {
                return payment;
            }
        }

        return null;
    }

    public List<DBOrderItem> getSoldGiftCardItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.getGiftCard() != null && !item.isPrepaidAccount();
            }
        });
    }

    public void reloadPayments() {
        mPayments = null;
        mWebPaymentsToVoidOnRefund = null;
    }

    public void reloadOrderTaxes() {
        mOrderTaxes = null;
    }

    public void reloadTips() {
        mTips = null;
        for (DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    public void reloadCreditCardToken() {
        mCreditCardToken = null;
    }

    public List<DBOrderTax> getOrderTaxes() {
        if (mOrderTaxes != null) {
            return mOrderTaxes;
        }

        // Taxes are matched by server id or mobile id in the same way as returns. A null result is
        // replaced by an empty list so callers never get null.
        String condition = id != null ? "orderId = " + id.toString() + " OR " : "";

        mOrderTaxes = new Select().from(DBOrderTax.class).where(condition + "orderMobileId = ?", mobileId).execute();

        if (mOrderTaxes == null) {
            mOrderTaxes = new ArrayList<>();
        }

        return mOrderTaxes;
    }

    public List<DBOrderEmailReceipt> getOrderEmailReceipts() {
        From query = new Select().from(DBOrderEmailReceipt.class)
                .where("orderMobileId == ?", mobileId);

        if (id != null) {
            query.or("orderId == ?", id);
        }

        return query.execute();
    }

    public List<DBOrderSmsReceipt> getOrderSmsReceipts() {
        From query = new Select().from(DBOrderSmsReceipt.class)
                .where("orderMobileId == ?", mobileId);

        if (id != null) {
            query.or("orderId == ?", id);
        }

        return query.execute();
    }

    /**
     * This is cached without a null check, unlike getPayments. reloadTips clears the cache and
     * also refreshes each payment's tips.
     */
    public List<DBTip> getTips() {
        if (mTips == null) {
            mTips = new Select().from(DBTip.class).where(getOrderSelection()).execute();
        }

        return mTips;
    }

    public boolean isMemberPriceEligible() {
        return isMemberPriceEligible;
    }

    /**
     * Setting the same value again is skipped so item prices are not re-applied for no change.
     */
    public void setIsMemberPriceEligible(final boolean isEligible) {
        if (isMemberPriceEligible == isEligible) {
            return;
        }

        isMemberPriceEligible = isEligible;

        for (DBOrderItem item : getItems()) {
            item.applyMemberPrice(isMemberPriceEligible);
        }
    }

    private void updateEmployeeTotalEntry(DBOrderItem item, HashMap<DBEmployee, Double> map) {
        if (!item.isEligibleForTips()) {
            return;
        }

        DBEmployee employee = item.getSalesPerson();
        Double value = map.get(employee);
        if (value == null) {
            value = 0.0;
        }
        value = Money.add(value, item.getTipEligibleSubTotal());
        map.put(employee, value);
    }

    /**
     * Picks the employees a tip is split among, keyed to their tip-eligible subtotals. The order
     * of preference is: employees of tips not tied to a payment (all with 0.0), then service-item
     * employees in a service business, then every salesperson with eligible items, then the order
     * salesperson or the current user (with 0.0). The result can be empty when none of these
     * exist.
     */
    private HashMap<DBEmployee, Double> getTipEligibleSubTotalByEmployeeMap() {
        HashMap<DBEmployee, Double> ret = new HashMap<>();

        List<DBTip> tips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip item) {
                return item.paymentMobileId == null;
            }
        });
        if (!tips.isEmpty()) {
            // Tips not tied to a payment: use the employees of those tips.

            for (DBTip tip : tips) {
                DBEmployee employee = tip.getEmployee();
                if (employee != null) {
                    ret.put(employee, 0.0);
                }
            }
            return ret;
        }

        boolean isServiceBusiness = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service;

        HashMap<DBEmployee, Double> serviceEmployeesMap = new HashMap<>();

        for (DBOrderItem item : getItems()) {
            if (item.getSalesPerson() == null) {
                continue;
            }

            if (item.isRefund()) {
                // skip refunds
                continue;
            }

            if (isServiceBusiness && item.isService) {
                // track service items separately so they can be used instead of regular products if present
                updateEmployeeTotalEntry(item, serviceEmployeesMap);
            }

            updateEmployeeTotalEntry(item, ret);
        }

        // When service items are present, their employees replace the full map. The full map still
        // includes those same service items as well.
        if (!serviceEmployeesMap.isEmpty()) {
            return serviceEmployeesMap;
        }

        if (!ret.isEmpty()) {
            return ret;
        }

        DBEmployee employee = null;
        if (getSalesperson() != null) {
            employee = getSalesperson();
        } else {
            employee = DBEmployee.getCurrentUser();
        }

        if (employee != null) {
            ret.put(employee, 0.0);
        }

        return ret;
    }

    /**
     * Splits each payment's tip among the employees from getTipEligibleSubTotalByEmployeeMap and
     * then replaces the order's tips through setTips. An empty list returns early, so the current
     * tips are left untouched.
     */
    public void assignTipsFromPayments(List<DBPayment> payments) {
        if (payments.isEmpty()) {
            return;
        }

        List<DBTip> currentTips = getTips();
        List<DBTip> updatedTips = new ArrayList<>();

        // Tips are kept only if they belong to no payment in this batch. Tips for the batch's
        // payments are either re-added from the existing list below or created fresh.
        for (DBTip tip : currentTips) {
            if (!ListHelper.containsLong(tip.paymentMobileId, payments, new ListHelper.ItemDelegate<DBPayment, Long>() {
                @Override
                public Long getItem(DBPayment item) {
                    return item.mobileId;
                }
            })) {
                updatedTips.add(tip);
            }
        }

        List<DBTip> tips = new ArrayList<>();

        HashMap<DBEmployee, Double> employeesMap = getTipEligibleSubTotalByEmployeeMap();

        double totalEmployeesEligibleSubtotals = 0;
        for (Double subtotal : employeesMap.values()) {
            totalEmployeesEligibleSubtotals = Money.add(totalEmployeesEligibleSubtotals, subtotal);
        }

        for (final DBPayment payment : payments) {
            final double tipAmount = payment.getTipAmount();
            if (tipAmount == 0.0) {
                continue;
            }

            List<DBTip> existingTips = ListHelper.filter(currentTips, new ListHelper.ItemDelegate<DBTip, Boolean>() {
                @Override
                public Boolean getItem(DBTip item) {
                    return payment.mobileId.equals(item.paymentMobileId);
                }
            });
            // A payment that already has tips keeps them unchanged, so calling this again never
            // splits the same tip twice.
            if (!existingTips.isEmpty()) {
                updatedTips.addAll(existingTips);
                continue;
            }

            double remainingAmount = 0;

            boolean hasMultipleEmployees = employeesMap.size() > 1;
            boolean isWithoutSalespersonSubtotal = ListHelper.firstOrDefault(new ArrayList<>(employeesMap.values()), new ListHelper.ItemDelegate<Double, Boolean>() {
                @Override
                public Boolean getItem(Double item) {
                    return item == 0;
                }
            }) != null;

            DBTip biggestTip = null;
            for (Map.Entry<DBEmployee, Double> entry : employeesMap.entrySet()) {
                DBEmployee employee = entry.getKey();
                double employeeEligibleSubtotal = entry.getValue();

                // Each employee's share is rounded to cents, so the shares can add up to a little
                // more or less than the payment's tip. Example: a 10.00 tip split evenly three
                // ways gives 3.33 each, 9.99 in total, and the 0.01 left over is added to the
                // biggest tip below.
                double employeeTipAmount = Money.roundToCents(tipAmount);
                if (isWithoutSalespersonSubtotal) {
                    // A zero subtotal in the map means an employee was added without any eligible
                    // sales (a tip with no payment, or the salesperson or current-user fallback).
                    // In that case the tip is split evenly, because a proportional split would
                    // give that employee nothing.
                    employeeTipAmount = Money.roundToCents(tipAmount / employeesMap.size());
                } else if (hasMultipleEmployees && totalEmployeesEligibleSubtotals > 0) {
                    // The proportional split needs a total above zero, which also keeps it from
                    // dividing by zero. Example: subtotals of 30 and 70 with a 5.00 tip give 1.50
                    // and 3.50.
                    employeeTipAmount = Money.roundToCents(employeeEligibleSubtotal / totalEmployeesEligibleSubtotals * tipAmount);
                }

                DBTip newTip = new DBTip(this, employee, employeeTipAmount);
                newTip.paymentMobileId = payment.mobileId;
                newTip.splitBillNumber = payment.splitBillNumber;
                tips.add(newTip);

                remainingAmount = Money.add(remainingAmount, employeeTipAmount);

                if (biggestTip == null || biggestTip.amount < employeeTipAmount) {
                    biggestTip = newTip;
                }
            }

            // Whatever the rounding left over is added to the largest share, so the new tips for a
            // payment always add up to that payment's tip amount.
            remainingAmount = Money.subtract(tipAmount, remainingAmount);
            if (remainingAmount != 0.0 && biggestTip != null) {
                biggestTip.amount = Money.add(biggestTip.amount, remainingAmount);
            }
        }

        tips.addAll(updatedTips);
        setTips(tips);
    }

    /**
     * Any cached tip that is missing from the new list is deleted from storage. The prepared tip
     * total and each payment's tips are then refreshed from the new list.
     */
    public void setTips(List<DBTip> tips) {
        if (mTips != null) {
            for (DBTip currentTip : mTips) {
                if (!tips.contains(currentTip)) {
                    currentTip.deleteWithRelations();
                }
            }
        }
        mTips = tips;

        setPreparedTipTotal(getTipAmount());

        for (DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    /**
     * Only items that can be processed add their option. The loop stops as soon as two different
     * options are seen.
     */
    public boolean hasItemsWithMixedShippingOptions() {
        HashSet<Shipping.Type> shippingOptions = new HashSet<>();
        for (DBOrderItem item : getItems()) {
            if (item.canBeProcessed()) {
                shippingOptions.add(item.getShippingOption());
            }
            if (shippingOptions.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasHouseAccountItems() {
        for (DBOrderItem item : getItems()) {
            if (DBGiftCard.isPrepaidAccount(item.getGiftCard())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasRecurringItems() {
        for (DBOrderItem item : getItems()) {
            DBProductService productService = item.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasUnprocessedGiftCards() {
        for (DBOrderItem item : getItems()) {
            DBGiftCard giftCard = item.getGiftCard();
            if (giftCard != null && !giftCard.isProcessed()) {
                return true;
            }
        }

        // Membership items are what count as recurring here; an item without a product or service
        // is skipped rather than failing the check.
        return false;
    }

    public void updateShippingOption(Shipping.Type option) {
        DBCompany company = DBCompany.currentCompany();
        // This returns without doing anything when the order has no items, or when order
        // processing is off or the business is a restaurant.
        if (getItems().isEmpty() || company == null || !company.isOrderProcessingEnabled() || company.getBusinessType().isRestaurant()) {
            return;
        }

        // Don't change shipping settings for confirmed orders
        OrderCustomAttributes customAttributes = getCustomAttributes();
        if (customAttributes.confirmedShippingMethodId != null) {
            return;
        }

        if (option == null) {
            // With no option given, the item option with the highest id is used for the whole
            // order.
            int shippingOptionValue = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.shippingOptionId;
                }
            });
            option = Shipping.Type.withId(shippingOptionValue);
        }

        setShippingOption(option);
    }

    public Shipping.Type getShippingOption() {
        // Finalized or synced orders, and orders without a type, use the stored option id.
        // Otherwise the option comes from the order type, or None if that type cannot be found.
        if (isFinalized() || isSynced() || orderTypeId == null) {
            return Shipping.Type.withId(shippingOptionId);
        }

        DBOrderType type = getOrderType();
        return type != null ? Shipping.Type.fromOrderType(type) : Shipping.Type.None;
    }

    /**
     * The dates are reset before the new id is stored, because the comparison needs the old id.
     */
    public void setShippingOption(Shipping.Type option) {
        if (!Objects.equals(shippingOptionId, option.id)) {
            // Reset shipping dates when the option changes
            setShippingDates(null, null, null);
        }

        this.shippingOptionId = option.id;
    }

    public void setShippingOption(Shipping.Type option, boolean applyToItems) {
        setShippingOption(option);

        if (applyToItems) {
            for (DBOrderItem item : getItems()) {
                if (item.getApplicableShippingTypes().contains(option)) {
                    item.setShippingOption(option);
                }
            }
        }
    }

    public void setShippingDates(Date shippingDate, Date processingStartDate, Date processingEndDate) {
        Shipping.Info info = getShippingInfo();

        this.shippingDate = shippingDate;
        // A missing processing start or end date falls back to the shipping date.
        this.processingStartDate = processingStartDate != null ? processingStartDate : shippingDate;
        this.processingEndDate = processingEndDate != null ? processingEndDate : shippingDate;

        info.date = this.shippingDate;
        info.processingStartDate = this.processingStartDate;
        info.processingEndDate = this.processingEndDate;
        setShippingInfo(info);

        for (DBOrderItem item : getItems()) {
            item.setShippingDate(shippingDate);
        }
    }

    public Shipping.Info getShippingInfo() {
        return new Shipping.Info(shippingDetailsData, shippingDate, processingStartDate, processingEndDate);
    }

    public void setShippingInfo(Shipping.Info shippingInfo) {
        // An info object with no date and empty JSON details counts as cleared, so the shipping
        // fields and all item dates are reset.
        if (shippingInfo != null && shippingInfo.date == null && JsonParser.isEmptyJson(shippingInfo.toString())) {
            shippingInfo = null;
        }

        if (shippingInfo == null) {
            shippingDetailsData = null;
            processingStartDate = null;
            processingEndDate = null;
            shippingDate = null;
            for (DBOrderItem item : getItems()) {
                item.setShippingDate(null);
            }
            return;
        }

        // The dates are copied into new Date objects so later changes to the info's dates do not
        // change this order.
        processingStartDate = shippingInfo.processingStartDate != null ? new Date(shippingInfo.processingStartDate.getTime()) : null;
        processingEndDate = shippingInfo.processingEndDate != null ? new Date(shippingInfo.processingEndDate.getTime()) : null;
        shippingDate = shippingInfo.date != null ? new Date(shippingInfo.date.getTime()) : null;

        for (DBOrderItem item : getItems()) {
            // Items that already have a shipping date keep it. When the info has no date, every
            // item's date is cleared.
            if (shippingInfo.date != null) {
                if (item.shippingDate == null) {
                    item.setShippingDate(new Date(shippingInfo.date.getTime()));
                }
            } else {
                item.setShippingDate(null);
            }
        }

        String detailsData = shippingInfo.toString();
        shippingDetailsData = JsonParser.isEmptyJson(detailsData) ? null : detailsData;
    }

    public boolean shouldApplySalespersonToAllItems() {
        return this.shouldApplySalespersonToAllItems;
    }

    public boolean shouldApplyTaxCategoryToAllItems() {
        return this.shouldApplyTaxCategoryToAllItems;
    }

    /**
     * A null, zero or negative split count is read as 1.
     */
    public int getCheckSplitCount() {
        return checkSplitCount != null && checkSplitCount > 0 ? checkSplitCount : 1;
    }

    public void setCheckSplitCount(int checkSplitCount) {
        this.checkSplitCount = checkSplitCount;
    }

    /**
     * The order salesperson is used only when it applies to all items. Otherwise, or if it is
     * null, the customer's preferred service provider is used.
     */
    public DBEmployee getDefaultSalesperson() {
        DBEmployee salesperson = null;
        DBCustomer customer = getCustomer();

        if (shouldApplySalespersonToAllItems()) {
            salesperson = getSalesperson();
        }

        if (salesperson == null && customer != null) {
            salesperson = customer.getPreferredServiceProvider();
        }

        return salesperson;
    }

    public DBEmployee getCashier() {
        if (salesPersonId != null) {
            return new Select().from(DBEmployee.class).where("id = ?", salesPersonId).executeSingle();
        }

        return null;
    }

}
