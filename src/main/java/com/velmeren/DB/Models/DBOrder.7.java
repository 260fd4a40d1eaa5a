package com.velmeren.DB.Models;
import android.text.TextUtils;
import android.util.LongSparseArray;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.common.collect.Lists;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.KeyValueHolder;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This subclass of {@link VersionedSyncableEntity} defines a physical order entity
 */
@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    // region Enums

    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store,
    }

    // endregion
    // region Members

    @Column
    public double discount;

    @Column
    public boolean isTaxExempt = false;

    public boolean isAdditionalPayment = false;

    public boolean isDisabled = false;

    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    private boolean mTaxCalculated;

    private boolean mIsDiscountsCleared = false;

    private final List<DBDiscount> mDiscountsToApply = new ArrayList<>();

    // endregion
    // region Discount calculation algorithm

    /**
     * Recalculates the amount of discounts for all items and for the whole order if necessary
     */
    private void recalculateDiscount() {
        if (isDisabled)
            return;

        // Tax-exempt orders are marked as already taxed, so no tax is calculated on this pass.
        mTaxCalculated = isTaxExempt();

        // Automated discounts are settled first, so the item-changed flags checked below already
        // reflect any automatic discount that was added or removed.
        tryApplyAutomatedDiscounts();

        boolean needRecalculateItemLevelDiscounts = false;
        List<DBOrderItem> items = getItems();

        for (DBOrderItem item : items) {
            if (item.isItemChanged() || item.isDiscountChanged() || item.isDiscountAmountChanged()) {
                needRecalculateItemLevelDiscounts = true;
                item.recalculateItemLevelDiscounts();
            }
        }

        // Order-level distribution runs only when an item changed its price, discount or discount
        // amount, or when discounts were queued in mDiscountsToApply; otherwise the existing
        // per-item order discounts are left as they are.
        if (needRecalculateItemLevelDiscounts || mDiscountsToApply.size() > 0) {
            // Queued discounts replace the applied set for this pass; when none are queued, the
            // currently applied discounts are redistributed over the items again.
            List<DBDiscount> selectedDiscounts = mDiscountsToApply.size() > 0 ? mDiscountsToApply : getAppliedDiscounts();

            setPendingDiscounts(null);

            final LongSparseArray<Double> itemsRemainingAmount = new LongSparseArray<>();
            final LongSparseArray<Double> itemsDiscountAmount = new LongSparseArray<>();
            final LongSparseArray<Double> itemsOriginalAmount = new LongSparseArray<>();

            for (DBOrderItem item : items) {
                // Each item's starting base is its subtotal minus its automatic and item-assigned
                // discounts, so order-level discounts only ever apply to what is left after
                // item-level ones.
                double itemTotal = Money.subtract(item.getSubTotal(), Money.add(
                    item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                    item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem)
                ));

                // Three parallel maps keyed by item mobileId: the amount still open for further
                // discounts, the fixed starting base, and the running total of order-level
                // discount already placed on the item.
                itemsRemainingAmount.append(item.mobileId, itemTotal);
                itemsOriginalAmount.append(item.mobileId, itemTotal);
                itemsDiscountAmount.append(item.mobileId, 0.0);
            }

            int index = 0;
            int totalIndex = 0;

            for (final DBDiscount discount : selectedDiscounts) {
                if (discount != null && discount.getAmountType() != null) {
                    List<DBOrderItem> validItems = ListHelper.filter(items,
                        new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                            @Override
                            public Boolean getItem(DBOrderItem item) {
                                return item.isDiscountApplicable(discount);
                            }
                        });

                    // Sum of the still-open amounts of the applicable items, taken before this
                    // discount touches any of them; the Amount split below uses it as the
                    // denominator.
                    double itemsRemainingTotal = ListHelper.sumDouble(validItems,
                        new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                            @Override
                            public Double getItem(DBOrderItem item) {
                                return itemsRemainingAmount.get(item.mobileId);
                            }
                        }
                    );

                    // With no applicable items the discount is parked as pending and the loop
                    // continues before the index increment at the bottom, so later discounts keep
                    // consecutive indexes.
                    if (validItems.size() == 0) {
                        // A discount without applicable items doesn't advance the discount indexes
                        addPendingDiscount(discount);
                        continue;
                    }

                    double totalDiscountAmount = 0.0;

                    // Every item, applicable or not, receives an order discount record;
                    // non-applicable items get one with a zero amount.
                    for (DBOrderItem item : items) {
                        final boolean itemApplicable = ListHelper.containsLong(item.mobileId, validItems, new ListHelper.ItemDelegate<DBOrderItem, Long>() {
                            @Override
                            public Long getItem(DBOrderItem item) {
                                return item.mobileId;
                            }
                        });

                        double discountAmount = 0.0;
                        DBDiscount.DiscountAmountDetails details = new DBDiscount.DiscountAmountDetails(discount);

                        if (itemApplicable) {
                            double remainingAmount = itemsRemainingAmount.get(item.mobileId);
                            double originalAmount = itemsOriginalAmount.get(item.mobileId);
                            double discountedAmount = itemsDiscountAmount.get(item.mobileId);

                            switch (details.amountType) {
                                case Percentage:
                                    discountAmount = DBDiscount.calculatePercentDiscountAmount(discount.amount, remainingAmount);
                                    break;
                                case AmountPerItem:
                                case Amount: {
                                    // Let's distribute the discount between all applicable items depending of the ratio of the total
                                    // amount allowed to apply discount on

                                    boolean lastApplicableItem = validItems.indexOf(item) == validItems.size() - 1;
                                    // A zero remaining total yields a zero share instead of a
                                    // division by zero.
                                    double discountPercent = itemsRemainingTotal == 0 ? 0 : remainingAmount / itemsRemainingTotal;
                                    double baseDiscountAmount = Money.roundToCents(discountPercent * discount.amount);

                                    if (lastApplicableItem) {
                                        // Last step. Let's subtract previously applied discounts from the total discount amount
                                        // and ensure the result amount won't be bigger than the amount left for this item

                                        baseDiscountAmount = Money.subtract(discount.amount, totalDiscountAmount);
                                    }

                                    // Quantity is used by AmountPerItem and is equal to 1 for Amount discounts
                                    double itemQuantity = discount.getAmountType() == DBDiscount.AmountType.Amount ? 1.0 : item.quantity;
                                    // In the case of fractional quantity, the resulting discount amount should still not exceed the remaining amount for this item
                                    discountAmount = DBDiscount.calculateDiscountAmount(baseDiscountAmount * itemQuantity, remainingAmount);
                                    break;
                                }
                                case PriceOverride: {
                                    // Measured items (sold by weight or volume) count as a single
                                    // unit for a price override, so the fractional quantity does
                                    // not scale the override.
                                    double quantity = item.getUnits().isMeasurement() ? 1.0 : item.quantity;
                                    discountAmount = DBDiscount.calculatePriceOverrideDiscountAmount(discount.amount, quantity, remainingAmount);
                                    break;
                                }
                                case CostPlus: {
                                    // A missing cost is treated as zero.
                                    double itemCost = item.cost == null ? 0.0 : item.cost;
                                    discountAmount = DBDiscount.calculateCostPlusDiscountAmount(discount.amount, itemCost, item.quantity, remainingAmount);
                                    break;
                                }
                                case Custom: {
                                    // Custom discounts replace the details object, so the details
                                    // passed to the order discount record come from the custom
                                    // calculation.
                                    details = DBDiscount.calculateCustomDiscountAmount(discount, item, item.quantity, remainingAmount);
                                    discountAmount = details.amount;
                                    break;
                                }
                            }

                            // Caps the cumulative discount at the starting base. For example, with
                            // a base of 20.00, 15.00 already discounted and a new 8.00, the new
                            // amount is cut to 5.00. Absolute values keep the check valid for
                            // negative (refund) amounts.
                            if (Math.abs(discountedAmount + discountAmount) > Math.abs(originalAmount)) {
                                // Discount amount can't be more than the original item's amount
                                discountAmount = Money.subtract(originalAmount, discountedAmount);
                            }

                            // append on a key that is already present replaces its value, so these
                            // calls update the running totals in place.
                            itemsDiscountAmount.append(item.mobileId, Money.add(discountedAmount, discountAmount));
                            itemsRemainingAmount.append(item.mobileId, Money.subtract(remainingAmount, discountAmount));
                        }

                        // index and totalIndex are passed to each record so the order of the
                        // discounts is kept per item.
                        item.addOrderLevelDiscountToApply(DBOrderDiscount.getForOrder(discount, details, discountAmount, item, this, index, totalIndex));
                        // Running total used by the last applicable item to absorb the rounding
                        // remainder.
                        totalDiscountAmount = Money.add(discountAmount, totalDiscountAmount);
                    }
                }

                // Null discounts or discounts without an amount type still advance the indexes;
                // only discounts without applicable items skip the increment.
                index++;
                totalIndex++;
            }
        }

        for (DBOrderItem item : items) {
            // Results are pushed to the items only when a redistribution ran, but every item's
            // total is recalculated on every pass.
            if (needRecalculateItemLevelDiscounts || mDiscountsToApply.size() > 0) {
                item.applyOrderLevelDiscounts();
            }
            item.recalculateTotal();
        }

        // Queued discounts apply once; clearing them makes the next pass redistribute the applied
        // set instead.
        mDiscountsToApply.clear();
        mIsDiscountsCleared = false;
    }

    // endregion

    /**
     * Automatically applies the amount of discounts for all items and for the whole order if necessary
     */
    private void tryApplyAutomatedDiscounts() {
        // Snapshot taken before automation runs, recording which items had a live (not deleted)
        // automatic discount. It is used afterwards to strip discounts that were not reapplied.
        LongSparseArray<KeyValueHolder<Boolean, DBOrderDiscount>> automaticDiscounts = new LongSparseArray<>();

        for (DBOrderItem item : getItems()) {
            DBOrderDiscount automatedDiscount = item.getAutomatedOrderDiscount();
            boolean hasAutomaticDiscount = automatedDiscount != null && !automatedDiscount.isDeleted;
            automaticDiscounts.append(item.mobileId, new KeyValueHolder<>(hasAutomaticDiscount, automatedDiscount));
        }

        // The quantity map is reset on every pass and rebuilt only by the discounts that apply
        // during it.
        setAutoDiscountsQuantityMap(null);
        if (!isDisableAutomatedDiscounts()) {
            List<DBDiscount> discounts = DBDiscount.getAutomatedDiscounts();
            Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions();

            for (DBDiscount discount : discounts) {
                DBDiscount.AutomationSettingsBase automationSettingsBase = discount.getAutomationSettings();
                if (automationSettingsBase.type != DBDiscount.AutomationType.None) {
                    DBCustomer customer = this.getCustomer();
                    DiscountApplyDecision decision = DiscountApplyDecision.Pending;
                    // For a guest customer the default decision is Apply instead of Pending, so no
                    // prompt is raised.
                    if (customer != null && customer.isGuest) {
                        decision = DiscountApplyDecision.Apply;
                    }

                    // A decision already stored on the order overrides the default and can be
                    // null, which the bundle branch below handles.
                    if (discountApplyDecisions.containsKey(discount.id)) {
                        decision = discountApplyDecisions.get(discount.id);
                    }

                    boolean applied = automationSettingsBase.tryToApplyDiscount(this, decision);
                    // A product bundle discount with 100% rate keeps its decision
                    // stored on the order level
                    if (applied) {
                        // Only 100% product bundle discounts keep their decision in the stored
                        // map; other applied discounts are not stored there.
                        if (automationSettingsBase.type == DBDiscount.AutomationType.ProductBundle &&
                            discount.getAmountType() == DBDiscount.AmountType.Percentage &&
                            discount.amount == 100) {

                            if (decision == null) {
                                decision = DiscountApplyDecision.Pending;
                            }

                            discountApplyDecisions.put(discount.id, decision);
                        }
                    } else {
                        // Check if discount was applied to any item from the order and remove it
                        for (DBOrderItem item : getItems()) {
                            Map.Entry<Boolean, DBOrderDiscount> entry = automaticDiscounts.get(item.mobileId);
                            // if an item had active automatic discount that wasn't removed
                            if (entry != null && entry.getKey() && entry.getValue() != null) {
                                DBDiscount appliedDiscount = entry.getValue().getDiscount();
                                if (appliedDiscount != null && appliedDiscount.equals(discount)) {
                                    item.setAutomatedOrderDiscount(null);
                                }
                            }
                        }

                        // A discount that no longer applies loses its stored decision, so it will
                        // be asked about again if it becomes applicable later.
                        discountApplyDecisions.remove(discount.id);
                    }
                }
            }

            setDiscountApplyDecisions(discountApplyDecisions);
        }

        // Any item whose automatic discount was not reapplied during this call loses it and is
        // flagged as changed, which triggers the item-level recalculation in recalculateDiscount.
        for (DBOrderItem item : getItems()) {
            Map.Entry<Boolean, DBOrderDiscount> entry = automaticDiscounts.get(item.mobileId);
            if (entry != null && entry.getKey()) {
                // The item had automatic discount applied. We should remove it
                // if the discount wasn't applied during method invocation
                if (!item.isAutomatedDiscountApplied()) {
                    item.setAutomatedOrderDiscount(null);
                    item.onDiscountAmountChanged();
                }
            }
        }
    }

    /**
     * Apply automated cart restrictions
     */
    private void applyCartRestrictions() {
        // Previously applied restrictions are cleared first, so only restrictions that match the
        // current cart remain.
        clearAppliedRestrictions();

        for (DBCartRestriction cartRestriction : DBCartRestriction.getCartRestrictions()) {
            DBCartRestriction.RestrictionSettingsBase restriction = cartRestriction.getRestrictionSettings();
            if (restriction.type != DBDiscount.AutomationType.None) {
                restriction.applyCartRestrictions(this);
            }
        }
    }

    /**
     * Returns discounts whose decision should be made
     *
     * @return list of discounts
     */
    public List<DBDiscount> getDecisionPendingDiscounts() {
        List<DBDiscount> result = new ArrayList<>();

        for (Map.Entry<Integer, DiscountApplyDecision> entry : getDiscountApplyDecisions().entrySet()) {
            Integer discountId = entry.getKey();
            DiscountApplyDecision decision = entry.getValue();

            if (decision == DiscountApplyDecision.Pending) {
                // Decisions whose discount can no longer be found are skipped silently.
                DBDiscount discount = DBDiscount.findById(DBDiscount.class, discountId);
                if (discount != null) {
                    result.add(discount);
                }
            }
        }

        return result;
    }

    /**
     * Sets decision for discount
     *
     * @param discountId discount ID
     * @param decision   new decision
     */
    public void setDiscountApplyDecision(int discountId, DiscountApplyDecision decision) {
        Map<Integer, DiscountApplyDecision> decisions = getDiscountApplyDecisions();

        // Only discounts that already have a stored decision can be changed; unknown IDs are
        // ignored without recalculating the order.
        if (decisions.containsKey(discountId)) {
            decisions.put(discountId, decision);
            setDiscountApplyDecisions(decisions);
            // Marking all items changed makes the next recalculation redistribute the order
            // discounts.
            onAllItemsChanged();
            onOrderChanged();
        }
    }

    // region Methods for validation

    /**
     * Checks if the order is in valid state for payment processing
     *
     * @throws OrderInvalidException if the order is invalid
     */
    public void validate() throws OrderInvalidException {
        boolean isRestaurantMode = DBCompany.getCurrentBusinessType().isRestaurant();
        DBOrderType orderType = getOrderType();
        Shipping.Type shippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();

        // Additional payments cannot use a preparable (shipping or delivery) option.
        if (isAdditionalPayment && shippingOption.isPreparable()) {
            throwInvalidOrderException(OrderInvalidException.Type.InvalidOrderType, null);
            return;
        }

        int validationParam = getValidationParam();
        // Bit 1 enables cart restriction checks and bit 2 enables EBT checks. validateAll is true
        // only when every bit 0..30 is set, which Integer.MAX_VALUE equals.
        boolean validateCartRestrictions = (validationParam & 1) == 1;
        boolean validateAll = (validationParam & Integer.MAX_VALUE) == Integer.MAX_VALUE;
        boolean validateEbtRestrictions = (validationParam & 2) == 2;

        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            throwInvalidOrderException(OrderInvalidException.Type.CompanyInfoMissing, null);
            return;
        }

        List<DBOrderItem> items = getItems();
        // An order with no items but a nonzero tip counts as tips-only.
        boolean isTipsOnlyOrder = items.isEmpty() && getTipAmount() != 0;
        double totalToPay = this.getTotalToPay();

        Object primaryObject = null;

        // Whether this call returns after throwInvalidOrderException is not visible from this
        // file, so the checks are ordered by priority of the error reported.
        if (orderType == null && isRestaurantMode && (validateAll || validateCartRestrictions)) {
            throwInvalidOrderException(OrderInvalidException.Type.OrderTypeMissing, null);
        }

        if (items.isEmpty() && totalToPay == 0 && (validateAll || validateCartRestrictions)) {
            throwInvalidOrderException(OrderInvalidException.Type.CartIsEmpty, null);
        }

        if (validateAll && isTipsOnlyOrder) {
            DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
            if (!tipSettings.allowTipOnlyTransaction) {
                throwInvalidOrderException(OrderInvalidException.Type.TipsOnlyNotAllowed, null);
            }
        }

        if (isRestaurantMode && (validateAll || validateCartRestrictions)) {
            List<DBOrderItem> itemsWithAction = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.actionsRequired;
                }
            });
            // The list object is kept as the primary object and grows through itemsWithAction.add
            // below; it is cleared to null when no item needs action.
            primaryObject = itemsWithAction;

            for (DBOrderItem item : items) {
                // Items already flagged and system items are skipped, so their required-modifier
                // flags are not recomputed here.
                if (item.actionsRequired || item.getItemSource().isSystem()) {
                    continue;
                }

                DBProductService productService = item.getProductService();
                if (productService == null) {
                    continue;
                }

                Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItems = item.getMenuModifiersItems();
                List<DBMenuModifierSet.ModifierSetItem> requiredModifiers = productService.getRequiredModifiers(this);

                for (DBMenuModifierSet.ModifierSetItem requiredModifier : requiredModifiers) {
                    List<DBMenuModifier.ModifierItem> selectedModifiers = modifierItems.get(requiredModifier);
                    int selectedModifiersNum = selectedModifiers == null ? 0 : selectedModifiers.size();

                    // Each required modifier set overwrites the flag, so a later satisfied set can
                    // reset an earlier true; the item may also be added to the list once per
                    // unsatisfied set.
                    item.actionsRequired = requiredModifier.getMinRequiredModifiers() > selectedModifiersNum;
                    if (item.actionsRequired) {
                        itemsWithAction.add(item);
                    }
                }
            }

            if (!itemsWithAction.isEmpty()) {
                throwInvalidOrderException(OrderInvalidException.Type.ItemsNeedAction, primaryObject);
            } else {
                primaryObject = null;
            }
        }

        if (validateAll || validateCartRestrictions) {
            // Restrictions are applied again right before reading them, so the result matches the
            // current cart.
            applyCartRestrictions();

            Map<DBCartRestriction, List<DBOrderItem>> restrictionsMap = getAppliedRestrictions();
            if (!restrictionsMap.isEmpty()) {
                List<String> restrictions = new ArrayList<>();
                for (Map.Entry<DBCartRestriction, List<DBOrderItem>> entry : restrictionsMap.entrySet()) {
                    DBCartRestriction restriction = entry.getKey();
                    restrictions.add(restriction.getDescription(entry.getValue()));
                }
                String restrictionsString = ListHelper.join(restrictions, "\n\n");
                String formatString = LocalizationManager.getString(R.string.cart_restriction);
                String errorMessage = String.format(formatString, restrictionsString);
                // This check throws directly with a localized message listing every applied
                // restriction, separated by blank lines.
                throw new OrderInvalidException(OrderInvalidException.Type.RestrictionsApplied, errorMessage, primaryObject);
            }
        }

        if (company.isSalesPersonRequired && validateAll) {
            for (DBOrderItem item : items) {
                if (item.getSalesPerson() == null && !item.getItemSource().isSystem()) {
                    primaryObject = item;
                    throwInvalidOrderException(OrderInvalidException.Type.SalesPersonMissing, primaryObject);
                }
            }
        }

        if (company.isOrderProcessingEnabled() && !isRestaurantMode && !isFullRefund() && validateAll) {
            boolean isShippingRequired = shippingOption.isPreparable();
            // Shipping info counts only when a shipping method was confirmed and the info passes
            // validation for the chosen option.
            boolean hasShippingInfo = getCustomAttributes().confirmedShippingMethodId != null && shippingInfo.validate(shippingOption);

            if (isShippingRequired && !hasShippingInfo) {
                throwInvalidOrderException(OrderInvalidException.Type.ShippingInfoMissing, shippingOption);
            }

            boolean hasShippingMethod = false;

            boolean hasDeliveryShippingOption = false;
            boolean hasRegularShippingOption = false;

            for (DBOrderItem item : items) {
                if (item.getItemSource().isSystem()) {
                    if (!hasShippingMethod) {
                        // System items such as shipping charges can satisfy the shipping method
                        // requirement through their source.
                        hasShippingMethod = item.getItemSource().shouldSkipOrderTypeValidation();
                    }
                    continue;
                }

                Shipping.Type itemShippingOption = item.getShippingOption();

                hasDeliveryShippingOption = hasDeliveryShippingOption || itemShippingOption == Shipping.Type.Deliver;
                hasRegularShippingOption = hasRegularShippingOption || itemShippingOption == Shipping.Type.Ship;

                // Ship and Deliver cannot be mixed on the same order, whichever of the two comes
                // first.
                if (itemShippingOption == Shipping.Type.Ship && hasDeliveryShippingOption ||
                    itemShippingOption == Shipping.Type.Deliver && hasRegularShippingOption) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionsAreMixed, item);
                }

                if (item.hasConflictingShippingOption()) {
                    throwInvalidOrderException(OrderInvalidException.Type.ConflictedShippingMethods, item);
                }

                if (itemShippingOption == shippingOption) {
                    hasShippingMethod = true;
                }
            }

            if (!hasShippingMethod && !isTipsOnlyOrder) {
                throwInvalidOrderException(OrderInvalidException.Type.NoItemsForShippingMethod, shippingOption);
            }
        }

        // Despite its name, this flag is true for FullServiceRestaurant, and that business type
        // skips the customer checks below.
        boolean isFastRestaurantMode = company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        boolean hasCustomer = DBCustomer.isValidCustomer(getCustomer());

        if (orderType != null && !isFullRefund() && validateAll) {
            if (!hasCustomer && orderType.requireCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, primaryObject);
            }

            if (shippingOption.isPreparable() && (shippingInfo.date == null || (shippingOption.isShippable() && !shippingInfo.hasFullAddress()))) {
                throwInvalidOrderException(OrderInvalidException.Type.OrderTypeInfoMissing, primaryObject);
            }
        }

        if (!isFastRestaurantMode && validateAll) {
            if (company.isCustomerRequired && !hasCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, primaryObject);
            }

            if (customerId == null && customerMobileId == null) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerIdMissing, primaryObject);
            }
        }

        if (validateAll) {
            for (DBOrderItem item : items) {
                if ((item.isPrepaidPackage() || item.isMembership) && !hasCustomer) {
                    throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, primaryObject);
                }

                if (item.getShippingOption() == Shipping.Type.RequireAtCheckout) {
                    primaryObject = item;
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionMissing, primaryObject);
                }

                DBGiftCard giftCard = item.getGiftCard();
                if (giftCard != null) {
                    if (!company.isGiftCardProcessingEnabled()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardProviderMissing, primaryObject);
                    }
                    if (giftCard.amount == 0) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardBalanceInvalid, item);
                    }
                    if (!giftCard.isValidated()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardNotValidated, item);
                    }
                }

                DBProductService productService = item.getProductService();

                if (item.quantity > 0 && item.getShippingOption() == Shipping.Type.StorePickup && productService != null &&
                    !productService.allowNegativeInventory && item.getStock() <= 0) {
                    primaryObject = item;
                    throwInvalidOrderException(OrderInvalidException.Type.OutOfStockItems, item);
                }

                // The age check does not depend on the loop item, so it runs again for every item.
                int minRequiredAge = getMaxAgeRestriction();
                if (isAgeVerificationRequired(minRequiredAge)) {
                    throwInvalidOrderException(OrderInvalidException.Type.AgeVerificationRequired, minRequiredAge);
                }
            }
        }

        if ((validateAll || validateEbtRestrictions) && !validateEbtRestrictions()) {
            throwInvalidOrderException(OrderInvalidException.Type.EbtRestrictions, primaryObject);
        }

        if (validateAll) {
            DBCustomer customer = getCustomer();
            // A set removes duplicate discounts that appear on several items before the extra
            // settings are validated.
            Set<DBDiscount> discounts = new HashSet<>();
            for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
                DBDiscount discount = orderDiscount.getDiscount();
                if (discount != null) {
                    discounts.add(discount);
                }
            }
            String discountErrorMessage = validateDiscountsExtraSettings(customer, Lists.newArrayList(discounts));
            if (!TextUtils.isEmpty(discountErrorMessage)) {
                throwInvalidOrderException(OrderInvalidException.Type.DiscountValidation, discountErrorMessage);
            }
        }

        if (validateAll) {
            for (DBOrderItem item : items) {
                // A declined or incomplete waiver needs a customer before a waiver can be
                // collected, so the customer error is raised first.
                if (item.waiverRequired() && (item.getCustomAttributes().waiverDeclined || !item.waiverCompleted())) {
                    if (!DBCustomer.isValidCustomer(getCustomer())) {
                        throwInvalidOrderException(OrderInvalidException.Type.CustomerRequired, primaryObject);
                    }
                    throwInvalidOrderException(OrderInvalidException.Type.WaiverRequired, primaryObject);
                    break;
                }
            }
        }

        // Place other validation checks higher, this one should be the last

        if (validateAll) {
            for (DBOrderItem item : items) {
                if (item.refundDetailsRequired()) {
                    throwInvalidOrderException(OrderInvalidException.Type.ReturnDetailsRequired, item);
                }
            }
        }
    }

    // endregion
}
