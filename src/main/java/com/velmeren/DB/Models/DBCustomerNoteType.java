/*
 * Reads note types, which are either rows of a company or shared rows with a null companyId.
 * getNoteTypes lists both kinds for the current company and hides the shared Booking row when the
 * company has booking disabled. The two lookup methods prefer a company row with the wanted name
 * and fall back to the shared row.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(id = "_id", name = "DBCustomerNoteType")
public class DBCustomerNoteType extends SyncableEntity {
    private static final String NOTES_TYPE_NAME = "Notes";
    private static final String BOOKING_TYPE_NAME = "Booking";

    @Column public Integer companyId;

    @Column public String name;

    public static List<DBCustomerNoteType> getNoteTypes() {
        DBCompany currentCompany = DBCompany.currentCompany();
        // A missing current company counts as booking disabled.
        boolean showBookings = (currentCompany != null && currentCompany.bookingEnabled);

        From select = new Select()
                .from(DBCustomerNoteType.class)
                .where("isDeleted = 0")
                .and("(companyId IS NULL OR companyId = ?)", UserSession.getInstance().getCurrentCompanyId());
        if (!showBookings) {
            // exclude default 'Booking' record if Booking functionality is not enabled for company
            select.and("NOT (companyId IS NULL AND name == ?)", BOOKING_TYPE_NAME);
        }
        return select.execute();
    }

    /**
     * Returns null when neither a company nor a shared Notes type exists.
     */
    public static DBCustomerNoteType getDefaultNoteType() {
        DBCustomerNoteType noteType = new Select()
                .from(DBCustomerNoteType.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("name = ?", NOTES_TYPE_NAME)
                .executeSingle();
        if (noteType == null) {
            noteType = new Select()
                    .from(DBCustomerNoteType.class)
                    .where("isDeleted = 0")
                    .and("companyId IS NULL")
                    .and("name = ?", NOTES_TYPE_NAME)
                    .executeSingle();
        }
        return noteType;
    }

    /**
     * Same two-step lookup as getDefaultNoteType, using the Booking name.
     */
    public static DBCustomerNoteType getBookingNoteType() {
        DBCustomerNoteType noteType = new Select()
                .from(DBCustomerNoteType.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("name = ?", BOOKING_TYPE_NAME)
                .executeSingle();
        if (noteType == null) {
            noteType = new Select()
                    .from(DBCustomerNoteType.class)
                    .where("isDeleted = 0")
                    .and("companyId IS NULL")
                    .and("name = ?", BOOKING_TYPE_NAME)
                    .executeSingle();
        }
        return noteType;
    }

    /**
     * Returns the name as is, which may be null.
     */
    @Override
    public String toString() {
        return name;
    }
}
