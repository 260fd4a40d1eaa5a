/*
 * Stores one discount definition as a persisted row and turns it into concrete discount entries on
 * order lines. Integer columns are read back through the nested enums, and getAutomationSettings
 * parses the JSON automationSettings column into a settings object. That object's
 * tryToApplyDiscount first runs the shared gate in the base class, then getAffectedItems, then a
 * mode-specific loop that builds DBOrderDiscount entries and attaches them with
 * setAutomatedOrderDiscount. getAffectedItems fills per-instance product and category maps that
 * filterItemsByRole reads later, so it has to run first on the same instance. The static queries
 * pick rows by role, validity window and register or online availability, then drop scheduled
 * discounts outside their weekly time ranges. Process-wide static caches of applied categories,
 * applied products and customer sales persist until the matching clear method replaces them.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBDiscount", id = "_id")
public class DBDiscount extends SyncableEntity implements Cloneable {

    /**
     * Returns the in-memory reason text, which is not a column; getFormattedName appends it to the
     * name of system discounts.
     */
    public String getApplyingReason() {
        return mApplyingReason;
    }

    public void setApplyingReason(String applyingReason) {
        mApplyingReason = applyingReason;
    }

    /**
     * Keeps only the employee's id, and a null employee clears it.
     */
    public void setManagerEmployeeId(DBEmployee managerEmployee) {
        mManagerEmployeeId = managerEmployee == null ? null : managerEmployee.id;
    }

    public Integer getManagerEmployeeId() {
        return mManagerEmployeeId;
    }

    /**
     * Decodes discountSourceId through DiscountSource.fromId, so a null or unknown code gives
     * BuiltIn.
     */
    public DiscountSource getDiscountSource() {
        return DiscountSource.fromId(discountSourceId);
    }

    /**
     * Codes stored in discountType. getType maps 0, null or an unknown code to Subtotal.
     * getAffectedItems takes every eligible line for Subtotal, lines with a matching applied
     * product for SKU, and lines whose category matches an applied category for Category.
     */
    public enum Type {
        Subtotal(1),
        SKU(2),
        Category(3);

        private int mValue;

        Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Codes stored in discountLimitationType and decoded through getLimitationType.
     */
    public enum LimitationType {
        Unlimited(0),
        NTimesOnly(1),
        NTimesPerCustomer(2),
        NTimesPerOrder(3);

        private int mValue;

        LimitationType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Compares through Integer.equals, so a boxed stored value matches the enum's int code;
         * null and unmatched codes both give Unlimited.
         */
        public static LimitationType fromValue(Integer value) {
            if (value == null) {
                return Unlimited;
            }
            for (LimitationType type : LimitationType.values()) {
                if (value.equals(type.getValue())) {
                    return type;
                }
            }
            return Unlimited;
        }
    }

    /**
     * Codes stored in amountType; they pick which calculate helper prices a line. For Custom, the
     * rate and real type come from the matched applied product or category record through
     * calculateCustomDiscountAmount.
     */
    public enum AmountType {
        Amount(1),
        Percentage(2),
        PriceOverride(3),
        CostPlus(4),
        AmountPerItem(5),
        Custom(99); // Type depends on a specific rate

        private int mValue;

        AmountType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static AmountType getDefault() {
            return AmountType.Amount;
        }

        /**
         * Falls back to Amount for null or unknown codes. This differs from the instance method
         * getAmountType, which returns null in those cases.
         */
        public static AmountType fromValue(Integer value) {
            if (value == null) {
                return getDefault();
            }
            for (AmountType type : AmountType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return getDefault();
        }

        /**
         * True for codes 3 and 4. Both compute the discount as the current price minus a target
         * price: a fixed price, or cost plus markup.
         */
        public static boolean isPriceOverrideType(Integer amountType) {
            return (amountType != null &&
                    (amountType == PriceOverride.getValue() ||
                            amountType == CostPlus.getValue()));
        }
    }

    /**
     * Codes stored in automationType. getDiscountsQuery keeps codes below 100 for automated
     * discounts and codes above 100 for cart restrictions. getAutomationSettings builds a
     * dedicated settings class only for QuantityBased, SmartBundle, XPerCategory and
     * ProductBundle; every other code gets the plain base instance, which applies nothing.
     */
    public enum AutomationType {
        None(0),
        QuantityBased(1),
        SmartBundle(2),
        XPerCategory(3),
        RewardPoints(4),
        ProductBundle(5),
        CartRestriction(100),
        QuantityRestriction(101);

        private int mValue;

        AutomationType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static AutomationType fromValue(Integer value) {
            if (value == null) {
                return None;
            }
            for (AutomationType type : AutomationType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return None;
        }
    }

    /**
     * AllItems prices the whole counted quantity. ItemsWithLowestPrice prices only
     * numberOfItemsToDiscount units (per application or per bundle), and the aggregated paths sort
     * lines by ascending price first so the cheapest units take the discount.
     */
    public enum Target {
        AllItems(0),
        ItemsWithLowestPrice(1);

        private final int mValue;

        Target(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static Target fromValue(Integer value) {
            if (value == null) {
                return AllItems;
            }
            for (Target type : Target.values()) {
                if (value.equals(type.getValue())) {
                    return type;
                }
            }
            return Target.AllItems;
        }
    }

    /**
     * Holds the settings shared by every automation kind and the common algorithm: the gate in
     * tryToApplyDiscount, candidate-line selection in getItems and getAffectedItems, and amount
     * calculation in getOrderDiscount and getDiscountAmount. Subclasses override
     * tryToApplyDiscount, call the base version first, and continue only when it returns true.
     */
    public static class AutomationSettingsBase {
        /**
         * Starts as None, so an instance built with the no-argument constructor returns false at
         * the first check of tryToApplyDiscount and never touches discount.
         */
        public AutomationType type = AutomationType.None;
        public AutomationConditionCheckMode conditionCheckMode = AutomationConditionCheckMode.PerLineItem;

        /**
         * The owning discount. Its amount, amount type, discount type and applied products and
         * categories drive every calculation; it stays null in no-argument instances.
         */
        public DBDiscount discount;

        /**
         * When true, getItems leaves out lines that carry a matching manually assigned discount.
         * restrictByBaseDiscount lets SmartBundle cap its usages by how often base discounts
         * appear.
         */
        public boolean invalidateByManualDiscount;
        public boolean restrictByBaseDiscount;

        /**
         * Coupon codes parsed from comma-separated JSON strings and compared with
         * DBDiscount.couponCode by exact string equality.
         */
        public ArrayList<String> baseDiscounts = new ArrayList<>();
        public ArrayList<String> invalidateByList = new ArrayList<>();
        public ArrayList<String> invalidateByAllExcept = new ArrayList<>();

        /**
         * Filled by getAffectedItems, keyed by product id and by category id, and read by
         * SmartBundle's filterItemsByRole to find each line's source or target role; entries are
         * added but not removed here.
         */
        protected Map<Integer, DBDiscountAppliedToProductService> appliedProductsMap = new HashMap<>();
        protected Map<Integer, DBDiscountAppliedToCategories> appliedCategoriesMap = new HashMap<>();

        protected AutomationSettingsBase() { }

        /**
         * Missing keys take the opt defaults: type 0 becomes None, conditionCheckMode falls back
         * to PerLineItem and the booleans to false. The invalidation lists are parsed only when
         * invalidateByManualDiscount is set. Only the JSONObject constructor can throw, before any
         * list is filled, so a parse failure leaves the lists empty and resets type to None, which
         * disables the discount.
         */
        public AutomationSettingsBase(DBDiscount discount, String settings) {
            this();

            this.discount = discount;
            try {
                JSONObject settingsObj = new JSONObject(settings);
                type = AutomationType.fromValue(settingsObj.optInt("type"));
                conditionCheckMode = AutomationConditionCheckMode.fromValue(
                        settingsObj.optInt("conditionCheckMode", AutomationConditionCheckMode.PerLineItem.getValue()));
                invalidateByManualDiscount = settingsObj.optBoolean("invalidateByManualDiscount", false);
                baseDiscounts.addAll(parseDiscountsList(settingsObj, "discounts"));
                restrictByBaseDiscount = settingsObj.optBoolean("restrictByBaseDiscount");
                if (invalidateByManualDiscount) {
                    invalidateByList.addAll(parseDiscountsList(settingsObj, "invalidateByList"));
                    invalidateByAllExcept.addAll(parseDiscountsList(settingsObj, "invalidateByAllExcept"));
                }
            } catch (JSONException ex) {
                type = AutomationType.None;
            }
        }

        /**
         * Splits on commas without trimming, so "A,B" gives ["A","B"] while "A, B" keeps " B" with
         * its leading space. An absent or empty key splits into a single empty string, which is
         * turned into an empty list so no blank code can match.
         */
        private List<String> parseDiscountsList(JSONObject jsonObject, String key) {
            String[] discountsToInvalidate = jsonObject.optString(key, "").split(",");
            return Arrays.asList(discountsToInvalidate.length == 1 && TextUtils.isEmpty(discountsToInvalidate[0])
                    ? new String[0]
                    : discountsToInvalidate);
        }

        /**
         * Builds the lines this discount may still touch. With invalidation on, a line is dropped
         * if any active non-automatic discount on it blocks: every such discount blocks when both
         * lists are empty; otherwise one blocks when its code is in invalidateByList, or when
         * invalidateByAllExcept is non-empty and lacks its code. For example, with
         * invalidateByAllExcept ["VIP"], a manual "VIP" keeps the line and a manual "X" drops it.
         * Surviving lines also need no live automated discount, automation not disabled, and
         * isDiscountApplicable to pass.
         */
        protected List<DBOrderItem> getItems(DBOrder order) {
            List<DBOrderItem> result = new ArrayList<>();

            for (DBOrderItem orderItem : order.getItems()) {
                if (invalidateByManualDiscount) {
                    boolean canApplyAutoDiscount = true;

                    for (DBOrderDiscount orderDiscount : orderItem.getActiveOrderDiscounts(null)) {
                        // Discounts this class creates are marked AssignedAutomatically in
                        // getOrderDiscount, so one automated discount does not invalidate lines
                        // for another through this check.
                        if (orderDiscount.assignmentType == DBOrderDiscount.AssignmentType.AssignedAutomatically.getId()) {
                            continue;
                        }
                        if (invalidateByList.isEmpty() && invalidateByAllExcept.isEmpty()) {
                            canApplyAutoDiscount = false;
                            break;
                        } else {
                            DBDiscount discount = orderDiscount.getDiscount();
                            // A manual discount whose definition cannot be loaded does not block
                            // the line when the lists are in use.
                            if (discount != null &&
                                    ((invalidateByList.contains(discount.couponCode) ||
                                            (!invalidateByAllExcept.isEmpty() && !invalidateByAllExcept.contains(discount.couponCode))))) {
                                canApplyAutoDiscount = false;
                                break;
                            }
                        }
                    }

                    if (!canApplyAutoDiscount) {
                        continue;
                    }
                }

                DBOrderDiscount automatedDiscount = orderItem.getAutomatedOrderDiscount();
                // A line whose automated discount exists, is not deleted and is applied is not
                // offered again, so a line that another automated discount already claimed is
                // skipped.
                if (automatedDiscount == null || automatedDiscount.isDeleted || !orderItem.isAutomatedDiscountApplied()) {
                    if (!orderItem.isDisableAutomatedDiscounts() && orderItem.isDiscountApplicable(discount)) {
                        result.add(orderItem);
                    }
                }
            }

            return result;
        }

        /**
         * Counts how many base-discount coupon codes are in effect: order-level matches from
         * getBaseDiscountsAppliedCountForOrder plus item-level matches on each given line, each
         * occurrence counted separately. For example, with base codes ["B"], one order-level B and
         * B on two lines gives 3. It returns 0 when no base codes are configured, and SmartBundle
         * uses the result as its bundle limit.
         */
        protected int getBaseDiscountsAppliedCount(DBOrder order, List<DBOrderItem> orderItems) {
            int baseDiscountsCount = 0;

            if (!baseDiscounts.isEmpty()) {
                baseDiscountsCount = getBaseDiscountsAppliedCountForOrder(order);

                for (final DBOrderItem orderItem : orderItems) {
                    // Lines whose item-level discounts are marked cleared contribute nothing,
                    // whatever they still hold.
                    if (orderItem.isItemLevelDiscountsCleared()) {
                        continue;
                    }

                    // Pending item-level discounts take priority; only when none are pending are
                    // the active AssignedToItem discounts counted, so the same discount is not
                    // counted twice from both lists.
                    List<DBOrderDiscount> discountsToScan = orderItem.getItemLevelDiscountsToApply();
                    if (discountsToScan.isEmpty()) {
                        discountsToScan = orderItem.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
                    }

                    baseDiscountsCount += ListHelper.filter(
                            discountsToScan,
                            new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderDiscount item) {
                                    DBDiscount discount = item.getDiscount();

                                    if (discount == null) {
                                        return false;
                                    }

                                    return baseDiscounts.contains(discount.couponCode);
                                }
                            }
                    ).size();
                }
            }

            return baseDiscountsCount;
        }

        /**
         * Returns 0 when the order's discounts are marked cleared. Otherwise it counts matching
         * codes among the pending order discounts, falling back to getAppliedDiscounts(false) when
         * nothing is pending.
         */
        private int getBaseDiscountsAppliedCountForOrder(DBOrder order) {
            if (order.isDiscountsCleared()) {
                return 0;
            } else {
                List<DBDiscount> discountsToScan = order.getDiscountsToApply();
                if (discountsToScan.isEmpty()) {
                    discountsToScan = order.getAppliedDiscounts(false);
                }

                return ListHelper.filter(discountsToScan, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount item) {
                        return baseDiscounts.contains(item.couponCode);
                    }
                }).size();
            }
        }

        /**
         * Only a gate: it creates no discounts. It returns false for type None, when getItems
         * finds no candidate line, or when base codes are configured but none appears among any
         * line's active or pending item-level discounts, nor in the order's pending discounts. The
         * decision argument is not read here; among the subclasses only ProductBundle uses it.
         */
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision discountApplyDecision) {
            if (type == AutomationType.None) {
                return false;
            }

            List<DBOrderItem> orderItems = getItems(order);
            if (orderItems.size() == 0) {
                return false;
            }

            if (baseDiscounts.size() > 0) {
                boolean hasAppliedBaseDiscount = false;

                for (DBOrderItem orderItem : order.getItems()) {
                    List<DBOrderDiscount> orderDiscounts = orderItem.getActiveOrderDiscounts(null);
                    orderDiscounts.addAll(orderItem.getItemLevelDiscountsToApply());

                    if (ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderDiscount item) {
                            if (item.getDiscount() == null) {
                                return false;
                            }
                            return baseDiscounts.contains(item.getDiscount().couponCode);
                        }
                    }) != null) {
                        hasAppliedBaseDiscount = true;
                        break;
                    }
                }

                // At order level only the pending list from getDiscountsToApply is checked at this
                // point; getBaseDiscountsAppliedCountForOrder also falls back to the applied list.
                if (!hasAppliedBaseDiscount) {
                    List<DBDiscount> orderDiscounts = order.getDiscountsToApply();
                    if (!orderDiscounts.isEmpty()) {
                        hasAppliedBaseDiscount = ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscount item) {
                                return baseDiscounts.contains(item.couponCode);
                            }
                        }) != null;
                    }
                }

                if (!hasAppliedBaseDiscount) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Narrows getItems to lines with a positive quantity and, for SKU and Category, a matching
         * applied record. The match is stored in appliedProductsMap or appliedCategoriesMap as a
         * side effect. Each line is inserted at index 0, so the result lists lines in reverse of
         * getItems order, and the sequential allocation loops in the subclasses therefore reach
         * later lines first.
         */
        protected List<DBOrderItem> getAffectedItems(DBOrder order) {
            List<DBOrderItem> affectedItems = new ArrayList<>();

            List<DBOrderItem> itemsToCheck = getItems(order);

            switch (discount.getType()) {
                case Subtotal:
                    for (DBOrderItem orderItem : itemsToCheck) {
                        if (orderItem.quantity > 0) {
                            affectedItems.add(0, orderItem);
                        }
                    }
                    break;
                case SKU:
                    for (DBOrderItem orderItem : itemsToCheck) {
                        if (orderItem.quantity <= 0) {
                            continue;
                        }
                        DBProductService productService = orderItem.getProductService();
                        if (productService == null) {
                            continue;
                        }
                        DBDiscountAppliedToProductService appliedProduct = discount.getApplicableDiscountProduct(productService);
                        if (appliedProduct == null) {
                            continue;
                        }
                        affectedItems.add(0, orderItem);
                        appliedProductsMap.put(productService.id, appliedProduct);
                    }
                    break;
                case Category:
                    for (DBOrderItem orderItem : itemsToCheck) {
                        if (orderItem.quantity <= 0) {
                            continue;
                        }
                        DBProductService productService = orderItem.getProductService();
                        if (productService == null) {
                            continue;
                        }
                        DBCategory category = productService.getCategory();
                        if (category == null) {
                            continue;
                        }
                        // getApplicableDiscountCategory also accepts child categories through
                        // breadcrumbs. The map is keyed by the line's own category id, so
                        // filterItemsByRole can find the matched record from the product's
                        // categoryId.
                        DBDiscountAppliedToCategories appliedCategory =
                                discount.getApplicableDiscountCategory(category);
                        if (appliedCategory == null) {
                            continue;
                        }
                        affectedItems.add(0, orderItem);
                        appliedCategoriesMap.put(category.id, appliedCategory);
                    }
                    break;
            }

            return affectedItems;
        }

        /**
         * Prices quantity units at itemPrice through getDiscountAmount, using a zero cost when the
         * line has none. For the Amount type with limitByAmountToPrice set, the fixed amount
         * becomes per unit and is capped by the line value. For example, with amount 5, price 3
         * and quantity 2, getDiscountAmount gives min(5, 6) = 5, and then min(3×2, 5×2) = 6. Other
         * amount types keep the value from getDiscountAmount.
         */
        protected DBOrderDiscount getOrderDiscount(
                DBOrder order,
                DBOrderItem orderItem,
                double quantity,
                double itemPrice,
                boolean limitByAmountToPrice) {

            double itemCost = orderItem.cost == null ? 0.0 : orderItem.cost;
            DiscountAmountDetails discountAmountDetails =
                    getDiscountAmount(orderItem, quantity, itemCost, itemPrice);

            if (discount.getAmountType() == AmountType.Amount && limitByAmountToPrice) {
                discountAmountDetails.amount = Math.min(
                        Money.multiply(itemPrice, quantity),
                        Money.multiply(discountAmountDetails.amount, quantity));
            }

            DBOrderDiscount orderDiscount = getOrderDiscount(order, orderItem, discountAmountDetails);
            // The final amount, including any Amount cap applied above, is written onto the order
            // discount after setAmountDetails.
            orderDiscount.amount = discountAmountDetails.amount;
            return orderDiscount;
        }

        /**
         * Wraps amount details in a new order discount marked AssignedAutomatically with
         * applyOrder 0. The subclasses call this directly with empty details (amount 0) to mark
         * lines that are consumed by a bundle without being discounted.
         */
        protected DBOrderDiscount getOrderDiscount(DBOrder order, DBOrderItem orderItem, DiscountAmountDetails discountAmountDetails) {
            DBOrderDiscount discount = new DBOrderDiscount(this.discount, orderItem, order);
            discount.applyOrder = 0;
            discount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedAutomatically);
            discount.setAmountDetails(discountAmountDetails);
            return discount;
        }

        /**
         * Works on the line value quantity × price. A null amount type yields details with amount
         * 0. For example, Percentage 10 with quantity 3 at price 4 gives 12 and then 1.20.
         * AmountPerItem multiplies the rate by quantity before capping at the line value. Custom
         * replaces the whole details object with the per-product or per-category rate, and cost is
         * used only by CostPlus.
         */
        protected DiscountAmountDetails getDiscountAmount(DBOrderItem orderItem, double quantity, double cost, double price) {
            DiscountAmountDetails discountAmountDetails = new DiscountAmountDetails(this.discount);

            if (discount.getAmountType() == null) {
                return discountAmountDetails;
            }

            double amount = quantity * price;

            switch (discount.getAmountType()) {
                case Amount:
                    discountAmountDetails.amount = DBDiscount.calculateDiscountAmount(this.discount.amount, amount);
                    break;
                case Percentage:
                    discountAmountDetails.amount = DBDiscount.calculatePercentDiscountAmount(this.discount.amount, amount);
                    break;
                case PriceOverride:
                    discountAmountDetails.amount = DBDiscount.calculatePriceOverrideDiscountAmount(this.discount.amount, quantity, amount);
                    break;
                case CostPlus:
                    discountAmountDetails.amount = DBDiscount.calculateCostPlusDiscountAmount(this.discount.amount, cost, quantity, amount);
                    break;
                case AmountPerItem:
                    discountAmountDetails.amount = DBDiscount.calculateDiscountAmount(this.discount.amount * quantity, amount);
                    break;
                case Custom:
                    discountAmountDetails = DBDiscount.calculateCustomDiscountAmount(this.discount, orderItem, quantity, amount);
                    break;
            }

            return discountAmountDetails;
        }
    }

    /**
     * Applies when a line, a product or the whole selection reaches a quantity threshold;
     * maxQuantity caps the counted units and target chooses how many of them are priced.
     */
    public static class QuantityBasedAutomationSettings extends AutomationSettingsBase {
        public Integer minQuantity;
        public Integer maxQuantity;
        public Integer numberOfItemsToDiscount;
        public Target target;

        /**
         * Missing keys read as 0, and a zero minQuantity or maxQuantity becomes null, meaning no
         * bound; a JSON null such as the sale discount's maxQuantity also reads as 0 here. A
         * non-positive numberOfItemsToDiscount becomes 1. The catch branch sets 1, 1, 1 and
         * AllItems, but the base constructor has already set type None in that case, so the
         * discount still does nothing.
         */
        public QuantityBasedAutomationSettings(DBDiscount discount, String settings) {
            super(discount, settings);

            try {
                JSONObject settingsObj = new JSONObject(settings);
                minQuantity = settingsObj.optInt("minQuantity");
                maxQuantity = settingsObj.optInt("maxQuantity");
                target = Target.fromValue(settingsObj.optInt("target"));
                numberOfItemsToDiscount = settingsObj.optInt("numberOfItemsToDiscount", 1);
            } catch (JSONException ex) {
                minQuantity = 1;
                maxQuantity = 1;
                numberOfItemsToDiscount = 1;
                target = Target.AllItems;
            }

            if (minQuantity == 0) {
                minQuantity = null;
            }

            if (maxQuantity == 0) {
                maxQuantity = null;
            }

            if (numberOfItemsToDiscount <= 0) {
                numberOfItemsToDiscount = 1;
            }
        }

        /**
         * Runs the base gate, then allocates by conditionCheckMode. Each mode leaves
         * discountApplied true only if it attached at least one order discount, and the number of
         * applications is recorded on the order through setAutoDiscountQuantity when positive.
         */
        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision discountApplyDecision) {
            boolean discountApplied = super.tryToApplyDiscount(order, discountApplyDecision);
            if (discountApplied) {
                List<DBOrderItem> affectedItems = getAffectedItems(order);

                int totalAppliedDiscounts = 0;

                switch (conditionCheckMode) {
                    // Treats each line on its own. Lines under minQuantity are skipped, the
                    // counted quantity is capped at maxQuantity, and each qualifying line is one
                    // application with quantity 1. For example, with min 2, max 5 and a line of 7
                    // under AllItems, the line is priced for 5 units; under ItemsWithLowestPrice
                    // it is priced for numberOfItemsToDiscount units instead.
                    case PerLineItem:
                        discountApplied = false;

                        totalAppliedDiscounts = 0;
                        for (DBOrderItem affectedItem : affectedItems) {
                            double itemQuantity = affectedItem.quantity;

                            if (minQuantity != null && (itemQuantity < minQuantity)) {
                                continue;
                            }

                            if (maxQuantity != null && (itemQuantity > maxQuantity)) {
                                itemQuantity = maxQuantity;
                            }

                            DBOrderDiscount orderDiscount = this.getOrderDiscount(
                                    order, affectedItem,
                                    target == Target.ItemsWithLowestPrice ? numberOfItemsToDiscount : itemQuantity,
                                    affectedItem.getFullPrice(), true
                            );

                            ++totalAppliedDiscounts;
                            orderDiscount.quantity = 1;
                            affectedItem.setAutomatedOrderDiscount(orderDiscount);

                            discountApplied = true;
                        }
                        break;
                    // Groups lines by productId, in the order the products first appear in
                    // affectedItems, and tests the summed quantity against minQuantity. Each
                    // qualifying product counts as one application.
                    case PerProduct:
                        discountApplied = false;
                        Set<Integer> processedProductIds = new HashSet<>();
                        totalAppliedDiscounts = 0;

                        for (final DBOrderItem affectedItem : affectedItems) {
                            if (processedProductIds.contains(affectedItem.productId)) {
                                continue;
                            }
                            processedProductIds.add(affectedItem.productId);

                            List<DBOrderItem> productAffectedItems = ListHelper.filter(
                                    affectedItems,
                                    new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                        @Override
                                        public Boolean getItem(DBOrderItem item) {
                                            return affectedItem.productId.equals(item.productId);
                                        }
                                    }
                            );

                            double totalQuantity = ListHelper.sumDouble(productAffectedItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem item) {
                                    return item.quantity;
                                }
                            });

                            if (minQuantity == null || (totalQuantity >= minQuantity)) {
                                if (maxQuantity != null && (totalQuantity > maxQuantity)) {
                                    totalQuantity = maxQuantity;
                                }

                                ++totalAppliedDiscounts;

                                double totalTargetQuantity = target == Target.ItemsWithLowestPrice ? numberOfItemsToDiscount : totalQuantity;
                                double appliedQuantity = 0;
                                double discountableQuantity = 0;

                                // appliedQuantity tracks counted units against the capped total,
                                // and discountableQuantity tracks priced units against the target.
                                // Lines beyond the count stop the loop, while lines inside the
                                // count but beyond the target get a zero-amount discount. For
                                // example, lines of 3 and 4 with max 5 and target 2: the first is
                                // priced for 2, and the second counts 2, gets a target of 0 and
                                // receives a zero-amount discount.
                                for (DBOrderItem orderItem : productAffectedItems) {
                                    double itemQuantity = orderItem.quantity;
                                    if ((appliedQuantity + itemQuantity) > totalQuantity) {
                                        itemQuantity = totalQuantity - appliedQuantity;
                                    }

                                    if (itemQuantity == 0) {
                                        break;
                                    }

                                    double itemTargetQuantity = orderItem.quantity;
                                    if ((discountableQuantity + itemTargetQuantity) > totalTargetQuantity) {
                                        itemTargetQuantity = totalTargetQuantity - discountableQuantity;
                                    }

                                    DBOrderDiscount orderDiscount;
                                    if (itemTargetQuantity == 0) {
                                        orderDiscount = getOrderDiscount(order, orderItem, new DiscountAmountDetails(discount));
                                    } else {
                                        // Prices the share with this line of the product
                                        // group, then assigns it to orderItem.
                                        orderDiscount = getOrderDiscount(order, orderItem, itemTargetQuantity, orderItem.getFullPrice(), true);
                                        orderDiscount.quantity = 1;
                                        discountableQuantity += itemTargetQuantity;
                                    }
                                    orderItem.setAutomatedOrderDiscount(orderDiscount);
                                    appliedQuantity += itemQuantity;

                                    discountApplied = true;
                                }
                            }
                        }
                        break;
                    // Sums all affected quantities and, once minQuantity is met, allocates across
                    // the whole selection as a single application. The price target is
                    // numberOfItemsToDiscount for ItemsWithLowestPrice, otherwise maxQuantity,
                    // which may be null and then puts no cap on priced units.
                    case Aggregated:
                        double totalQuantity = ListHelper.sumDouble(
                                affectedItems,
                                new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                    @Override
                                    public Double getItem(DBOrderItem item) {
                                        return item.quantity;
                                    }
                                }
                        );

                        if (minQuantity == null || (totalQuantity >= minQuantity)) {
                            double totalAppliedQuantity = 0.0;
                            Integer targetTotalQuantity = target == Target.ItemsWithLowestPrice ? numberOfItemsToDiscount : maxQuantity;

                            if (target == Target.ItemsWithLowestPrice) {
                                // Sorts by the price field ascending so the cheapest lines are
                                // priced first, although the amounts themselves are computed from
                                // getFullPrice.
                                ListHelper.orderBy(affectedItems, new ListHelper.ItemCompareDelegate<DBOrderItem>() {
                                    @Override
                                    public Integer compare(DBOrderItem a, DBOrderItem b) {
                                        return (int) Math.signum(a.price - b.price);
                                    }
                                });
                            }

                            double appliedQuantity = 0.0;
                            discountApplied = false;

                            for (DBOrderItem orderItem : affectedItems) {
                                double itemQuantity = orderItem.quantity;
                                if (maxQuantity != null && ((appliedQuantity + itemQuantity) > maxQuantity)) {
                                    itemQuantity = maxQuantity - appliedQuantity;
                                }

                                if (itemQuantity == 0) {
                                    break;
                                }

                                double itemTargetQuantity = orderItem.quantity;
                                if (targetTotalQuantity != null && ((totalAppliedQuantity + itemTargetQuantity) > targetTotalQuantity)) {
                                    itemTargetQuantity = targetTotalQuantity - totalAppliedQuantity;
                                }

                                // For example, after sorting lines of 2 at price 4 and 1 at price
                                // 10 with target 2: the first line is priced for 2 units and the
                                // second gets a zero-amount discount because the target is used
                                // up.
                                DBOrderDiscount orderDiscount;
                                if (itemTargetQuantity == 0) {
                                    orderDiscount = getOrderDiscount(order, orderItem, new DiscountAmountDetails(discount));
                                } else {
                                    orderDiscount = getOrderDiscount(order, orderItem, itemTargetQuantity, orderItem.getFullPrice(), true);
                                    orderDiscount.quantity = 1;
                                    totalAppliedQuantity += itemTargetQuantity;
                                }

                                orderItem.setAutomatedOrderDiscount(orderDiscount);
                                appliedQuantity += itemQuantity;

                                discountApplied = true;
                            }

                            totalAppliedDiscounts = 1;
                        } else {
                            discountApplied = false;
                        }
                        break;
                    default:
                        discountApplied = false;
                }

                if (totalAppliedDiscounts > 0) {
                    order.setAutoDiscountQuantity(discount, totalAppliedDiscounts);
                }
            }

            return discountApplied;
        }
    }

    /**
     * Bundle rules: quantity is the bundle size, numberOfItemsToDiscount the units discounted per
     * bundle under ItemsWithLowestPrice, and usageQuantity the maximum number of bundles.
     * splitBySourceAndTarget divides lines into items that qualify the bundle and items that
     * receive the discount.
     */
    public static class SmartBundleAutomationSettings extends AutomationSettingsBase {

        public Integer quantity;
        public Integer numberOfItemsToDiscount;

        public Integer usageQuantity;

        public Target target;
        public boolean splitBySourceAndTarget;

        /**
         * A missing or zero quantity becomes 1. A missing or non-positive usageQuantity becomes
         * null, meaning unlimited bundles, and a non-positive numberOfItemsToDiscount becomes 1.
         * The catch branch does not set splitBySourceAndTarget, so it stays false.
         */
        public SmartBundleAutomationSettings(DBDiscount discount, String settings) {
            super(discount, settings);

            try {
                JSONObject settingsObj = new JSONObject(settings);
                quantity = settingsObj.optInt("quantity");
                numberOfItemsToDiscount = settingsObj.optInt("numberOfItemsToDiscount", 1);
                usageQuantity = settingsObj.optInt("usageQuantity");
                target = Target.fromValue(settingsObj.optInt("target"));
                splitBySourceAndTarget = settingsObj.optBoolean("splitBySourceAndTarget");
            } catch (JSONException ex) {
                quantity = 1;
                numberOfItemsToDiscount = 1;
                usageQuantity = null;
                target = Target.AllItems;
            }

            if (quantity == 0) {
                quantity = 1;
            }

            if (usageQuantity != null && usageQuantity <= 0) {
                usageQuantity = null;
            }

            if (numberOfItemsToDiscount <= 0) {
                numberOfItemsToDiscount = 1;
            }
        }

        /**
         * Depends on the maps getAffectedItems filled on this same instance. A line is kept only
         * when its recorded applied record has exactly the requested role, so records with the
         * SourceAndTarget role fall into neither list. Subtotal discounts keep every line for any
         * role, and lines without a product are skipped.
         */
        protected List<DBOrderItem> filterItemsByRole(List<DBOrderItem> affectedItems, ItemRole role) {
            List<DBOrderItem> result = new ArrayList<>();
            for (DBOrderItem orderItem : affectedItems) {
                DBProductService productService = orderItem.getProductService();
                if (productService == null) {
                    continue;
                }

                switch (discount.getType()) {
                    case Category:
                    {
                        DBDiscountAppliedToCategories appliedCategory = appliedCategoriesMap.get(productService.categoryId);
                        if (appliedCategory != null && appliedCategory.getItemRole() == role) {
                            result.add(orderItem);
                        }
                        break;
                    }
                    case SKU:
                    {
                        DBDiscountAppliedToProductService productAppliedToProductService = appliedProductsMap.get(productService.id);
                        if (productAppliedToProductService != null && productAppliedToProductService.getItemRole() == role) {
                            result.add(orderItem);
                        }
                        break;
                    }
                    case Subtotal:
                    {
                        result.add(orderItem);
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Runs the base gate and getAffectedItems, then allocates whole bundles in the configured
         * mode.
         */
        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision discountApplyDecision) {
            boolean discountApplied = super.tryToApplyDiscount(order, discountApplyDecision);
            if (discountApplied) {
                List<DBOrderItem> affectedItems = getAffectedItems(order);

                // The bundle limit is usageQuantity, or the base-discount count when
                // restrictByBaseDiscount is set and base codes exist; a count of 0 then leaves no
                // room for any bundle.
                Integer targetTotalQuantity = usageQuantity;

                if (restrictByBaseDiscount && !baseDiscounts.isEmpty()) {
                    targetTotalQuantity = getBaseDiscountsAppliedCount(order, affectedItems);
                }

                // Converts the bundle limit into a unit limit: bundle size 3 with 2 bundles allows
                // 6 units; null means no limit.
                Double availableTotalQuantity = targetTotalQuantity == null ? null : (double) (quantity * targetTotalQuantity);

                int totalAppliedDiscounts = 0;
                discountApplied = false;

                double appliedQuantity;
                switch (conditionCheckMode) {
                    // Handles each line on its own. A line below the bundle size is skipped;
                    // otherwise its quantity is rounded down to whole bundles and capped by the
                    // units still available. For example, bundle size 3 and a line of 8 gives 6
                    // units and 2 bundles, priced for 2 × numberOfItemsToDiscount units under
                    // ItemsWithLowestPrice or all 6 otherwise. A zero remainder ends the loop for
                    // all later lines.
                    case PerLineItem:
                        appliedQuantity = 0.0;
                        discountApplied = false;

                        totalAppliedDiscounts = 0;
                        for (DBOrderItem orderItem : affectedItems) {
                            double orderItemQuantity = orderItem.quantity;
                            if (orderItemQuantity >= quantity) {
                                orderItemQuantity -= (orderItem.quantity % quantity);

                                if (availableTotalQuantity != null && ((appliedQuantity + orderItemQuantity) > availableTotalQuantity)) {
                                    orderItemQuantity = availableTotalQuantity - appliedQuantity;
                                }

                                if (orderItemQuantity == 0) {
                                    break;
                                }

                                int usageCount = (int) Math.round(orderItemQuantity / quantity);
                                DBOrderDiscount orderDiscount = getOrderDiscount(
                                        order, orderItem,
                                        target == Target.ItemsWithLowestPrice ? numberOfItemsToDiscount * usageCount : orderItemQuantity,
                                        orderItem.getFullPrice(), true
                                );
                                // Records the bundle count on the entry, and the total passed to
                                // setAutoDiscountQuantity is the sum of these counts.
                                orderDiscount.quantity = usageCount;
                                totalAppliedDiscounts += orderDiscount.quantity;

                                orderItem.setAutomatedOrderDiscount(orderDiscount);
                                appliedQuantity += orderItemQuantity;
                                discountApplied = true;
                            }
                        }
                        break;
                    // Groups lines by productId, rounds each product's total down to whole bundles
                    // and caps it by the units still available; a product whose remaining
                    // allowance is zero ends the whole loop.
                    case PerProduct:
                        discountApplied = false;
                        Set<Integer> processedProductIds = new HashSet<>();

                        totalAppliedDiscounts = 0;
                        appliedQuantity = 0.0;
                        for (final DBOrderItem orderItem : affectedItems) {
                            if (processedProductIds.contains(orderItem.productId)) {
                                continue;
                            }
                            processedProductIds.add(orderItem.productId);

                            List<DBOrderItem> productItems = ListHelper.filter(
                                    affectedItems,
                                    new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                        @Override
                                        public Boolean getItem(DBOrderItem item) {
                                            return orderItem.productId.equals(item.productId);
                                        }
                                    }
                            );

                            double productTotalQuantity = ListHelper.sumDouble(productItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem item) {
                                    return item.quantity;
                                }
                            });

                            if (productTotalQuantity >= quantity) {
                                productTotalQuantity -= (productTotalQuantity % quantity);

                                if (availableTotalQuantity != null && ((appliedQuantity + productTotalQuantity) > availableTotalQuantity)) {
                                    productTotalQuantity = availableTotalQuantity - appliedQuantity;
                                }

                                if (productTotalQuantity == 0) {
                                    break;
                                }

                                int usageCount = (int) Math.round(productTotalQuantity / quantity);
                                totalAppliedDiscounts += usageCount;

                                double discountableQuantity = target == Target.ItemsWithLowestPrice ? numberOfItemsToDiscount * usageCount : productTotalQuantity;
                                double productAppliedQuantity = 0;
                                // Lines are counted up to the product's bundled units, and each
                                // line's priced units are measured against the same running count,
                                // never below zero. For example, with bundle size 3, target 1 and
                                // lines of 4 and 2: 6 units make 2 bundles and 2 priced units; the
                                // first line is priced for 2 (entry quantity 1) and the second
                                // gets a zero-amount discount.
                                for (DBOrderItem productItem : productItems) {
                                    double productItemQuantity = productItem.quantity;
                                    if ((productAppliedQuantity + productItemQuantity) > productTotalQuantity) {
                                        productItemQuantity = productTotalQuantity - productAppliedQuantity;
                                    }

                                    if (productItemQuantity == 0) {
                                        break;
                                    }

                                    double itemTargetQuantity = productItem.quantity;
                                    if ((productAppliedQuantity + itemTargetQuantity) > discountableQuantity) {
                                        itemTargetQuantity = Math.max(0, discountableQuantity - productAppliedQuantity);
                                    }

                                    DBOrderDiscount orderDiscount;
                                    if (itemTargetQuantity == 0) {
                                        orderDiscount = getOrderDiscount(order, productItem, new DiscountAmountDetails(discount));
                                    } else {
                                        // The amount is computed from productItem at its price, and
                                        // assigned to productItem below.
                                        orderDiscount = getOrderDiscount(order, productItem, itemTargetQuantity, productItem.getFullPrice(), true);
                                        orderDiscount.quantity = (int) Math.ceil(itemTargetQuantity / quantity);
                                    }
                                    productItem.setAutomatedOrderDiscount(orderDiscount);
                                    productAppliedQuantity += productItemQuantity;
                                    discountApplied = true;
                                }

                                appliedQuantity += productTotalQuantity;
                            }
                        }
                        break;
                    // Without the source/target split, bundles are counted over all affected lines
                    // together and rounded down to whole bundles within the unit limit.
                    case Aggregated:
                        if (!splitBySourceAndTarget) {
                            double totalQuantity = ListHelper.sumDouble(
                                    affectedItems,
                                    new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                        @Override
                                        public Double getItem(DBOrderItem item) {
                                            return item.quantity;
                                        }
                                    }
                            );

                            if (totalQuantity >= quantity) {
                                double discountableQuantity = (totalQuantity - (totalQuantity % quantity));

                                if (availableTotalQuantity != null && (discountableQuantity > availableTotalQuantity)) {
                                    discountableQuantity = availableTotalQuantity;
                                }

                                // Number of bundles
                                int usageCount = (int) Math.round(discountableQuantity / quantity);
                                totalAppliedDiscounts += usageCount;

                                List<DBOrderItem> orderedItems;
                                List<DBOrderItem> remainingItems;
                                double targetQuantity;
                                double sortedAppliedQuantity = 0.0;

                                // For ItemsWithLowestPrice the priced target is
                                // numberOfItemsToDiscount per bundle. The cheapest lines are moved
                                // off the front of affectedItems into orderedItems until the
                                // integer counter covers the target, and these removals change
                                // affectedItems itself. sortedAppliedQuantity adds each moved
                                // line's full quantity, not just the part that counts.
                                if (target == Target.ItemsWithLowestPrice) {
                                    targetQuantity = numberOfItemsToDiscount * (discountableQuantity / quantity);
                                    ListHelper.orderBy(affectedItems, new ListHelper.ItemCompareDelegate<DBOrderItem>() {
                                        @Override
                                        public Integer compare(DBOrderItem a, DBOrderItem b) {
                                            return (int) Math.signum(a.price - b.price);
                                        }
                                    });

                                    // Take the cheapest items off the list until the target quantity is covered
                                    orderedItems = new ArrayList<>();
                                    for (int i = 0; i < targetQuantity && affectedItems.size() > 0; ) {
                                        DBOrderItem orderItem = affectedItems.get(0);
                                        affectedItems.remove(0);

                                        double itemQuantity = orderItem.quantity;
                                        if ((i + itemQuantity) > targetQuantity) {
                                            itemQuantity = targetQuantity - i;
                                        }

                                        orderedItems.add(orderItem);
                                        sortedAppliedQuantity += orderItem.quantity;
                                        // The counter is truncated to an int, so a fractional
                                        // share adds only its whole part. For example, with bundle
                                        // size 3, target 1, a line of 1 at price 2 and a line of 5
                                        // at price 5: 6 units make 2 bundles with target 2, both
                                        // lines are moved, and each is priced for 1 unit.
                                        i = (int) (i + itemQuantity);
                                    }
                                    remainingItems = affectedItems;
                                } else {
                                    orderedItems = affectedItems;
                                    remainingItems = new ArrayList<>();
                                    targetQuantity = discountableQuantity;
                                }

                                appliedQuantity = 0;

                                // Prices each selected line up to targetQuantity. The entry
                                // quantity is the ceiling of priced units over
                                // numberOfItemsToDiscount (lowest-price target) or over the bundle
                                // size (all items).
                                for (DBOrderItem orderItem : orderedItems) {
                                    double orderItemQuantity = orderItem.quantity;
                                    if ((appliedQuantity + orderItemQuantity) > targetQuantity) {
                                        orderItemQuantity = targetQuantity - appliedQuantity;
                                    }

                                    if (orderItemQuantity == 0) {
                                        break;
                                    }

                                    DBOrderDiscount orderDiscount = getOrderDiscount(order, orderItem, orderItemQuantity, orderItem.getFullPrice(), true);
                                    int orderDiscountQuantity = target == Target.ItemsWithLowestPrice ? numberOfItemsToDiscount : quantity;
                                    orderDiscount.quantity = (int) Math.ceil(orderItemQuantity / orderDiscountQuantity);

                                    orderItem.setAutomatedOrderDiscount(orderDiscount);
                                    appliedQuantity += orderItemQuantity;
                                    discountApplied = true;
                                }

                                // When the moved lines hold fewer units than the bundled total,
                                // the remaining lines get zero-amount discounts until the total is
                                // covered, so the units that qualified the bundle are marked as
                                // used by it.
                                if (sortedAppliedQuantity < discountableQuantity) {
                                    for (DBOrderItem orderItem : remainingItems) {
                                        double orderItemQuantity = orderItem.quantity;
                                        if ((sortedAppliedQuantity + orderItemQuantity) > discountableQuantity) {
                                            orderItemQuantity = discountableQuantity - sortedAppliedQuantity;
                                        }

                                        if (orderItemQuantity == 0) {
                                            break;
                                        }

                                        orderItem.setAutomatedOrderDiscount(getOrderDiscount(order, orderItem, new DiscountAmountDetails(discount)));
                                        sortedAppliedQuantity += orderItemQuantity;
                                    }
                                }
                            } else {
                                discountApplied = false;
                            }
                        } else {
                            // With the split, each bundle needs quantity minus
                            // numberOfItemsToDiscount source units and numberOfItemsToDiscount
                            // target units, and both role lists must be non-empty.
                            List<DBOrderItem> sourceItems = filterItemsByRole(affectedItems, ItemRole.Source);
                            List<DBOrderItem> targetItems = filterItemsByRole(affectedItems, ItemRole.Target);
                            if (sourceItems.isEmpty() || targetItems.isEmpty()) {
                                discountApplied = false;
                                break;
                            }

                            double minSourceQuantity = quantity - numberOfItemsToDiscount;
                            double minTargetQuantity = numberOfItemsToDiscount;

                            double sourceTotalQuantity = ListHelper.sumDouble(sourceItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem item) {
                                    return item.quantity;
                                }
                            });
                            double targetItemsTotalQuantity = ListHelper.sumDouble(targetItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem item) {
                                    return item.quantity;
                                }
                            });

                            if (sourceTotalQuantity < minSourceQuantity || targetItemsTotalQuantity < minTargetQuantity) {
                                discountApplied = false;
                                break;
                            }

                            // Each side is rounded down to its own whole bundles and capped by the
                            // bundle limit; the smaller bundle count wins and both sides are reset
                            // to exactly that many bundles. For example, with bundle size 3 and
                            // target 1, totals of 5 source and 3 target units give 2 and 3
                            // bundles, so 2 bundles use 4 source and 2 target units.
                            double sourceDiscountableQuantity = sourceTotalQuantity - (sourceTotalQuantity % minSourceQuantity);
                            double targetDiscountableQuantity = targetItemsTotalQuantity - (targetItemsTotalQuantity % minTargetQuantity);

                            Double sourceAvailableQuantity = targetTotalQuantity == null ? null : minSourceQuantity * targetTotalQuantity;
                            Double targetAvailableQuantity = targetTotalQuantity == null ? null : minTargetQuantity * targetTotalQuantity;

                            if (sourceAvailableQuantity != null && sourceDiscountableQuantity > sourceAvailableQuantity) {
                                sourceDiscountableQuantity = sourceAvailableQuantity;
                            }

                            if (targetAvailableQuantity != null && targetDiscountableQuantity > targetAvailableQuantity) {
                                targetDiscountableQuantity = targetAvailableQuantity;
                            }

                            // Number of bundles
                            int sourceUsageCount = (int) Math.round(sourceDiscountableQuantity / minSourceQuantity);
                            int targetUsageCount = (int) Math.round(targetDiscountableQuantity / minTargetQuantity);
                            int usageCount = Math.min(sourceUsageCount, targetUsageCount);

                            sourceDiscountableQuantity = usageCount * minSourceQuantity;
                            targetDiscountableQuantity = usageCount * minTargetQuantity;

                            discountApplied = false;
                            totalAppliedDiscounts += usageCount;

                            // The cheapest target lines are discounted first, with entry quantity
                            // equal to the ceiling of priced units over target units per bundle.
                            ListHelper.orderBy(targetItems, new ListHelper.ItemCompareDelegate<DBOrderItem>() {
                                @Override
                                public Integer compare(DBOrderItem a, DBOrderItem b) {
                                    return (int) Math.signum(a.price - b.price);
                                }
                            });

                            appliedQuantity = 0;
                            for (DBOrderItem orderItem : targetItems) {
                                double orderItemQuantity = orderItem.quantity;
                                if ((appliedQuantity + orderItemQuantity) > targetDiscountableQuantity) {
                                    orderItemQuantity = targetDiscountableQuantity - appliedQuantity;
                                }

                                if (orderItemQuantity == 0) {
                                    break;
                                }

                                DBOrderDiscount orderDiscount = getOrderDiscount(order, orderItem, orderItemQuantity, orderItem.getFullPrice(), true);
                                orderDiscount.quantity = (int) Math.ceil(orderItemQuantity / minTargetQuantity);
                                orderItem.setAutomatedOrderDiscount(orderDiscount);
                                appliedQuantity += orderItemQuantity;
                                discountApplied = true;
                            }

                            appliedQuantity = 0;
                            // Source lines covering the bundled source units get zero-amount
                            // discounts, which marks them as used without reducing their price.
                            for (DBOrderItem sourceItem : sourceItems) {
                                double sourceItemQuantity = sourceItem.quantity;

                                if ((appliedQuantity + sourceItemQuantity) > sourceDiscountableQuantity) {
                                    sourceItemQuantity = sourceDiscountableQuantity - appliedQuantity;
                                }

                                if (sourceItemQuantity == 0) {
                                    break;
                                }

                                sourceItem.setAutomatedOrderDiscount(getOrderDiscount(order, sourceItem, new DiscountAmountDetails(discount)));

                                appliedQuantity += sourceItemQuantity;
                            }
                        }
                        break;
                    default:
                        discountApplied = false;
                }

                if (totalAppliedDiscounts > 0) {
                    order.setAutoDiscountQuantity(discount, totalAppliedDiscounts);
                }
            }

            return discountApplied;
        }
    }

    /**
     * Requires a set number of units from every applied category; appliesTo chooses between one
     * group amount spread over the lines and per-line pricing.
     */
    public static class XPerCategoryAutomationSettings extends AutomationSettingsBase {

        public AppliesTo appliesTo;
        public Integer usageQuantity;

        /**
         * A missing or unknown appliesTo gives IndividualItems, and a missing or non-positive
         * usageQuantity becomes null, meaning no cap.
         */
        public XPerCategoryAutomationSettings(DBDiscount discount, String settings) {
            super(discount, settings);

            try {
                JSONObject settingsObj = new JSONObject(settings);

                appliesTo = AppliesTo.fromValue(settingsObj.optInt("appliesTo"));
                usageQuantity = settingsObj.optInt("usageQuantity");
            } catch (JSONException ex) {
                appliesTo = AppliesTo.IndividualItems;
                usageQuantity = null;
            }

            if (usageQuantity != null && usageQuantity <= 0) {
                usageQuantity = null;
            }
        }

        /**
         * Counts how many complete sets the affected lines form across all applied categories,
         * then discounts the units in those sets. A measurable product counts as 1 per line
         * whatever its quantity. If any applied category lacks enough units, it returns false
         * before touching any line.
         */
        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision discountApplyDecision) {
            boolean discountApplied = super.tryToApplyDiscount(order, discountApplyDecision);

            if (discountApplied) {
                List<DBOrderItem> affectedItems = getAffectedItems(order);

                final List<Integer> categoryIds = new ArrayList<>();
                List<DBDiscountAppliedToCategories> appliedCategories = discount.getAppliedCategories();

                int availableAppliesCount = Integer.MAX_VALUE;

                final SparseArray<Double> categoryQuantities = new SparseArray<>(); // needed quantities for a given categories
                // A record with no quantity needs 1 unit. For example, with A needing 2 and B
                // needing 1, an order holding 5 of A and 2 of B gives floor(5/2) = 2 and
                // floor(2/1) = 2 sets, so 2. The sums use the static isCategoryApplicable per
                // record, so a line matching two records counts toward both, while the allocation
                // loops below give it only to the first matching record.
                for (final DBDiscountAppliedToCategories discountCategory : appliedCategories) {
                    double quantities = discountCategory.quantity == null ? 1 : discountCategory.quantity;
                    categoryQuantities.put(discountCategory.categoryId, quantities);

                    double totalQuantity = ListHelper.sumDouble(
                            affectedItems,
                            new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem item) {
                                    DBProductService productService = item.getProductService();
                                    return productService != null && DBDiscount.isCategoryApplicable(productService.getCategory(), discountCategory)
                                            ? (productService.isMeasurable() ? 1.0 : item.quantity)
                                            : 0.0;
                                }
                            }
                    );

                    if (totalQuantity >= quantities) {
                        int categoryAppliesCount = (int) Math.floor(totalQuantity / quantities);
                        if (categoryAppliesCount < availableAppliesCount) {
                            availableAppliesCount = categoryAppliesCount;
                        }

                        categoryIds.add(discountCategory.categoryId);
                    }
                }

                // With no applied categories this check passes and the set count stays at
                // Integer.MAX_VALUE unless usageQuantity lowers it.
                if (categoryIds.size() != appliedCategories.size()) {
                    return false;
                }

                // Limit the applies count to the quantity specified in discount settings
                if (usageQuantity != null && usageQuantity < availableAppliesCount) {
                    availableAppliesCount = usageQuantity;
                }

                // Running units allocated per category, each capped at the category's required
                // quantity times the set count so only units inside complete sets are discounted.
                final SparseArray<Double> appliedQuantities = new SparseArray<>();

                // For a fixed Amount spread over an item group, the first pass adds up the value
                // of the units inside the sets. The group amount is the discount amount times the
                // set count, capped by that value. The second pass gives each line a share in
                // proportion to its value. For example, amount 5 with 2 sets gives 10; lines worth
                // 30 and 10 out of 40 receive 7.50 and 2.50.
                if (discount.getAmountType() == AmountType.Amount && appliesTo != AppliesTo.IndividualItems) {
                    double totalAmount = 0;

                    for (DBOrderItem orderItem : affectedItems) {
                        DBProductService productService = orderItem.getProductService();
                        if (productService == null) {
                            continue;
                        }

                        DBDiscountAppliedToCategories discountCategory = discount.getApplicableDiscountCategory(productService.getCategory());
                        if (discountCategory == null) {
                            continue;
                        }

                        if (appliedQuantities.indexOfKey(discountCategory.categoryId) < 0) {
                            appliedQuantities.put(discountCategory.categoryId, 0.0);
                        }

                        double quantity = productService.isMeasurable() ? 1 : orderItem.quantity;
                        double price = orderItem.getFullPrice();
                        double appliedQuantity = appliedQuantities.get(discountCategory.categoryId);

                        Double categoryQuantity = categoryQuantities.get(discountCategory.categoryId);
                        if (categoryQuantity == null) {
                            continue;
                        }

                        double quantityLimit = categoryQuantity * availableAppliesCount;

                        if (appliedQuantity >= quantityLimit) {
                            continue;
                        }

                        if ((appliedQuantity + quantity) > quantityLimit) {
                            quantity = quantityLimit - appliedQuantity;
                        }

                        totalAmount = Money.add(totalAmount, Money.multiply(price, quantity));
                        appliedQuantities.put(discountCategory.categoryId, appliedQuantity + quantity);
                    }

                    // Cleared so the second pass reallocates from zero under the same caps and
                    // reaches the same units as the first pass.
                    appliedQuantities.clear();
                    double amount = Math.min(discount.amount * availableAppliesCount, totalAmount);
                    double appliedAmount = 0;

                    DBOrderDiscount lastOrderDiscount = null;
                    DBOrderItem lastOrderDiscountOrderItem = null;
                    discountApplied = false;

                    for (DBOrderItem orderItem : affectedItems) {
                        DBProductService productService = orderItem.getProductService();
                        if (productService == null) {
                            continue;
                        }

                        DBDiscountAppliedToCategories discountCategory = discount.getApplicableDiscountCategory(productService.getCategory());
                        if (discountCategory == null) {
                            continue;
                        }

                        if (appliedQuantities.indexOfKey(discountCategory.categoryId) < 0) {
                            appliedQuantities.put(discountCategory.categoryId, 0.0);
                        }

                        double quantity = productService.isMeasurable() ? 1 : orderItem.quantity;
                        double appliedQuantity = appliedQuantities.get(discountCategory.categoryId);

                        Double categoryQuantity = categoryQuantities.get(discountCategory.categoryId);
                        if (categoryQuantity == null) {
                            continue;
                        }

                        double quantityLimit = categoryQuantity * availableAppliesCount;

                        if (appliedQuantity >= quantityLimit) {
                            continue;
                        }

                        if ((appliedQuantity + quantity) > quantityLimit) {
                            quantity = quantityLimit - appliedQuantity;
                        }

                        // Built without the per-unit cap because the amount is replaced at once by
                        // the proportional share; a zero total value gives a share of 0.
                        DBOrderDiscount orderDiscount = getOrderDiscount(order, orderItem, quantity, orderItem.getFullPrice(), false);
                        orderDiscount.quantity = (int) Math.ceil(quantity / categoryQuantity);
                        orderDiscount.amount = totalAmount == 0 ? 0 : Money.multiply(
                                Money.multiply(orderItem.getFullPrice(), quantity),
                                amount / totalAmount);

                        appliedAmount = Money.add(appliedAmount, orderDiscount.amount);

                        orderItem.setAutomatedOrderDiscount(orderDiscount);
                        appliedQuantities.put(discountCategory.categoryId, appliedQuantity + quantity);

                        discountApplied = true;

                        lastOrderDiscount = orderDiscount;
                        lastOrderDiscountOrderItem = orderItem;
                    }

                    // Roundings
                    if (amount != appliedAmount && lastOrderDiscountOrderItem != null) {
                        double roundingAmount = Money.subtract(amount, appliedAmount);
                        if (roundingAmount != 0) {
                            lastOrderDiscount.amount = Money.add(lastOrderDiscount.amount, roundingAmount);
                            lastOrderDiscountOrderItem.setAutomatedOrderDiscount(lastOrderDiscount);
                        }
                    }
                } else {
                    // Any other amount type, or IndividualItems, prices each allocated line on its
                    // own units with the per-unit Amount cap from getOrderDiscount.
                    discountApplied = false;

                    for (DBOrderItem orderItem : affectedItems) {
                        DBProductService productService = orderItem.getProductService();
                        if (productService == null) {
                            continue;
                        }

                        DBDiscountAppliedToCategories discountCategory = discount.getApplicableDiscountCategory(productService.getCategory());
                        if (discountCategory == null) {
                            continue;
                        }

                        if (appliedQuantities.indexOfKey(discountCategory.categoryId) < 0) {
                            appliedQuantities.put(discountCategory.categoryId, 0.0);
                        }

                        double quantity = productService.isMeasurable() ? 1 : orderItem.quantity;
                        double appliedQuantity = appliedQuantities.get(discountCategory.categoryId);

                        Double categoryQuantity = categoryQuantities.get(discountCategory.categoryId);
                        if (categoryQuantity == null) {
                            continue;
                        }

                        double quantityLimit = categoryQuantity * availableAppliesCount;

                        if (appliedQuantity >= quantityLimit) {
                            continue;
                        }

                        if ((appliedQuantity + quantity) > quantityLimit) {
                            quantity = quantityLimit - appliedQuantity;
                        }

                        DBOrderDiscount orderDiscount = getOrderDiscount(order, orderItem, quantity, orderItem.getFullPrice(), true);
                        orderDiscount.quantity = (int) Math.ceil(quantity / categoryQuantity);

                        orderItem.setAutomatedOrderDiscount(orderDiscount);
                        appliedQuantities.put(discountCategory.categoryId, appliedQuantity + quantity);
                        discountApplied = true;
                    }
                }

                // The set count, not the number of lines, is what is recorded on the order as the
                // number of applications.
                if (availableAppliesCount > 0) {
                    order.setAutoDiscountQuantity(discount, availableAppliesCount);
                }
            }

            return discountApplied;
        }
    }

    /**
     * Bundles that may span purchases: past sales of this coupon for the order's customer count
     * toward completing the next bundle. numberOfItemsToDiscount gives the units per bundle that
     * receive the bundle amount.
     */
    public static class ProductBundleAutomationSettings extends AutomationSettingsBase {

        public Integer quantity;
        public Integer usageQuantity;
        public Integer numberOfItemsToDiscount;
        public ProcessingType processingType;
        public boolean enableProgressTracking;

        /**
         * numberOfItemsToDiscount defaults to the raw parsed quantity. If both are missing,
         * quantity becomes 1 and the zero unit count is then set to that 1. A missing or
         * non-positive usageQuantity becomes null, and a missing or unknown processingType gives
         * AllAffectedProducts.
         */
        public ProductBundleAutomationSettings(DBDiscount discount, String settings) {
            super(discount, settings);

            try {
                JSONObject settingsObj = new JSONObject(settings);
                quantity = settingsObj.optInt("quantity");
                usageQuantity = settingsObj.optInt("usageQuantity");
                numberOfItemsToDiscount = settingsObj.optInt("numberOfItemsToDiscount", this.quantity);
                processingType = ProcessingType.fromValue(settingsObj.optInt("processingType"));
                enableProgressTracking = settingsObj.optBoolean("enableProgressTracking");
            } catch (JSONException ex) {
                quantity = 1;
                usageQuantity = null;
                numberOfItemsToDiscount = 1;
                processingType = ProcessingType.AllAffectedProducts;
                enableProgressTracking = false;
            }

            if (quantity == 0) {
                quantity = 1;
            }

            if (usageQuantity != null && usageQuantity <= 0) {
                usageQuantity = null;
            }

            if (numberOfItemsToDiscount == 0) {
                numberOfItemsToDiscount = quantity;
            }
        }

        /**
         * Besides the base gate, it requires a customer on the order and at least one applied
         * product. Past sales come from mCachedSales, keyed by customer id, then coupon code, then
         * product SKU; a missing entry at any level counts as no history.
         */
        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision discountApplyDecision) {
            boolean discountApplied = super.tryToApplyDiscount(order, discountApplyDecision);

            DBCustomer customer = order.getCustomer();

            discountApplied &= (customer != null);
            discountApplied &= (discount.getAppliedProducts().size() > 0);

            if (!discountApplied) {
                return false;
            }

            Map<String, Map<String, Double>> salesForAllCustomerCoupons =
                    customer.id == null ? null : mCachedSales.get(customer.id);

            if (salesForAllCustomerCoupons == null) {
                salesForAllCustomerCoupons = new HashMap<>();
            }

            Map<String, Double> salesForCoupon = salesForAllCustomerCoupons.get(discount.couponCode);

            if (salesForCoupon == null) {
                salesForCoupon = new HashMap<>();
            }

            List<DBOrderItem> affectedItems = getAffectedItems(order);

            // The unit limit is bundle size times usageQuantity, or null for unlimited.
            Double availableQuantity = usageQuantity == null ? null : (double) (quantity * usageQuantity);

            double tempTotalAppliedQuantity;
            double tempTotalQuantity;
            int totalAppliedDiscounts = 0;

            // Over all products, past units in completed bundles are counted per SKU, dropping
            // each SKU's remainder. For example, with bundle size 5 and past sales of 7 and 4, the
            // total is 11 and the completed units are 5. The discount goes on only while completed
            // units are below the unit limit.
            if (processingType == ProcessingType.AllAffectedProducts) {
                tempTotalAppliedQuantity = 0;
                tempTotalQuantity = 0;

                for (String productSku : salesForCoupon.keySet()) {
                    Double qty = null;
                    if (salesForCoupon.containsKey(productSku)) {
                        qty = salesForCoupon.get(productSku);
                    }

                    int productQty = qty == null ? 0 : (int) ((double) qty);
                    int remainder = productQty % quantity;

                    tempTotalQuantity += productQty;
                    tempTotalAppliedQuantity += productQty - remainder;
                }

                discountApplied = availableQuantity == null || tempTotalAppliedQuantity < availableQuantity;
            } else {
                tempTotalAppliedQuantity = 0;
                tempTotalQuantity = 0;
                discountApplied = true;
            }

            if (discountApplied) {
                // Only the PerProduct mode allocates here. In other modes discountApplied stays
                // true from the history check, but no order discount is attached and no
                // application count is recorded.
                if (conditionCheckMode == AutomationConditionCheckMode.PerProduct) {
                    Set<Integer> processedProductIds = new HashSet<>();
                    discountApplied = false;
                    totalAppliedDiscounts = 0;

                    for (final DBOrderItem orderItem : affectedItems) {
                        if (processedProductIds.contains(orderItem.productId)) {
                            continue;
                        }
                        // Quantity already bought earlier that did not complete a bundle
                        double trail;

                        // Per product, the history is looked up by the line's SKU, and products
                        // whose completed past units already reach the limit are skipped.
                        if (processingType == ProcessingType.IndividualProducts) {
                            processedProductIds.add(orderItem.productId);

                            Double qty = null;
                            if (salesForCoupon.containsKey(orderItem.sku)) {
                                qty = salesForCoupon.get(orderItem.sku);
                            }

                            tempTotalAppliedQuantity = qty == null ? 0 : (int) ((double) qty);
                            int remainder = (int) tempTotalAppliedQuantity % quantity;
                            tempTotalAppliedQuantity -= remainder;

                            trail = (qty == null ? 0 : (int) ((double) qty)) % quantity;

                            if (availableQuantity != null && tempTotalAppliedQuantity >= availableQuantity) {
                                continue;
                            }
                        } else {
                            // For all products, the carried-over units are the past total modulo
                            // the bundle size, and the group below is the whole affected
                            // selection, handled once before the loop breaks at its end.
                            trail = ((int) tempTotalQuantity) % quantity;
                        }

                        List<DBOrderItem> productAffectedItems = ListHelper.filter(
                                affectedItems,
                                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                    @Override
                                    public Boolean getItem(DBOrderItem item) {
                                        return processingType == ProcessingType.AllAffectedProducts ||
                                                orderItem.productId.equals(item.productId);
                                    }
                                }
                        );

                        double totalQuantity = ListHelper.sumDouble(productAffectedItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                            @Override
                            public Double getItem(DBOrderItem item) {
                                return item.quantity;
                            }
                        });

                        // Past leftover units are added before the bundle check and removed again
                        // afterwards, so only units in the current order are discounted. For
                        // example, with bundle size 5, 3 carried-over units and 4 units now, 7
                        // rounds down to 5, minus the 3 leaves 2 current units that complete a
                        // bundle.
                        totalQuantity += trail;

                        if (totalQuantity >= quantity) {
                            double remainder = (totalQuantity % quantity);

                            totalQuantity -= remainder;
                            totalQuantity -= trail;

                            if (availableQuantity != null && ((tempTotalAppliedQuantity + totalQuantity) > availableQuantity)) {
                                totalQuantity = availableQuantity - tempTotalAppliedQuantity;
                            }

                            if (totalQuantity == 0) {
                                break;
                            }

                            int usageCount = (int) Math.round(totalQuantity / quantity);
                            totalAppliedDiscounts += usageCount;

                            // useProratedDiscount is true when the units fill whole bundles.
                            // Otherwise one extra application is counted for the bundle completed
                            // with past units, and the priced unit count and bundle amount scale
                            // with these applications.
                            boolean useProratedDiscount = totalQuantity % quantity == 0;
                            int appliesCount = useProratedDiscount ? (int) (totalQuantity / quantity) : (int) (totalQuantity / quantity + 1);
                            double discountableQuantity = Math.round(numberOfItemsToDiscount * appliesCount);
                            double proratedPartAmount = discount.amount * appliesCount;

                            double appliedQuantity = 0;
                            double appliedAmount = 0;

                            for (DBOrderItem productItem : productAffectedItems) {
                                double productItemQuantity = productItem.quantity;

                                if ((appliedQuantity + productItemQuantity) > discountableQuantity) {
                                    productItemQuantity = discountableQuantity - appliedQuantity;
                                }

                                if (productItemQuantity == 0) {
                                    break;
                                }

                                // The last line of the group is treated as the closing part: it
                                // receives the bundle amount minus what earlier lines took, so the
                                // parts add up to the full amount unless a line value caps it.
                                boolean isBundle = productAffectedItems.indexOf(productItem) == (productAffectedItems.size() - 1);

                                DBOrderDiscount orderDiscount = getOrderDiscount(
                                        order,
                                        productItem,
                                        productItemQuantity,
                                        discountableQuantity,
                                        proratedPartAmount,
                                        appliedAmount,
                                        productItem.getFullPrice(),
                                        isBundle
                                );

                                orderDiscount.quantity = (int) Math.ceil(productItemQuantity / quantity);
                                appliedAmount += orderDiscount.amount;

                                // With the Store decision the computed value is kept in
                                // reservedAmount and the live amount is set to 0; otherwise
                                // nothing is reserved.
                                if (discountApplyDecision == DBOrder.DiscountApplyDecision.Store) {
                                    orderDiscount.reservedAmount = orderDiscount.amount;
                                    orderDiscount.amount = 0;
                                } else {
                                    orderDiscount.reservedAmount = 0;
                                }

                                productItem.setAutomatedOrderDiscount(orderDiscount);
                                appliedQuantity += productItemQuantity;

                                discountApplied = true;
                            }

                            // Adds this group's priced units to the running total that the unit
                            // limit is checked against.
                            tempTotalAppliedQuantity += discountableQuantity;
                        }

                        if (processingType == ProcessingType.AllAffectedProducts) {
                            break;
                        }
                    }
                }

                if (totalAppliedDiscounts > 0) {
                    order.setAutoDiscountQuantity(discount, totalAppliedDiscounts);
                }
            }

            return discountApplied;
        }

        /**
         * Spreads a bundle's fixed amount over its lines. A normal part gets quantity /
         * quantityLimit × amountLimit; the closing part gets amountLimit minus availableAmount,
         * the amount already spent. Either is capped at quantity × itemPrice. For example,
         * amountLimit 10 over 5 units at price 4: a 2-unit part gets 4.00 and the closing 3-unit
         * part gets 6.00. Other amount types keep the base result, computed without the per-unit
         * cap.
         */
        protected DBOrderDiscount getOrderDiscount(
                DBOrder order,
                DBOrderItem orderItem,
                double quantity,
                double quantityLimit,
                double amountLimit,
                double availableAmount,
                double itemPrice,
                boolean isProratedPart) {

            DBOrderDiscount orderDiscount = super.getOrderDiscount(order, orderItem, quantity, itemPrice, false);

            if (discount.getAmountType() == AmountType.Amount) {
                double amount = Money.roundToCents(quantity / quantityLimit * amountLimit);

                double maxAmount = Money.roundToCents(quantity * itemPrice);
                if (isProratedPart) {
                    amount = Money.roundToCents(amountLimit - availableAmount);
                }

                if (amount > maxAmount) {
                    amount = maxAmount;
                }

                orderDiscount.amount = amount;
            }

            return orderDiscount;
        }
    }

    /**
     * The stored codes do not follow declaration order: 3 is per line, 1 is per product, 2 is
     * aggregated. An unknown code gives PerLineItem.
     */
    public enum AutomationConditionCheckMode {
        PerLineItem(3),
        PerProduct(1),
        Aggregated(2); //checking for aggregated quantity

        private int mValue;

        AutomationConditionCheckMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static AutomationConditionCheckMode fromValue(int value) {
            for (AutomationConditionCheckMode member : AutomationConditionCheckMode.values()) {
                if (member.getValue() == value) {
                    return member;
                }
            }
            return PerLineItem;
        }
    }

    /**
     * ItemGroup makes XPerCategory spread one group amount over lines for the fixed Amount type;
     * an unknown code gives IndividualItems.
     */
    public enum AppliesTo {
        ItemGroup(1),
        IndividualItems(2);

        private int mValue;

        AppliesTo(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static AppliesTo fromValue(int value) {
            for (AppliesTo member : AppliesTo.values()) {
                if (member.getValue() == value) {
                    return member;
                }
            }
            return AppliesTo.IndividualItems;
        }
    }

    /**
     * IndividualProducts tracks bundles per SKU, while AllAffectedProducts pools every applied
     * product into one count; an unknown code gives the pooled form.
     */
    public enum ProcessingType {
        IndividualProducts(1),
        AllAffectedProducts(2);

        private int mValue;

        ProcessingType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static ProcessingType fromValue(int value) {
            for (ProcessingType member : ProcessingType.values()) {
                if (member.getValue() == value) {
                    return member;
                }
            }
            return ProcessingType.AllAffectedProducts;
        }
    }

    /**
     * Reserved coupon codes for discounts the app creates itself; createSaleDiscount stores
     * SYSTEM_CODE_SALE on the sale discounts it creates.
     */
    public static final String SYSTEM_CODE_PAYMENT = "_Payment_";
    public static final String SYSTEM_CODE_SALE = "_Sale_";
    public static final String SYSTEM_CODE_CDP = "_ServiceFee_";
    public static final String SYSTEM_CODE_ASTRO = "Astro";

    /**
     * Automated queries sort by automationApplyOrder ascending, so the system value -1 sorts ahead
     * of the default 0.
     */
    public static final int AUTOMATED_DISCOUNT_APPLY_ORDER_SYSTEM = -1;
    public static final int AUTOMATED_DISCOUNT_APPLY_ORDER_DEFAULT = 0;

    @Column
    public Integer companyId;

    /**
     * Read through getDiscountSource and matched against DiscountSource ids by
     * getAutomatedDiscounts.
     */
    @Column
    public Integer discountSourceId;

    @Column
    public String externalId;

    /**
     * getName trims this value, and its null stays null.
     */
    @Column(index = true)
    public String discountName;

    /**
     * The identity used by base-discount and invalidation lists, by findByCouponCode and as the
     * key of the cached sales map.
     */
    @Column(index = true)
    public String couponCode;

    /**
     * How this value is read depends on amountType: money off, a percent, a target unit price, a
     * markup percent over cost, or money off per unit.
     */
    @Column
    public double amount;

    /**
     * A null or zero value is treated as an open bound in getDiscountsQuery; the bound is compared
     * with the current time in milliseconds.
     */
    @Column
    public Date expEndDate;

    @Column
    public Date expStartDate;

    /**
     * getDiscountsQuery tests availableOnline in self-ordering mode and availableOnRegister
     * otherwise.
     */
    @Column
    public boolean availableOnline;

    @Column
    public boolean availableOnRegister;

    @Column
    public boolean isApplicableToBundleItems = true;

    /**
     * When true, the discount passes the filterBySchedule methods only while a matching
     * DBDiscountTimeRange covers the current day and time.
     */
    @Column
    public boolean isScheduled = false;

    /**
     * getPointBasedDiscounts treats any non-negative value as point based, zero included, and
     * skips null.
     */
    @Column
    public Integer pointCost;

    @Column
    public boolean requireSpecialPermission;

    /**
     * getFormattedName wraps the name of non-system discounts in the campaign format string when
     * this is set.
     */
    @Column
    public boolean onlyForMarketing;

    @Column
    public Integer discountLimitation;

    @Column
    public Integer discountLimitationType;
    @Column
    public Integer buttonColor;
    @Column
    public String imageUrl;
    /**
     * Default codes for new rows: a fixed Amount applied to the subtotal.
     */
    @Column
    public Integer amountType = AmountType.getDefault().getValue();
    @Column
    public Integer discountType = Type.Subtotal.getValue();
    /**
     * Compared with 100 both in getDiscountsQuery and in getAutomationSettings; rows with null
     * fail both SQL range conditions, so they are not returned for the automated roles.
     */
    @Column
    public Integer automationType;
    @Column
    public boolean isAutomationEnabled;
    /**
     * JSON text parsed by the settings constructors on every getAutomationSettings call.
     */
    @Column
    public String automationSettings;
    @Column
    public Integer automationApplyOrder;
    @Column
    public String extraSettings;

    @Column
    public String by;

    @Column
    public Long paymentMobileId;

    /**
     * Column used by getDiscountsWithProgressTrackingEnabledQuery; it is separate from the flag of
     * the same name inside the ProductBundle JSON settings.
     */
    @Column
    public boolean enableProgressTracking;

    /**
     * Lazily parsed extra settings, reset on save so the next read parses again.
     */
    private ExtraSettings mParsedExtraSettings;
    private String mApplyingReason;
    private Integer mManagerEmployeeId;

    /**
     * Process-wide caches keyed by discount id or customer id. An entry is filled once and kept
     * until the matching clear method installs a new empty array.
     */
    private static SparseArray<List<DBDiscountAppliedToCategories>> mCachedCategories = new SparseArray<>();
    private static SparseArray<List<DBDiscountAppliedToProductService>> mCachedProducts = new SparseArray<>();
    private static SparseArray<Map<String, Map<String, Double>>> mCachedSales = new SparseArray<>();

    public DBDiscount() {
        super();
    }

    public static void clearCachedCategories() {
        mCachedCategories = new SparseArray<>();
    }

    public static void clearCachedProducts() {
        mCachedProducts = new SparseArray<>();
    }

    /**
     * The first map stored for a customer wins; later calls are ignored until clearCachedSales.
     * SparseArray.append behaves like put when the key is not larger than the existing keys.
     */
    public static void addCachedSales(int customerId, Map<String, Map<String, Double>> sales) {
        if (!containsCachedSales(customerId)) {
            mCachedSales.append(customerId, sales);
        }
    }

    /**
     * A stored null map reads the same as no entry.
     */
    public static boolean containsCachedSales(int customerId) {
        return (mCachedSales.get(customerId) != null);
    }

    public static void clearCachedSales() {
        mCachedSales = new SparseArray<>();
    }

    /**
     * Keeps one persisted price-override discount per product for an active sale. It first looks
     * for a product link with no server id, then loads its discount by mobile id. If none is
     * found, it creates the discount and the link; if one exists with a different amount, it
     * updates the price. Lines that are not on sale, or have no sale price, are left alone.
     */
    public static void createSaleDiscount(DBOrderItem orderItem) {
        if (orderItem == null) {
            return;
        }

        if (!orderItem.isActiveSale()) {
            return;
        }

        Double salePrice = orderItem.getSalePrice();

        if (salePrice == null) {
            return;
        }

        DBDiscount discount = null;

        DBDiscountAppliedToProductService appliedProduct =
                new Select().from(DBDiscountAppliedToProductService.class)
                        .where("id is null AND productId = ?", orderItem.productId)
                        .executeSingle();

        if (appliedProduct != null) {
            discount = SyncableEntity.findByMobileId(DBDiscount.class, appliedProduct.discountMobileId);
        }

        if (discount == null) {
            // The new discount overrides the unit price with the sale price, targets this SKU and
            // runs first with apply order -1. Its settings decode as QuantityBased, PerProduct
            // mode, minimum 1 and no maximum, because the constructor turns a JSON null into no
            // bound.
            discount = new DBDiscount(
                    salePrice,
                    DBDiscount.AmountType.PriceOverride,
                    LocalizationManager.getString(R.string.sale),
                    SYSTEM_CODE_SALE);
            discount.availableOnRegister = true;
            discount.isAutomationEnabled = true;
            discount.automationApplyOrder = DBDiscount.AUTOMATED_DISCOUNT_APPLY_ORDER_SYSTEM;
            discount.discountType = DBDiscount.Type.SKU.getValue();
            discount.automationType = AutomationType.QuantityBased.getValue();
            discount.automationSettings = "{\"type\":1,\"conditionCheckMode\":1,\"minQuantity\":1,\"maxQuantity\":null}";
            discount.saveWithoutRelations();

            appliedProduct = new DBDiscountAppliedToProductService();
            appliedProduct.discountMobileId = discount.mobileId;
            appliedProduct.productId = orderItem.productId;
            appliedProduct.saveWithoutRelations();
        } else if (discount.amount != salePrice) {
            discount.amount = salePrice;
            discount.saveWithoutRelations();
        }
    }

    public DBDiscount(double amount, AmountType amountType) {
        this(amount, amountType, null, null);
    }

    public DBDiscount(double amount, AmountType amountType, String discountName, String couponCode) {
        super();

        this.amount = amount;
        this.amountType = amountType.getValue();
        this.discountName = discountName;
        this.couponCode = couponCode;
    }

    /**
     * Builds a fresh settings object on each call, so the product and category maps start empty.
     * Disabled automation or a code above 100 gives the base instance, and so do None,
     * RewardPoints and CartRestriction through the default branch; those all return false from
     * tryToApplyDiscount.
     */
    public AutomationSettingsBase getAutomationSettings() {
        AutomationSettingsBase automationSettings;

        if (!isAutomationEnabled || automationType > AutomationType.CartRestriction.getValue()) {
            automationSettings = new AutomationSettingsBase();
        } else {
            switch (AutomationType.fromValue(automationType)) {
                case QuantityBased:
                    automationSettings = new QuantityBasedAutomationSettings(this, this.automationSettings);
                    break;
                case SmartBundle:
                    automationSettings = new SmartBundleAutomationSettings(this, this.automationSettings);
                    break;
                case XPerCategory:
                    automationSettings = new XPerCategoryAutomationSettings(this, this.automationSettings);
                    break;
                case ProductBundle:
                    automationSettings = new ProductBundleAutomationSettings(this, this.automationSettings);
                    break;
                default:
                    automationSettings = new AutomationSettingsBase();
            }
        }

        return automationSettings;
    }

    public static DBDiscount findByCouponCode(String couponCode) {
        return findByCouponCode(couponCode, Role.ManualDiscount);
    }

    /**
     * Returns null for a null code, for no matching row, or when the schedule filter rejects the
     * row it found.
     */
    public static DBDiscount findByCouponCode(String couponCode, Role role) {
        if (couponCode == null) {
            return null;
        }

        From query = getDiscountsQuery(role).and("d.couponCode = ?", couponCode);
        DBDiscount result = query.executeSingle();

        return filterBySchedule(result);
    }

    /**
     * Manual discounts with a non-negative point cost, then filtered by schedule.
     */
    public static List<DBDiscount> getPointBasedDiscounts() {
        From query = getDiscountsQuery(Role.ManualDiscount).where("ifnull(pointCost, -1) >= 0");
        List<DBDiscount> result = query.execute();
        return filterBySchedule(result);
    }

    public static List<DBDiscount> getValidDiscounts() {
        List<DBDiscount> result = getDiscountsQuery(Role.ManualDiscount).execute();
        return filterBySchedule(result);
    }

    public static List<DBDiscount> getAutomatedDiscounts() {
        return getAutomatedDiscounts(null, null);
    }

    /**
     * Either filter may be null to skip it. The result keeps the apply-order sort within the
     * unscheduled group, and filterBySchedule appends the scheduled discounts that pass after
     * them.
     */
    public static List<DBDiscount> getAutomatedDiscounts(AutomationType automationType, DiscountSource discountSource) {
        From query = getDiscountsQuery(Role.AutomatedDiscount);

        if (automationType != null) {
            query = query.where("d.automationType = ?", automationType.getValue());
        }
        if (discountSource != null) {
            query = query.where("d.discountSourceId = ?", discountSource.getId());
        }

        List<DBDiscount> result = query.execute();
        return filterBySchedule(result);
    }

    public static List<DBDiscount> getDiscountsWithProgressTrackingEnabled() {
        From query = getDiscountsWithProgressTrackingEnabledQuery();
        return query.execute();
    }

    protected static From getDiscountsQuery(Role role) {
        return getDiscountsQuery(role, DBDiscount.class);
    }

    /**
     * Base query for all roles: not deleted, isAutomationEnabled equal to whether the role is
     * automated, now inside the start and end dates (null or zero means open), and available on
     * the current channel. The channel column is chosen from a settings flag, not from input.
     * ManualDiscount adds no type filter and no sort.
     */
    protected static From getDiscountsQuery(Role role, Class<? extends Model> cls) {
        long now = DateUtil.timeInMillis();

        String registerCondition = String.format(" AND %s = 1 ",
                Settings.getBool(Settings.SELF_ORDERING_ACTIVE) ?
                "d.availableOnline" : "d.availableOnRegister");

        boolean isAutomated = role != Role.ManualDiscount;

        int cartRestrictionType = AutomationType.CartRestriction.getValue();

        From query = new Select().from(cls).as("d")
                .where("d.isDeleted == 0 AND d.isAutomationEnabled == ? AND " +
                        "(ifnull(d.expStartDate, 0) == 0 OR d.expStartDate <= ?) AND " +
                        "(ifnull(d.expEndDate, 0) == 0 OR d.expEndDate >= ?)" +
                        registerCondition, isAutomated, now, now);

        // AutomatedDiscount keeps codes below 100 and CartRestriction keeps codes above 100, both
        // sorted by apply order.
        switch (role) {
            case AutomatedDiscount:
                query.and("d.automationType < ?", cartRestrictionType)
                        .orderBy("d.automationApplyOrder ASC");
                break;

            case CartRestriction:
                query.and("d.automationType > ?", cartRestrictionType)
                        .orderBy("d.automationApplyOrder ASC");
                break;
        }

        return query;
    }

    /**
     * Unscheduled discounts pass as they are, and scheduled ones are checked against time ranges
     * fetched in one call. If none are scheduled, or no ranges exist, only the unscheduled
     * discounts come back. Passing scheduled discounts are appended after the unscheduled ones, so
     * the query order holds only within each group.
     */
    private static List<DBDiscount> filterBySchedule(List<DBDiscount> discounts) {
        List<DBDiscount> scheduleDisabledDiscounts = new ArrayList<>();
        List<DBDiscount> scheduleEnabledDiscounts = new ArrayList<>();
        for (DBDiscount discount : discounts) {
            if (discount.isScheduled) {
                scheduleEnabledDiscounts.add(discount);
            } else {
                scheduleDisabledDiscounts.add(discount);
            }
        }

        if (scheduleEnabledDiscounts.isEmpty()) {
            return scheduleDisabledDiscounts;
        }

        List<DBDiscountTimeRange> discountTimeRanges = DBDiscountTimeRange.getForDiscounts(scheduleEnabledDiscounts);

        if (discountTimeRanges.isEmpty()) {
            return scheduleDisabledDiscounts;
        }

        for (DBDiscount discount : scheduleEnabledDiscounts) {
            DBDiscount filteredDiscount = filterBySchedule(discount, discountTimeRanges);
            if (filteredDiscount != null) {
                scheduleDisabledDiscounts.add(filteredDiscount);
            }
        }

        return scheduleDisabledDiscounts;
    }

    /**
     * Null and unscheduled discounts are returned unchanged.
     */
    public static DBDiscount filterBySchedule(DBDiscount discount) {
        if (discount == null || !discount.isScheduled) {
            return discount;
        }

        return filterBySchedule(discount, DBDiscountTimeRange.getForDiscount(discount));
    }

    /**
     * A range applies when it belongs to this discount id and its day is null or equals
     * DateUtil.dayOfWeek() minus one. The discount passes if the current time since midnight falls
     * inside any applying range, bounds inclusive and null bounds open. For example, a range from
     * 32,400,000 to 61,200,000 ms passes at 43,200,000 ms.
     */
    private static DBDiscount filterBySchedule(final DBDiscount discount, List<DBDiscountTimeRange> discountTimeRanges) {
        if (discountTimeRanges.isEmpty()) {
            return null;
        }

        final int dayOfWeek = DateUtil.dayOfWeek() - 1;
        long millisSinceBeginningOfDay = DateUtil.millisSinceBeginningOfDay();

        List<DBDiscountTimeRange> ranges = ListHelper.filter(discountTimeRanges, new ListHelper.ItemDelegate<DBDiscountTimeRange, Boolean>() {
            @Override
            public Boolean getItem(DBDiscountTimeRange item) {
                return item.discountId != null &&
                        item.discountId.equals(discount.id) &&
                        (item.day == null || item.day.equals(dayOfWeek));
            }
        });

        if (ranges.isEmpty()) {
            return null;
        }

        for (DBDiscountTimeRange range : ranges) {
            boolean timeFitsLowerBound = range.startTimeMilliseconds == null ||
                    millisSinceBeginningOfDay >= range.startTimeMilliseconds;

            boolean timeFitsUpperBound = range.endTimeMilliseconds == null ||
                    millisSinceBeginningOfDay <= range.endTimeMilliseconds;

            if (timeFitsLowerBound && timeFitsUpperBound) {
                return discount;
            }
        }

        return null;
    }

    /**
     * Automated ProductBundle discounts whose progress-tracking column is set.
     */
    public static From getDiscountsWithProgressTrackingEnabledQuery() {

        Integer automationType = AutomationType.ProductBundle.getValue();

        return getDiscountsQuery(Role.AutomatedDiscount).and("d.automationType == ? AND d.enableProgressTracking == 1", automationType);
    }

    /**
     * The product id is written straight into the join condition text, and a null id produces
     * "p.productId = null", which SQL does not treat as true.
     */
    public static List<DBDiscount> getFrequentFeederDiscountsForProduct(Integer productId) {

        From query = getDiscountsWithProgressTrackingEnabledQuery()
                .join(DBDiscountAppliedToProductService.class).as("p")
                .on("d.id = p.discountId AND p.isDeleted = 0 AND p.productId = " + productId);

        return query.execute();
    }

    /**
     * Discounts without a server id are queried by mobile id on every call. Others are cached per
     * id, so every caller gets the same list instance until clearCachedCategories runs.
     */
    public List<DBDiscountAppliedToCategories> getAppliedCategories() {
        if (isSystemDiscount()) { // do not cache categories for in-memory discounts
            return queryAppliedCategoriesWithBreadcrumbs();
        }

        if (mCachedCategories.indexOfKey(this.id) < 0) {
            mCachedCategories.append(this.id, queryAppliedCategoriesWithBreadcrumbs());
        }

        return mCachedCategories.get(this.id);
    }

    /**
     * Selects every mapped column of the applied-category rows, taking breadCrumb from the joined
     * category. Deleted applied rows are excluded in the join condition.
     */
    private List<DBDiscountAppliedToCategories> queryAppliedCategoriesWithBreadcrumbs() {
        List<String> columns = getModelColumnNames(DBDiscountAppliedToCategories.class);

        String[] projection = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            if (column.equals("breadCrumb")) {
                projection[i] = "DBCategory.breadCrumb AS breadCrumb";
            } else {
                projection[i] = "DBDiscountAppliedToCategories." + column;
            }
        }

        From query = new Select(projection)
                .from(DBDiscountAppliedToCategories.class)
                .join(DBCategory.class).on("DBDiscountAppliedToCategories.categoryId = DBCategory.id " +
                        "AND DBDiscountAppliedToCategories.isDeleted = 0");

        if (this.id == null) {
            query.where("DBDiscountAppliedToCategories.discountMobileId = ?", this.mobileId);
        } else {
            query.where("DBDiscountAppliedToCategories.discountId = ?", this.id);
        }

        return query.execute();
    }

    /**
     * Same caching rule as getAppliedCategories, applied to products.
     */
    public List<DBDiscountAppliedToProductService> getAppliedProducts() {
        if (isSystemDiscount()) { // do not cache products for in-memory discounts
            return queryAppliedProductsWithSku();
        }

        if (mCachedProducts.indexOfKey(this.id) < 0) {
            mCachedProducts.append(this.id, queryAppliedProductsWithSku());
        }

        return mCachedProducts.get(this.id);
    }

    /**
     * Takes productName and productSku from the joined product, so the records carry the SKU that
     * the sales history is keyed by.
     */
    private List<DBDiscountAppliedToProductService> queryAppliedProductsWithSku() {
        List<String> columns = getModelColumnNames(DBDiscountAppliedToProductService.class);

        String[] projection = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            if (column.equals("productName")) {
                projection[i] = "DBProductService.name AS productName";
            } else if (column.equals("productSku")) {
                projection[i] = "DBProductService.sku AS productSku";
            } else {
                projection[i] = "DBDiscountAppliedToProductService." + column;
            }
        }

        From query = new Select(projection)
                .from(DBDiscountAppliedToProductService.class)
                .join(DBProductService.class).on("DBDiscountAppliedToProductService.productId = DBProductService.id " +
                        "AND DBDiscountAppliedToProductService.isDeleted = 0");

        if (this.id == null) {
            query.where("DBDiscountAppliedToProductService.discountMobileId = ?", this.mobileId);
        } else {
            query.where("DBDiscountAppliedToProductService.discountId = ?", this.id);
        }

        return query.execute();
    }

    /**
     * Prices a discount on a line total passed in by the caller. For PriceOverride, a line
     * measured in a measurement unit counts as one unit, so the override applies to the whole
     * line. A null amount type returns details with amount 0.
     */
    public DiscountAmountDetails calculateAmount(DBOrderItem orderItem, double price) {
        DiscountAmountDetails discountAmountDetails = new DiscountAmountDetails(this);

        AmountType amountType = getAmountType();
        if (amountType == null) {
            return discountAmountDetails;
        }

        switch (amountType) {
            case Percentage:
                discountAmountDetails.amount = DBDiscount.calculatePercentDiscountAmount(this.amount, price);
                break;
            case Amount:
                discountAmountDetails.amount = DBDiscount.calculateDiscountAmount(this.amount, price);
                break;
            case PriceOverride: {
                double quantity = orderItem.getUnits().isMeasurement() ? 1 : orderItem.quantity;
                discountAmountDetails.amount = DBDiscount.calculatePriceOverrideDiscountAmount(this.amount, quantity, price);
                break;
            }
            case CostPlus: {
                double itemCost = orderItem.cost == null ? 0.0 : orderItem.cost;
                discountAmountDetails.amount = DBDiscount.calculateCostPlusDiscountAmount(this.amount, itemCost, orderItem.quantity, price);
                break;
            }
            case Custom:
                discountAmountDetails = DBDiscount.calculateCustomDiscountAmount(this, orderItem, orderItem.quantity, price);
                break;
            case AmountPerItem:
                discountAmountDetails.amount = DBDiscount.calculateDiscountAmount(this.amount * orderItem.quantity, price);
                break;
        }

        return discountAmountDetails;
    }

    /**
     * The target unit price is cost plus markup percent of cost. For example, cost 10 with markup
     * 20 gives 12; two units against a total of 30 give a discount of 6.
     */
    public static double calculateCostPlusDiscountAmount(double markupPercent, double itemCost, double quantity, double price) {
        double markupAmount = markupPercent * itemCost / 100.0;
        return DBDiscount.calculatePriceOverrideDiscountAmount(Money.add(markupAmount, itemCost), quantity, price);
    }

    /**
     * For example, 15 percent of 40 gives 6.00, capped at the amount.
     */
    public static double calculatePercentDiscountAmount(double percent, double amount) {
        return calculateDiscountAmount(percent * amount / 100.0, amount);
    }

    /**
     * Returns 0 when the override total exceeds the current amount, so the result does not raise
     * the price. For example, override 8 for 3 units against 30 gives 6.
     */
    public static double calculatePriceOverrideDiscountAmount(double priceOverride, double quantity, double amount) {
        double fakeAmount = priceOverride * quantity;
        if (fakeAmount > amount) {
            return 0;
        }
        return calculateDiscountAmount(amount - fakeAmount, amount);
    }

    /**
     * Rounds the discount to cents, caps its size at the price's magnitude and gives it the
     * price's sign. For example, 7.456 against 20 gives 7.46, and against -5 gives -5.
     */
    public static double calculateDiscountAmount(double discountAmount, double price) {
        return Money.roundToCents((price / Math.abs(price)) *
                Math.min(Math.abs(Money.roundToCents(discountAmount)), Math.abs(price)));
    }

    /**
     * Subtotal discounts and lines without a product return an empty details object. The amount
     * type and rate come from the first matching applied record, and both must be present. Only
     * Percentage and AmountPerItem produce an amount; other types record their type and rate with
     * amount 0.
     */
    public static DiscountAmountDetails calculateCustomDiscountAmount(DBDiscount discount, DBOrderItem orderItem, double quantity, double price) {
        DiscountAmountDetails discountAmountDetails = new DiscountAmountDetails();

        Type type = discount.getType();
        if (type == Type.Subtotal) {
            return discountAmountDetails;
        }

        DBProductService productService = orderItem.getProductService();
        if (productService == null) return discountAmountDetails;

        AmountType customAmountType = null;
        Double customRate = null;

        switch (type) {
            case SKU: {
                DBDiscountAppliedToProductService applicableDiscountProduct = discount.getApplicableDiscountProduct(productService);
                if (applicableDiscountProduct != null) {
                    if (applicableDiscountProduct.amountType != null) {
                        customAmountType = AmountType.fromValue(applicableDiscountProduct.amountType);
                    }
                    customRate = applicableDiscountProduct.amount;
                }
                break;
            }
            case Category: {
                DBDiscountAppliedToCategories applicableDiscountCategory = discount.getApplicableDiscountCategory(productService.getCategory());
                if (applicableDiscountCategory != null) {
                    if (applicableDiscountCategory.amountType != null) {
                        customAmountType = AmountType.fromValue(applicableDiscountCategory.amountType);
                    }
                    customRate = applicableDiscountCategory.amount;
                }
                break;
            }
        }

        if (customAmountType != null && customRate != null) {
            discountAmountDetails.amountType = customAmountType;
            discountAmountDetails.rate = customRate;

            switch (customAmountType) {
                case Percentage:
                    discountAmountDetails.amount = calculatePercentDiscountAmount(customRate, price);
                    break;
                case AmountPerItem:
                    discountAmountDetails.amount = calculateDiscountAmount(Money.multiply(customRate, quantity), price);
                    break;
            }
        }

        return discountAmountDetails;
    }

    /**
     * Null, 0 and unknown codes give Subtotal.
     */
    public Type getType() {
        if (discountType == null || discountType == 0) {
            return Type.Subtotal;
        }

        for (Type type : Type.values()) {
            if (type.getValue() == discountType) {
                return type;
            }
        }

        return Type.Subtotal;
    }

    /**
     * Returns null for null, 0 and unknown codes, and callers such as calculateAmount then produce
     * a zero amount.
     */
    public AmountType getAmountType() {
        if (amountType == null || amountType == 0) {
            return null;
        }

        for (AmountType type : AmountType.values()) {
            if (type.getValue() == amountType) {
                return type;
            }
        }

        return null;
    }

    public LimitationType getLimitationType() {
        return LimitationType.fromValue(discountLimitationType);
    }

    /**
     * Uses the raw double in text, so 10 reads "10.0%" for Percentage and "+10.0%" for CostPlus.
     * Custom and an unknown type give an empty string.
     */
    public String getFormattedAmount() {
        String result = "";

        AmountType amountType = getAmountType();
        if (amountType == null) {
            return result;
        }

        switch(amountType) {
            case Percentage:
                result = String.format("%s%%", amount);
                break;
            case Amount:
            case PriceOverride:
            case AmountPerItem:
                result = Money.formatCurrency(amount);
                break;
            case CostPlus:
                result = String.format("+%s%%", amount);
                break;
        }

        return result;
    }

    /**
     * Shows the name, the amount (a percent for Percentage and CostPlus, the new price for
     * PriceOverride, currency otherwise) and the end date or the localized "never".
     */
    @Override
    public String toString() {
        String amountString = Money.formatCurrency(amount);

        AmountType amountType = getAmountType();
        if (amountType == AmountType.Percentage || amountType == AmountType.CostPlus) {
            amountString = String.format("%s %%", amount);
        } else if (amountType == AmountType.PriceOverride) {
            amountString = String.format("%s - %s", LocalizationManager.getString(R.string.discount_new_price), amountString);
        }

        return String.format("%s (%s, %s %s)",
                isSystemDiscount() ? getFormattedName() : getName(),
                amountString,
                LocalizationManager.getString(R.string.discount_expires).toLowerCase(),
                expEndDate == null ?
                        LocalizationManager.getString(R.string.discount_expires_never) :
                        LocalizationManager.formatDate(expEndDate, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR));
    }

    /**
     * Prefixes "N x " for a fixed Amount smaller than the subtotal, where N is the rounded-up
     * ratio. For example, subtotal 25 and amount 10 give "3 x " followed by the name. System
     * discounts, a missing company and companies that do not group discounts get the plain
     * formatted name.
     */
    public String getGroupedName(double subtotal) {
        DBCompany company = DBCompany.currentCompany();

        if (isSystemDiscount() || company == null || !company.shouldGroupDiscounts()) {
            return getFormattedName();
        }

        String prefix = "";

        AmountType amountType = getAmountType();
        if (amountType == AmountType.Amount && amount < subtotal) {
            int prefixValue = (int) Math.ceil(Money.divide(subtotal, amount));

            if (prefixValue > 1) {
                prefix = String.format("%s x ", String.valueOf(prefixValue));
            }
        }

        return String.format("%s%s", prefix, getFormattedName());
    }

    public String getName() {
        return this.discountName != null ? this.discountName.trim() : null;
    }

    /**
     * System discounts fall back to the localized manual-discount label, append the applying
     * reason and append the percent unless the name already contains "%".
     */
    public String getFormattedName() {
        String result = getName();

        if (isSystemDiscount()) {
            if (TextUtils.isEmpty(result)) {
                result = LocalizationManager.getString(R.string.manual_discount);
            }

            if (!TextUtils.isEmpty(mApplyingReason)) {
                result = String.format("%s / %s", result, mApplyingReason);
            }

            if (getAmountType() == AmountType.Percentage && !result.contains("%")) {
                result = String.format("%s - %s", result, getFormattedAmount());
            }
        } else {
            if (onlyForMarketing) {
                result = String.format(LocalizationManager.getString(R.string.campain_discount_name), result);
            }
        }

        return result;
    }

    /**
     * A discount without a server id counts as a system discount, which bypasses the caches,
     * queries its links by mobile id and uses the system name format.
     */
    public boolean isSystemDiscount() {
        return this.id == null;
    }

    public boolean isCategoryApplicable(DBCategory category) {
        return (getApplicableDiscountCategory(category) != null);
    }

    /**
     * Matches on exact id, or on breadcrumb descent when child categories are included. The
     * delimiter is appended so a sibling whose name only starts the same way, such as "Foods"
     * under parent "Food", does not match.
     */
    public static boolean isCategoryApplicable(DBCategory category, DBDiscountAppliedToCategories discountAppliedToCategory) {
        if (category == null) {
            return false;
        }

        if (category.id.equals(discountAppliedToCategory.categoryId)) {
            return true;
        }

        if (discountAppliedToCategory.includeChildCategories && !TextUtils.isEmpty(discountAppliedToCategory.breadCrumb)) {
            final String parentBreadCrumb = discountAppliedToCategory.breadCrumb + DBCategory.BREADCRUMB_DELIMITER;

            // Support for nested categories
            return !TextUtils.isEmpty(category.breadCrumb) && category.breadCrumb.startsWith(parentBreadCrumb);
        }

        return false;
    }

    /**
     * Returns the first applied record that accepts the category in query order, or null.
     */
    public DBDiscountAppliedToCategories getApplicableDiscountCategory(DBCategory category) {
        DBDiscountAppliedToCategories result = null;

        List<DBDiscountAppliedToCategories> appliedCategories = getAppliedCategories();
        if (appliedCategories.isEmpty()) {
            return null;
        }

        for (DBDiscountAppliedToCategories appliedCategory : appliedCategories) {
            if (isCategoryApplicable(category, appliedCategory)) {
                result = appliedCategory;
                break;
            }
        }

        return result;
    }

    public boolean isProductApplicable(DBProductService productService) {
        return (getApplicableDiscountProduct(productService) != null);
    }

    /**
     * Returns the first applied record with the product's id, or null for a null product or no
     * match.
     */
    public DBDiscountAppliedToProductService getApplicableDiscountProduct(DBProductService productService) {
        if (productService == null) {
            return null;
        }

        DBDiscountAppliedToProductService result = null;
        List<DBDiscountAppliedToProductService> appliedProducts = getAppliedProducts();

        if (appliedProducts.isEmpty()) {
            return null;
        }

        for (DBDiscountAppliedToProductService appliedProduct : appliedProducts) {
            if (productService.id.equals(appliedProduct.productId)) {
                result = appliedProduct;
                break;
            }
        }

        return result;
    }

    @Override
    public boolean saveWithoutRelations() {
        mParsedExtraSettings = null;
        return super.saveWithoutRelations();
    }

    @Override
    public DBDiscount clone() {
        try {
            return (DBDiscount) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof DBDiscount) {
            DBDiscount concreteObject = (DBDiscount) object;
            if (concreteObject.id != null) {
                return Objects.equals(concreteObject.id, this.id);
            } else {
                return Objects.equals(concreteObject.mobileId, this.mobileId);
            }
        } else {
            return super.equals(object);
        }
    }

    public ExtraSettings getExtraSettings() {
        if (mParsedExtraSettings == null) {
            mParsedExtraSettings = ExtraSettings.fromJson(extraSettings);
        }

        return mParsedExtraSettings;
    }

    /**
     * Requirement flags read from short JSON keys; a null or empty string gives all false.
     */
    public static class ExtraSettings {
        @Expose
        @SerializedName("cr")
        public boolean requiresCustomer;
        @Expose
        @SerializedName("er")
        public boolean requiresCustomerWithEmail;
        @Expose
        @SerializedName("ar")
        public boolean requiresCustomerWithAddress;

        public static ExtraSettings fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return new ExtraSettings();
            } else {
                return JsonParser.fromJson(json, ExtraSettings.class);
            }
        }
    }

    /**
     * Carries the computed amount with the amount type and rate that produced it; the constructor
     * taking a discount defaults a null type to Amount and uses the discount's amount as the rate.
     */
    public static class DiscountAmountDetails {
        public double amount;
        public AmountType amountType;
        public double rate;

        public DiscountAmountDetails() {
            this.amountType = AmountType.getDefault();
        }

        public DiscountAmountDetails(DBDiscount discount) {
            AmountType amountType = discount.getAmountType();
            this.amountType = amountType == null ? AmountType.getDefault() : amountType;
            this.rate = discount.amount;
        }
    }

    /**
     * Chooses the isAutomationEnabled value and the automationType range that getDiscountsQuery
     * filters on.
     */
    public enum Role {
        ManualDiscount,
        AutomatedDiscount,
        CartRestriction,
    }

    public enum DiscountSource {
        BuiltIn(0),
        Astro(1)
        ;

        private int mId;

        DiscountSource(int mId) {
            this.mId = mId;
        }

        public int getId() {
            return mId;
        }

        /**
         * Null and unknown ids give BuiltIn.
         */
        public static DiscountSource fromId(Integer id) {
            if (id == null) {
                return BuiltIn;
            }

            for (DiscountSource value : values()) {
                if (id.equals(value.getId())) {
                    return value;
                }
            }

            return BuiltIn;
        }
    }

    /**
     * Role of an applied record in a split SmartBundle; fromId gives SourceAndTarget for null or
     * unknown ids, and filterItemsByRole asks only for Source or Target.
     */
    public enum ItemRole {
        SourceAndTarget(0),
        Source(1),
        Target(2);

        private final int mId;

        public int getId() {
            return mId;
        }

        ItemRole(int mId) {
            this.mId = mId;
        }

        public static ItemRole fromId(Integer id) {
            if (id == null) {
                return SourceAndTarget;
            }

            for (ItemRole value : values()) {
                if (id.equals(value.getId())) {
                    return value;
                }
            }

            return SourceAndTarget;
        }
    }
}
