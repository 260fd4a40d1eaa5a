/*
 * Country reference rows, with lookups of all non-deleted countries in display order and of a
 * single country by its two-letter ISO code, plus checks on that code.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBCountry", id = "_id")
public class DBCountry extends SyncableEntity {

    @Column
    public String name;

    @Column
    public Integer displayOrder;

    @Column
    public String threeLetterISOCode;

    @Column
    public Integer numericISOCode;

    @Column
    public String twoLetterISOCode;

    @Column
    public String languageCulture;

    @Column
    public String dateFormat;

    @Column
    public Integer currencyId;

    public static List<DBCountry> getCountries() {
        return new Select()
                .from(DBCountry.class)
                .where("isDeleted = 0")
                .orderBy("displayOrder")
                .execute();
    }

    /**
     * A null or empty code returns null without running a query. No case folding is done here,
     * unlike in isUsaOrCanada.
     */
    public static DBCountry getCountryWithTwoLetterCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }

        return new Select()
                .from(DBCountry.class)
                .where("twoLetterISOCode = ?", code)
                .and("isDeleted = 0")
                .executeSingle();
    }

    public boolean isUsaOrCanada() {
        // Compares in upper case, so "us" and "Ca" both match. A null code throws
        // NullPointerException.
        return (this.twoLetterISOCode.toUpperCase().equals("US") || this.twoLetterISOCode.toUpperCase().equals("CA"));
    }

    public boolean isCanada() {
        return this.twoLetterISOCode.toUpperCase().equals("CA");
    }

    @Override
    public String toString() {
        // Returns null when name is unset.
        return this.name;
    }
}
