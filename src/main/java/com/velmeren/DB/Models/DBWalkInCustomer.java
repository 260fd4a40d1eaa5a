/*
 * Stores one walk-in check-in as a syncable table row. Each row holds a customer snapshot, a
 * linked order, an appointment, a chosen employee, the requested service ids and a status from
 * CheckInStatus. setCustomer copies customer fields in; when only the JSON snapshot is present,
 * saveWithoutRelations rebuilds those fields from it before each save. Static helpers keep
 * check-ins in step with orders and appointments by unlinking them, deleting them or moving them
 * to Done or OnHold, then saving and broadcasting them. getWaitTime estimates queue waits by
 * fitting each open check-in into the free gaps between today's bookings. startService moves a
 * check-in to InService, optionally after a PIN dialog and an edit dialog.
 */
package com.velmeren.DB.Models;

import android.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WalkInCustomersPutTask;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.EditCheckInDialog;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.StartServiceReceipt.WalkInStartServiceReceiptDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBWalkInCustomer", id = "_id")
public class DBWalkInCustomer extends SyncableEntity {

    /**
     * statusId is the value stored in the status column, not the ordinal. Titles are looked up
     * from string resources once, when the enum is first loaded, so toString keeps that text
     * afterwards.
     */
    public enum CheckInStatus {
        CheckedIn(R.string.booking_checked_in, 0),
        InService(R.string.in_service, 1),
        Done(R.string.action_done, 2),
        OnHold(R.string.action_done, 3),
        NotConfirmed(R.string.check_in_confirm, 4);

        private final int statusId;

        public int getStatusId() {
            return statusId;
        }

        private final String mTitle;

        CheckInStatus(int titleId, int statusId) {
            this.statusId = statusId;
            this.mTitle = LocalizationManager.getString(titleId);
        }

        /**
         * Returns CheckedIn, InService and Done in declaration order, leaving out OnHold and
         * NotConfirmed.
         */
        public static List<CheckInStatus> getStatusesListForDisplay(){
            List<CheckInStatus> result = new ArrayList<>();

            CheckInStatus[] allValues = CheckInStatus.values();

            for (CheckInStatus i : allValues) {
                //Don't display statuses in tabs
                if (i == OnHold || i == NotConfirmed) {
                    continue;
                }
                result.add(i);
            }
            return result;
        }

        /**
         * A linear scan over statusId. An unknown id such as 7 falls back to CheckedIn instead of
         * returning null.
         */
        public static CheckInStatus fromWalkInStatus(int statusId) {
            CheckInStatus[] allValues = CheckInStatus.values();

            for (CheckInStatus i : allValues) {
                if (i.statusId == statusId) {
                    return i;
                }
            }

            return CheckedIn;
        }

        @Override
        public String toString() {
            return mTitle;
        }
    }

    @Column
    public String walkInCustomerName;

    @Column
    public String walkInCustomerCellPhone;

    @Column
    public Integer customerId;

    @Column
    public Long customerMId;

    @Column
    public Integer orderId;

    @Column
    public Long orderMId;

    @Column
    public Integer orderItemId;

    @Column
    public Long orderItemMId;

    @Column
    public Integer serviceId;

    /**
     * Set when service starts. getCheckInServiceTime subtracts the time elapsed since then from
     * the remaining service length.
     */
    @Column
    public Date serviceStartDate;

    @Column
    public Date checkedOutDateTime;

    /**
     * Comma-separated service ids, e.g. "3,7". Write it through setServicesIds so the cached
     * mServices list is cleared.
     */
    @Column
    public String servicesIds;

    @Column
    public int status;

    @Column
    public Integer employeeId;

    @Column
    public Integer deletedByEmployeeId;

    @Column
    public Date deletedDate;

    @Column
    public String groupId;

    /**
     * Splits on commas and trims each part. A part that fails to parse becomes 0 and is logged, so
     * "3, x" gives [3, 0]. Null or empty text gives a new empty list.
     */
    public List<Integer> getServicesIds() {
        if (TextUtils.isEmpty(servicesIds)) {
            return new ArrayList<>();
        }

        return ListHelper.select(Arrays.asList(servicesIds.split(",")), new ListHelper.ItemDelegate<String, Integer>() {
            @Override
            public Integer getItem(String item) {
                int result = 0;
                try {
                    result = Integer.parseInt(item.trim());
                } catch (Exception e) {
                    LogManager.log("Failed to parse service id value.");
                }

                return result;
            }
        });
    }

    /**
     * Clears the cached services first. A null or empty list stores null rather than an empty
     * string; any other list is joined with commas.
     */
    public void setServicesIds(List<Integer> servicesIds) {
        mServices = null;
        if (servicesIds == null || servicesIds.isEmpty()) {
            this.servicesIds = null;
        } else {
            this.servicesIds = ListHelper.join(servicesIds, ",");
        }
    }

