package com.velmeren.DB.Models;

import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.common.collect.Lists;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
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
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column public double discount;

    @Column public boolean isReturn;

    @Column public String customAttributes;

    @Column public Integer orderTypeId;

    @Column(name = "tableNumber") public String customReference;

    @Column
    public boolean shouldApplyTaxCategoryToAllItems;

    @Column
    public boolean shouldApplySalespersonToAllItems;

    @Column public Date lastPutOnHoldDate;

    @Column public Integer companyId;

    @Column public Date createdOn;

    private static final List<PaymentMethod.Type> SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES = Arrays.asList(PaymentMethod.Type.CreditCard, PaymentMethod.Type.OutsidePayment);

    public boolean isAdditionalPayment = false;

    /**
     * Returns an empty string when nothing blocks the discounts, otherwise one localized message
     * naming the offending discounts. Checks run in a fixed order: a missing or invalid customer
     * wins over a missing email, which wins over an invalid address, so only the first failing
     * rule is reported.
     */
    public String validateDiscountsExtraSettings(DBCustomer customer, List<DBDiscount> discounts) {
        boolean valid = true;
        Set<DBDiscount> requiresCustomerInvalidDiscounts = new HashSet<>();
        Set<DBDiscount> requiresCustomerWithEmailInvalidDiscounts = new HashSet<>();
        Set<DBDiscount> requiresCustomerWithAddressInvalidDiscounts = new HashSet<>();

        // Any extra-setting requirement marks the set "not yet valid"; whether it is actually
        // satisfied is decided below against the customer. A discount with several requirements
        // lands in several sets.
        for (DBDiscount discount : discounts) {
            DBDiscount.ExtraSettings settings = discount.getExtraSettings();

            if (settings.requiresCustomer) {
                valid = false;
                requiresCustomerInvalidDiscounts.add(discount);
            }

            if (settings.requiresCustomerWithEmail) {
                valid = false;
                requiresCustomerWithEmailInvalidDiscounts.add(discount);
            }

            if (settings.requiresCustomerWithAddress) {
                valid = false;
                requiresCustomerWithAddressInvalidDiscounts.add(discount);
            }
        }

        // No discount has a customer requirement, so the customer argument is never touched and
        // may be null.
        if (valid) {
            return "";
        }

        // For a guest or invalid customer every requiring discount is listed, merged through a set
        // so a discount with two requirements appears once. This check also guards the field
        // accesses below against a null customer.
        if (!DBCustomer.isValidCustomer(customer)) {
            Set<DBDiscount> invalidDiscounts = new HashSet<>(requiresCustomerInvalidDiscounts);
            invalidDiscounts.addAll(requiresCustomerWithEmailInvalidDiscounts);
            invalidDiscounts.addAll(requiresCustomerWithAddressInvalidDiscounts);
            return LocalizationManager.getString(R.string.discount_customer_guest_validation, getDiscountsNames(Lists.newArrayList(invalidDiscounts)));
        }

        if (!requiresCustomerWithEmailInvalidDiscounts.isEmpty() && TextUtils.isEmpty(customer.email)) {
            return LocalizationManager.getString(R.string.discount_customer_email_validation, getDiscountsNames(Lists.newArrayList(requiresCustomerWithEmailInvalidDiscounts)));
        }

        if (!requiresCustomerWithAddressInvalidDiscounts.isEmpty() && !customer.isAddressValid()) {
            return LocalizationManager.getString(R.string.discount_customer_address_validation, getDiscountsNames(Lists.newArrayList(requiresCustomerWithAddressInvalidDiscounts)));
        }

        return "";
    }

    /**
     * Names are joined with a comma and line break, e.g. "A,\nB". Set iteration order is not
     * fixed, so the listed order can vary.
     */
    private static String getDiscountsNames(List<DBDiscount> discounts) {
        return ListHelper.join(discounts, ",\n", new ListHelper.ItemDelegate<DBDiscount, Object>() {
            @Override
            public Object getItem(DBDiscount item) {
                return item.getName();
            }
        });
    }

    /**
     * Always throws. The type's text is used as a format string for out-of-stock items, filled
     * with the item name; for discount validation the given string replaces it entirely.
     */
    private void throwInvalidOrderException(OrderInvalidException.Type type, Object entity) throws OrderInvalidException {
        String reason = type.toString();

        if (type == OrderInvalidException.Type.OutOfStockItems && entity instanceof DBOrderItem) {
            reason = String.format(reason, ((DBOrderItem)entity).name);
        } else if (type == OrderInvalidException.Type.DiscountValidation && entity instanceof String) {
            reason = (String) entity;
        }

        throw new OrderInvalidException(type, reason, entity);
    }

    /**
     * Only fills items that have no salesperson yet; items with their own salesperson keep it.
     */
    private void assignSalespersonToItemsIfNeeded() {
        if (!shouldApplySalespersonToAllItems() || getSalesperson() == null) {
            return;
        }

        for (DBOrderItem item : getItems()) {
            if (item.getSalesPerson() != null) {
                continue;
            }

            item.setSalesPerson(getSalesperson());
        }
    }

    /**
     * Only items that are not system items, have taxes enabled and whose product already has a tax
     * category are switched. Does nothing when not applying or when the category is null, so
     * stored settings stay as they were.
     */
    public void assignTaxCategoryToItems(DBTaxCategory taxCategory, boolean shouldApply) {
        if (!shouldApply || taxCategory == null) {
            return;
        }

        shouldApplyTaxCategoryToAllItems = shouldApply;
        setAssignedTaxCategoryId(taxCategory.id);

        for (DBOrderItem item : getItems()) {
            DBProductService productService = item.getProductService();
            if (!item.getItemSource().isSystem() && !item.isTaxesDisabled && productService != null && productService.taxCategoryId != null) {
                item.setAssignedTaxCategory(taxCategory);
                item.onItemChanged();
            }
        }
    }

    /**
     * Filled lazily by getTaxCategory and not cleared when the assigned id changes, so it can keep
     * returning a previously loaded category.
     */
    private DBTaxCategory mCachedTaxCategory;

    public DBTaxCategory getTaxCategory() {
        if (!shouldApplyTaxCategoryToAllItems() || getAssignedTaxCategoryId() == null) {
            return null;
        }

        if (mCachedTaxCategory == null) {
            mCachedTaxCategory = DBTaxCategory.findById(DBTaxCategory.class, getAssignedTaxCategoryId());
        }

        return mCachedTaxCategory;
    }

    /**
     * Each payment counts its amount plus over-payment, rounded to cents before summing. For
     * returns the sign is flipped so the figure compares directly with a negative charge total.
     */
    public double getPaidTotal() {
        double paid = ListHelper.sumDouble(getPayments(), new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment payment) {
                return Money.roundToCents(payment.paymentAmount + payment.overPaymentAmount);
            }
        });

        return Money.roundToCents(isReturn ? -paid : paid);
    }

    public double getTotalToPay() {
        return Money.subtract(getChargeTotal(), getPaidTotal());
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem srcItem) throws Exception {
        return duplicateOrderItem(srcItem, 0);
    }

    public List<DBOrderItem> getEbtItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                DBProductService productService = item.getProductService();
                return productService != null && productService.ebtQualified;
            }
        });
    }

    /**
     * Returns null and changes nothing when the source item has no product. Menu items are rebuilt
     * from the current menu entry when one still exists, otherwise the stored product is reused.
     */
    public DBOrderItem duplicateOrderItem(DBOrderItem srcItem, int position) throws Exception {
        DBProductService productService = srcItem.getProductService();
        DBOrderItem oi = null;

        if (productService != null) {
            if (srcItem.menuId != null) {
                DBMenuProduct.MenuProductItem dbmpi = DBMenuProduct.getMenuProductItem(srcItem.menuId, srcItem.productId);
                if (dbmpi != null) {
                    // Create product from menu
                    productService = DBProductService.createFromMenuProductItem(dbmpi);
                }
            }

            oi = addProductService(productService, false, false);
            oi.quantity = srcItem.quantity;
            oi.price = srcItem.price;
            oi.actionsRequired = srcItem.actionsRequired;
            oi.customerGroupNumber = srcItem.customerGroupNumber;
            oi.customerId = srcItem.customerId;
            oi.customerMobileId = srcItem.customerMobileId;
            oi.setAttributes(srcItem.getAttributes());
            oi.setMenuModifiersItems(srcItem.getMenuModifiersItems());

            // The copy has to be in the item list before indexOf below can locate it.
            addItem(oi, position);

            // Every side is inserted at the same position right after the copy, so each later side
            // is placed ahead of the one before it. The copied sides are regrouped under the new
            // item's meal group and never marked as meals themselves.
            if (srcItem.isMeal) {
                // duplicate meal items
                List<DBOrderItem> sideItems = getMealSidesItems(srcItem.mealGroupNumber);

                final int sideItemPos = getItems().indexOf(oi) + 1;

                for (DBOrderItem sideItem : sideItems) {
                    DBOrderItem oiSideItem = duplicateOrderItem(sideItem, sideItemPos);
                    if (oiSideItem != null) {
                        oiSideItem.mealGroupNumber = oi.mealGroupNumber;
                        oiSideItem.isMeal = false;
                    }
                }
            }


            // Item totals are recalculated before the order totals so the order picks up the new
            // item's values.
            oi.onItemChanged();

            onOrderChanged();
        }

        return oi;
    }

    /**
     * With forced recalculation each item's taxes are reset first, so tax rules that depend on the
     * order, such as the order type, are applied again.
     */
    private void recalculateTotal(boolean forceTaxRecalculation) {
        for (DBOrderItem item : getItems()) {
            if (forceTaxRecalculation) {
                item.resetTaxes();
            }

            item.onItemChanged();
        }

        onOrderChanged();
    }

    public DBOrderType getOrderType() {
        return orderTypeId == null ? null : DBOrderType.findById(DBOrderType.class, orderTypeId);
    }

    /**
     * The shipping option follows the order type, and taxes are recalculated because they can
     * depend on it.
     */
    public void setOrderType(DBOrderType orderType) {
        orderTypeId = orderType == null ? null : orderType.id;
        setShippingOption(Shipping.Type.fromOrderType(orderType));
        recalculateTotal(true);
    }

    public List<DBOrderItem> getMealSidesItems(final Integer mealGroupNumber) {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return Objects.equals(item.mealGroupNumber, mealGroupNumber) && !item.isMeal;
            }
        });
    }

    public DBOrderItem getMealMainItem(final Integer mealGroupNumber) {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return Objects.equals(item.mealGroupNumber, mealGroupNumber) && item.isMeal;
            }
        });
    }

    public boolean isShippingInfoSupported() {
        return !isFullRefund() && !isAdditionalPayment;
    }

    public boolean isPreparable() {
        return isShippingInfoSupported() && getShippingOption().isPreparable();
    }

    /**
     * An empty order is not a full refund; otherwise every item has to be a refund.
     */
    public boolean isFullRefund() {
        List<DBOrderItem> items = getItems();
        if (items.isEmpty()) {
            return false;
        }

        for (DBOrderItem orderItem: items) {
            if (!orderItem.isRefund()) {
                return false;
            }
        }

        return true;
    }

    /**
     * An order from another company can only be refunded when cross refunds are enabled here and
     * both companies are either restaurants or not. It still needs at least one refundable item.
     */
    public boolean isRefundable() {
        if (!isFromCurrentCompany()) {
            DBCompany currentCompany = DBCompany.currentCompany();
            DBCompany orderCompany = getCompany();
            if (currentCompany == null || orderCompany == null ||
                    !currentCompany.isCrossRefundEnabled() ||
                    !Objects.equals(currentCompany.getBusinessType().isRestaurant(), orderCompany.getBusinessType().isRestaurant())) {
                return false;
            }
        }

        for (DBOrderItem orderItem: getItems()) {
            if (orderItem.isRefundable()) return true;
        }
        return false;
    }

    /**
     * Only an order with exactly one positive integrated-card payment, made through the same
     * non-zero provider as the given method, qualifies.
     */
    public boolean isReturnableById(PaymentMethod cardPaymentMethod) {
        boolean hasTransactionId = getPayments().size() == 1;
        if (hasTransactionId) {
            Integer cardPaymentProviderId = cardPaymentMethod.getMerchantProviderId();
            DBPayment payment = getPayments().get(0);
            PaymentMethod.Type paymentMethodType = payment.getPaymentType();

            hasTransactionId = paymentMethodType != null &&
                    paymentMethodType.isIntegratedCard() &&
                    payment.paymentAmount > 0 &&
                    cardPaymentProviderId != null &&
                    cardPaymentProviderId != 0 &&
                    cardPaymentProviderId.equals(payment.creditCardProviderId);
        }

        return hasTransactionId;
    }

    public List<OrderTotal> getOrderTotals() {
        List<OrderTotal> totals = new ArrayList<>();

        OrderTotal subtotal = new OrderTotal(OrderTotal.Type.SUBTOTAL);
        subtotal.mTitle = LocalizationManager.getString(R.string.receipt_subtotal);
        subtotal.mValue = getSubTotalExclTax();

        totals.add(subtotal);

        double discount = getDiscount();
        // The discount row is shown even at zero while automated discounts exist.
        boolean hasAutomatedDiscounts = DBDiscount.getAutomatedDiscounts().size() > 0;
        if (discount != 0 || hasAutomatedDiscounts) {
            OrderTotal orderDiscount = new OrderTotal(OrderTotal.Type.DISCOUNT);
            orderDiscount.mTitle = LocalizationManager.getString(R.string.receipt_discount);
            orderDiscount.mValue = discount;

            totals.add(orderDiscount);
        }

        OrderTotal tax = new OrderTotal(OrderTotal.Type.TAX);
        tax.mTitle = LocalizationManager.getString(R.string.receipt_tax);
        tax.mValue = Money.roundToCents(getTaxAmount());

        totals.add(tax);

        // Pending tips are included so the shown tip row matches what will be charged.
        double tipAmount = getTipAmount() + getPendingTipAmount();
        if (tipAmount != 0) {
            OrderTotal tip = new OrderTotal(OrderTotal.Type.TIP);
            tip.mTitle = LocalizationManager.getString(R.string.receipt_tip);
            tip.mValue = tipAmount;

            totals.add(tip);
        }

        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.isCdpEnabled()) {
            OrderTotal cdp = new OrderTotal(OrderTotal.Type.CDP);
            cdp.mTitle = LocalizationManager.getString(R.string.receipt_cdp);
            cdp.mValue = getEstimatedServiceFee();

            totals.add(cdp);
        }

        OrderTotal total = new OrderTotal(OrderTotal.Type.TOTAL);
        total.mTitle = LocalizationManager.getString(R.string.receipt_total);
        total.mValue = getCustomerTotal();

        totals.add(total);

        return totals;
    }

    /**
     * Returns synthetic one-quantity items, one per discount group with a negated total, and an
     * empty list unless the company groups discounts. Zero-amount discounts and discounts that can
     * no longer be loaded are skipped.
     */
    public List<DBOrderItem> getDiscountItems() {
        List<DBOrderItem> discountItems = new ArrayList<>();

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.shouldGroupDiscounts()) {
            return discountItems;
        }

        LongSparseArray<Pair<DBDiscount, Double>> groupedDiscounts = new LongSparseArray<>();
        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            if (orderDiscount.amount == 0) {
                continue;
            }

            DBDiscount discount = orderDiscount.getDiscount();
            if (discount == null) {
                continue;
            }

            // Discounts without a server id are grouped by mobile id or, when named, by the name's
            // hash plus the amount type, so same-named manual discounts with the same amount type
            // merge. Different names can collide and merge too.
            long discountId = orderDiscount.discountId != null ? orderDiscount.discountId : orderDiscount.discountMobileId;

            if (orderDiscount.discountId == null && !TextUtils.isEmpty(orderDiscount.name)) {
                discountId = orderDiscount.name.hashCode() + orderDiscount.amountType;
            }

            Pair<DBDiscount, Double> groupedDiscount = groupedDiscounts.get(discountId);

            double amount = 0;
            if (groupedDiscount != null) {
                amount = groupedDiscount.second;
            }

            amount += orderDiscount.amount;

            groupedDiscounts.put(discountId, new Pair<>(discount, amount));
        }

        for (int i = 0; i < groupedDiscounts.size(); i++) {
            DBOrderItem item = new DBOrderItem(1);
            Pair<DBDiscount, Double> discount = groupedDiscounts.valueAt(i);
            item.name = discount.first.getGroupedName(discount.second);
            item.total = -1 * discount.second;
            discountItems.add(item);

        }

        return discountItems;
    }

    public boolean needsReferencePrompt() {
        DBCompany company = DBCompany.currentCompany();
        boolean askForRefReord = company != null && company.isOrderReferencePromptEnabled();
        return askForRefReord && !isFullRefund() && !getCustomAttributes().referenceRequested;
    }

    private void generateOrderReferenceIfNeeded() {
        customReference = getNextOrderReference();
    }

    /**
     * Saved orders keep their existing reference. New food-business orders without one get the
     * next default number; other new orders return whatever custom reference is set, possibly
     * null.
     */
    public String getNextOrderReference() {
        if (id != null) {
            // This is an update to an existing order, let it keep its original value
            return getOrderReference();
        }

        String ref = customReference;

        if (TextUtils.isEmpty(ref) && DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            return getNextDefaultOrderNumber();
        }

        return ref;
    }

    /**
     * Falls back to the reference stored in custom attributes and caches it in the column field.
     */
    public String getOrderReference() {
        if (!TextUtils.isEmpty(customReference)) {
            return customReference;
        }

        customReference = getCustomAttributes().reference;
        if (!TextUtils.isEmpty(customReference)) {
            return customReference;
        }

        return null;
    }

    /**
     * Also records that the reference was requested, so needsReferencePrompt stops asking.
     */
    public void setOrderReference(String customReference) {
        if (!TextUtils.isEmpty(customReference)) {
            this.customReference = customReference;
        } else {
            generateOrderReferenceIfNeeded();
        }

        getCustomAttributes().reference = this.customReference;
        getCustomAttributes().referenceRequested = true;
    }

    public String getFormattedNotes(String notes) {
        return  TextUtils.isEmpty(notes) ? "" :
                String.format("%s\n%s\n", LocalizationManager.getString(R.string.receipt_order_notes), notes);
    }

    public String getKitchenNotes() {
        String orderNotes = getOrderNotes();
        // Notes mentioning loyalty points are kept off kitchen output.
        return  TextUtils.isEmpty(orderNotes) || orderNotes.contains("Loyalty points") ? "" : orderNotes;
    }

    public String getOrderNotes() {
        return getCustomAttributes().notes;
    }

    public void setOrderNotes(String value) {
        getCustomAttributes().notes = value;
    }

    /**
     * Sums over-payment amounts only, adding them up with Money.add.
     */
    public Double getServiceFee() {
        double fee = 0.0d;
        for (DBPayment payment : getPayments()) {
            fee = Money.add(fee, payment.overPaymentAmount);
        }
        return fee;
    }

    public boolean isQrCodeScanned() {
        return getCustomAttributes().qrCodeScanned;
    }

    public void setQrCodeScanned(boolean value) {
        getCustomAttributes().qrCodeScanned = value;
    }

    public void setAutomaticPaymentsProcessed(boolean value) {
        getCustomAttributes().automaticPaymentsProcessed = value;
    }

    public boolean isAutomaticPaymentsProcessed() {
        return getCustomAttributes().automaticPaymentsProcessed;
    }

    public boolean shouldProcessAutomaticPayments() {
        return isQrCodeScanned() && !isAutomaticPaymentsProcessed();
    }

    public List<String> getScannedPromotions() {
        List<String> scannedPromotions = getCustomAttributes().scannedPromotions;
        return scannedPromotions != null ? scannedPromotions : new ArrayList<String>();
    }

    public void setScannedPromotions(List<String> scannedPromotions) {
        // An empty list is stored as null, so getScannedPromotions then hands back a fresh empty
        // list.
        scannedPromotions = scannedPromotions != null && scannedPromotions.isEmpty() ? null : scannedPromotions;
        getCustomAttributes().scannedPromotions = scannedPromotions;
    }

    public boolean useRewards() {
        return getCustomAttributes().useRewards;
    }

    public void setUseRewards(boolean value) {
        getCustomAttributes().useRewards = value;
    }

    public boolean isAstroRewardsRequested() {
        return getCustomAttributes().astroRewardsRequested;
    }

    public void setAstroRewardsRequested(boolean value) {
        getCustomAttributes().astroRewardsRequested = value;
    }

    public Double getAvailableDepositAmount() {
        return getCustomAttributes().availableDepositAmount;
    }

    public void setAvailableDepositAmount(Double amount) {
        getCustomAttributes().availableDepositAmount = amount;
    }

    public Double getAvailableStoreCreditAmount() {
        return getCustomAttributes().availableStoreCreditAmount;
    }

    public void setAvailableStoreCreditAmount(Double amount) {
        getCustomAttributes().availableStoreCreditAmount = amount;
    }

    public OrderCustomerInfo getCustomerInfo() {
        OrderCustomAttributes orderCustomAttributes = getCustomAttributes();
        if (orderCustomAttributes.customerInfo == null) {
            orderCustomAttributes.customerInfo = OrderCustomerInfo.fromJson(customAttributes);
        }
        return orderCustomAttributes.customerInfo;
    }

    public void setCustomerInfo(OrderCustomerInfo customerInfo) {
        OrderCustomAttributes orderCustomAttributes = getCustomAttributes();
        // Clearing info on a saved order drops the cached value and reparses the stored JSON. If
        // info is still stored there, an empty object replaces it so saving overwrites the old
        // data.
        if (isSaved() && customerInfo == null) {
            orderCustomAttributes.customerInfo = null;

            // If info is still stored in the saved attributes, replace it with an empty one
            if (getCustomerInfo() != null) {
                customerInfo = new OrderCustomerInfo();
            }
        }
        orderCustomAttributes.customerInfo = customerInfo;
    }

    /**
     * Shows the highest fee over the eligible payment types, so the displayed estimate never
     * understates the fee.
     */
    public double getEstimatedServiceFee() {
        double maxFee = 0;

        for (PaymentMethod.Type type : SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES) {
            double fee = getEstimatedServiceFee(type);
            if (fee > maxFee) {
                maxFee = fee;
            }
        }

        return maxFee;
    }

    public double getEstimatedServiceFee(PaymentMethod paymentMethod) {
        return getEstimatedServiceFee(paymentMethod.type);
    }

    public double getEstimatedServiceFee(PaymentMethod.Type paymentType) {
        double amountToPay = getTotalToPay();
        return calculateServiceFee(paymentType, amountToPay);
    }

    public double calculateServiceFee(PaymentMethod paymentMethod, double amount) {
        return calculateServiceFee(paymentMethod.type, amount);
    }

    /**
     * The fee is zero when there is no company, the fee is disabled for the type, the amount is
     * not positive, or the type is not eligible. Example: a 3 percent setting on 50.00 gives 1.50;
     * a flat setting is charged as is.
     */
    public double calculateServiceFee(PaymentMethod.Type paymentType, double amount) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !isCdpEnabled(paymentType)) {
            return 0.0;
        }

        DBCompany.CdpSettings cdpSettings = company.getCdpSettings();

        if (amount <= 0) return 0.0;

        if (SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES.contains(paymentType)) {
            return Money.roundToCents(
                    cdpSettings.isTaxPercentage ? amount * cdpSettings.tax / 100.0 : cdpSettings.tax
            );
        }

        return 0.0;
    }

    /**
     * The first time an order is put on hold its creation date is also set to that moment. Each
     * item gets the order's latest hold date, but keeps its own first hold date.
     */
    private void setOnHoldDate(Date onHoldDate) {
        if (lastPutOnHoldDate == null) {
            createdOn = onHoldDate;
        }

        lastPutOnHoldDate = onHoldDate;

        for (DBOrderItem item : getItems()) {
            item.orderLastPutOnHoldDate = lastPutOnHoldDate;
            if (item.itemPutOnHoldDate == null) {
                item.itemPutOnHoldDate = lastPutOnHoldDate;
            }
        }
    }

    @Column
    public boolean isOnHold;
    public boolean isOnHold() {
        return isOnHold;
    }

    public void saveAsOnHoldAndNotify() {
        setOnHold(true, true);
        saveWithRelations();
        LocalSyncManager.getInstance().broadcastEntity(this);
    }

    /**
     * A finalized order is never put on hold, and releasing an order that is not on hold does
     * nothing. The cache entry is dropped at the end so later reads load the updated state.
     */
    public void setOnHold(boolean onHold, boolean setOnHoldDate) {
        if (onHold && isFinalized()) {
            // A finalized order can't be put on hold
            return;
        }

        if (!onHold && !isOnHold) {
            return;
        }

        isOnHold = onHold;
        if (onHold && setOnHoldDate) {
            setOnHoldDate(DateUtil.sqlNow());
        }

        // Let's also remove any virtual payments if needed
        removeVirtualPaymentsIfNeeded();

        LogManager.lineSeparator();
        LogManager.log("Order set on hold %s %s", onHold, getDebugDescription());
        removeFromCacheWithRelations();
    }

    public String getFormattedOrderDate(boolean includeTime) {
        // Held orders show when they were last put on hold, other orders their creation date.
        Date date = isOnHold() && lastPutOnHoldDate != null ? lastPutOnHoldDate : createdOn;
        return LocalizationManager.formatDate(date, includeTime ? 0x20015 : 0x20011);
    }

    public boolean isFromCurrentCompany() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany != null && Objects.equals(currentCompany.id, companyId);
    }
}
