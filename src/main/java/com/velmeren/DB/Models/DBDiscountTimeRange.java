/*
 * Holds a weekday and a start and end time-of-day in milliseconds during which a discount applies.
 * It also loads the ranges that belong to one or several discounts. Both loaders build a single
 * SQL IN condition over the discounts' ids and skip deleted rows.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Table(id = "_id", name = "DBDiscountTimeRange")
public class DBDiscountTimeRange extends SyncableEntity {

    @Column
    public Integer discountId;

    @Column
    public Integer day;

    @Column
    public Integer startTimeMilliseconds;

    @Column
    public Integer endTimeMilliseconds;

    public static List<DBDiscountTimeRange> getForDiscount(DBDiscount discount) {
        // Wraps the single discount in a list so the one query path handles both cases.
        return getForDiscounts(Collections.singletonList(discount));
    }

    public static List<DBDiscountTimeRange> getForDiscounts(List<DBDiscount> discounts) {
        // With no discounts the IN list would be empty and the SQL invalid, so an empty list is
        // returned without querying.
        if (discounts.isEmpty()) {
            return new ArrayList<>();
        }

        // The ids are written straight into the SQL text, not bound as parameters. ListHelper.join
        // turns each discount into its id through the delegate below.
        String condition = String.format("isDeleted = 0 AND discountId in (%s)",
                ListHelper.join(discounts, new ListHelper.ItemDelegate<DBDiscount, Object>() {

                    @Override
                    public Object getItem(DBDiscount discount) {
                        return discount.id;
                    }

                }));

        return new Select().from(DBDiscountTimeRange.class).where(condition).execute();
    }
}
