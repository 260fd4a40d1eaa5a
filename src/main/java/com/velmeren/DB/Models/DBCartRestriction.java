/*
 * Holds discounts whose role is a cart restriction, stored in the same table as ordinary
 * discounts. getRestrictionSettings turns the automation settings into a settings object, which
 * for now only covers a quantity limit. applyCartRestrictions first checks the discount's normal
 * conditions through tryToApplyDiscount. The quantity version then flags the order items that go
 * past the limit and passes them to the order. getDescription builds the text that explains which
 * items were restricted.
 */
package com.velmeren.DB.Models;

import android.util.SparseArray;

import com.activeandroid.annotation.Table;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the DBDiscount table, so rows are told apart by role in getDiscountsQuery.
 */
@Table(name = "DBDiscount", id = "_id")
public class DBCartRestriction extends DBDiscount {

    public static List<DBCartRestriction> getCartRestrictions() {
        return getDiscountsQuery(Role.CartRestriction, DBCartRestriction.class).execute();
    }

    public String getDescription(List<DBOrderItem> affectedItems) {
        RestrictionSettingsBase restrictionSettings = getRestrictionSettings();
        if (restrictionSettings != null) {
            return restrictionSettings.getDescription(affectedItems);
        } else {
            // Without usable settings, the description is just the discount name.
            return getName();
        }
    }

    public RestrictionSettingsBase getRestrictionSettings() {
        // Null when automation is off or the type value is below CartRestriction's. Types at or
        // above it that have no case also give null.
        if (!isAutomationEnabled || automationType < AutomationType.CartRestriction.getValue()) {
            return null;
        }
        switch (AutomationType.fromValue(automationType)) {
            case QuantityRestriction:
                return new QuantityRestrictionSettings(this, automationSettings);
            default:
                return null;
        }
    }

    public static class RestrictionSettingsBase extends AutomationSettingsBase {
        public RestrictionSettingsBase(DBDiscount discount, String automationSettings) {
            super(discount, automationSettings);
        }

        public boolean applyCartRestrictions(DBOrder order) {
            return tryToApplyDiscount(order, DBOrder.DiscountApplyDecision.Apply);
        }

        public String getDescription(List<DBOrderItem> affectedItems) {
            return discount.getName();
        }
    }

    public static class QuantityRestrictionSettings extends RestrictionSettingsBase {
        public Integer maxQuantity;

        public QuantityRestrictionSettings(DBDiscount discount, String automationSettings) {
            super(discount, automationSettings);
            // A parse failure sets the limit to 1. A missing key gives 0 from optInt, which the
            // check below also turns into 1, so the limit is never 0.
            try {
                JSONObject jsonObject = new JSONObject(automationSettings);
                maxQuantity = jsonObject.optInt("maxQuantity");
            } catch (JSONException e) {
                maxQuantity = 1;
            }
            if (maxQuantity == 0) {
                maxQuantity = 1;
            }
        }

        @Override
        public String getDescription(List<DBOrderItem> affectedItems) {
            // Each affected item becomes a line "- name (sku)". The template receives the discount
            // name, the limit and these lines.
            String itemsStr = ListHelper.join(affectedItems, "\n", new ListHelper.ItemDelegate<DBOrderItem, Object>() {
                @Override
                public Object getItem(DBOrderItem item) {
                    return String.format("- %s (%s)", item.name, item.sku);
                }
            });
            final String template = LocalizationManager.getString(R.string.quantity_cart_restriction_description_format);
            return String.format(template, discount.getName(), maxQuantity, itemsStr);
        }

        @Override
        public boolean applyCartRestrictions(DBOrder order) {
            // Quantities are checked only when the discount's own conditions apply to the order.
            boolean applied = super.applyCartRestrictions(order);
            if (applied) {
                List<DBOrderItem> affectedItems = getAffectedItems(order);
                List<DBOrderItem> restrictedItems = new ArrayList<>();

                switch (conditionCheckMode) {
                    // Keeps a running total for each product id and flags the line that takes that
                    // product past the limit, and any later lines of it. For example, with a limit
                    // of 2 and lines A×1, A×2, B×1, only the second A line is flagged (total 3).
                    case PerProduct: {
                        SparseArray<Double> productQuantities = new SparseArray<>();
                        for (DBOrderItem orderItem : affectedItems) {
                            Double itemCount = Money.add(productQuantities.get(orderItem.productId, 0.0), orderItem.quantity);
                            if (itemCount > maxQuantity) {
                                restrictedItems.add(orderItem);
                            }
                            productQuantities.append(orderItem.productId, itemCount);
                        }
                    } break;
                    // Keeps one running total over all affected lines. Once it passes the limit,
                    // that line and every later line are flagged. For example, with a limit of 3
                    // and quantities 2, 2, 1, the totals are 2, 4, 5, so the last two lines are
                    // flagged.
                    case Aggregated: {
                        Double itemCount = 0.0;
                        for (DBOrderItem orderItem : affectedItems) {
                            itemCount = Money.add(itemCount, orderItem.quantity);
                            if (itemCount > maxQuantity) {
                                restrictedItems.add(orderItem);
                            }
                        }
                    } break;
                    // Compares each line's own quantity with the limit, with no totals.
                    case PerLineItem: {
                        for (DBOrderItem orderItem : affectedItems) {
                            if (orderItem.quantity > maxQuantity) {
                                restrictedItems.add(orderItem);
                            }
                        }
                    } break;
                }
                // The result is true only when at least one line was flagged. The restriction is
                // applied to the order only when the discount really is a DBCartRestriction.
                applied = !restrictedItems.isEmpty();
                if (applied && discount instanceof DBCartRestriction) {
                    order.applyRestriction((DBCartRestriction) discount, restrictedItems);
                }
            }
            return applied;
        }
    }
}
