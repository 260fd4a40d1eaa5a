/*
 * Defines the waivers customers sign, each applying to a set of visit kinds encoded as bits in
 * appliedTo. getWaivers selects non-deleted waivers that share a bit with the requested kind.
 * getWaiver loads one by server id, and getActiveTerms chooses which DBWaiverTerms version is
 * currently in force.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBWaiver", id = "_id")
public class DBWaiver extends SyncableEntity {

    public static final String WAIVER_DATA_DID_REFRESH = "WAIVER_DATA_DID_REFRESH";

    /**
     * Matches when any bit overlaps. For Booking (0x02), appliedTo 0x06 matches and 0x05 does not.
     */
    public static List<DBWaiver> getWaivers(AppliedTo appliedTo) {
        int appliedToValue = appliedTo.getBitMask();

        return new Select()
                .from(DBWaiver.class)
                .where("isDeleted = 0")
                .and("(appliedTo & ?) != 0", appliedToValue)
                .execute();
    }

    public static DBWaiver getWaiver(Integer waiverId) {
        return new Select()
                .from(DBWaiver.class)
                .where("id = ?", waiverId)
                .and("isDeleted = 0")
                .executeSingle();
    }


    @Column
    public Integer companyId;

    @Column
    public String statement;

    @Column
    public boolean signOnEachVisit;

    @Column
    public Integer appliedTo;

    @Column
    public Date modifiedDate;

    /**
     * Rows arrive newest effective date first, with ties going to the higher id. The first row
     * dated on or before now wins, and future-dated rows are skipped. If none qualifies, the
     * result is the last undated row met in that order, or null when there are no undated rows.
     */
    public DBWaiverTerms getActiveTerms() {
        List<DBWaiverTerms> waiverTermsList = new Select()
                .from(DBWaiverTerms.class)
                .where("waiverId = ?", this.id)
                .and("isDeleted = 0")
                .orderBy("effectiveDate DESC, id DESC")
                .execute();

        DBWaiverTerms lastWaiverTerms = null;

        Date currentDate = DateUtil.sqlNow();
        for (DBWaiverTerms waiverTerms : waiverTermsList) {
            if (waiverTerms.effectiveDate != null && !waiverTerms.effectiveDate.after(currentDate)) {
                return waiverTerms;
            } else if (waiverTerms.effectiveDate == null) {
                lastWaiverTerms = waiverTerms;
            }
        }

        return lastWaiverTerms;
    }

    public enum AppliedTo {
        WalkIn(0x01),
        Booking(0x02),
        ClassEvent(0x04),
        OnDemand(0x08),
        Product(0x10);

        private final int fieldBitMask;

        AppliedTo(int fieldBitMask) {
            this.fieldBitMask = fieldBitMask;
        }

        public int getBitMask() {
            return this.fieldBitMask;
        }

        /**
         * Lists every flag whose bit is set, in declaration order; for example, 0x12 gives Booking
         * and Product, and 0 gives an empty list.
         */
        public static List<AppliedTo> fromBitMask(int value) {
            List<AppliedTo> enumValues = new ArrayList<>();
            for (AppliedTo appliedTo : AppliedTo.values()) {
                if (appliedTo.isPresentIn(value)) {
                    enumValues.add(appliedTo);
                }
            }
            return enumValues;
        }

        public boolean isPresentIn(int value) {
            // Requires all of this flag's bits; since each flag has a single bit, this is the same
            // as any overlap.
            return (value & this.getBitMask()) == this.getBitMask();
        }
    }
}
