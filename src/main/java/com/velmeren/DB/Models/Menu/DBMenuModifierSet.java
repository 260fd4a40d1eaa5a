/*
 * Stores menu modifier-set records through ActiveAndroid and works out which modifier sets apply
 * to a given product. getModifierSetItems runs one raw SQL query that filters by deletion flags,
 * sale and online flags, product or category mapping, and the current date window. Each result row
 * is then mapped into a ModifierSetItem through mapFromCursor. A ModifierSetItem can also be
 * rebuilt from a modifier saved on an order item, with the remaining fields filled from the
 * current set and option rows. Its helpers work out the required and multi-select rules from the
 * min/max counts and build a details suffix for display.
 */
package com.velmeren.DB.Models.Menu;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.common.collect.ImmutableList;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@Table(id = "_id", name = "DBMenuModifierSet")
public class DBMenuModifierSet extends SyncableEntity {
    @Column
    public Integer companyId;
    @Column
    public String modifierSetCode;
    @Column(index = true)
    public Date availableStartDate;
    @Column(index = true)
    public Date availableEndDate;
    @Column
    public Integer modifierType;
    @Column
    public Integer modifierSetType;
    @Column
    public String modifierSetName;
    @Column
    public String kitchenName;
    @Column
    public boolean allowMultiSelect = false;
    @Column
    public boolean isRequired = false;
    @Column
    public Integer minNumberOfModifierSelected;
    @Column
    public Integer maxNumberOfModifierSelected;
    @Column
    public Integer displayOrder;
    @Column
    public Integer defaultPriceType;
    @Column
    public Double defaultPrice;
    /**
     * Holds a JSON array of order type codes, which getOptionalForOrderTypes parses into a list.
     */
    @Column
    public String notAvailableInOrderTypes;
    @Column(index = true)
    public Integer modifierOptionId;
    @Column
    public String onlineOrderName;
    @Column(index = true)
    public boolean isNotForSale = false;
    @Column
    public boolean availableOnline;

    public enum Type {
        ModifierItem(1),
        MealItem(2),
        PizzaItem(3);

        private int mId;

        Type(int modifierSetType) {
            this.mId = modifierSetType;
        }

        public int getId() {
            return mId;
        }

        /**
         * A null id or an unknown id falls back to ModifierItem. For example, 3 gives PizzaItem
         * and 7 gives ModifierItem, so the result is never null.
         */
        public static Type fromId(Integer id) {
            if (id == null) {
                return Type.ModifierItem;
            } else {
                for (Type item : values()) {
                    if (id.equals(item.getId())) {
                        return item;
                    }
                }
            }

            return Type.ModifierItem;
        }
    }

    public Type getType() {
        return Type.fromId(modifierSetType);
    }

    /**
     * Returns an empty list without touching the database when the product does not support
     * modifiers.
     */
    public static List<ModifierSetItem> getModifierSetItems(DBProductService product) {
        if (!product.supportsModifiers()) {
            return new ArrayList<>();
        }

        return ListHelper.processCursor(ModifierSetItem.class, getModifierSetItemsCursor(product), new ListHelper.ICursorMapper<ModifierSetItem>() {
            @Override
            public void mapEntity(ModifierSetItem entity, Cursor cursor) {
                entity.mapFromCursor(cursor);
            }
        });
    }

    private static Cursor getModifierSetItemsCursor(DBProductService product) {
        return ActiveAndroid.getDatabase().rawQuery(getModifierSetItemsQuery(product), null);
    }

