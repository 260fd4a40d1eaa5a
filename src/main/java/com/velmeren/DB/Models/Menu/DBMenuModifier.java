/*
 * Holds menu modifiers and the rules for offering them with an order item. The static queries load
 * the modifiers of one set or of several sets, keeping only non-deleted rows inside their
 * availability window. For several sets, the sale filter switches on whether self-ordering is
 * active. ModifierItem is a detached copy built from either a catalog modifier or a modifier
 * already saved on an order item, and it prices the modifier against the item's price. A stored
 * setting, read through LayoutMode, chooses whether modifiers are picked in a popup or shown
 * embedded.
 */
package com.velmeren.DB.Models.Menu;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.Calendar;
import java.util.List;

@Table(name = "DBMenuModifier", id = "_id")
public class DBMenuModifier extends SyncableEntity {
    private static final String MODIFIERS_LAYOUT_MODE = "MODIFIERS_LAYOUT_MODE";

    /**
     * The id is the value kept in settings; toString gives the localized label.
     */
    public enum LayoutMode {
        Popup(0, R.string.setting_modifiers_layout_mode_popup),
        Embedded(1, R.string.setting_modifiers_layout_mode_embedded);

        private int mLayoutModeId;
        private int mPrompt;

        LayoutMode(int layoutModeId, int prompt) {
            mLayoutModeId = layoutModeId;
            mPrompt = prompt;
        }

        public int getLayoutModeId() {
            return mLayoutModeId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mPrompt);
        }

