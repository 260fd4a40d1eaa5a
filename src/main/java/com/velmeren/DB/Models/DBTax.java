/*
 * Each tax or fee row belongs to one tax category. getTaxesByCategory returns the category's rows
 * that are neither deleted nor hidden from the POS. taxType is stored as an integer and read
 * through Type.fromValue, and isTaxPercentage says how rate is meant.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A tax or fee of a tax category: a percentage of the price, or a flat amount per unit.
 */
@Table(name = "DBTax", id = "_id")
public class DBTax extends SyncableEntity {

    public enum Type {
        Tax(0),
        Fee(1);

        private final int mId;

        Type(int id) {
            mId = id;
        }

        public int getValue() {
            return mId;
        }

        public static Type fromValue(Integer value) {
            // Only 1 maps to Fee. Null, 0 and any other value give Tax.
            return value != null && value == Fee.mId ? Fee : Tax;
        }
    }

    @Column
    public String name;

    @Column
    public double rate;

    @Column
    public boolean isTaxPercentage;

    @Column
    public Integer taxType;

    @Column(index = true)
    public Integer taxCategoryId;

    @Column
    public boolean availableOnPos;

    public Type getType() {
        return Type.fromValue(taxType);
    }

    /**
     * The non-deleted taxes of the category that the POS applies; none for a null category.
     */
    public static List<DBTax> getTaxesByCategory(DBTaxCategory taxCategory) {
        // An unsaved category, such as the leading entry from DBTaxCategory.getAllAvailable, gets
        // the empty list here when its id is null.
        if (taxCategory == null || taxCategory.id == null) {
            return new ArrayList<>();
        }
        return new Select().from(DBTax.class)
                .where("isDeleted = 0")
                .and("availableOnPos = 1")
                .and("taxCategoryId = ?", taxCategory.id)
                .execute();
    }
}
