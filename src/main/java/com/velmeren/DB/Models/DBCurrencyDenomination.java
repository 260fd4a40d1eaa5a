/*
 * Stores one coin or note: its name, its value, the currency it belongs to through currencyId, and
 * its place in the counting list.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * A coin or note of a currency, counted when a drawer is closed.
 */
@Table(name = "DBCurrencyDenomination", id = "_id")
public class DBCurrencyDenomination extends SyncableEntity {

    @Column
    public String name;

    @Column
    public double value;

    @Column(index = true)
    public Integer currencyId;

    @Column
    public Integer displayOrder;
}
