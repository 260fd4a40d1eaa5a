/*
 * Defines payment methods that the location sets up itself, with flags for sale, refund, signature
 * and auth-code rules. It also keeps one shared list of them in memory, which stays cached until
 * invalidated.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

/**
 * A payment method that the location defines itself (vouchers, checks, rain checks ...).
 */
@Table(name = "DBCustomPaymentMethod", id = "_id")
public class DBCustomPaymentMethod extends SyncableEntity {
    /**
     * Shared by all callers and guarded by the class lock through the two synchronized methods. A
     * null value means the next read reloads the list.
     */
    private static List<DBCustomPaymentMethod> sCurrentList;

    @Column
    public String name;

    @Column
    public boolean isActive;

    @Column
    public boolean allowSale;

    @Column
    public boolean allowRefund;

    @Column
    public boolean requireSignature;

    @Column
    public boolean requireAuthCode;

    @Column
    public boolean isGiftCardBased;

    @Column
    public Integer displayOrder;

    /**
     * The non-deleted methods in display order, read once until invalidateCurrentList.
     */
    public static synchronized List<DBCustomPaymentMethod> getCurrentList() {
        // Every caller gets the same list instance. isActive is not filtered, so inactive methods
        // are included.
        if (sCurrentList == null) {
            sCurrentList = new Select().from(DBCustomPaymentMethod.class)
                    .where("isDeleted = 0")
                    .orderBy("displayOrder, name")
                    .execute();
        }
        return sCurrentList;
    }

    public static synchronized void invalidateCurrentList() {
        // Until this runs, rows added, changed or deleted later are not seen by getCurrentList.
        sCurrentList = null;
    }
}