    /**
     * Cache filled lazily by getServices and dropped by setServicesIds.
     */
    private List<DBProductService> mServices;

    /**
     * Loads each id from the product service table once and caches the result. Ids with no row,
     * including the 0 produced by unparsable parts, are skipped.
     */
    public List<DBProductService> getServices() {
        if (mServices != null) {
            return mServices;
        }

        mServices = new ArrayList<>();
        for (int serviceId : getServicesIds()) {
            DBProductService service = DBProductService.findById(DBProductService.class, serviceId);
            if (service != null) {
                mServices.add(service);
            }
        }

        return mServices;
    }

    @Column
    public Long appointmentMId;

    @Column
    public String customerData;

    @Column
    public Boolean employeePreference;

    @Column
    public boolean inService;

    /**
     * A new check-in takes isCheckIn from the current walk-in settings when one exists. It is
     * stamped with the current time and belongs to the session's current company.
     */
    public DBWalkInCustomer() {
        super();

        DBWalkIn walkIn = DBWalkIn.currentWalkIn();
        if (walkIn != null) {
            isCheckIn = walkIn.enableCheckIn;
        }
        this.checkInDate = DateUtil.sqlNow();
        this.companyId = UserSession.getInstance().getCurrentCompanyId();
    }

    /**
     * Runs the default constructor, then replaces its timestamp with the given date before copying
     * the customer. Any exception from setCustomer propagates.
     */
    public DBWalkInCustomer(DBCustomer customer, Date checkInDate) throws Exception {
        this();
        this.checkInDate = checkInDate;
        setCustomer(customer);
    }

    public static String getCustomerIdSelection(DBCustomer customer) {
        return getCustomerIdSelection(customer.id, customer.mobileId);
    }

    /**
     * Builds a SQL fragment that matches either id. Id 5 with mobile id 9 gives "(customerId = 5
     * OR customerMId = 9)"; only a valid id 5 gives "(customerId = 5)"; neither gives an empty
     * string. removeCheckInFromOrder checks for the empty result before adding it to its query.
     */
    private static String getCustomerIdSelection(Integer id, Long mobileId) {
        String selectionByCustomerId = "", selectionByCustomerMId = "", result = "";

        if (isValidEntityId(id)) {
            selectionByCustomerId = String.format("customerId = %s", String.valueOf(id));
        }
        if (isValidEntityId(mobileId)) {
            selectionByCustomerMId = String.format("customerMId = %s", String.valueOf(mobileId));
        }

        if (!TextUtils.isEmpty(selectionByCustomerId)) {
            result = selectionByCustomerId;
        }

        if (!TextUtils.isEmpty(selectionByCustomerMId)) {
            if (!TextUtils.isEmpty(result)) {
                result += " OR ";
            }
            result += selectionByCustomerMId;
        }

        if (!TextUtils.isEmpty(result)) {
            result = String.format("(%s)", result);
        }

        return result;
    }

    /**
     * Snapshots the customer as 4-space-indented JSON in customerData, then copies ids, name,
     * phone and parent name. The ids are assigned only after the JSON string is produced, so an
     * encoding failure leaves customerData null, leaves the ids untouched and throws.
     */
    public void setCustomer(DBCustomer customer) throws Exception {
        Map<String, Object> customerMap = customer.toMapRepresentation(true);
        JSONObject customerObj;
        try {
            customerObj = new JSONObject(customerMap);
        } catch (Exception e) {
            throw new Exception("Failed to encode customer data to JSON", e);
        }
        try {
            this.customerData = customerObj.toString(4);
            this.customerId = customer.id;
            this.customerMId = customer.mobileId;
        } catch (JSONException e) {
            this.customerData = null;
            throw new Exception("Failed to encode customer JSON to string", e);
        }

        this.walkInCustomerName = customer.fullName;
        this.walkInCustomerCellPhone = customer.cellPhone;

        DBCustomer parentCustomer = customer.getParentCustomer();
        if (parentCustomer != null) {
            this.parentCustomerName = parentCustomer.fullName;
        }
    }

    /**
     * A null order clears both the server id and the mobile id. Either way the row is marked as
     * updated; no save call is made here.
     */
    public void setOrder(DBOrder order) {
        this.orderMId = order == null ? null : order.mobileId;
        this.orderId = order == null ? null : order.id;
        markAsUpdated();
    }

    public void setOrderItem(DBOrderItem orderItem) {
        this.orderItemMId = orderItem == null ? null : orderItem.mobileId;
        this.orderItemId = orderItem == null ? null : orderItem.id;
        markAsUpdated();
    }

