/*
 * Holds a currency's display data and snaps cash amounts to its smallest cash step.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * A currency with its code, sign and the step that cash amounts round to.
 */
@Table(name = "DBCurrency", id = "_id")
public class DBCurrency extends SyncableEntity {

    @Column
    public String name;

    @Column
    public String currencyCode;

    @Column
    public String currencySign;

    @Column
    public Double cashRounding;

    @Column
    public String customFormatting;

    /**
     * Rounds a cash amount to the nearest multiple of cashRounding (e.g. 0.05); without a step the
     * amount is kept.
     */
    public double roundCash(double amount) {
        if (cashRounding == null || cashRounding <= 0) {
            return amount;
        }
        // The amount is snapped to the step, then rounded to cents to drop floating-point noise.
        // For example, 12.37 with step 0.05 gives 247.4, which rounds to 247, and 247 times 0.05
        // gives 12.35.
        return Math.round(Math.round(amount / cashRounding) * cashRounding * 100) / 100.0;
    }
}
