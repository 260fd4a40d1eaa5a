/*
 * Holds the tip policy. currentTipSettings returns the first non-deleted row without filtering by
 * company. When there is none, it falls back to a new, unsaved instance with the field defaults,
 * so callers never receive null.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBTipSettings", id = "_id")
public class DBTipSettings extends SyncableEntity {
    @Column
    public boolean tipsEnabled = false;

    @Column
    public String tipsInfo;

    @Column
    public Integer companyId;

    @Column
    public boolean allowTipOnlyTransaction = true;

    @Column
    public boolean calculateTipOnProductSales = true;

    @Column
    public Double maxAllowedTipPercentage;

    @Column
    public boolean requireCashTipReporting = false;

    @Column
    public boolean customizeTipsPerProduct = false;

    public static DBTipSettings currentTipSettings() {
        DBTipSettings tipSettings = new Select()
                .from(DBTipSettings.class)
                .where("isDeleted = 0")
                .executeSingle();

        // The fallback has tips disabled, tip-only transactions and tips on product sales allowed,
        // and no maximum percentage.
        if (tipSettings == null) {
            tipSettings = new DBTipSettings();
        }

        return tipSettings;
    }
}