    /**
     * Matches on either the server id or the mobile id stored on this check-in.
     */
    public DBCustomer getCustomer() {
        return DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMId);
    }

    /**
     * Returns null without a query when employeeId is not a valid entity id.
     */
    public DBEmployee getEmployee() {
        if (!isValidEntityId(employeeId)) {
            return null;
        }

        return DBEmployee.findById(DBEmployee.class, employeeId);
    }

    private DBBooking mAppointment;

    /**
     * Caches the booking and copies its mobile id, employee, preference and single service id. A
     * null booking clears only appointmentMId and leaves the employee and services as they were.
     */
    public void setAppointment(DBBooking appointment) {
        mAppointment = appointment;
        if (appointment == null) {
            appointmentMId = null;
        } else {
            appointmentMId = appointment.mobileId;
            employeeId = appointment.employeeId;
            employeePreference = appointment.employeePreference;

            ArrayList<Integer> servicesIds = new ArrayList<>();
            servicesIds.add(appointment.productServiceId);
            setServicesIds(servicesIds);
        }
    }

    /**
     * Returns the cached booking if there is one; otherwise loads it by appointmentMId and caches
     * it. Stays null when no appointment is linked.
     */
    public DBBooking getAppointment() {
        if (mAppointment != null) {
            return mAppointment;
        }

        if (appointmentMId != null) {
            mAppointment = DBBooking.findByMobileId(DBBooking.class, appointmentMId);
        }

        return mAppointment;
    }

    /**
     * Falls back to the stored name when the flag is false or the customer row can no longer be
     * found.
     */
    public String getWalkInCustomerName(boolean withLastNameInitial) {
        DBCustomer customer = getCustomer();

        if (withLastNameInitial && customer != null) {
            return customer.getFirstNameWithLastInitial();
        }

        return walkInCustomerName;
    }

    /**
     * Millisecond interval used by the wait-time estimate. length is end minus start and goes
     * negative when end precedes start, e.g. with overlapping bookings; the gap checks then treat
     * it as no room.
     */
    private static class TimeInterval {
        public final long start;
        public final long end;
        public final long length;
        public TimeInterval(long start, long end) {
            this.start = start;
            this.end = end;
            this.length = end - start;
        }

        @Override
        public String toString() {
            return String.format(Locale.US,"start: %d; end: %d; length: %d", start, end, length);
        }
    }

    @Column
    public String parentCustomerName;

    @Column
    public Integer companyId;

    @Column
    public Boolean isCheckIn;

    @Column
    public Date checkInDate;

    /**
     * Before saving, rebuilds the name, phone and missing ids from the customerData JSON. This is
     * skipped when there is no snapshot, or when the row is already stored, has a name and has at
     * least one valid customer id.
     */
    @Override
    public boolean saveWithoutRelations() {
        if (TextUtils.isEmpty(customerData)) {
            return super.saveWithoutRelations();
        }

        if (getId() != null && !TextUtils.isEmpty(walkInCustomerName) &&
                (isValidEntityId(customerId) || isValidEntityId(customerMId))) {

            return super.saveWithoutRelations();
        }

        try {
            JSONObject customerData = new JSONObject(this.customerData);

            // optInt and optLong give 0 for missing keys. A 0 or negative id is stored as null
            // below, and a valid id already set is never overwritten.
            Integer restoredCustomerId = customerData.optInt("id", 0);
            Long restoredCustomerMobileId = customerData.optLong("mobileId", 0);

            // Missing name or phone keys fall back to the localized no-name text, so the rebuilt
            // name can contain that text twice.
            String NOT_FOUND = LocalizationManager.getString(R.string.no_name);

            String firstName = customerData.optString("firstName", NOT_FOUND);
            String lastName = customerData.optString("lastName", NOT_FOUND);
            String cellPhone = customerData.optString("cellPhone", NOT_FOUND);

            walkInCustomerName = String.format("%s %s", firstName, lastName);
            walkInCustomerCellPhone = cellPhone;

            if (!isValidEntityId(this.customerId)) {
                this.customerId = restoredCustomerId <= 0 ? null : restoredCustomerId;
            }
            if (!isValidEntityId(this.customerMId)) {
                this.customerMId = restoredCustomerMobileId <= 0 ? null : restoredCustomerMobileId;
            }

            // Outside the walk-in display app configuration, the customer row is recreated from
            // the snapshot when this check-in is new or its customer is not found locally. The
            // parent name is then filled in if it is empty.
            if (!Settings.isAppConfig(Settings.APP_CONFIG_WALKIN_DISPLAY)) {
                if (getId() == null || getCustomer() == null) {
                    try {
                        // A failure here is only logged, so the save below still happens.
                        DBCustomer.replaceFromJSON(DBCustomer.class, customerData, false);
                    } catch (Exception e) {
                        LogManager.log("Failed to restore customer for walk-in from customerData: %s", this.customerData);
                    }
                }

                if (TextUtils.isEmpty(parentCustomerName)) {
                    DBCustomer customer = getCustomer();
                    if (customer != null) {
                        DBCustomer parentCustomer = customer.getParentCustomer();
                        parentCustomerName = parentCustomer != null ? parentCustomer.fullName : null;
                    }
                }
            }
        } catch (JSONException e) {
            // Unparsable JSON is logged, and the row is still saved with its current fields.
            LogManager.log("Failed to parse customerData: %s", this.customerData);
        }

        return super.saveWithoutRelations();
    }

    /**
     * Records who deleted the row and when, then marks it deleted; no save call is made here.
     */
    public void deleteBy(int employeeId) {
        this.deletedByEmployeeId = employeeId;
        this.deletedDate = DateUtil.sqlNow();
        super.markAsDeleted();
    }

    @Override
    public String toString() {
        return String.format("%s:%s", super.toString(), walkInCustomerName == null ? "<no customer>" : walkInCustomerName);
    }

    /**
     * Saves first, so listeners reacting to the entity broadcast and to the class-wide change
     * notice see the stored row.
     */
    public void saveAndNotifyChanges() {
        saveWithoutRelations();
        LocalSyncManager.getInstance().broadcastEntity(this);
        BroadcastManager.broadcastEntityChanges(DBWalkInCustomer.class);
    }

    /**
     * Multi-part bookings link their check-in through the first part's mobile id. Any part
     * therefore finds the same non-deleted check-in, or null.
     */
    public static DBWalkInCustomer findWithAppointment(DBBooking appointment) {
        DBBooking firstPartAppointment = appointment.getFirstPart();

        return new Select().from(DBWalkInCustomer.class).where("isDeleted = 0")
                .and("appointmentMId = ?", firstPartAppointment.mobileId)
                .executeSingle();
    }

    /**
     * Soft-deletes and saves those of the customer's non-deleted check-ins that match
     * fromAppointmentMId. With a null fromAppointmentMId, only check-ins without an appointment
     * are deleted; otherwise only those linked to that appointment. For example, 42 deletes a
     * check-in on 42 but keeps ones on 17 and ones with no appointment. Returns the deleted rows.
     */
    public static List<DBWalkInCustomer> deleteCustomerCheckIns(DBCustomer forCustomer, Long fromAppointmentMId) {
        List<DBWalkInCustomer> checkIns = new Select().from(DBWalkInCustomer.class).where("isDeleted = 0")
                .and(DBWalkInCustomer.getCustomerIdSelection(forCustomer))
                .execute();

        List<DBWalkInCustomer> deletedCheckIn = new ArrayList<>();

        for (DBWalkInCustomer checkIn : checkIns) {
            boolean checkInbelongsToAnotherAppt = checkIn.appointmentMId != null && !checkIn.appointmentMId.equals(fromAppointmentMId);
            boolean checkInIsNotAppointment = checkIn.appointmentMId == null && fromAppointmentMId != null;
            if (!checkInbelongsToAnotherAppt && !checkInIsNotAppointment) {
                checkIn.markAsDeleted();
                checkIn.saveWithRelations();
                deletedCheckIn.add(checkIn);
            }
        }

        return deletedCheckIn;
    }

    /**
     * Runs for the order's customer and then for each item's customer. With no service id, each
     * call unlinks the whole matching check-in from the order.
     */
    public static void removeCheckInFromOrder(DBOrder order) {
        removeCheckInFromOrder(order.mobileId, order.customerId, order.customerMobileId, null);

        for (DBOrderItem orderItem : order.getItems()) {
            removeCheckInFromOrder(order.mobileId, orderItem.customerId, orderItem.customerMobileId, null);
        }
    }

    /**
     * Does nothing unless the current company has walk-in enabled. Finds the first check-in on
     * this order for the customer, and for the service if a non-zero id is given. It then either
     * removes that one service id from a multi-service check-in or unlinks the order and order
     * item, and finally saves and broadcasts the check-in.
     */
    public static void removeCheckInFromOrder(long orderMobileId, Integer customerId, Long customerMobileId, Integer productServiceId) {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !currentCompany.enableWalkIn) {
            return;
        }

        From fromCheckIn = new Select().from(DBWalkInCustomer.class)
                .where("orderMId = ?", orderMobileId);

        String customerIdSelection = getCustomerIdSelection(customerId, customerMobileId);
        if (!TextUtils.isEmpty(customerIdSelection)) {
            fromCheckIn.and(customerIdSelection);
        }

        if (productServiceId != null && productServiceId != 0) {
            // The LIKE text match also hits ids that merely contain the digits, e.g. 5 matches
            // "15". The loop below therefore rechecks exact membership in the parsed list.
            fromCheckIn.and(String.format(Locale.US, "servicesIds LIKE '%%%d%%'", productServiceId));
        }

        List<DBWalkInCustomer> candidates = fromCheckIn.execute();
        DBWalkInCustomer checkIn = null;
        for (DBWalkInCustomer candidate : candidates) {
            if (productServiceId == null || productServiceId == 0 || candidate.getServicesIds().contains(productServiceId)) {
                checkIn = candidate;
                break;
            }
        }

        if (checkIn == null) {
            return;
        }

        List<Integer> servicesIds = checkIn.getServicesIds();
        // With a null service id, or when the check-in has one service or none, the else branch
        // drops the order link rather than leaving an empty service list.
        if (productServiceId != null && servicesIds.size() > 1) {
            for (Integer id : servicesIds) {
                if (id.equals(productServiceId)) {
                    // remove(Object) drops only the first equal id. The break leaves the for-each
                    // loop before it iterates the modified list again.
                    servicesIds.remove(id);
                    break;
                }
            }
            checkIn.setServicesIds(servicesIds);
        } else {
            checkIn.setOrder(null);
            checkIn.setOrderItem(null);
        }

        checkIn.markAsUpdated();
        checkIn.saveAndNotifyChanges();
    }

    /**
     * Returns the shortest wait in milliseconds before an eligible employee runs out of queued
     * work, paired with the wait for each placed check-in. Returns (-1, null) when no schedule is
     * found. Eligible employees are non-deleted service providers with store access and the
     * isAdmin flag set, one schedule row per employee.
     */
    public static Pair<Long, Map<DBWalkInCustomer, Long>> getWaitTime(List<DBWalkInCustomer> skipCheckIns) {
        java.util.Date now = DateUtil.now();

        From employeesSchedulesFrom = DBEmployeeSchedule.getAllWorkingAtDateSelection(now)
                .innerJoin(DBEmployee.class)
                .on("DBEmployeeSchedule.employeeId = DBEmployee.id")
                .where("DBEmployee.isAdmin = 1")
                .and("DBEmployee.isServiceProvider = 1")
                .and("DBEmployee.isDeleted = 0")
                .and("DBEmployee.hasAccessToStore = 1")
                .and("DBEmployeeSchedule.isDeleted = 0")
                .groupBy("DBEmployee.id");

        List<DBEmployeeSchedule> employeeSchedules = employeesSchedulesFrom.execute();
        if (employeeSchedules == null || employeeSchedules.isEmpty()) {
            return new Pair<>(-1L, null);
        }

        final Map<DBEmployeeSchedule, List<TimeInterval>> bookedTimeIntervalsForEmployee = new HashMap<>();
        for (DBEmployeeSchedule schedule : employeeSchedules) {
            List<TimeInterval> scheduleBookedIntervals = new ArrayList<>();

            // Collects the employee's non-waitlist, non-deleted, uncancelled bookings that start
            // inside this schedule. They are ordered by start so the gap scan can walk them in
            // sequence.
            From appointmentsFrom = new Select().from(DBBooking.class)
                    .and("statusId != ?", DBBooking.BookingStatus.Waitlist.getId())
                    .and("startDate >= ?", schedule.start.getTime())
                    .and("startDate < ?", schedule.end.getTime())
                    .and("isDeleted = 0")
                    .and("ifnull(cancelDates, 0) = 0");
            appointmentsFrom.and("employeeId = ?", schedule.employeeId);
            appointmentsFrom.orderBy("startDate ASC");

            List<DBBooking> appointments = appointmentsFrom.execute();
            long currentTime = now.getTime();
            for (DBBooking appointment : appointments) {
                long startTime = appointment.startDate.getTime();
                long endTime = appointment.endDate.getTime();

                // Bookings already over are dropped, and one in progress is clipped to start now.
                // For example, a 9:30-10:30 booking seen at 10:00 becomes 10:00-10:30.
                if (endTime < currentTime) {
                    continue;
                }

                startTime = Math.max(startTime, currentTime);

                scheduleBookedIntervals.add(new TimeInterval(startTime, endTime));
            }

            bookedTimeIntervalsForEmployee.put(schedule, scheduleBookedIntervals);
        }

        return getCheckInWaitTime(now, bookedTimeIntervalsForEmployee, skipCheckIns);
    }

    /**
     * Places check-ins greedily, one by one. The queue is today's open check-ins without an
     * appointment, excluding Done and OnHold, with in-service ones first and the rest by check-in
     * time, followed by skipCheckIns. Each placement is inserted into that employee's list, so
     * later check-ins queue behind it.
     */
    private static Pair<Long, Map<DBWalkInCustomer, Long>> getCheckInWaitTime(
            java.util.Date currentTime,
            Map<DBEmployeeSchedule, List<TimeInterval>> allBookedTimeIntervals,
            List<DBWalkInCustomer> skipCheckIns) {

        long now = currentTime.getTime();
        long currentDayBegin = DateUtil.beginningOfDay(currentTime).getTime();
        long currentDayEnd = DateUtil.endOfDay(currentTime).getTime();

        final Map<DBWalkInCustomer, Long> checkInWaitTime = new HashMap<>();

        List<DBWalkInCustomer> checkIns = new ArrayList<>();

        List<Integer> statusesIds = new ArrayList<>();
        statusesIds.add(CheckInStatus.Done.getStatusId());
        statusesIds.add(CheckInStatus.OnHold.getStatusId());

        List<DBWalkInCustomer> freshCheckIns = new Select().from(DBWalkInCustomer.class)
                .where("isDeleted = 0")
                .and("checkedOutDateTime is null")
                .and("checkInDate >= ?", currentDayBegin)
                .and("appointmentMId IS NULL")
                .and(String.format("status NOT IN (%s)", ListHelper.join(statusesIds)))
                .orderBy(String.format(Locale.US, "status = %d DESC, checkInDate", CheckInStatus.InService.getStatusId()))
                .execute();
        checkIns.addAll(freshCheckIns);

        if (skipCheckIns != null) {
            checkIns.addAll(skipCheckIns);
        }

        long timeSlotInterval = DBBooking.getTimeSlotDurationInMinutes() * 60 * 1000L;
        nextCheckIn:
        for (DBWalkInCustomer checkIn : checkIns) {
            long checkInServiceTime = getCheckInServiceTime(now, timeSlotInterval, checkIn);

            boolean checkInHasEmployee = checkIn.employeeId != null;

            TimeInterval pendingTimeInterval = null;
            List<TimeInterval> pendingTimeIntervals = null;
            int pendingTimeIntervalsIndex = 0;

            // A check-in with an employee considers only that employee and takes the first gap
            // that fits. One without an employee takes any employee with an empty list at once.
            // Otherwise it remembers the earliest fitting gap across all employees and books it
            // after the loop.
            nextEmployee:
            for (Map.Entry<DBEmployeeSchedule, List<TimeInterval>> entry : allBookedTimeIntervals.entrySet()) {
                DBEmployeeSchedule employeeSchedule = entry.getKey();

                boolean employeeIsSelectedForCheckIn = checkInHasEmployee && checkIn.employeeId.equals(employeeSchedule.employeeId);
                if (checkInHasEmployee && !employeeIsSelectedForCheckIn) {
                    continue;
                }

                List<TimeInterval> bookedTimeIntervals = entry.getValue();
                if (bookedTimeIntervals.isEmpty()) {
                    // An employee without bookings takes the check-in right away
                    bookedTimeIntervals.add(new TimeInterval(now, now + checkInServiceTime));

                    checkInWaitTime.put(checkIn, 0L);
                    continue nextCheckIn;
                }

                // Worked case: now is 10:00, bookings are 10:00-10:30 and 11:00-12:00, and the
                // service takes 20 minutes. The gap before the first booking is 0, so the scan
                // moves to 10:30. The gap 10:30-11:00 holds 20 minutes, giving a 10:30-10:50 slot
                // and a wait of 30 minutes.
                long nextCheckTime = now;

                for (int i = 0; i < bookedTimeIntervals.size(); i++) {
                    TimeInterval bookedTimeInterval = bookedTimeIntervals.get(i);

                    long availableTimeIntervalLength = new TimeInterval(nextCheckTime, bookedTimeInterval.start).length;
                    if (availableTimeIntervalLength >= checkInServiceTime) {
                        TimeInterval freeTimeInterval = new TimeInterval(nextCheckTime, nextCheckTime + checkInServiceTime);

                        boolean isBetterTimeInterval = pendingTimeInterval == null;
                        if (!isBetterTimeInterval) {
                            isBetterTimeInterval = pendingTimeInterval.start > nextCheckTime;
                        }
                        if (!checkInHasEmployee && isBetterTimeInterval) {
                            pendingTimeInterval = freeTimeInterval;
                            pendingTimeIntervals = bookedTimeIntervals;
                            pendingTimeIntervalsIndex = i;
                            // Later gaps for this employee start later still, so the scan jumps to
                            // the next employee.
                            continue nextEmployee;
                        }

                        if (employeeIsSelectedForCheckIn) {
                            // Inserting at i keeps the list ordered by start, because the slot
                            // lies between the previous booking's end and booking i.
                            bookedTimeIntervals.add(i, freeTimeInterval);
                            checkInWaitTime.put(checkIn, freeTimeInterval.start - now);
                            continue nextCheckIn;
                        }
                    }

                    nextCheckTime = bookedTimeInterval.end;
                }

                // After the last booking, the time left until the end of the day is tried. A
                // check-in that fits nowhere gets no entry in the map.
                nextCheckTime = bookedTimeIntervals.get(bookedTimeIntervals.size() - 1).end;
                long availableTimeIntervalLength = new TimeInterval(nextCheckTime, currentDayEnd).length;
                if (availableTimeIntervalLength >= checkInServiceTime) {
                    TimeInterval freeTimeInterval = new TimeInterval(nextCheckTime, nextCheckTime + checkInServiceTime);

                    boolean isBetterTimeInterval = pendingTimeInterval == null;
                    if (!isBetterTimeInterval) {
                        isBetterTimeInterval = pendingTimeInterval.start > nextCheckTime;
                    }
                    if (!checkInHasEmployee && isBetterTimeInterval) {
                        pendingTimeInterval = freeTimeInterval;
                        pendingTimeIntervals = bookedTimeIntervals;
                        pendingTimeIntervalsIndex = bookedTimeIntervals.size();
                        continue;
                    }

                    if (employeeIsSelectedForCheckIn) {
                        bookedTimeIntervals.add(freeTimeInterval);
                        checkInWaitTime.put(checkIn, freeTimeInterval.start - now);
                        continue nextCheckIn;
                    }
                }
            }

            // Books the earliest slot found for a check-in with no chosen employee.
            if (pendingTimeInterval != null) {
                pendingTimeIntervals.add(pendingTimeIntervalsIndex, pendingTimeInterval);
                checkInWaitTime.put(checkIn, pendingTimeInterval.start - now);
            }
        }

        // The overall wait is the smallest time from now to the end of an employee's last
        // interval, placed check-ins included. An employee whose list is still empty makes it 0.
        long minimalTimeInterval = -1L;
        for (Map.Entry<DBEmployeeSchedule, List<TimeInterval>> entry : allBookedTimeIntervals.entrySet()) {
            List<TimeInterval> bookedTimeIntervals = entry.getValue();

            // An employee without bookings is free right now
            if (bookedTimeIntervals.isEmpty()) {
                return new Pair<>(0L, checkInWaitTime);
            }

            long employeeFreeTimeInterval = bookedTimeIntervals.get(bookedTimeIntervals.size() - 1).end - now;

            minimalTimeInterval = minimalTimeInterval == -1L ? employeeFreeTimeInterval : Math.min(minimalTimeInterval, employeeFreeTimeInterval);
        }

        long waitTime = minimalTimeInterval;
        return new Pair<>(waitTime, checkInWaitTime);
    }

    /**
     * Sums the services' minutes as milliseconds, skipping services with no time; with no timed
     * service, one booking time slot is used. For a check-in already in service, the elapsed time
     * is subtracted and floored at 0, e.g. a 45-minute service started 15 minutes ago leaves 30.
     */
    private static long getCheckInServiceTime(long now, long timeSlotInterval, DBWalkInCustomer checkIn) {
        long checkInServiceTime = 0;
        List<DBProductService> checkInServices = checkIn.getServices();
        for (DBProductService service : checkInServices) {
            if (service.serviceTime == null) {
                continue;
            }
            checkInServiceTime += (service.serviceTime * 60 * 1000);
        }
        if (checkInServiceTime == 0) {
            checkInServiceTime = timeSlotInterval;
        }
        if (checkIn.serviceStartDate != null) {
            long inServiceTimestamp = checkIn.serviceStartDate.getTime();
            checkInServiceTime = Math.max(0, checkInServiceTime - (now - inServiceTimestamp));
        }
        return checkInServiceTime;
    }

    /**
     * Runs only when a current walk-in exists. Check-ins tied to some other order and not already
     * OnHold become OnHold if that order still exists; if it is gone they become Done and lose the
     * order link. Check-ins on the given order become Done. Each is saved and broadcast, with one
     * class-wide change notice at the end.
     */
    public static void resumeWalkInCustomerForOrder(DBOrder order) {
        DBWalkIn walkIn = DBWalkIn.currentWalkIn();
        if (walkIn == null) {
            return;
        }

        List<DBWalkInCustomer> customers = new Select().from(DBWalkInCustomer.class)
                .where("isDeleted = 0")
                .and("status != ?", CheckInStatus.OnHold.getStatusId())
                .and("orderMId != ?", order.mobileId)
                .and("orderMId IS NOT NULL")
                .and("orderMId != 0")
                .execute();

        for (DBWalkInCustomer customer : customers) {
            DBOrder existingOrder = SyncableEntity.findByMobileId(DBOrder.class, customer.orderMId);
            if (existingOrder != null) {
                customer.status = CheckInStatus.OnHold.getStatusId();
            } else {
                customer.status = CheckInStatus.Done.getStatusId();
                customer.orderMId = null;
            }
            customer.markAsUpdated();
            customer.saveWithoutRelations();
            LocalSyncManager.getInstance().broadcastEntity(customer);
        }

        customers = new Select().from(DBWalkInCustomer.class)
                .where("orderMId = ?", order.mobileId)
                .and("isDeleted = 0")
                .execute();

        for (DBWalkInCustomer customer : customers) {
            customer.status = CheckInStatus.Done.getStatusId();
            customer.markAsUpdated();
            customer.saveWithRelations();
            LocalSyncManager.getInstance().broadcastEntity(customer);
        }

        BroadcastManager.broadcastEntityChanges(DBWalkInCustomer.class);
    }

    /**
     * Questionnaire answers are keyed by the walk-in group and this row's id as text.
     */
    public boolean hasCustomerAnswers() {
        return DBQuestionnaireAnswer.answersExist(DBQuestionnaireQuestion.Group.Walkin, String.valueOf(this.id));
    }

    /**
     * A check-in already in service just runs the callback. With no current company, the method
     * returns without calling it.
     */
    public void startService(final FragmentManager fragmentManager, final Runnable callback) {
        if (this.status == CheckInStatus.InService.getStatusId()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        final DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        // Only an explicit false preference requires confirmation; a null preference does not.
        final boolean employeeMustBeConfirmed = employeePreference == Boolean.FALSE;

        // Shared final step: marks the check-in in service with a start time, then saves and
        // broadcasts it. It pushes the row to the server in the background when it already has a
        // server id, prints the service receipt and runs the callback.
        final Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                status = CheckInStatus.InService.getStatusId();
                serviceStartDate = DateUtil.sqlNow();
                markAsUpdated();
                saveAndNotifyChanges();
                if (DBWalkInCustomer.this.id != null) {
                    WalkInCustomersPutTask.runInBackground(DBWalkInCustomer.this);
                }
                WalkInStartServiceReceiptDialog.printCheckInServiceReceipt(DBWalkInCustomer.this, fragmentManager);
                if (callback != null) {
                    callback.run();
                }
            }
        };

        DBWalkIn walkIn = DBWalkIn.currentWalkIn();
        // When the walk-in has service-provider selection turned off, service starts at once
        // without any dialog.
        if (walkIn != null && !walkIn.enableServiceProvider) {
            successRunnable.run();
            return;
        }

        final boolean isConfirmed = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.START_SERVICE_FOR_WALK_IN_CUSTOMERS_WITHOUT_PIN);
        // A PIN is asked for only when the current user lacks the start-without-PIN permission and
        // the company has PIN codes enabled. Otherwise the edit dialog opens directly.
        if (!isConfirmed && company.enablePinCode) {
            final PincodeDialog pincodeDialog = new PincodeDialog();
            pincodeDialog.show(fragmentManager, LocalizationManager.getString(R.string.enter_service_provider_pin), new PincodeDialog.PincodeDialogResponseCallback() {
                @Override
                public void onPincodeEntered(String pinCode, DBEmployee employee) {
                    super.onPincodeEntered(pinCode, employee);

                    // An unmatched PIN clears the field and keeps the dialog open.
                    if (employee == null) {
                        pincodeDialog.resetPincode();
                        return;
                    }

                    // With no assigned employee, a PIN from a sales person assigns that employee.
                    // When a different employee is already assigned, a PIN holder with the
                    // start-without-PIN permission clears the assignment, and any other PIN holder
                    // is rejected. The same employee, or an unassigned check-in with a non-sales
                    // PIN holder, proceeds unchanged.
                    boolean isEmployeeChanged = employeeId != null && !employeeId.equals(employee.id);
                    if (employeeId == null && employee.isSalesPerson()) {
                        // default employee with 'can sell' permission
                        employeeId = employee.id;
                    } else if (employee.hasPermission(DBAccessPermissionRules.START_SERVICE_FOR_WALK_IN_CUSTOMERS_WITHOUT_PIN) && isEmployeeChanged) {
                        employeeId = null;
                    } else if (isEmployeeChanged) {
                        pincodeDialog.resetPincode();
                        return;
                    }

                    pincodeDialog.dismiss();
                    EditCheckInDialog.show(fragmentManager, DBWalkInCustomer.this, employeeMustBeConfirmed, false, true, successRunnable);
                }
            });
        } else {
            EditCheckInDialog.show(fragmentManager, DBWalkInCustomer.this, employeeMustBeConfirmed, !isConfirmed, true, successRunnable);
        }
    }
}
