/*
 * Holds booking types, each with a name and a stored color. retentionTypes lists all non-deleted
 * types sorted by name, with no company filter. getFirstRetentionType returns the first one in
 * that same order. bookingColor turns the stored packed integer into an Android color.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBBookingRetentionType", id = "_id")
public class DBBookingRetentionType extends SyncableEntity {
    @Column
    public String bookingTypeName;

    @Column
    public Integer bookingColor;

    @Column
    public Integer companyId;

    public static List<DBBookingRetentionType> retentionTypes() {
        List<DBBookingRetentionType> result = new Select().from(DBBookingRetentionType.class)
                .where("isDeleted = 0")
                .orderBy("bookingTypeName")
                .execute();
        return result;
    }

    public static DBBookingRetentionType getFirstRetentionType() {
        return new Select().from(DBBookingRetentionType.class)
                .where("isDeleted = 0")
                .orderBy("bookingTypeName")
                .executeSingle();
    }

    @Override
    public String toString() {
        return bookingTypeName;
    }

    public int bookingColor() {
        // A missing color shows as blue.
        if (bookingColor == null) {
            return Color.BLUE;
        }

        // The masks take the low three bytes as blue, green and red. For example, 0x123456 gives
        // r=0x12, g=0x34, b=0x56. Any higher byte is dropped, and Color.rgb makes the result fully
        // opaque.
        int b = (bookingColor & 255);
        int g = ((bookingColor & 65280) >> 8);
        int r = ((bookingColor & 16711680) >> 16);

        return Color.rgb(r, g, b);
    }
}