    /**
     * The inner query yields at most one row per set. The outer INNER JOIN with DBMenuModifier
     * then drops any set that has no currently usable modifier, and COUNT(*) becomes
     * modifiersCount. For example, a set with four modifiers, where one is deleted and one has
     * expired, gets modifiersCount 2. Rows are sorted by displayOrder and then by name.
     */
    private static String getModifierSetItemsQuery(DBProductService product) {
        // The current epoch milliseconds are written straight into the SQL and compared with the
        // stored start and end date columns.
        String timeString = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // When self-ordering is on, sets and modifiers must be availableOnline and the
        // not-for-sale filter is dropped. When it is off, not-for-sale rows are excluded instead.
        boolean isSelfOrderingActive = Settings.getBool(Settings.SELF_ORDERING_ACTIVE);
        // modifierType 1 applies to every product. Type 2 applies only through a non-deleted
        // product map row for this product id, and type 3 only through a non-deleted category map
        // row for the product's category. A product map min or max overrides the set's own value
        // unless the map row is missing or holds -1. A start date matches when it is at or before
        // now, and an end date only when it is strictly after now.
        return "SELECT MS.*, COUNT(*) modifiersCount" +
                " FROM (" +
                "   SELECT MS.[id] _id, MS.[id] id, MS.[modifierType] modifierType" +
                "       , MS.[modifierSetType] modifierSetType, MS.[modifierSetName] modifierSetName, MS.[onlineOrderName] onlineOrderName" +
                "       , MS.[modifierSetCode] modifierSetCode, MS.[allowMultiSelect] allowMultiSelect, MS.[isRequired] isRequired" +
                "       , MS.[displayOrder] displayOrder" +
                "       , CASE WHEN MPM.[modifierSetId] IS NULL OR MPM.[minNumberOfModifierSelected] = -1 THEN MS.[minNumberOfModifierSelected] ELSE MPM.[minNumberOfModifierSelected] END minNumberOfModifierSelected" +
                "       , CASE WHEN MPM.[modifierSetId] IS NULL OR MPM.[maxNumberOfModifierSelected] = -1 THEN MS.[maxNumberOfModifierSelected] ELSE MPM.[maxNumberOfModifierSelected] END maxNumberOfModifierSelected" +
                "       , MS.[defaultPriceType] defaultPriceType, MS.[defaultPrice] defaultPrice, MS.[notAvailableInOrderTypes] notAvailableInOrderTypes" +
                "       , MS.[availableOnline] availableOnline" +
                "       , MMO.[id] modifierOptionId, MMO.[name] modifierOptionName, MMO.[options] modifierOptionValues" +
                "   FROM [DBMenuModifierSet] MS" +
                "   LEFT JOIN [DBMenuModifierCategoryMap] MCM ON MCM.[modifierSetId] = MS.[id]" +
                "   LEFT JOIN [DBMenuModifierProductMap] MPM ON MPM.[modifierSetId] = MS.[id]" +
                "   LEFT JOIN [DBMenuModifierOption] MMO ON MMO.[id] = MS.[modifierOptionId] AND MMO.[isDeleted] = 0" +
                "   WHERE MS.[isDeleted] = 0 AND " + (isSelfOrderingActive ? "MS.[availableOnline] = 1 AND " : "") +
                "       (MS.[modifierType] = 1 OR (MS.[modifierType] = 2 AND MPM.[productId] = " + product.id + " AND MPM.[isDeleted] = 0)" +
                "           OR (MS.[modifierType] = 3 AND MCM.[categoryId] = " + product.categoryId + " AND MCM.[isDeleted] = 0))" +
                "       AND " + (isSelfOrderingActive ? "" : "MS.[isNotForSale] = 0 AND ") +
                "       (MS.[availableStartDate] IS NULL OR MS.[availableStartDate] <= " + timeString + ") AND (MS.[availableEndDate] IS NULL OR MS.[availableEndDate] > " + timeString + ")" +
                "   GROUP BY MS.[id]" +
                ") MS" +
                " INNER JOIN [DBMenuModifier] MM ON MM.[modifierSetId] = MS.[id] AND MM.[isDeleted] = 0 AND " + (isSelfOrderingActive ? "MM.[availableOnline] = 1 AND " : "") +
                (isSelfOrderingActive ? "" : "MM.[isNotForSale] = 0 AND ") +
                "       (MM.[availableStartDate] IS NULL OR MM.[availableStartDate] <= " + timeString + ") AND (MM.[availableEndDate] IS NULL OR MM.[availableEndDate] > " + timeString + ") GROUP BY MS.[id]" +
                " ORDER BY MS.[displayOrder], MS.[modifierSetName]";
    }

    /**
     * A flattened view of one modifier set as it applies to a product. It is filled either from a
     * query row or from a modifier stored on an order item.
     */
    public static class ModifierSetItem {
        /**
         * The code looked up in optionalForOrderTypeCodes when no order type is given.
         */
        private static final String EMPTY_ORDER_TYPE = "";

        public ModifierSetItem() {
        }

