/*
 * Holds a header with a free-form data column that groups bookings. getBookings finds bookings
 * linked by server id or by mobile id. When the header receives a permanent server id, each of
 * those bookings is re-linked through setHeader and saved.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

@Table(name = "DBBookingHeader", id = "_id")
public class DBBookingHeader extends SyncableEntity {
    @Column
    public String data;

    public List<DBBooking> getBookings() {
        // With neither key set, no booking can match, so the method logs the case and returns an
        // empty list instead of querying.
        if (id == null && mobileId == null) {
            LogManager.log("%s does not have id nor mobileId", this.getClass().getSimpleName());
            return new ArrayList<>();
        }
        From query = new Select().from(DBBooking.class);
        if (id != null) {
            query.and("headerId = ?", id);
        }

        // Adding the mobile id with or() matches bookings linked by either key. Bookings that so
        // far carry only headerMId are still found.
        if (mobileId != null) {
            query.or("headerMId = ?", mobileId);
        }

        return query.execute();
    }

    @Override
    protected void onPermanentIdAssigned(Integer serverId) {
        super.onPermanentIdAssigned(serverId);
        // This runs after the super call, and each booking is saved without relations, one at a
        // time.
        for (DBBooking booking : getBookings()) {
            booking.setHeader(this);
            booking.saveWithoutRelations();
        }
    }
}
