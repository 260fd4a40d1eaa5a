/*
 * Holds a modifier applied to an order item, keeping its own copy of the modifier, set and option
 * names and codes together with price, quantity and pizza side. The company id comes from the
 * current session when the object is built. getIngredientsCost prices the modifier from its
 * ingredient mappings, and PizzaSide decodes the stored side bitmask into a labelled value.
 */
package com.velmeren.DB.Models.Menu;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Menu modifier, applied to an order item.
 */
@Table(name = "DBOrderItemMenuModifier", id = "_id")
public class DBOrderItemMenuModifier extends OrderAndOrderItemChildObject implements Cloneable {
    @Column(name = "modifierId")
    public Integer modifierId;

    @Column(name = "modifierName")
    public String modifierName;

    @Column(name = "modifierCode")
    public String modifierCode;

    @Column(name = "modifierOnlineOrderName")
    public String modifierOnlineOrderName;

    @Column(name = "modifierSetId")
    public Integer modifierSetId;

    @Column(name = "modifierSetName")
    public String modifierSetName;

    @Column(name = "modifierSetCode")
    public String modifierSetCode;

    @Column(name = "modifierSetOnlineOrderName")
    public String modifierSetOnlineOrderName;

    @Column(name = "price")
    public Double price;

    @Column(name = "priceType")
    public Integer priceType;

    @Column(name = "priceAmount")
    public Double priceAmount;

    @Column(name = "quantity")
    public Double quantity;

    @Column(name = "pizzaSide")
    public Integer pizzaSide;

    @Column(name = "companyId")
    public Integer companyId;

    @Column(name = "modifierOptionId")
    public Integer modifierOptionId;

    @Column(name = "modifierOptionName")
    public String modifierOptionName;

    @Column(name = "modifierOptionValue")
    public String modifierOptionValue;

    public DBOrderItemMenuModifier(){
        companyId = UserSession.getInstance().getCurrentCompanyId();
    }

    /**
     * Returns null when pizzaSide is null or is not one of the listed combinations.
     */
    public PizzaSide getPizzaSide() {
        return PizzaSide.fromId(this.pizzaSide);
    }

    /**
     * Returns the field-by-field copy from super.clone cast to this type, or null if
     * CloneNotSupportedException is thrown.
     */
    @Override
    public DBOrderItemMenuModifier clone() {
        try {
            return (DBOrderItemMenuModifier)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Sums each ingredient's cost times its mapping quantity (1 when null) over the non-deleted
     * mappings of modifierId, then scales by this modifier's quantity (1.0 when null). For
     * example, costs 0.5 × 2 and 1.0 × null give 2.0, and quantity 3 gives 6.0.
     */
    public Double getIngredientsCost(){
        String sql = "SELECT SUM(I.[cost] * IFNULL(MI.[quantity], 1)) fullCost " +
                "FROM DBMenuModifier M " +
                "LEFT JOIN DBMenuModifierIngredientMap MI ON MI.[modifierId] = M.[id] " +
                "LEFT JOIN DBIngredient I on MI.[ingredientId] = I.[id] " +
                "WHERE M.[id] = ? AND I.[cost] IS NOT NULL AND MI.[isDeleted] = 0 AND I.[isDeleted] = 0 AND M.[isDeleted] = 0";

        // try-with-resources closes the cursor on both return paths.
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, new String[]{String.valueOf(modifierId)})) {
            if (cursor.moveToFirst()) {
                return Money.multiply(cursor.getDouble(cursor.getColumnIndex("fullCost")), this.quantity != null ? this.quantity : 1.0);
            }

            return 0.0;
        }
    }

    /**
     * The four quarters are single bits 1, 2, 4 and 8. Halves combine two bits: Left 3, Top 5,
     * Bottom 10, Right 12. Whole is 3 | 12 = 15.
     */
    public enum PizzaSide {
        TopLeft(1, R.string.top_left),
        BottomLeft(2, R.string.bottom_left),
        TopRight(4, R.string.top_right),
        BottomRight(8, R.string.bottom_right),
        /**
         * Combined sides refer to constants declared above them, which are already set up when
         * these are built.
         */
        Left(TopLeft.getId() | BottomLeft.getId(), R.string.left),
        Top(TopLeft.getId() | TopRight.getId(), R.string.top),
        Bottom(BottomLeft.getId() | BottomRight.getId(), R.string.bottom),
        Right(TopRight.getId() | BottomRight.getId(), R.string.right),
        Whole(Left.getId() | Right.getId(), R.string.whole);

        private int mId;
        private int mResourceId;

        private PizzaSide(int id, int resourceId) {
            this.mId = id;
            this.mResourceId = resourceId;
        }

        public int getId() {
            return this.mId;
        }

        /**
         * Only an exact match is returned, so a value such as 6 (BottomLeft with TopRight) gives
         * null.
         */
        public static PizzaSide fromId(Integer id) {
            if (id == null) {
                return null;
            }
            for (PizzaSide side : values()) {
                if (id.equals(side.getId())) {
                    return side;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(this.mResourceId);
        }
    }
}
