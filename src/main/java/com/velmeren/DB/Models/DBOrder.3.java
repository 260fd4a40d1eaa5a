package com.velmeren.DB.Models;

import android.content.Intent;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DBOrder is the highest level model object which represents the sale transaction in the system
 * DBOrder includes all sale items (items, discounts, customer and etc.) and is responsible
 * for all sale calculations and logic.
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
@Table(name="DBOrder", id="_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable
{
    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public Integer companyId;
    @Column public double discount;
    @Column public boolean isTaxExempt = false;
    @Column public boolean shouldApplySalespersonToAllItems;
    @Column public Date createdOn;
    @Column public Integer orderTypeId;
    @Column public Integer shippingOptionId;
    @Column public Integer marketingLogId;

    private DBCustomer mCustomer;

    public List<DBDiscount> getAppliedDiscounts(boolean includePending) {
        List<DBDiscount> discounts = new ArrayList<>();

        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            // Items that do not allow discounts carry no order-level discounts, so they are
            // skipped.
            if (!orderItem.isDiscountAllowed()) {
                continue;
            }
            List<DBOrderDiscount> orderItemDiscounts = orderItem.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);
            orderDiscounts.addAll(orderItemDiscounts);
        }

        Map<Integer, List<DBOrderDiscount>> discountGroups = ListHelper.groupBy(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Integer>() {
            @Override
            public Integer getItem(DBOrderDiscount discount) {
                return discount.orderGroup;
            }
        });

        // Sorting by the order group number
        List<Integer> keys = new ArrayList<>(discountGroups.keySet());
        Collections.sort(keys);

        for (Integer orderGroup : keys) {
            // Only the first discount of each order group is taken: the group number identifies
            // one order-level discount spread over many items, so it appears once in the result,
            // ordered by group number.
            DBOrderDiscount orderDiscount = discountGroups.get(orderGroup).get(0);
            DBDiscount discount = orderDiscount.getDiscount();
            if (discount != null) {
                discounts.add(discount);
            }
        }

        // Pending discounts are appended after the applied ones, never merged or de-duplicated
        // against them.
        if (includePending) {
            discounts.addAll(getPendingDiscounts());
        }

        return discounts;
    }

    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions() {
        return getCustomAttributes().discountApplyDecisions;
    }

    // Returns a new map holding only the entries whose decision equals the filter; changing it
    // does not touch the stored decisions.
    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions(DiscountApplyDecision decisionFilter) {
        Map<Integer, DiscountApplyDecision> decisions = new HashMap<>();
        for (Map.Entry<Integer, DiscountApplyDecision> entry : getDiscountApplyDecisions().entrySet()) {
            if (entry.getValue() == decisionFilter) {
                decisions.put(entry.getKey(), entry.getValue());
            }
        }
        return decisions;
    }

    public void setDiscountApplyDecisions(Map<Integer, DiscountApplyDecision> discountApplyDecisions) {
        getCustomAttributes().discountApplyDecisions = discountApplyDecisions;
    }

    /**
     * Adds new order item to the order
     * @param orderItem new item to add
     * @throws Exception if new items can't be added
     */
    public void addItem(DBOrderItem orderItem) throws Exception {
        addItem(orderItem, true);
    }

    /**
     * Adds new order item to the order with notification control flag
     * @param orderItem new item to add
     * @param notify if true, then the order change notification is sent
     * @throws Exception if new items can't be added
     */
    public void addItem(DBOrderItem orderItem, boolean notify) throws Exception {
        // The creation time is stamped only when the first item goes into an order not yet given a
        // server id.
        if (getItems().isEmpty() && getId() == null) {
            createdOn = DateUtil.sqlNow();
        }

        addItem(orderItem, 0, notify);
    }

    /**
     * Adds item to order by the specified position
     * @param orderItem new item to add
     * @param position new item's position
     * @throws Exception if new items can't be added
     */
    private void addItem(DBOrderItem orderItem, int position) throws Exception {
        addItem(orderItem, position, true);
    }

    /**
     * Adds item to order by the specified position with notification control flag
     * @param orderItem new item to add
     * @param position new item's position
     * @param notify if true, then the order change notification is sent
     * @throws Exception if new items can't be added
     */
    public void addItem(DBOrderItem orderItem, int position, boolean notify) throws Exception {
        // Throws before anything is changed, so a locked order keeps its items unchanged.
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add item %s because no changes allowed in the order now", orderItem);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        // The item must point at this order before setup runs, because tax, salesperson and
        // shipping defaults are read from the order.
        orderItem.setOrder(this);
        getItems().add(position, orderItem);

        applyAdditionalItemSetup(orderItem);
        // Refreshes after setup so the item's state reflects the taxes, salesperson and shipping
        // just assigned.
        orderItem.onItemChanged(); // Refresh the added item's state

        LogManager.log("Item: %s added to order %s", orderItem, this);

        DBDiscount.createSaleDiscount(orderItem);

        // Any change to the item list clears the rewards request flag.
        setAstroRewardsRequested(false);

        if (notify) {
            onOrderChanged();
        }
    }

    /**
     * Adds list of the order items to the order after specified fromItem
     * @param fromItem item after which new items will be placed
     * @param newItems to add
     * @throws Exception if new items can't be added
     */
    public void addItems(DBOrderItem fromItem, List<DBOrderItem> newItems, boolean notify) throws Exception {
        // Starting at -1 when fromItem is null makes the first pre-increment insert at index 0, so
        // new items go to the top of the list in their given order; otherwise each item lands
        // right after the previous one, e.g. fromItem at index 2 puts new items at 3, 4, 5.
        int position = fromItem == null ? -1 : getItems().indexOf(fromItem);
        for (DBOrderItem item : newItems) {
            // Notification is held back per item and sent once after the loop, so listeners see a
            // single change for the whole batch.
            addItem(item, ++position, false); // the notification will be sent as needed
        }

        if (notify) {
            onOrderChanged();
        }
    }

    /**
     * Removes item from order and deletes from database
     * @param itemToRemove the item which should be removed
     */
    public void removeItem(DBOrderItem itemToRemove) {
        removeItem(itemToRemove, true);
    }

    /**
     * Removes item from order and deletes from database with notification control flag
     * @param itemToRemove the item which should be removed
     * @param notify if true, then the order change notification is sent
     */
    public void removeItem(DBOrderItem itemToRemove, boolean notify) {
        List<DBOrderItem> items = getItems();
        // A meal takes its side items with it; sides are found by the meal's group number.
        if (itemToRemove.isMeal) {
            // remove all side items
            List<DBOrderItem> sideItems = getMealSidesItems(itemToRemove.mealGroupNumber);
            for (DBOrderItem sideItem : sideItems) {
                sideItem.deleteWithRelations();
                items.remove(sideItem);
                LogManager.log("Meal side item: %s removed from order %s", sideItem, this);
            }
        }

        // bookings are detached before the item itself is deleted
        if (itemToRemove.isService) {
            removeBookingFromItem(itemToRemove);
        }
        itemToRemove.deleteWithRelations();

        // If no other item can take a discount, the applied discounts are kept as pending, so they
        // can be reapplied once a discountable item is added.
        boolean hasItemWithDiscount = false;
        for (DBOrderItem orderItem : items) {
            if (itemToRemove != orderItem && orderItem.isDiscountAllowed()) {
                hasItemWithDiscount = true;
                break;
            }
        }
        if (!hasItemWithDiscount) {
            setPendingDiscounts(getAppliedDiscounts());
        }

        // The item is removed from the list only after the discount check, which skips it by
        // identity.
        items.remove(itemToRemove);
        LogManager.log("Item: %s removed from order %s", itemToRemove, this);
        Integer productServiceId = itemToRemove.getProductService() == null ? null : itemToRemove.getProductService().id;
        DBWalkInCustomer.removeCheckInFromOrder(mobileId, itemToRemove.customerId, itemToRemove.customerMobileId, productServiceId);

        // Every remaining item is refreshed because item values may depend on the rest of the
        // order.
        onAllItemsChanged();

        // The order-level shipping option is cleared when the removed item used it; this compares
        // boxed Integers with ==, so it matches by reference, not value.
        if (itemToRemove.canBeProcessed() && shippingOptionId == itemToRemove.getShippingOption().id) {
            updateShippingOption(null);
        }

        if (notify) {
            onOrderChanged();
        }

        // Only an order already stored is re-saved; an unsaved order stays in memory.
        if (isSaved()) {
            saveWithRelations();
        }
    }

    /**
     * Removes all related bookings from the specified order item
     * @param orderItem order item which is being removed
     */
    private void removeBookingFromItem(DBOrderItem orderItem) {
        // Each booking is detached and saved without relations so it survives the item's deletion
        // and leaves the checkout list.
        List<DBBooking> bookings = orderItem.getBookings();
        for (DBBooking booking : bookings) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.saveWithoutRelations();
            getAppointmentsToCheckout().remove(booking);
        }
    }

    private void onAllItemsChanged() {
        for (DBOrderItem orderItem : getItems()) {
            orderItem.onItemChanged();
        }
    }

    /**
     * Voids order item, creates void report record and returns the list of voided items,
     * including meal side items
     * @param itemToVoid item which has been voided
     * @param reason    void reason
     * @param voidedBy  employee who has voided the item
     * @return list of all voided items (including meal side items if relevant)
     */
    public List<DBOrderItem> voidItem(DBOrderItem itemToVoid, DBVoidReason reason, DBEmployee voidedBy) {
        // The voided item comes first in the returned list, followed by its meal sides.
        List<DBOrderItem> voidedItems = new ArrayList<>();
        voidedItems.add(itemToVoid);
        if (itemToVoid.isMeal) {
            List<DBOrderItem> mealSideItems = getMealSidesItems(itemToVoid.mealGroupNumber);
            voidedItems.addAll(mealSideItems);
        }
        for (DBOrderItem item : voidedItems) {
            item.voidItem();
            DBVoidReport.createForOrderItem(item, reason, voidedBy);
        }

        // Voided items move from the live item list into the voided list rather than being
        // deleted.
        getVoidedItems().addAll(voidedItems);
        getItems().removeAll(voidedItems);

        onOrderChanged();
        saveWithRelations();

        return voidedItems;
    }

    /**
     * Voids the whole order and creates void report record
     * @param voidReason void reason
     * @param voidedBy employee who has voided the order
     * @return items that were not deleted and had already been sent to the kitchen
     */
    public List<DBOrderItem> voidOrder(DBVoidReason voidReason, DBEmployee voidedBy) {
        // Kitchen items are collected before voided items are merged back in, so the result holds
        // only live items already sent to the kitchen.
        List<DBOrderItem> kitchenItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return !item.isDeleted && item.isSentToKitchen();
            }
        });

        // Previously voided items are merged back so the whole order, including them, is marked
        // void and saved together.
        getItems().addAll(getVoidedItems());

        // The changes run through forceOrderChanges, so they apply even when the order would
        // otherwise refuse changes.
        forceOrderChanges(new Runnable() {
            public void run() {
                // An order type is required before saving; the default type is tried first, then
                // the first available one, and the type stays empty if neither exists.
                if (getOrderType() == null) {
                    DBOrderType orderType = DBOrderType.getDefaultOrderType();
                    if (orderType == null) {
                        orderType = DBOrderType.getFirstAvailable();
                    }
                    if (orderType != null) {
                        orderTypeId = orderType.id;
                    }
                }

                for (DBOrderItem orderItem : getItems()) {
                    orderItem.setOrder(DBOrder.this);
                    orderItem.voidItem();
                }
                markAsDeleted();

                clearOrderLevelDiscounts();
            }
        });

        // The void report is created after saving, so it refers to the stored order.
        finalizeAndSave();

        DBVoidReport.createForOrder(this, voidReason, voidedBy);

        return kitchenItems;
    }

    // Returns one more than the highest meal group number in use, items without one counting as 0;
    // an empty order gives 1, and groups 1 and 3 give 4.
    private int getNextMealGroupNumber() {
        int nextNumber = 0;
        if (getItems().size() > 0) {
            nextNumber = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.mealGroupNumber == null ? 0 : item.mealGroupNumber;
                }
            });
        }

        nextNumber++;

        return nextNumber;
    }

    /**
     * Adds product to the order. If the product has already been added and items can be grouped,
     * then its quantity is increased. Otherwise, new order item is created.
     * @param productService product to add
     * @param addToOrder if false, a new item is only set up and not added to the order
     */
    public DBOrderItem addProductService(DBProductService productService, boolean addToOrder)
            throws Exception
    {
        DBCompany company = DBCompany.currentCompany();
        return addProductService(productService, company != null && company.shouldGroupOrderItems(), addToOrder);
    }

    public DBOrderItem addProductService(DBProductService productService, boolean shouldGroupItems, boolean addToOrder)
            throws Exception
    {
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add product/service %s because no changes allowed in the order now", productService);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        DBOrderItem orderItem = null;

        // If the quantity of product can be increased, then just increase quantity of order item
        if (shouldGroupItems && productCanBeGrouped(productService)) {
            Integer menuId = productService.menuProduct != null ? productService.menuProduct.menuId : null;
            orderItem = getOrderItemWithProductServiceId(productService.id, menuId);
        }

        // A matching item is not reused when it has a predefined subtotal, belongs to a kit, is
        // part of a meal, was sent to the kitchen, or is a rewards item; a new line is created
        // instead.
        if (orderItem != null &&
                (orderItem.predefinedSubtotal != null ||
                 orderItem.kitProductItemId != null ||
                 orderItem.mealGroupNumber != null ||
                 orderItem.isSentToKitchen() ||
                 orderItem.isAstroReward()))
        {
            orderItem = null;
        }

        if (orderItem != null) {
            orderItem.quantity += 1.0d;
            orderItem.onItemChanged();
            LogManager.log("Item: %s quantity increased in order %s", orderItem, this);
            onOrderChanged();
        } else { // otherwise create new order item
            orderItem = new DBOrderItem(this);
            orderItem.setProductService(productService);
            orderItem.onItemChanged();

            // The meal group number is assigned before the item is added, so its side items can be
            // linked to it.
            if (orderItem.isMeal) {
                orderItem.mealGroupNumber = getNextMealGroupNumber();
            }

            applyPreDefinedPriceIfNeeded(orderItem, productService);
            applyItemSourceInfo(orderItem, productService);
            setPreSelectedModifiersIfNeeded(orderItem, productService);

            if (addToOrder) {
                addItem(orderItem);
            } else {
                // When the item is not added, it still gets tax, salesperson and shipping
                // defaults, but no discount setup and no change notification.
                applyAdditionalItemSetup(orderItem);
            }
        }

        return orderItem;
    }

    private void applyAdditionalItemSetup(DBOrderItem orderItem) {
        applyItemTaxSettings(orderItem);
        applyItemSalesPerson(orderItem);
        applyItemDefaultShippingOption(orderItem);
    }

    private void applyItemTaxSettings(DBOrderItem orderItem) {
        orderItem.resetTaxes();

        // Taxes are reset first so an item moved between orders does not keep stale tax settings.
        if (isTaxExempt()) {
            orderItem.setTaxExempt(isTaxExempt());
        }

        DBTaxCategory taxCategory = getTaxCategory();
        DBProductService productService = orderItem.getProductService();

        if (taxCategory != null && productService != null && productService.taxCategoryId != null) {
            orderItem.setAssignedTaxCategory(taxCategory);
        }
    }

    private void applyItemSalesPerson(DBOrderItem orderItem) {
        if (shouldApplySalespersonToAllItems() && orderItem.getSalesPerson() == null) {
            orderItem.setSalesPerson(getSalesperson());
        }
    }

    private void applyItemDefaultShippingOption(DBOrderItem orderItem) {
        // An item's own shipping choice always wins over the defaults.
        if (orderItem.shippingOptionId != null) return;

        if (!DBCompany.getCurrentBusinessType().isRestaurant() && orderItem.canBeProcessed()) {
            List<Shipping.Type> applicableShippingTypes = orderItem.getApplicableShippingTypes();
            // Several shipping types lead to the store's require-at-checkout setting if present,
            // otherwise to the order's option; a single type is used directly.
            if (applicableShippingTypes.isEmpty()) {
                return;
            } else if (applicableShippingTypes.size() == 1) {
                orderItem.setShippingOption(applicableShippingTypes.get(0));
            } else {
                // I. check store settings
                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.getDefaultShippingMethod() == Shipping.Type.RequireAtCheckout) {
                    orderItem.setShippingOption(Shipping.Type.RequireAtCheckout);
                    return;
                }

                // II. check order level settings
                orderItem.setShippingOption(getShippingOption());
            }
        }
    }

    private void applyItemSourceInfo(DBOrderItem orderItem, DBProductService productService) {
        if (productService.itemSource != null) {
            orderItem.itemSource = productService.itemSource;
            orderItem.adId = productService.adId;
            // Source info is cleared on the product after copying, so it is attached to one item
            // only.
            productService.clearItemSourceInfo();
        }
    }

    // Only plain, fixed-price, non-zero-price products without options or serial numbers can be
    // merged by raising quantity.
    private static boolean productCanBeGrouped(DBProductService productService) {
        return productService.isGroupingEnabled() &&
                productService.predefinedPrice == null &&
                productService.matrixCombination == null &&
                productService.kitProductItem == null &&
                !productService.isService &&
                !productService.isGiftCard &&
                !productService.isMeal &&
                !productService.enableSerialNumber &&
                !productService.isMeasurable() &&
                !productService.hasRequiredAttributes() &&
                !productService.hasRequiredModifiers(null) &&
                !productService.hasAttributes() &&
                Double.compare(productService.price.doubleValue(), 0.0) != 0 &&
                productService.waiverId == null;
    }

    private void setPreSelectedModifiersIfNeeded(DBOrderItem orderItem, DBProductService productService) {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiers = productService.getPreSelectedModifiers();
        if (modifiers.size() > 0) {
            orderItem.setMenuModifiersItems(modifiers);
        }
    }

    private void applyPreDefinedPriceIfNeeded(DBOrderItem orderItem, DBProductService productService) {
        // Quantity is derived from the predefined price, e.g. a predefined price of 5.00 at a unit
        // price of 2.00 gives quantity 2.5 after rounding; the predefined price is then cleared on
        // the product so it is used once.
        if (productService.predefinedPrice != null && productService.price.doubleValue() != 0.0) {
            orderItem.quantity = Money.roundDecimalQuantity(
                    productService.predefinedPrice.doubleValue() / productService.price.doubleValue()
            );
            orderItem.predefinedSubtotal = productService.predefinedPrice;
            orderItem.setTareWeight(null);
            productService.predefinedPrice = null;
        }
    }

    private DBOrderItem getOrderItemWithProductServiceId(Integer productServiceId, Integer productServiceMenuId) {
        for (DBOrderItem item : getItems()) {
            // Prepaid package, redemption and refund lines are never merged; a null menu id
            // matches an item on any menu.
            if (!item.isPrepaidPackage() &&
                !item.isPrepaidPackageRedemption() &&
                !item.isRefund() &&
                item.productId.equals(productServiceId) &&
                (productServiceMenuId == null || productServiceMenuId.equals(item.menuId)))
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Identifier can be integer or long (if was created locally)
     */
    public Number getOrderId() {
        // Items saved on the server have an integer id; orders created locally fall back to the
        // long mobile id.
        return this.id != null ? this.id : this.mobileId;
    }

    public String getDisplayOrderId() {
        return String.format("#%s", getOrderId());
    }

    public DBCompany getCompany() {
        return new Select().from(DBCompany.class)
                .where("id = ?", this.companyId)
                .executeSingle();
    }

    public void reloadCustomerData() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            if (guestCustomer != null) {
                setCustomer(guestCustomer);
            }
        } else if (!customer.isGuest) {
            customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customer.id, customer.mobileId);
            if (customer == null) return;

            setCustomer(customer, false);
        }
    }

    /**
     * Sets the order's customer and resets the customer-dependent order state.
     * @param customer customer / client
     */
    public void setCustomer(DBCustomer customer) {
        setCustomer(customer, true);
    }

    private void setCustomer(DBCustomer customer, boolean notify) {
        // The customer counts as changed when none was set or its mobile id differs; the customer
        // argument must not be null.
        boolean customerWasChanged = this.customerMobileId == null || !this.customerMobileId.equals(customer.mobileId);

        // Discount decisions are reset only for a notifying change, not on a silent reload.
        if (notify && customerWasChanged) {
            setDiscountApplyDecisions(new HashMap<Integer, DiscountApplyDecision>());
        }

        DBCustomer previousCustomer = mCustomer;

        mCustomer = customer;
        this.customerId = customer.id;
        this.customerMobileId = customer.mobileId;

        LogManager.log("%s is set for order: %s", customer.toString(), super.toString());

        if (customerWasChanged) {
            setCustomerInfo(null);

            marketingLogId = null;
            removeAppliedPromotions(null);
            removeAppliedLoyaltyDiscounts();

            setCreditCardToken(null);
            setUseRewards(false);
            setQrCodeScanned(false);
            setAvailableDepositAmount(null);
            setAvailableStoreCreditAmount(null);

            setIsMemberPriceEligible(customer.hasActiveMembership());

            setAstroRewardsRequested(false);
            // Removing rewards items or updating group discounts forces a notification even on a
            // silent change.
            notify |= removeAstroRewards();

            notify |= applyCustomerGroupDiscountIfNeeded(customer, previousCustomer);

            invalidateSignedWaivers();

            BroadcastManager.sendBroadcast(new Intent("ORDER_CUSTOMER_CHANGED"));
        }

        if (notify) {
            onOrderChanged();
        }
    }

    private void invalidateSignedWaivers() {
        for (DBOrderItem orderItem : getItems()) {
            orderItem.resetSignedWaivers();
        }
    }

    /**
     * Removes group discount from input previousCustomer if needed.
     * Apply group discount from new customer if needed
     *
     * @param newCustomer new customer
     * @param previousCustomer previous customer
     * @return true if discounts were updated, false otherwise
     */
    private boolean applyCustomerGroupDiscountIfNeeded(DBCustomer newCustomer, DBCustomer previousCustomer) {
        // The previous customer's group discount is matched by coupon code and dropped; the new
        // group's code is then added, or the reduced list is reapplied.
        List<DBDiscount> discounts = getAppliedDiscounts();

        boolean discountsChanged = false;

        DBGroup previousGroup = previousCustomer == null ? null : previousCustomer.getGroup();
        if (previousGroup != null && !TextUtils.isEmpty(previousGroup.discountCode)) {
            final DBGroup finalPreviousGroup = previousGroup;
            DBDiscount groupDiscount = ListHelper.firstOrDefault(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    return Objects.equals(discount.couponCode, finalPreviousGroup.discountCode);
                }
            });

            if (groupDiscount != null) {
                discounts.remove(groupDiscount);
                discountsChanged = true;
            }
        }

        DBGroup currentGroup = newCustomer.getGroup();
        if (currentGroup != null && !TextUtils.isEmpty(currentGroup.discountCode)) {
            discountsChanged |= addAndApplyDiscounts(Collections.singletonList(currentGroup.discountCode), discounts, false, false);
        } else if (discountsChanged) {
            applyDiscounts(discounts, false);
        }

        return discountsChanged;
    }

    public void removeAppliedPromotions(final String promotionCode) {
        List<String> scannedPromotions = getScannedPromotions();

        if (scannedPromotions.isEmpty()) return;

        List<DBDiscount> discounts = getAppliedDiscounts();
        List<DBDiscount> promotions = new ArrayList<>();

        for (final String promo : scannedPromotions) {
            promotions.addAll(ListHelper.filter(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    // With an empty promotion code every scanned promotion is removed; otherwise
                    // only matching ones are. All scanned codes are cleared in either case.
                    return discount != null && promo.equals(discount.couponCode) &&
                            (TextUtils.isEmpty(promotionCode) || promo.equals(promotionCode));
                }
            }));
        }

        discounts.removeAll(promotions);

        setScannedPromotions(null);
        applyDiscounts(discounts);
    }

    private boolean removeAstroRewards() {
        boolean itemsRemoved = false;
        // Iterates over a copy because removeItem changes the item list.
        for (DBOrderItem orderItem : new ArrayList<>(getItems())) {
            if (orderItem.isAstroReward()) {
                itemsRemoved = true;
                removeItem(orderItem);
            }
        }

        return itemsRemoved;
    }

    public void removeAppliedLoyaltyDiscounts() {
        List<DBDiscount> loyaltyDiscounts = getAppliedLoyaltyDiscounts();

        if (loyaltyDiscounts.isEmpty()) return;

        List<DBDiscount> discounts = getAppliedDiscounts();
        discounts.removeAll(loyaltyDiscounts);

        applyDiscounts(discounts);
    }

    public List<DBDiscount> getAppliedLoyaltyDiscounts() {
        if (!DBLoyaltyProgram.isPointBasedDiscount()) {
            return new ArrayList<>();
        }

        List<DBDiscount> discounts = getAppliedDiscounts();

        if (discounts.isEmpty()) {
            return new ArrayList<>();
        }

        return ListHelper.filter(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                // Only discounts with a non-negative point cost count as loyalty discounts.
                return discount.pointCost != null && discount.pointCost.intValue() >= 0;
            }
        });
    }

    public void setCustomer(final int customerGroupNumber, final DBCustomer customer) {
        // Group 0 also sets the order-level customer before items are reassigned.
        if (customerGroupNumber == 0) {
            setCustomer(customer);
        }
        if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant
                && !getItems().isEmpty())
        {
            List<DBOrderItem> customerItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    return orderItem.customerGroupNumber == customerGroupNumber;
                }
            });

            // Items of this group join the group of an item that already has this customer, if
            // any.
            final DBOrderItem targetItem = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    return Objects.equals(orderItem.customerMobileId, customer.mobileId);
                }
            });

            for (DBOrderItem customerItem : customerItems) {
                customerItem.setCustomer(customer);
                if (targetItem != null) {
                    customerItem.customerGroupNumber = targetItem.customerGroupNumber;
                }
            }
        }

        pruneCustomerGroups();
        onOrderChanged();
    }

    public void pruneCustomerGroups() {
        if (getItems().isEmpty()) return;

        // When every item shares one group number, all are reset to 0, so a single group is
        // treated as no split.
        boolean hasSameGroupNumber = true;
        for (DBOrderItem orderItem : getItems()) {
            if (!Objects.equals(orderItem.customerGroupNumber, getItems().get(0).customerGroupNumber)) {
                hasSameGroupNumber = false;
                break;
            }
        }

        if (hasSameGroupNumber) {
            for (DBOrderItem orderItem : getItems()) {
                orderItem.customerGroupNumber = 0;
            }
        }
    }

    public DBCustomer getCustomer() {
        // The customer is loaded once and cached; a missing customer is looked up again on each
        // call.
        if (mCustomer == null) {
            DBCustomer customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
            mCustomer = customer;
        }

        return mCustomer;
    }

}