        /**
         * A null or unknown id falls back to Popup, so an unset preference behaves as Popup.
         */
        public static LayoutMode fromId(Integer layoutModeId) {
            for (LayoutMode mode : values()) {
                if (layoutModeId != null && layoutModeId.equals(mode.getLayoutModeId())) {
                    return mode;
                }
            }
            return Popup;
        }
    }

    public static LayoutMode getLayoutMode() {
        return LayoutMode.fromId(Settings.getInt(MODIFIERS_LAYOUT_MODE));
    }

    /**
     * Embedded is forced on non-tablets, on tablets whose current company has scale enabled, and
     * for measured items. Only a tablet without scale selling a counted item uses the stored
     * choice. Example: a tablet with scale off, a counted item and the setting at 1 gives Embedded
     * through the setting, while any non-tablet gives Embedded regardless of the setting.
     */
    public static LayoutMode getSuitableLayoutMode(DBOrderItem item) {
        DBCompany company = DBCompany.currentCompany();
        boolean isTablet = ICDevice.isTablet() && (company == null || !company.isScaleEnabled());
        boolean isWeighted = item != null && item.getUnits().isMeasurement();
        return !isTablet || isWeighted ? LayoutMode.Embedded : getLayoutMode();
    }

    public static void setLayoutMode(LayoutMode mode) {
        Settings.putInt(MODIFIERS_LAYOUT_MODE, mode.getLayoutModeId());
    }

    @Column(index = true)
    public Integer modifierSetId;

    @Column
    public String modifierName;

    @Column
    public String kitchenName;

    @Column
    public String onlineOrderName;

    @Column
    public Double price;

    @Column
    public Integer priceType;

    @Column
    public Integer companyId;

    @Column
    public Integer displayOrder;

    @Column(index = true)
    public Integer modifierOptionId;

    @Column
    public boolean enableQuantitySelection = false;

    @Column(index = true)
    public boolean isNotForSale = false;

    @Column
    public boolean requireModifierOption = false;

    @Column
    public int defaultSelectedQuantity;

    @Column
    public boolean selectedByDefault;

    public Integer quantity = 1;

    public String modifierOptionValue;
    public String modifierOptionName;
    public String modifierOptionValues;

    public DBMenuModifierSet.Type modifierSetType;

    public Integer pizzaSide;

    @Column
    public boolean availableOnline;

    @Column
    public Integer buttonColor;

    @Column
    public String modifierCode;

    /**
     * The queries below compare these columns directly with the current time in epoch
     * milliseconds, the start inclusive and the end exclusive.
     */
    @Column(index = true)
    public Date availableStartDate;

    @Column(index = true)
    public Date availableEndDate;

    /**
     * Not-for-sale modifiers are always excluded here, unlike in the list overload. The time is
     * read once when the query is built.
     */
    public static List<DBMenuModifier> getMenuModifiers(Integer modifierSetId) {
        String currentTimeInMillis = String.valueOf(Calendar.getInstance().getTimeInMillis());
        From query = new Select()
                .from(DBMenuModifier.class)
                .where("modifierSetId == ? and isDeleted == 0", modifierSetId)
                .and("isNotForSale = 0")
                .and("(availableStartDate IS NULL OR availableStartDate <= " + currentTimeInMillis + ")")
                .and("(availableEndDate IS NULL OR availableEndDate > " + currentTimeInMillis + ")")
                .orderBy("displayOrder, modifierName");
        return query.execute();
    }

    /**
     * The set ids are inlined into an IN list. Sorting by set order and name first keeps the
     * modifiers of each set together, in set order.
     */
    public static List<DBMenuModifier> getMenuModifiers(List<DBMenuModifierSet.ModifierSetItem> modifierSets) {
        String currentTimeInMillis = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // isForSale is true when self-ordering is off, and then not-for-sale modifiers are
        // dropped. During self-ordering, only modifiers flagged availableOnline remain, whatever
        // their not-for-sale flag.
        boolean isForSale = !Settings.getBool(Settings.SELF_ORDERING_ACTIVE);

        String modifierSetIds = ListHelper.join(modifierSets, ", ", new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Object>() {
            @Override
            public Object getItem(DBMenuModifierSet.ModifierSetItem modifierSetItem) {
                return modifierSetItem.id;
            }
        });

        From query = new Select()
                .from(DBMenuModifier.class)
                .innerJoin(DBMenuModifierSet.class)
                .on("DBMenuModifier.modifierSetId = DBMenuModifierSet.id")
                .where("DBMenuModifier.isDeleted == 0")
                .and("DBMenuModifier.modifierSetId in (" + modifierSetIds + ")");

        if (isForSale) {
            query.and("DBMenuModifier.isNotForSale = 0");
        } else {
            query.and("DBMenuModifier.availableOnline = 1");
        }

        query.and("(DBMenuModifier.availableStartDate IS NULL OR DBMenuModifier.availableStartDate <= " + currentTimeInMillis + ")")
        .and("(DBMenuModifier.availableEndDate IS NULL OR DBMenuModifier.availableEndDate > " + currentTimeInMillis + ")");

        query.orderBy("DBMenuModifierSet.displayOrder, DBMenuModifierSet.modifierSetName, "
                + "DBMenuModifier.displayOrder, DBMenuModifier.modifierName");

        return query.execute();
    }

    /**
     * During self-ordering the online name is shown when one is set; otherwise the regular name is
     * used.
     */
    public String getDisplayName() {
        return Settings.getBool(Settings.SELF_ORDERING_ACTIVE) && !TextUtils.isEmpty(onlineOrderName) ? onlineOrderName : modifierName;
    }

    public ModifierItem toModifierItem() {
        return new ModifierItem(this);
    }

    /**
     * A plain copy of the modifier fields used for ordering and display, with id and _id holding
     * the same value.
     */
    public static class ModifierItem {
        public Integer id;
        public Integer _id;
        public Integer modifierSetId;
        public String modifierName;
        public String modifierKitchenName;
        public String onlineOrderName;
        public String modifierCode;
        public Double price;
        public Double calculatedPrice;
        public Integer priceType;
        public Integer displayOrder;
        public Boolean enableQuantitySelection;
        public Integer quantity;
        public Integer modifierOptionId;
        public Integer pizzaSide;
        public String modifierOptionValue;

        /**
         * Print render modes always use modifierName; on screen, the same self-ordering rule as
         * the catalog display name applies.
         */
        public String getDisplayName(ReceiptSettings.RenderMode renderMode) {
            if (renderMode != null && ReceiptSettings.RenderMode.isPrintMode(renderMode)) {
                return modifierName;
            }
            return Settings.getBool(Settings.SELF_ORDERING_ACTIVE) && !TextUtils.isEmpty(onlineOrderName) ? onlineOrderName : modifierName;
        }

        public ModifierItem() {
        }

        public ModifierItem(DBMenuModifier modifier) {
            _id = id = modifier.id;
            modifierSetId = modifier.modifierSetId;
            modifierCode = modifier.modifierCode;
            modifierName = modifier.modifierName;
            onlineOrderName = modifier.onlineOrderName;
            modifierKitchenName = modifier.kitchenName;
            enableQuantitySelection = modifier.enableQuantitySelection;
            displayOrder = modifier.displayOrder;
            priceType = modifier.priceType;
            price = modifier.price;
            quantity = modifier.quantity;
            modifierOptionId = modifier.modifierOptionId;
            modifierOptionValue = modifier.modifierOptionValue;
            pizzaSide = modifier.pizzaSide;
        }

        /**
         * price takes the configured amount and calculatedPrice takes the price stored on the
         * order item. Kitchen name, the quantity-selection flag and display order come from the
         * catalog modifier with the same id, and stay null when no such row is found.
         */
        public ModifierItem(DBOrderItemMenuModifier orderItemMenuModifier) {
            id = orderItemMenuModifier.modifierId;
            _id = id;
            modifierSetId = orderItemMenuModifier.modifierSetId;
            modifierName = orderItemMenuModifier.modifierName;
            onlineOrderName = orderItemMenuModifier.modifierOnlineOrderName;
            modifierCode = orderItemMenuModifier.modifierCode;
            priceType = orderItemMenuModifier.priceType;
            price = orderItemMenuModifier.priceAmount;
            calculatedPrice = orderItemMenuModifier.price;
            quantity = orderItemMenuModifier.quantity.intValue();
            modifierOptionId = orderItemMenuModifier.modifierOptionId;
            modifierOptionValue = orderItemMenuModifier.modifierOptionValue;
            pizzaSide = orderItemMenuModifier.pizzaSide;

            DBMenuModifier modifier = DBMenuModifier.findById(DBMenuModifier.class, id);
            if (modifier != null) {
                modifierKitchenName = modifier.kitchenName;
                enableQuantitySelection = modifier.enableQuantitySelection;
                displayOrder = modifier.displayOrder;
            }
        }

        /**
         * Identity rests only on _id, so two items for the same modifier with a different
         * quantity, side or option compare equal.
         */
        @Override
        public int hashCode() {
            return _id;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            return hashCode() == obj.hashCode();
        }

        /**
         * Example: priceType 2 with price 10 on an order item at 12.50 gives 1.25 after
         * Money.roundToCents. Any other type returns price unchanged, without rounding.
         */
        public Double getPrice(double orderItemPrice) {
            // Price type 2: price is a percentage of the order item price
            if (priceType == 2) {
                return Money.roundToCents(orderItemPrice * price / 100);
            } else {
                return price;
            }
        }
    }
}
