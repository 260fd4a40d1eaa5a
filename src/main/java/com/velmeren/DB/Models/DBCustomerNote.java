/*
 * Stores a note about a customer, linked by server id or mobile id, and keeps that customer's
 * hasAlerts flag in line with its alert notes. The constructor stamps the current company,
 * employee and time. setIsAlert and setIsPosAlert raise a private flag that saveWithRelations
 * consumes to recompute hasAlerts before the normal save. getCustomerNotesQuery is the shared base
 * query, and onPermanentIdAssigned back-fills the new server id into bookings that still point at
 * this note only by mobile id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Table(id = "_id", name = "DBCustomerNote")
public class DBCustomerNote extends SyncableEntity {

    /**
     * A customer this note is for
     */
    @Column public Integer customerId;

    /**
     * A mobile customer this note is for
     */
    @Column public Long customerMobileId;

    /**
     * The type of customer alert. Keeps the customer's hasAlerts flag up to date.
     */
    @Column public boolean isAlert = false;

    /**
     * The type of POS alert.
     */
    @Column public boolean isPosAlert = false;

    @Column public String note;

    @Column public String by;

    @Column public Date createdDate;

    @Column public Long rvNumber;

    @Column public Integer companyId;

    @Column public Integer employeeId;

    @Column public String imageData1;

    @Column public String imageData2;

    @Column public String imageData3;

    @Column public String imageUrl1;

    @Column public String imageUrl2;

    @Column public String imageUrl3;

    @Column public Integer customerNoteTypeId;

    /**
     * Set only by the two alert setters and cleared in saveWithRelations; assigning the public
     * isAlert field directly leaves it false, so no recomputation happens.
     */
    private boolean mShouldUpdateCustomerFlag;

    /**
     * New notes default to the session's current company, user and time; callers can overwrite
     * these public fields before saving.
     */
    public DBCustomerNote() {
        super();
        companyId = UserSession.getInstance().getCurrentCompanyId();
        employeeId = UserSession.getInstance().getCurrentUserId();
        createdDate = DateUtil.sqlNow();
    }

    public void setIsAlert(boolean isAlert) {
        this.isAlert = isAlert;
        this.mShouldUpdateCustomerFlag = true;
    }

    public void setIsPosAlert(boolean isPosAlert) {
        this.isPosAlert = isPosAlert;
        this.mShouldUpdateCustomerFlag = true;
    }

    public DBEmployee getEmployee() {
        if (this.employeeId == null) {
            return null;
        } else {
            return new Select().from(DBEmployee.class).where("id = ?", this.employeeId).executeSingle();
        }
    }

    public DBCustomerNoteType getType() {
        if (this.customerNoteTypeId == null) {
            return null;
        } else {
            return new Select().from(DBCustomerNoteType.class).where("id = ?", this.customerNoteTypeId).executeSingle();
        }
    }

    public void setType(DBCustomerNoteType type) {
        this.customerNoteTypeId = type.id;
    }

    /**
     * Copies both identifiers because getCustomer resolves the customer through either one; a null
     * customer throws before anything is set.
     */
    public void setCustomer(DBCustomer customer) {
        this.customerId = customer.id;
        this.customerMobileId = customer.mobileId;
    }

    public DBCustomer getCustomer() {
        return findByIdOrMobileId(DBCustomer.class, this.customerId, this.customerMobileId);
    }

    /**
     * Besides the inherited reset, drops the inline image payloads, so they are kept only until
     * the modified state is cleared.
     */
    @Override
    public void clearModifiedState() {
        super.clearModifiedState();
        imageData1 = null;
        imageData2 = null;
        imageData3 = null;
    }

    /**
     * Each booking still linked only through customerNoteMId gets the new id and is saved on its
     * own, without cascading relations.
     */
    @Override
    protected void onPermanentIdAssigned(Integer id) {
        super.onPermanentIdAssigned(id);

        List<DBBooking> bookings = new Select().
                from(DBBooking.class).
                where("customerNoteMId = ?", mobileId).
                and("customerNoteId IS NULL").
                execute();

        for (DBBooking booking : bookings) {
            booking.customerNoteId = id;
            booking.saveWithoutRelations();
        }
    }

    @Override
    public boolean saveWithRelations() {
        // Runs only after an alert setter was called and when the note is linked to some customer.
        if (mShouldUpdateCustomerFlag && (customerId != null || customerMobileId != null)) {
            // Other live alert notes of the customer are counted, excluding this one by mobile id,
            // because this note's stored row may still hold its previous isAlert value.
            From customerNotesQuery = getCustomerNotesQuery(customerId, customerMobileId,
                    String.format(Locale.US, "(isAlert = 1 AND mobileId != %d)", this.mobileId));

            // Example: clearing isAlert on the customer's only alert note gives false || false, so
            // hasAlerts becomes false; another alert note keeps it true. isPosAlert plays no part
            // here.
            boolean shouldHaveAlerts = (isAlert && !isDeleted)
                    || (customerNotesQuery != null && customerNotesQuery.exists());

            DBCustomer customer = getCustomer();
            if (customer != null && customer.hasAlerts != shouldHaveAlerts) {
                customer.hasAlerts = shouldHaveAlerts;
                customer.saveWithoutRelations();
                IntentBuilder.dataDidChange(DBCustomer.class);
            }

            // Cleared before the entity save, so a later save without a new setter call skips the
            // recomputation.
            mShouldUpdateCustomerFlag = false;
        }

        return super.saveWithRelations();
    }

    public static List<DBCustomerNote> getCustomerNotes(Integer customerId, Long customerMobileId, String additionalWhereClause) {
        From customerNotesQuery = getCustomerNotesQuery(customerId, customerMobileId, additionalWhereClause);
        if(customerNotesQuery == null)
            return new ArrayList<>();

        return customerNotesQuery.execute();
    }

    /**
     * Excludes deleted notes and matches customerId when present, falling back to customerMobileId
     * only when customerId is null; with both null it returns null, which getCustomerNotes turns
     * into an empty list. additionalWhereClause is appended as plain SQL.
     */
    public static From getCustomerNotesQuery(Integer customerId, Long customerMobileId, String additionalWhereClause) {
        From query = new Select().from(DBCustomerNote.class).where("isDeleted = 0");
        if (customerId != null) {
            query.and("customerId = ?", customerId);
        } else if (customerMobileId != null) {
            query.and("customerMobileId = ?", customerMobileId);
        } else {
            return null;
        }
        if (additionalWhereClause != null) {
            query.and(additionalWhereClause);
        }
        return query;
    }
}
