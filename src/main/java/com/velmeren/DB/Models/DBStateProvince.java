/*
 * Lists a country's non-deleted states or provinces, ordered by displayOrder and then by name,
 * starting from either a country id or a DBCountry. Each row renders itself by name for display.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A state or province of a country.
 */
@Table(name = "DBStateProvince", id = "_id")
public class DBStateProvince extends SyncableEntity {

    @Column
    public String name;

    @Column
    public String abbreviation;

    @Column(index = true)
    public Integer countryId;

    @Column
    public Integer displayOrder;

    public static List<DBStateProvince> getStatesForCountry(Integer countryId) {
        // A null countryId is bound as a parameter and matches no row, so the list comes back
        // empty.
        return new Select().from(DBStateProvince.class)
                .where("isDeleted = 0")
                .and("countryId = ?", countryId)
                .orderBy("displayOrder, name")
                .execute();
    }

    public static List<DBStateProvince> getStatesWithCountry(DBCountry country) {
        // A null country returns a new empty list without querying.
        return country == null ? new ArrayList<DBStateProvince>() : getStatesForCountry(country.id);
    }

    @Override
    public String toString() {
        // Falls back to an empty string for a row with no name.
        return name != null ? name : "";
    }
}
