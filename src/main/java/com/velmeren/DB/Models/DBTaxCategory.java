/*
 * Lists the synced tax categories by name for pickers. It also keeps one device-wide override
 * category in settings, stored as its id, where 0 means none.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

/**
 * A named group of taxes that products, categories and order types point to.
 */
@Table(name = "DBTaxCategory", id = "_id")
public class DBTaxCategory extends SyncableEntity {
    private static final String DEVICE_TAX_CATEGORY_KEY = "DEVICE_TAX_CATEGORY_ID";

    @Column
    public String name;

    /**
     * The non-deleted categories by name; with includeNone the list starts with an unsaved entry
     * that stands for "no category".
     */
    public static List<DBTaxCategory> getAllAvailable(boolean includeNone) {
        List<DBTaxCategory> list = new Select().from(DBTaxCategory.class)
                .where("isDeleted = 0")
                .orderBy("name")
                .execute();
        if (includeNone) {
            // Inserted at index 0 after the query, so the empty entry comes first. Its name is
            // null, and toString shows it as empty text.
            list.add(0, new DBTaxCategory());
        }
        return list;
    }

    /**
     * The tax category this device applies instead of the products' own, or null when none is set.
     */
    public static DBTaxCategory getDeviceTaxCategory() {
        // 0 is both the fallback when nothing is stored and the value setDeviceTaxCategory writes
        // for none, so both read back as null. Example: after setting category 5, this reads 5 and
        // loads that row.
        int id = Settings.getInt(DEVICE_TAX_CATEGORY_KEY, 0);
        return id != 0 ? findById(DBTaxCategory.class, id) : null;
    }

    public static void setDeviceTaxCategory(DBTaxCategory taxCategory) {
        // A null category, or one without an id such as the none entry from getAllAvailable, is
        // stored as 0.
        Settings.putInt(DEVICE_TAX_CATEGORY_KEY, taxCategory != null && taxCategory.id != null ? taxCategory.id : 0);
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
