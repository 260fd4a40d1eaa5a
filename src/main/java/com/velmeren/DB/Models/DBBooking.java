/*
 * Stores one appointment (a booking) as a synced database row. It links the booking to its
 * service, employee, customer, header, order, deposit, resource and add-ons through pairs of
 * server id and mobile id. A service split into parts is several rows sharing oneServiceUId: the
 * earliest is the first part and the latest is the last, with the gap between them read as
 * processing time. Static builders return query selections for day views and overlap checks. Lazy
 * relation caches and the per-status count cache are cleared on every saveWithoutRelations, so
 * queries after a save see fresh data.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.isskit.DB.IgnoreServerValue;
import com.velmeren.isskit.DB.LogIgnore;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

@Table(name = "DBBooking", id = "_id")
public class DBBooking extends VersionedSyncableEntity {
    public static final String BOOKING_SYNC_SCENARIO_DID_FINISH = "BOOKING_SYNC_SCENARIO_DID_FINISH";
    public static final String BOOKING_DATA_DID_REFRESH = "BOOKING_DATA_DID_REFRESH";
    /**
     * getFirstPart and getLastPart compare oneServiceUId with this constant and treat a match,
     * like null, as a booking that has no other parts.
     */
    private static final String DEFAULT_ONE_SERVICE_UID = "00000000-0000-0000-0000-000000000000";

    /**
     * Keys of the nested JSON objects that replaceFromJSON imports as separate entities before it
     * imports the booking itself.
     */
    public static final String MAP_REPRESENTATION_BOOKING_HEADER = "bookingHeader";
    public static final String MAP_REPRESENTATION_EMPLOYEE_SERVICE = "employeeService";
    public static final String MAP_REPRESENTATION_RETENTION_TYPE = "retentionType";
    public static final String MAP_REPRESENTATION_BOOKING_NOTE = "bookingNote";
    public static final String MAP_REPRESENTATION_RESOURCE = "resource";

    public static final int MAX_FINISH_TIME_DURATION = 60 * 12;
    public static final int MAX_PROCESSING_TIME_DURATION = 60 * 12;
    public static final int MAX_SERVICE_TIME_DURATION = 60 * 12;

    /**
     * Shared by every part of one split service; getAllParts, getFirstPart and getLastPart query
     * by it, and it also serves as the audit-log entity id and the questionnaire-answer key.
     */
    @Column
    public
    String oneServiceUId;

    /**
     * Shared by all bookings of one repeating series and copied to new parts by
     * getOrCreateLastPart; isPartOfSeries counts the active rows carrying it.
     */
    @Column
    public
    String reccuringId;

    @Column
    public
    Date startDate;

    @Column
    public
    Date endDate;

    // Contain start time and end time for non-adjusted booking.
    @Column
    public
    Date originalStartDate;

    @Column
    public
    Date originalEndDate;

    /**
     * Non-null marks the booking as cancelled: markAsDeleted sets it, and nearly every query here
     * keeps only rows where it is null or zero.
     */
    @Column
    public
    Date cancelDates;

    @Column
    public
    Integer productServiceId;

    @Column
    public
    Integer employeeId;

    @Column
    public
    Integer customerId;

    @Column
    public
    Long customerMId;

    @Column
    public
    Integer orderItemId;

    @Column
    @IgnoreServerValue
    public
    Long orderItemMId;

    @Column(name = "orderId")
    public
    Integer orderId;

    @Column(name = "orderMId")
    @IgnoreServerValue
    public
    Long orderMId;

    /**
     * Header link held both as server id and mobile id; getHeader looks up by headerId first and
     * falls back to headerMId.
     */
    @Column
    @LogIgnore
    public
    Integer headerId;

    @Column
    @LogIgnore
    public
    Long headerMId;

    @Column
    public
    Date modifiedDate;

    @Column
    public
    String cancellationReason;

    @Column
    public
    Date creationDate;

    @Column
    public
    long addOnDuration;

    @Column
    public
    Integer companyId;

    @Column
    public
    Integer statusId;

    @Column
    public
    Integer salesPersonId;

    @Column
    public Double price;

    @Column
    public Double depositAmount;

    @Column
    public Integer depositOrderId;

    @Column
    @IgnoreServerValue
    public Long depositOrderMId;

    /**
     * Holds the id of a DBBookingRetentionType row, as getRetentionType and setRetentionType show.
     */
    @Column
    public Integer bookingColorId;

    @Column
    public Integer bookingSourceId;

    @Column
    public Integer customerNoteId;

    @Column
    public Long customerNoteMId;

    @Column
    public boolean isEmailReminderSent;

    @Column
    public boolean issmsReminderSent;

    @Column
    public boolean isLastPart;

    /**
     * Identifies a resource associated with a booking.
     */
    @Column
    public Integer bookingResourceId;

    @Column
    public  Boolean employeePreference;

    @Column
    @LogIgnore
    public Boolean isInfoCompleted;

    /**
     * Each constant pairs the numeric id stored in statusId with a title string resource and an
     * icon string resource.
     */
    public enum BookingStatus {
        RequiresApproval (0, R.string.booking_requires_approval, R.string.ic_radio_button_unchecked),
        NotCheckedIn(1, R.string.booking_not_checked_in, R.string.ic_radio_button_unchecked),
        CheckedIn(2, R.string.booking_checked_in, R.string.ic_radio_button_checked),
        Confirmed(3, R.string.booking_confirmed, R.string.ic_bookmark),
        NotConfirmed(4, R.string.booking_not_confirmed, R.string.ic_help),
        LeftMessage(5, R.string.booking_left_message, R.string.ic_voicemail),
        CheckedOut(6, R.string.booking_checked_out, R.string.ic_check_circle),
        NoShow(7, R.string.booking_no_show, R.string.ic_block),
        Waitlist(8, R.string.booking_waitlist, R.string.ic_help),
        Blocked(9, R.string.booking_blocked, R.string.ic_not_interested),
        Rescheduled(10, R.string.booking_rescheduled, R.string.ic_restore),
        Class(11, R.string.booking_class, R.string.ic_class),
        Canceled(12, R.string.booking_cancelled, R.string.ic_cancel),
        InService(13, R.string.in_service, R.string.ic_airline_seat_recline_normal),
        ServiceComplete(14, R.string.service_complete, R.string.ic_hourglass_empty);

        /**
         * Shared cache of active-booking counts keyed by status id, filled on demand by
         * getBookingCount and emptied on every booking save through resetCaches.
         */
        private static Map<Integer, Integer> sCountByStatusMap = new HashMap<>();

        private final int mTitleRes;
        private final int mId;
        private final int mIconId;

        BookingStatus(int id, int title, int iconId) {
            mId = id;
            mTitleRes = title;
            mIconId = iconId;
        }

        /**
         * Linear scan over all constants; an unknown id falls back to NotCheckedIn instead of
         * returning null, so callers always get a status.
         */
        public static BookingStatus getBookingStatusWithId(int id) {
            for (int i = 0; i < values().length; i++) {
                BookingStatus status = values()[i];
                if (status.getId() == id) {
                    return status;
                }
            }
            return NotCheckedIn;
        }

        public static void resetBookingCountCache() {
            sCountByStatusMap.clear();
        }

        /**
         * Counts bookings with this status that are not deleted, not cancelled and end after the
         * current time, caching the result per status until resetBookingCountCache is called.
         */
        public int getBookingCount() {
            Integer count = sCountByStatusMap.get(getId());
            if (count == null) {
                count = new Select()
                        .from(DBBooking.class)
                        .where("statusId == ?", getId())
                        .and("isDeleted = 0").and("cancelDates IS NULL")
                        .and("endDate > ?", DateUtil.now().getTime())
                        .count();
                sCountByStatusMap.put(getId(), count);

                LogManager.log("sCountByStatusMap %s: %s", this, count);
            }
            return count;
        }

        public int getId() {
            return mId;
        }
        public int getIconId() {return mIconId;}

        @Override
        public String toString() {
            // Shows the localized title, so UI lists can display the enum directly.
            return LocalizationManager.getString(mTitleRes);
        }
    }

    public enum Source {
        Register,
        Backoffice,
        OnlineWebsite,
        OnlineApp,
        PublicApi
    }

    public enum DepositAction {
        Refund,
        Charge
    }

    /**
     * Lazily loaded relation caches: the getters fill them on first access and resetCaches clears
     * them on save.
     */
    private DBProductService mProductService;
    private DBEmployee mEmployee;
    private DBCustomer mCustomer;
    private DBBookingRetentionType mRetentionType;
    private DBBookingHeader mHeader;

    /**
     * In-memory only, with no column, so it is lost when the booking is reloaded; setOrder fills
     * it, and isInCart and getOrder use it.
     */
    private String temporaryOrderId;

    /**
     * A booking can go to checkout only while it is neither deleted nor cancelled and not already
     * checked out.
     */
    public boolean isEligibleForCheckOut() {
        return !isDeleted && cancelDates == null && getStatus() != BookingStatus.CheckedOut;
    }

    /**
     * True only when a deposit order is linked by either id and the amount is positive; a linked
     * order with a zero or null amount does not count.
     */
    public boolean hasDeposit() {
        return (SyncableEntity.isValidEntityId(depositOrderId) || SyncableEntity.isValidEntityId(depositOrderMId)) &&
                depositAmount != null &&
                depositAmount > 0;
    }

    public boolean shouldChargeDeposit;

    /**
     * New bookings take the current company and user, falling back to 0 when there is none. They
     * also get fresh recurring and service ids, so each new booking starts as its own single-part
     * service and series, marked as the last part.
     */
    public DBBooking() {
        super();
        DBCompany company = DBCompany.currentCompany();
        DBEmployee employee = DBEmployee.getCurrentUser();

        creationDate = DateUtil.sqlNow();
        companyId = (company != null) ? company.id : 0;
        salesPersonId = (employee != null) ? employee.id : 0;

        reccuringId = UUID.randomUUID().toString();
        oneServiceUId = UUID.randomUUID().toString();
        isLastPart = true;
    }

    /**
     * Finds an employee's active, non-waitlisted bookings that clash with the given interval. With
     * an existing 10:00–11:00 booking, a query for 10:30–11:30 matches case 2 and 9:30–10:30
     * matches case 1. A booking ending exactly at the query start does not match (9:00–10:00
     * against 10:00–11:00), so back-to-back bookings are allowed.
     */
    public static From employeeOverlappingSelection(Integer employeeId, java.util.Date startDate, java.util.Date endDate){
        From employeeOverlappingSelection = new Select()
                .from(DBBooking.class)
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0")
                .and("DBBooking.employeeId = ?", employeeId)
                .and("((DBBooking.startDate > ? AND DBBooking.startDate < ?) OR " + //Case 1: appointment starts within startDate..endDate
                        "(DBBooking.startDate < ? AND DBBooking.endDate > ?) OR " + //Case 2: appointment starts before startDate and ends after it
                        "(DBBooking.startDate = ?))",//Case 3: Same start time
                    startDate.getTime(), endDate.getTime(),
                    startDate.getTime(), startDate.getTime(),
                    startDate.getTime());

        return employeeOverlappingSelection;
    }

    /**
     * Same overlap rules as employeeOverlappingSelection, but filtered by customer instead of
     * employee.
     */
    public static From customerOverlappingSelection(DBCustomer customer, java.util.Date startDate, java.util.Date endDate){
        From customerOverlappingSelection = new Select()
                .from(DBBooking.class)
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0")
                .and("((DBBooking.startDate > ? AND DBBooking.startDate < ?) OR " + //Case 1: appointment starts within startDate..endDate
                        "(DBBooking.startDate < ? AND DBBooking.endDate > ?) OR " + //Case 2: appointment starts before startDate and ends after it
                        "(DBBooking.startDate = ?))",//Case 3: Same start time
                    startDate.getTime(), endDate.getTime(),
                    startDate.getTime(), startDate.getTime(),
                    startDate.getTime());

        // Customers not yet synced have no server id, so the match falls back to the mobile id.
        if(customer.id != null){
            customerOverlappingSelection.and("DBBooking.customerId = ?", customer.id);
        } else {
            customerOverlappingSelection.and("DBBooking.customerMId = ?", customer.mobileId);
        }

        return customerOverlappingSelection;
    }

    /**
     * Unlike the employee and customer checks, these bounds are inclusive on end dates. An
     * existing 9:00–10:00 booking therefore clashes with a 10:00–11:00 request through case 2, and
     * back-to-back use of one resource counts as an overlap.
     */
    public static From resourceOverlappingSelection(Integer resourceId, java.util.Date fromDate, java.util.Date toDate){
        return new Select()
                .from(DBBooking.class)
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0")
                .and("DBBooking.bookingResourceId = ?", resourceId)
                .and("((DBBooking.startDate > ? AND DBBooking.startDate < ?) OR " + //Case 1: appointment starts within fromDate..toDate
                        "(DBBooking.endDate >= ? AND DBBooking.endDate <= ?) OR " + //Case 2: appointment ends within fromDate..toDate
                        "(DBBooking.startDate <= ? AND DBBooking.endDate >= ?) OR " + //Case 3: appointment covers fromDate..toDate
                        "(DBBooking.startDate = ? AND DBBooking.endDate = ?))",//Case 4: Same time
                        fromDate.getTime(), toDate.getTime(),
                        fromDate.getTime(), toDate.getTime(),
                        fromDate.getTime(), toDate.getTime(),
                        fromDate.getTime(), toDate.getTime());
    }

    /**
     * Returns one day's bookings for the customer and for customers whose parent is that customer,
     * optionally limited to one status. When the customer has neither id, no customer filter is
     * added and every booking of the day is returned.
     */
    public static List<DBBooking> getFamilyAppointments(DBCustomer customer, java.util.Date date, BookingStatus status) {
        java.util.Date beginningOfDay = DateUtil.beginningOfDay(date);
        java.util.Date endOfDay = DateUtil.endOfDay(date);

        // The join accepts either id so that bookings linked only by mobile id still reach the
        // parent filter.
        From familyAppointmentsSelection = getBookingsInRangeSelection(beginningOfDay, endOfDay)
                .leftJoin(DBCustomer.class).on("(DBCustomer.id = DBBooking.customerId or DBCustomer.mobileId = DBBooking.customerMId)");

        if (customer.id != null) {
            familyAppointmentsSelection.and("(DBCustomer.parentCustomerId = ? or DBCustomer.id = ?)", customer.id, customer.id);
        } else if (customer.mobileId != null) {
            familyAppointmentsSelection.and("(DBCustomer.parentCustomerMobileId = ? or DBCustomer.mobileId = ?)",
                    customer.mobileId, customer.mobileId);
        }
        if (status != null) {
            familyAppointmentsSelection.and("DBBooking.statusId = ?", status.getId());
        }

        return familyAppointmentsSelection.execute();
    }

    /**
     * Today's visible bookings, from the start of the day up to the end of the day as DateUtil
     * defines them.
     */
    public static List<DBBooking> bookingsForToday() {
        java.util.Date today = DateUtil.now();
        java.util.Date startDate = DateUtil.beginningOfDay(today);
        java.util.Date endDate = DateUtil.endOfDay(today);

        return getBookingsInRangeSelection(startDate, endDate).execute();
    }

    /**
     * Null dates make bookingsInRangeSelection return null, which becomes an empty list here.
     */
    public static List<DBBooking> bookingsInRange(java.util.Date startDate, java.util.Date endDate, boolean onlyWithResource) {
        From bookingsSelection = bookingsInRangeSelection(startDate, endDate, onlyWithResource);
        if (bookingsSelection == null) {
            return new ArrayList<>();
        }

        return bookingsSelection.execute();
    }

    /**
     * Extends the base range selection with a customer-note join. Bookings whose note id points to
     * a missing note are dropped; bookings without a note stay.
     */
    public static From bookingsInRangeSelection(java.util.Date startDate, java.util.Date endDate, boolean onlyWithResource) {
        if (startDate == null || endDate == null) {
            return null;
        }

        From bookingsSelection = getBookingsInRangeSelection(startDate, endDate);
        bookingsSelection.leftJoin(DBCustomerNote.class).on("DBBooking.customerNoteId = DBCustomerNote.id")
                .and("(DBBooking.customerNoteId IS NULL OR DBCustomerNote.id IS NOT NULL)");

        if (onlyWithResource) {
            bookingsSelection.and("bookingResourceId IS NOT NULL");
        }

        return bookingsSelection;
    }

    /**
     * Base selection for calendar views. It keeps bookings whose customer exists locally, by
     * server or mobile id, plus blocked slots, which need no customer. Waitlisted, deleted and
     * cancelled rows are left out, and the start must fall in [startDate, endDate). DISTINCT with
     * DBBooking.* keeps joins added by callers from repeating a booking.
     */
    public static From getBookingsInRangeSelection(java.util.Date startDate, java.util.Date endDate) {
        return new Select("DBBooking.*")
                .distinct()
                .from(DBBooking.class)
                .where("(" +
                        "exists(select 1 from DBCustomer where DBCustomer.id = DBBooking.customerId) OR " +
                        "exists(select 1 from DBCustomer where DBCustomer.mobileId = DBBooking.customerMId) OR " +
                        "DBBooking.statusId = ?" +
                        ")",
                        BookingStatus.Blocked.getId())
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.startDate >= ?", startDate.getTime())
                .and("DBBooking.startDate < ?", endDate.getTime())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0");
    }

    /**
     * One calendar slot divided into its sub-steps, using integer division; for example, a slot
     * time of 60 with 4 dividers gives 15. The DBCompany defaults apply unless both values are
     * set.
     */
    public static int getTimeSlotIncrementInMinutes(){
        DBCompany currentCompany = DBCompany.currentCompany();
        if(currentCompany != null && currentCompany.timeSlotTime != null && currentCompany.timeSlotDividers != null){
            return currentCompany.timeSlotTime / currentCompany.timeSlotDividers;
        }

        return DBCompany.DEFAULT_TIME_SLOT_TIME / DBCompany.DEFAULT_TIME_SLOT_DIVIDERS;
    }

    /**
     * Slot length from the current company, or the DBCompany default when it is missing.
     */
    public static long getTimeSlotDurationInMinutes(){
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany != null && currentCompany.timeSlotTime != null ? currentCompany.timeSlotTime : DBCompany.DEFAULT_TIME_SLOT_TIME;
    }

    public BookingStatus getStatus() {
        return BookingStatus.getBookingStatusWithId(statusId);
    }

    /**
     * Sets the status and saves only this row; the save also clears the relation caches and the
     * per-status counts.
     */
    public void saveWithStatus(BookingStatus newStatus) {
        statusId = newStatus.getId();
        markAsUpdated();
        saveWithoutRelations();
    }

    /**
     * Sets Order.mobileId, Order.id and temporary order id for booking.
     * Set nulls if order is null.
     * @param order - order for booking
     */
    public void setOrder(DBOrder order) {
        orderMId = order == null ? null : order.mobileId;
        orderId = order == null ? null : order.id;
        temporaryOrderId = order == null ? null : order.temporaryOrderId;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        orderItemMId = orderItem == null ? null : orderItem.mobileId;
        orderItemId = orderItem == null ? null : orderItem.id;
    }

    public void setDepositOrder(DBOrder depositOrder) {
        depositOrderId = depositOrder == null ? null : depositOrder.id;
        depositOrderMId = depositOrder == null ? null : depositOrder.mobileId;
    }

    /**
     * Setting an explicit interval drops any earlier adjustment record, since the new times are no
     * longer adjusted ones.
     */
    public void setTimeInterval(Date startDate, Date endDate){
        this.startDate = startDate;
        this.endDate = endDate;
        originalStartDate = null;
        originalEndDate = null;
    }

    /**
     * Moves the booking while keeping its length and records the previous times as the originals.
     * For example, 10:00–10:45 moved to 10:10 becomes 10:10–10:55 with originals 10:00–10:45.
     * Calling it again overwrites those originals.
     */
    public void adjustStartTime(Date newStartTime){
        originalStartDate = startDate;
        originalEndDate = endDate;
        long durationTime = getDurationTime();
        startDate = newStartTime;
        endDate = new Date(newStartTime.getTime() + durationTime);
    }

    /**
     * Active rows sharing this service id, this row included if it is active, in database order.
     */
    public List<DBBooking> getAllParts(){
        return new Select()
                .from(DBBooking.class)
                .where("oneServiceUId = ?", oneServiceUId)
                .and("isDeleted = 0")
                .and("cancelDates IS NULL")
                .execute();
    }

    /**
     * Earliest active part by start time; returns this booking when it has no shared service id or
     * no active part is found.
     */
    public DBBooking getFirstPart(){
        if(oneServiceUId == null || oneServiceUId.equals(DEFAULT_ONE_SERVICE_UID)) return this;

        DBBooking firstPart = new Select()
                .from(DBBooking.class)
                .where("oneServiceUId = ?", oneServiceUId)
                .and("isDeleted = 0")
                .and("cancelDates IS NULL")
                .orderBy("startDate ASC")
                .executeSingle();

        return firstPart == null ? this : firstPart;
    }

    /**
     * Returns the existing last part, or builds a new unsaved one. The new part shares the header
     * and recurring id. Both this booking and the new part get a fresh shared service id, and this
     * booking stops being the last part. Neither row is saved here, so the caller must save both.
     */
    public DBBooking getOrCreateLastPart(){
        DBBooking lastPart = getLastPart();
        if(lastPart != null) return lastPart;

        lastPart = new DBBooking();
        oneServiceUId = UUID.randomUUID().toString();
        lastPart.headerId = headerId;
        lastPart.headerMId = headerMId;
        lastPart.oneServiceUId = oneServiceUId;
        lastPart.reccuringId = reccuringId;
        lastPart.isLastPart = true;
        isLastPart = false;

        return lastPart;
    }

    /**
     * Latest-starting active part other than this row. A booking that is itself the last part gets
     * an earlier part back, and a single-part booking gets null.
     */
    public DBBooking getLastPart(){
        if(oneServiceUId == null || oneServiceUId.equals(DEFAULT_ONE_SERVICE_UID)) return null;

        From lastPartSelection = new Select()
                .from(DBBooking.class)
                .where("oneServiceUId = ?", oneServiceUId)
                .and("isDeleted = 0")
                .and("cancelDates IS NULL")
                .orderBy("startDate DESC");
        if(this.getId() != null){
            lastPartSelection.and("_id != ?", this.getId());
        }

        return lastPartSelection.executeSingle();
    }

    /**
     * Loaded once and kept until resetCaches; the cache is refreshed only when it is null.
     */
    public DBProductService getProductService() {
        if (mProductService == null && productServiceId != null) {
            mProductService = new Select()
                    .from(DBProductService.class)
                    .where("id = ?", productServiceId)
                    .executeSingle();
        }
        return mProductService;
    }

    /**
     * A null argument only clears the cache and keeps productServiceId, which resetCaches relies
     * on to clear without unlinking.
     */
    public void setProductService(DBProductService productService) {
        mProductService = productService;
        if (mProductService != null) {
            productServiceId = mProductService.id;
        }
    }

    public DBEmployeeService getEmployeeService()
    {
        return getEmployeeService(employeeId, productServiceId);
    }

    /**
     * Employee-specific pricing and timing for a service; null if either id is missing or no row
     * exists.
     */
    public DBEmployeeService getEmployeeService(Integer employeeId, Integer productServiceId){
        if (employeeId == null || productServiceId == null) {
            return null;
        }

        return new Select()
                .from(DBEmployeeService.class)
                .where("employeeId = ?", employeeId)
                .and("productId = ?", productServiceId)
                .executeSingle();
    }

    public DBEmployee getEmployee() {
        if (mEmployee == null && employeeId != null) {
            mEmployee = new Select()
                    .from(DBEmployee.class)
                    .where("id = ?", employeeId)
                    .executeSingle();
        }
        return mEmployee;
    }

    /**
     * As with setProductService, passing null clears the cache but keeps the stored id.
     */
    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
        if (mEmployee != null) {
            employeeId = mEmployee.id;
        }
    }

    /**
     * Looks up by server id when present, otherwise by mobile id for customers not yet synced.
     */
    public DBCustomer getCustomer() {
        if (mCustomer == null && (customerId != null || customerMId != null)) {
            From customerSelection = new Select().from(DBCustomer.class);
            if (customerId != null) {
                customerSelection.and("id = ?", customerId);
            } else if (customerMId != null) {
                customerSelection.and("mobileId = ?", customerMId);
            }

            mCustomer = customerSelection.executeSingle();
        }

        return mCustomer;
    }

    /**
     * A null argument only clears the cache; both customer ids stay unchanged.
     */
    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        if (mCustomer != null) {
            customerId = mCustomer.id;
            customerMId = mCustomer.mobileId;
        }
    }

    public DBBookingRetentionType getRetentionType() {
        if (mRetentionType == null && bookingColorId != null) {
            mRetentionType = new Select()
                    .from(DBBookingRetentionType.class)
                    .where("id = ?", bookingColorId)
                    .executeSingle();
        }
        return mRetentionType;
    }

    public void setRetentionType(DBBookingRetentionType retentionType) {
        mRetentionType = retentionType;
        if (mRetentionType != null) {
            bookingColorId = mRetentionType.id;
        }
    }

    /**
     * Prefers the server id and falls back to the mobile id, like getCustomer.
     */
    public DBBookingHeader getHeader() {
        if (mHeader == null && (headerMId != null || headerId != null)) {
            From headerSelection = new Select().from(DBBookingHeader.class);
            if (headerId != null) {
                headerSelection.and("id = ?", headerId);
            } else if (headerMId != null) {
                headerSelection.and("mobileId = ?", headerMId);
            }

            mHeader = headerSelection.executeSingle();
        }

        return mHeader;
    }

    public void setHeader(DBBookingHeader header) {
        mHeader = header;
        headerId = header.id;
        headerMId = header.mobileId;
    }

    /**
     * Queried on every call; unlike the employee relation, it is not cached.
     */
    public DBEmployee getSalesPerson(){
        if(salesPersonId == null) return null;

        return new Select()
                .from(DBEmployee.class)
                .where("id == ?", salesPersonId)
                .executeSingle();
    }

    /**
     * Not cached; it prefers the server id and falls back to the mobile id.
     */
    public DBCustomerNote getCustomerNote() {
        if(customerNoteId == null && customerNoteMId == null) return null;

        From customerNoteSelection = new Select().from(DBCustomerNote.class);
        if (customerNoteId != null) {
            customerNoteSelection.and("id = ?", customerNoteId);
        } else if (customerNoteMId != null) {
            customerNoteSelection.and("mobileId = ?", customerNoteMId);
        }

        return customerNoteSelection.executeSingle();
    }

    /**
     * Unlike the cached setters, null here unlinks the note by clearing both ids.
     */
    public void setCustomerNote(DBCustomerNote customerNote) {
        if (customerNote == null) {
            customerNoteId = null;
            customerNoteMId = null;
        } else {
            customerNoteId = customerNote.id;
            customerNoteMId = customerNote.mobileId;
        }
    }

    /**
     * Not cached; null when no resource is linked.
     */
    public DBBookingResources getResource() {
        if(bookingResourceId == null) return null;

        return findById(DBBookingResources.class, bookingResourceId);
    }

    public void setResource(DBBookingResources resource) {
        if (resource == null) {
            bookingResourceId = null;
        } else {
            bookingResourceId = resource.id;
        }
    }

    /**
     * True when another active booking shares the recurring id. Split parts copy that id in
     * getOrCreateLastPart, so a multi-part service also counts.
     */
    public boolean isPartOfSeries(){
        if(reccuringId == null) return false;

        return new Select()
                .from(DBBooking.class)
                .where("reccuringId = ?", reccuringId)
                .and("cancelDates IS NULL")
                .and("isDeleted = 0")
                .count() > 1;
    }

    /**
     * Matches add-ons by either booking id; a missing id is replaced by 0 in the query.
     */
    public List<DBBookingAddon> getAddons() {
        return new Select()
                .from(DBBookingAddon.class)
                .where("isDeleted = 0 and (bookingId = ? or bookingMobileId = ?)",
                        id == null ? 0 : id,
                        mobileId == null ? 0 : mobileId
                )
                .execute();
    }

    /**
     * Length in milliseconds, or -1 when either bound is missing.
     */
    public long getDurationTime(){
        if(startDate == null || endDate == null) return -1;

        return endDate.getTime() - startDate.getTime();
    }

    /**
     * For example, 5,400,000 ms gives 5400 s, which is 1 hour and 30 minutes, shown as "1 h 30
     * min". Zero parts are left out, so a 30-second or missing duration gives an empty string.
     */
    public String getFormattingDuration(){
        long durationTime = getDurationTime();
        if(durationTime == -1) return "";

        long durationInSecond = durationTime / 1000;
        int hour = (int) (durationInSecond / 3600);
        int minutes = (int) ((durationInSecond % 3600) / 60);

        List<String> formattingDuration = new ArrayList<>();
        if(hour > 0){
            formattingDuration.add(String.format(Locale.US, "%d h", hour));
        }
        if(minutes > 0){
            formattingDuration.add(String.format(Locale.US, "%d min", minutes));
        }

        return TextUtils.join(" ", formattingDuration);
    }

    public ArrayList<ItemSelectionInfo> getAddonServices() {
        return getAddonServices(null);
    }

    /**
     * Callers that already hold the add-ons can pass them in to avoid a second query; add-ons
     * whose product no longer exists are skipped.
     */
    public ArrayList<ItemSelectionInfo> getAddonServices(List<DBBookingAddon> addonsSource) {
        List<DBBookingAddon> addons = addonsSource == null ? getAddons() : addonsSource;
        ArrayList<ItemSelectionInfo> services = new ArrayList<>();
        for (DBBookingAddon addon : addons) {
            DBProductService product = findById(DBProductService.class, addon.productId);
            if (product != null) {
                services.add(new ItemSelectionInfo(product, addon.price));
            }
        }
        return services;
    }

    public void removeAllAddons() {
        for (DBBookingAddon addon: getAddons()) {
            addon.markAsDeleted();
            addon.saveWithRelations();
        }
    }

    /**
     * First add-on with its duration, plus a count of the others. For example, three add-ons give
     * the first one's description followed by "+ 2 more...".
     */
    public String getAddonsShortDescription() {
        ArrayList<ItemSelectionInfo> services = getAddonServices();
        int count = services.size();
        String result = "";
        if (count > 0) {
            result = getDescriptionForAddon(services.get(0), true);
        }
        if (count > 1) {
            result += String.format("\n+ %s more...", count - 1);
        }
        return result;
    }

    /**
     * The price comes from the add-on's own price if set. Otherwise a service uses the
     * employee-specific price, and anything else uses the product price or 0. The duration is
     * shown only when requested and when the product has a service time; the employee-specific
     * duration is preferred.
     */
    private String getDescriptionForAddon(ItemSelectionInfo selectionInfo, boolean includeDuration) {
        DBProductService productService = selectionInfo.getProductService();
        double servicePrice;
        if (selectionInfo.getPrice() == null) {
            servicePrice = productService.price == null ? 0 : productService.price;
            if(productService.isService){
                DBEmployeeService employeeService = getEmployeeService(employeeId, productService.id);
                if(employeeService != null){
                    servicePrice = employeeService.getPrice();
                }
            }
        } else {
            servicePrice = selectionInfo.getPrice();
        }
        DBEmployeeService employeeService = getEmployeeService(employeeId, productService.id);
        if (includeDuration && productService.serviceTime != null) {
            String duration;
            if(employeeService == null){
                duration = productService.serviceTime.toString();
            } else {
                duration = employeeService.getDuration();
            }
            return String.format("%s - (%s / %s)", productService.name, Money.formatCurrency(servicePrice), duration);
        } else {
            return String.format("%s - %s", productService.name, Money.formatCurrency(servicePrice));
        }
    }

    /**
     * Joins every add-on description with "\n+ " and prefixes the first with "+ ", so each line
     * reads as an added item; no add-ons give an empty string.
     */
    public String getAddonsDescription(final boolean includeDuration) {
        String addonString = ListHelper.join(getAddonServices(), "\n+ ", new ListHelper.ItemDelegate<ItemSelectionInfo, Object>() {
            @Override
            public Object getItem(ItemSelectionInfo item) {
                return getDescriptionForAddon(item, includeDuration);
            }
        });
        if (!TextUtils.isEmpty(addonString)) {
            addonString = "+ " + addonString;
        }

        return addonString;
    }

    /**
     * Blocked slots cost nothing. Otherwise the sum covers each add-on at its own price, or at the
     * employee-specific or product price, plus the base price. For example, base 50, an add-on
     * priced 10 and a service add-on without price whose employee price is 25 give 85.
     */
    public double getTotalPrice() {
        if (getStatus() == BookingStatus.Blocked) {
            return 0;
        }
        double totalPrice = 0;
        for (DBBookingAddon addon: getAddons()) {
            DBProductService service = findById(DBProductService.class, addon.productId);
            // A missing product adds nothing to the total.
            if (service == null) continue;// Service might be deleted, so just skip it

            double servicePrice = service.price == null ? 0 : service.price;
            if (addon.price != null) {
                totalPrice += addon.price;
            } else if (service.isService) {
                DBEmployeeService employeeService = getEmployeeService(employeeId, addon.productId);
                if(employeeService != null){
                    servicePrice = employeeService.getPrice();
                }
                totalPrice += servicePrice;
            } else {
                totalPrice += servicePrice;
            }
        }
        totalPrice += price != null ? price : 0;
        return totalPrice;
    }

    /**
     * Deletion of a booking is recorded as a cancellation timestamp, which the queries here filter
     * on through cancelDates.
     */
    @Override
    public void markAsDeleted() {
        cancelDates = DateUtil.sqlNow();
        markAsUpdated();
    }

    @Override
    public boolean saveWithoutRelations() {
        resetCaches();
        return super.saveWithoutRelations();
    }

    @Override
    public String getLogEntityId() {
        return oneServiceUId;
    }

    @Override
    protected void logChanges() {
        DBAuditLog.createAuditLog(DBBooking.class, this);
    }

    /**
     * The setters are called with null, which clears only the cached objects and leaves the stored
     * ids untouched.
     */
    private void resetCaches(){
        setProductService(null);
        setEmployee(null);
        setCustomer(null);
        setRetentionType(null);

        BookingStatus.resetBookingCountCache();
    }

    @Override
    public boolean saveWithRelations() {
        DBBookingHeader header = getHeader();
        if (header != null) {
            header.saveWithRelations();
        }

        return super.saveWithRelations();
    }

    @Override
    protected void onPermanentIdAssigned(Integer permanentId) {
        super.onPermanentIdAssigned(permanentId);

        for (DBBookingAddon addon: getAddons()) {
            addon.bookingId = permanentId;
            addon.saveWithoutRelations();
        }
    }

    /**
     * Colour comes from the status attributes, or is transparent when none exist for the status.
     */
    public int getStatusColor() {
        DBBookingStatusAttributes statusAttributes = DBBookingStatusAttributes.getStatusAttributes(getStatus());
        return statusAttributes == null ? Color.TRANSPARENT : statusAttributes.getColor();
    }

    /**
     * Reports the start of the whole service, which is the first part's start rather than this
     * row's own start.
     */
    public Date getStartDate() {
        return getFirstPart().startDate;
    }

    /**
     * Minutes of the first part: 10:00–10:45 gives 45. Waitlisted or blocked bookings, and
     * bookings without status or times, use the employee service time or 0. Each time is cut to
     * whole seconds before subtracting.
     */
    public int getServiceTimeDuration() {
        if(statusId == null || statusId == BookingStatus.Waitlist.getId() || statusId == BookingStatus.Blocked.getId()
                || startDate == null || endDate == null){
            DBEmployeeService employeeService = getEmployeeService();
            return employeeService != null && employeeService.serviceTime != null ? employeeService.serviceTime : 0;
        } else {
            DBBooking firstPart = getFirstPart();
            return (int)((firstPart.endDate.getTime() / 1000- firstPart.startDate.getTime() / 1000) / 60);
        }
    }

    /**
     * Gap in minutes between the end of the first part and the start of the last part. For
     * example, a first part ending at 10:45 and a last part starting at 11:15 give 30. The
     * employee processing time is the fallback for waitlisted or blocked bookings and for
     * single-part services.
     */
    public int getProcessTimeDuration() {
        DBEmployeeService employeeService = getEmployeeService();
        int processTime = employeeService != null && employeeService.processTime != null ? employeeService.processTime : 0;
        if(statusId == null || statusId == BookingStatus.Waitlist.getId() || statusId == BookingStatus.Blocked.getId()){
            return processTime;
        }

        DBBooking firstPart = getFirstPart();
        DBBooking lastPart = firstPart.getLastPart();
        if(lastPart == null) return processTime;

        if(firstPart.endDate != null && lastPart.startDate != null){
            processTime = (int)((lastPart.startDate.getTime() / 1000- firstPart.endDate.getTime() / 1000) / 60);
        }

        return processTime;
    }

    /**
     * Length in minutes of the last part, with the employee finish time as fallback for waitlisted
     * or blocked bookings and for single-part services or a last part without times.
     */
    public int getFinishTimeDuration() {
        DBEmployeeService employeeService = getEmployeeService();
        int finishTime = employeeService != null && employeeService.finishTime != null ? employeeService.finishTime : 0;
        if(statusId == null || statusId == BookingStatus.Waitlist.getId() || statusId == BookingStatus.Blocked.getId()){
            return finishTime;
        }

        DBBooking lastPart = getFirstPart().getLastPart();
        if(lastPart == null || lastPart.startDate == null || lastPart.endDate == null) return finishTime;

        return (int)((lastPart.endDate.getTime() / 1000 - lastPart.startDate.getTime() / 1000) / 60);
    }

    @Override
    public String toString() {
        // Blocked slots have no customer or service, so the title names the employee if one is
        // set.
        if (statusId == BookingStatus.Blocked.getId()) {
            String blockedTitle = LocalizationManager.getString(R.string.booking_blocked);
            DBEmployee employee = getEmployee();
            return employee == null ? blockedTitle : String.format("%s (%s)", blockedTitle, employee.fullName);
        }

        DBProductService productService = getProductService();
        DBCustomer customer = getCustomer();
        String result = "";

        if (customer != null) {
            result += String.format("%s - ", customer.fullName);
        }

        if (productService != null) {
            result += String.format("%s ", productService.name);
        }

        return result;
    }

    /**
     * Cancels the walk-in check-in tied to this booking, if there is one, and notifies listeners.
     */
    public void deleteRelatedCheckIn() {
        DBWalkInCustomer checkIn = DBWalkInCustomer.findWithAppointment(this);
        if (checkIn == null) {
            return;
        }
        checkIn.markAsDeleted();
        checkIn.saveAndNotifyChanges();
    }

    /**
     * Puts the service in progress. The first part may move to now; if so, the last part keeps its
     * original gap after the first part's new end. Both parts get InService, and the change is
     * uploaded and broadcast.
     */
    public void startService() {
        DBBooking firstPart = getFirstPart();
        DBBooking lastPart = firstPart.getLastPart();

        boolean isSetting = Settings.getBool(Settings.ADJUST_BOOKING_ON_SERVICE_START);
        if(isSetting){
            firstPart.adjustStartTime(DateUtil.sqlNow());
        }
        if(firstPart.salesPersonId == null){
            // The first part gets this booking's employee as sales person only if none is set.
            firstPart.salesPersonId = employeeId;
        }
        firstPart.saveWithStatus(BookingStatus.InService);

        // Skips the second update when the last part is the same row as the first part.
        if(lastPart != null && !Objects.equals(lastPart.mobileId, firstPart.mobileId)) {
            if(isSetting){
                // This must run after firstPart.adjustStartTime, which records originalEndDate.
                // For example, a first part of 10:00–10:45 started at 10:10 becomes 10:10–10:55. A
                // last part at 11:15 had a 30-minute gap, so it moves to 11:25.
                long appointmentDuration = lastPart.startDate.getTime() - firstPart.originalEndDate.getTime();
                long newStartTimeForAppointment = firstPart.endDate.getTime() + appointmentDuration;
                lastPart.adjustStartTime(new Date(newStartTimeForAppointment));
            }
            lastPart.salesPersonId = employeeId;
            lastPart.saveWithStatus(BookingStatus.InService);
        }

        WalkInAndBookingSyncManager.uploadBookingChanges();
        IntentBuilder.dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), mobileId).broadcast();
    }

    /**
     * Imports the booking and its related entities from their JSON representation.
     * @param entityClass - entity class of imported object
     * @param jsonObject - source JSON object
     * @param setUpdatedOnNow - passed on to the generic import
     * @return imported object
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ParseException
     */
    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> entityClass, JSONObject jsonObject, boolean setUpdatedOnNow) throws InstantiationException, IllegalAccessException, ParseException {
        // Only the booking class is accepted here; other entities go through the generic version.
        if (entityClass != DBBooking.class) {
            throw new RuntimeException("Entity class doesn't match, expected DBBooking. Must call generic version of this method defined in SyncableEntity.java!");
        }

        // Each nested entity is imported in its own try block, so a bad or missing part is logged
        // and skipped and the booking still imports.
        try {
            if (!jsonObject.isNull(MAP_REPRESENTATION_BOOKING_HEADER)) {
                JSONObject objRepresentation = jsonObject.getJSONObject(MAP_REPRESENTATION_BOOKING_HEADER);
                if (objRepresentation != null) {
                    SyncableEntity.replaceFromJSON(DBBookingHeader.class, objRepresentation, setUpdatedOnNow);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking header while saving booking from JSON: %s", jsonObject);
        }

        try {
            if (!jsonObject.isNull(MAP_REPRESENTATION_EMPLOYEE_SERVICE)) {
                JSONObject objRepresentation = jsonObject.getJSONObject(MAP_REPRESENTATION_EMPLOYEE_SERVICE);
                if (objRepresentation != null) {
                    SyncableEntity.replaceFromJSON(DBEmployeeService.class, objRepresentation, setUpdatedOnNow);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract employee service while saving booking from JSON: %s", jsonObject);
        }

        try {
            if (!jsonObject.isNull(MAP_REPRESENTATION_RETENTION_TYPE)) {
                JSONObject objRepresentation = jsonObject.getJSONObject(MAP_REPRESENTATION_RETENTION_TYPE);
                if (objRepresentation != null) {
                    SyncableEntity.replaceFromJSON(DBBookingRetentionType.class, objRepresentation, setUpdatedOnNow);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking retention type while saving booking from JSON: %s", jsonObject);
        }

        try {
            if (!jsonObject.isNull(MAP_REPRESENTATION_RESOURCE)) {
                JSONObject objRepresentation = jsonObject.getJSONObject(MAP_REPRESENTATION_RESOURCE);
                if (objRepresentation != null) {
                    SyncableEntity.replaceFromJSON(DBBookingResources.class, objRepresentation, setUpdatedOnNow);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking resource while saving booking from JSON: %s", jsonObject);
        }

        try {
            if (!jsonObject.isNull(MAP_REPRESENTATION_BOOKING_NOTE)) {
                JSONObject objRepresentation = jsonObject.getJSONObject(MAP_REPRESENTATION_BOOKING_NOTE);
                if (objRepresentation != null) {
                    SyncableEntity.replaceFromJSON(DBCustomerNote.class, objRepresentation, setUpdatedOnNow);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking note while saving booking from JSON: %s", jsonObject);
        }

        // The booking itself is imported last, after the entities it refers to.
        return SyncableEntity.replaceFromJSON(entityClass, jsonObject, setUpdatedOnNow);
    }

    /**
     * True when the order number matches the current transaction, with no query needed, or when a
     * non-deleted order with that number exists.
     */
    public boolean isInCart(){
        if(temporaryOrderId == null) return false;

        if(temporaryOrderId.equals(Settings.getString(DBOrder.CURRENT_TRANSACTION_ID))){
            return true;
        }

        DBOrder order = new Select()
                .from(DBOrder.class)
                .where("temporaryOrderId=?", temporaryOrderId)
                .and("isDeleted=?", 0)
                .executeSingle();
        return order != null;
    }

    /**
     * Looks up the order by server id, then by mobile id, then by the in-memory temporary order
     * number; null if none is set or found.
     */
    public DBOrder getOrder() {
        DBOrder order = null;
        if(orderId != null){
            order = new Select().from(DBOrder.class).where("id=?", orderId).executeSingle();
        } else if(orderMId != null){
            order = new Select().from(DBOrder.class).where("mobileId=?", orderMId).executeSingle();
        } else if(temporaryOrderId != null){
            order = new Select().from(DBOrder.class).where("temporaryOrderId=?", temporaryOrderId).executeSingle();
        }

        return order;
    }

    /**
     * Answers are keyed by the shared service id, so all parts of one service see the same
     * answers.
     */
    public boolean hasCustomerAnswers(){
        return DBQuestionnaireAnswer.answersExist(DBQuestionnaireQuestion.Group.Booking, oneServiceUId);
    }
}