        /**
         * Copies the name, code and option fields saved on the order modifier, then reads the set
         * row by id for the rest. If that row is not found, those fields stay null. modifiersCount
         * is set to 0 because no modifier query runs here.
         */
        public ModifierSetItem(DBOrderItemMenuModifier orderItemMenuModifier) {
            // Both ids take the set id, as in the query, so hashCode and equals match items built
            // either way.
            _id = id = orderItemMenuModifier.modifierSetId;
            modifierSetName = orderItemMenuModifier.modifierSetName;
            onlineOrderName = orderItemMenuModifier.modifierSetOnlineOrderName;
            modifierSetCode = orderItemMenuModifier.modifierSetCode;
            modifierOptionId = orderItemMenuModifier.modifierOptionId;
            modifierOptionName = orderItemMenuModifier.modifierOptionName;

            DBMenuModifierSet modifierSet = DBMenuModifierSet.findById(DBMenuModifierSet.class, id);
            if (modifierSet != null) {
                modifierSetKitchenName = modifierSet.kitchenName;
                modifierType = modifierSet.modifierType;
                modifierSetType = Type.fromId(modifierSet.modifierSetType);
                allowMultiSelect = modifierSet.allowMultiSelect;
                isRequired = modifierSet.isRequired;
                displayOrder = modifierSet.displayOrder;
                // Min and max come straight from the set row here, without the product-map
                // override that the query applies.
                minNumberOfModifierSelected = modifierSet.minNumberOfModifierSelected;
                maxNumberOfModifierSelected = modifierSet.maxNumberOfModifierSelected;
                defaultPriceType = modifierSet.defaultPriceType;
                defaultPrice = modifierSet.defaultPrice;
            }

            if (modifierOptionId != null) {
                // Option values are loaded only when both the option id and its row exist.
                DBMenuModifierOption modifierOption = DBMenuModifierOption.findById(DBMenuModifierOption.class, modifierOptionId);
                if (modifierOption != null) {
                    modifierOptionValues = modifierOption.options;
                }
            }

            modifiersCount = 0;
        }

        /**
         * Reads each column by the alias used in getModifierSetItemsQuery and returns this for
         * chaining. Because the values are read with getInt, fields such as displayOrder, min and
         * max are never null after mapping.
         */
        public ModifierSetItem mapFromCursor(Cursor cursor) {
            _id = cursor.getInt(cursor.getColumnIndex("_id"));
            id = cursor.getInt(cursor.getColumnIndex("id"));
            modifierType = cursor.getInt(cursor.getColumnIndex("modifierType"));
            modifierSetType = Type.fromId(cursor.getInt(cursor.getColumnIndex("modifierSetType")));
            modifierSetName = cursor.getString(cursor.getColumnIndex("modifierSetName"));
            modifierSetCode = cursor.getString(cursor.getColumnIndex("modifierSetCode"));
            // Boolean columns are stored as 0/1, so only 1 becomes true.
            allowMultiSelect = (cursor.getInt(cursor.getColumnIndex("allowMultiSelect")) == 1);
            isRequired = (cursor.getInt(cursor.getColumnIndex("isRequired")) == 1);
            displayOrder = cursor.getInt(cursor.getColumnIndex("displayOrder"));
            minNumberOfModifierSelected = cursor.getInt(cursor.getColumnIndex("minNumberOfModifierSelected"));
            maxNumberOfModifierSelected = cursor.getInt(cursor.getColumnIndex("maxNumberOfModifierSelected"));
            defaultPriceType = cursor.getInt(cursor.getColumnIndex("defaultPriceType"));
            defaultPrice = cursor.getDouble(cursor.getColumnIndex("defaultPrice"));
            modifiersCount = cursor.getInt(cursor.getColumnIndex("modifiersCount"));
            optionalForOrderTypeCodes = getOptionalForOrderTypes(cursor.getString(cursor.getColumnIndex("notAvailableInOrderTypes")));

            // The option fields are set only when the left join found a non-deleted option.
            // Otherwise they keep their current values.
            if (!cursor.isNull(cursor.getColumnIndex("modifierOptionId"))) {
                modifierOptionId = cursor.getInt(cursor.getColumnIndex("modifierOptionId"));
                modifierOptionName = cursor.getString(cursor.getColumnIndex("modifierOptionName"));
                modifierOptionValues = cursor.getString(cursor.getColumnIndex("modifierOptionValues"));
            }

            onlineOrderName = cursor.getString(cursor.getColumnIndex("onlineOrderName"));

            return this;
        }

        /**
         * A non-null print mode always returns modifierSetName. Outside print, the online name
         * wins only when self-ordering is active and that name is non-empty.
         */
        public String getDisplayName(ReceiptSettings.RenderMode mode) {
            if (mode != null && ReceiptSettings.RenderMode.isPrintMode(mode)) {
                return modifierSetName;
            }

            if (Settings.getBool(Settings.SELF_ORDERING_ACTIVE) && !TextUtils.isEmpty(onlineOrderName)) {
                return onlineOrderName;
            }

            return modifierSetName;
        }

