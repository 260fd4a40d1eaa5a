/*
 * Order types offered on the register, each tied to a Shipping.Type through shippingOptionId.
 * Static queries return the non-deleted types, sorted by name or by id. The default choice lives
 * in Settings under DEFAULT_ORDER_TYPE. A value of -1 means no default. An unset or stale id falls
 * back to the first register-available type flagged isDefault. fromShippingType builds unsaved
 * instances, and equals compares these by name because they have no valid id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Table(id = "_id", name = "DBOrderType")
public class DBOrderType extends SyncableEntity {
    /**
     * Stored in Settings to mean the user chose no default order type, as distinct from 0 meaning
     * nothing was stored.
     */
    private static final int NONE_DEFAULT_ORDER_TYPE_ID = -1;
    @Column
    public String orderTypeName;
    @Column
    public String orderTypeCode;
    @Column
    public Integer companyId;
    @Column
    public Integer shippingOptionId;
    @Column
    public boolean availableOnline;
    @Column
    public boolean availableOnRegister;
    @Column
    public boolean isDefault;
    @Column
    public boolean requireCustomer;
    @Deprecated
    @Column
    public boolean requireDateTime;
    @Deprecated
    @Column
    public boolean requireAddress;
    @Column
    public boolean showAddressOnReceipt;
    @Column
    public boolean isAvailableForSelfOrdering;

    /**
     * Settings key for storing default order type.
     * ! value -1 means NONE order type is default.
     */
    private static final String DEFAULT_ORDER_TYPE = "DEFAULT_ORDER_TYPE";

    public Shipping.Type getShippingOption() { return Shipping.Type.withId(shippingOptionId); }

    /**
     * An order type has requirements exactly when its shipping option is preparable.
     */
    public boolean hasRequirements() {
        return getShippingOption().isPreparable();
    }

    /**
     * Includes types that are not available on the register, sorted by orderTypeName.
     */
    public static List<DBOrderType> getAllOrderTypes() {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted == 0")
                .orderBy("orderTypeName")
                .execute();
    }

    public static List<DBOrderType> getAvailableOrderTypes() {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted == 0")
                .and("availableOnRegister == 1")
                .orderBy("orderTypeName")
                .execute();
    }

    /**
     * Returns the register-available type with the lowest id value as a single row.
     */
    public static DBOrderType getFirstAvailable() {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted == 0")
                .and("availableOnRegister == 1")
                .orderBy("id")
                .executeSingle();
    }

    /**
     * Binds the shipping type id and returns a single matching non-deleted row.
     */
    public static DBOrderType withShippingType(Shipping.Type type) {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted = 0")
                .and("shippingOptionId = ?", type.id)
                .executeSingle();
    }

    /**
     * An unset setting reads as 0, skips the lookup and uses the company default. A stored 7 loads
     * id 7 and falls back to the company default if that row is missing or deleted. A stored -1
     * returns null.
     */
    public static DBOrderType getDefaultOrderType() {
        int defaultOrderTypeId = Settings.getInt(DEFAULT_ORDER_TYPE, 0);

        if (defaultOrderTypeId == NONE_DEFAULT_ORDER_TYPE_ID) {
            return null;
        }

        DBOrderType orderType = null;
        if (defaultOrderTypeId > 0) {
            orderType = findById(DBOrderType.class, defaultOrderTypeId);
        }

        if (orderType == null || orderType.isDeleted){
            orderType = getDefaultOrderTypeForCompany();
        }

        return orderType;
    }

    /**
     * Searches only register-available types in name order and returns the first one flagged
     * isDefault.
     */
    public static DBOrderType getDefaultOrderTypeForCompany() {
        List<DBOrderType> orderTypes = DBOrderType.getAvailableOrderTypes();
        return ListHelper.firstOrDefault(orderTypes, new ListHelper.ItemDelegate<DBOrderType, Boolean>() {
            @Override
            public Boolean getItem(DBOrderType entry) {
                return entry.isDefault;
            }
        });
    }

    public static void setDefaultOrderType(DBOrderType orderType) {
        // A null type stores -1, so getDefaultOrderType returns null instead of falling back to
        // the company default.
        Settings.putInt(DEFAULT_ORDER_TYPE, orderType != null ? orderType.id : NONE_DEFAULT_ORDER_TYPE_ID);
    }

    public static List<DBOrderType> fromShippingTypes(List<Shipping.Type> types) {
        List<DBOrderType> orderTypes = new ArrayList<>();
        for (Shipping.Type type : types) {
            orderTypes.add(fromShippingType(type));
        }

        return orderTypes;
    }

    public static DBOrderType fromShippingType(Shipping.Type type) {
        DBOrderType orderType = new DBOrderType();
        // The instance is unsaved and named from type.toString(), so equals matches it to others
        // by that name.
        orderType.orderTypeName = type.toString();
        orderType.shippingOptionId = type.id;
        return orderType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DBOrderType)) {
            return false;
        }

        DBOrderType orderType = ((DBOrderType) o);

        // Only this object's id is checked. With a valid id the ids are compared, and otherwise
        // the orderTypeName values are compared.
        if (isValidEntityId(id)) {
            return Objects.equals(this.id, orderType.id);
        } else {
            return Objects.equals(this.orderTypeName, orderType.orderTypeName);
        }
    }

    @Override
    public String toString() {
        return orderTypeName;
    }
}