        /**
         * True when the flag is set or a minimum is given. For example, isRequired false with a
         * min of 2 still returns true.
         */
        public boolean isRequired() {
            return Boolean.TRUE.equals(isRequired) || getMinRequiredModifiers() > 0;
        }

        public boolean isMultiSelectAllowed() {
            // Multi-select applies when the flag is set, when min is above 1, or when max is
            // anything other than 1. An unset max reads as 0, so it also allows multi-select. Only
            // max 1 with min 0 or 1 and the flag off returns false.
            return Boolean.TRUE.equals(allowMultiSelect) || getMinRequiredModifiers() > 1 || geMaxAllowedModifiers() != 1;
        }

        public int getMinRequiredModifiers() {
            return this.minNumberOfModifierSelected != null ? this.minNumberOfModifierSelected : 0;
        }

        /**
         * A null max gives 0, which getDetails treats as no upper limit.
         */
        public int geMaxAllowedModifiers() {
            return this.maxNumberOfModifierSelected != null ? this.maxNumberOfModifierSelected : 0;
        }

        public Integer _id;
        public Integer id;
        public Integer modifierType;
        public Type modifierSetType;
        public String modifierSetName;
        public String onlineOrderName;
        public String modifierSetCode;
        public Boolean allowMultiSelect;
        public Boolean isRequired;
        public Integer displayOrder;
        public Integer minNumberOfModifierSelected;
        public Integer maxNumberOfModifierSelected;
        public String modifierSetKitchenName;
        public Integer defaultPriceType;
        public Double defaultPrice;
        public Integer modifierOptionId;
        public String modifierOptionName;
        public String modifierOptionValues;
        public Integer modifiersCount;
        public ImmutableList<String> optionalForOrderTypeCodes;

        /**
         * A null or empty string gives an empty list. Otherwise the JSON string array is copied
         * into an immutable list.
         */
        private ImmutableList<String> getOptionalForOrderTypes(String notAvailableInOrderTypes) {
            if (TextUtils.isEmpty(notAvailableInOrderTypes)) {
                return ImmutableList.of();
            }

            return ImmutableList.copyOf(JsonParser.fromJson(notAvailableInOrderTypes, String[].class));
        }

        /**
         * A null order type is checked against the EMPTY_ORDER_TYPE entry instead of a real code.
         */
        public boolean isOptionalForOrderType(DBOrderType orderType) {
            if (orderType == null) {
                return optionalForOrderTypeCodes.contains(EMPTY_ORDER_TYPE);
            }

            return optionalForOrderTypeCodes.contains(orderType.orderTypeCode);
        }

        /**
         * Passes a null mode, so the print-only name is never forced. The space is appended even
         * when there are no details, which leaves a trailing space.
         */
        public String getNameWithDetails() {
            String fullName = getDisplayName(null);
            fullName += " ";
            fullName += getDetails(true);
            return fullName;
        }

        /**
         * Builds a bracketed, comma-separated list from whichever parts apply. For example, a
         * required set with min 1, max 3 and no option gives "(Required, Min - 1, Max - 3)". With
         * no applicable part the result is an empty string.
         */
        public String getDetails(boolean showRequired) {
            StringBuilder builder = new StringBuilder();
            boolean hasMax = geMaxAllowedModifiers() > 0,
                    required = isRequired() && showRequired,
                    hasOptions = modifierOptionId != null;

            // The brackets are written only when at least one part will follow.
            if (required || hasMax || hasOptions) {
                builder.append("(");

                if (required) {
                    builder.append("Required, Min - ").append(getMinRequiredModifiers());
                    if (hasMax || hasOptions) {
                        builder.append(", ");
                    }
                }

                if (hasMax) {
                    builder.append("Max - ").append(geMaxAllowedModifiers());
                    if (hasOptions) {
                        builder.append(", ");
                    }
                }

                if (hasOptions) {
                    builder.append(LocalizationManager.getString(R.string.modifer_has_options_title));
                }

                builder.append(")");
            }

            return builder.toString();
        }

        /**
         * Unboxes _id, so an item needs a non-null _id before it is hashed or compared.
         */
        @Override
        public int hashCode() {
            return _id;
        }

        /**
         * Compares hashCode values, so two items count as equal when their _id values match.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }

            return hashCode() == obj.hashCode();
        }
    }
}
