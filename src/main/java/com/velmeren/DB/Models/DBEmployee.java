/*
 * An employee is a DBCustomer row with store access, fingerprint, permission, role-bitmask and
 * time-clock department data. Static queries return the employees who qualify for the register,
 * for services, for schedules, for delivery and for permissions. Most of them share the filters
 * isAdmin = 1, isDeleted = 0 and hasAccessToStore = 1, and sort by fullName without regard to
 * case. Instance methods derive time-clock status from the latest DBTimeClock. They check
 * permissions against DBAccessPermissionRulesMaps, sum today's sales from raw SQL over orders and
 * look up today's goal. Company-scoped queries read the company id from UserSession.
 */
package com.velmeren.DB.Models;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

@Table(id = "_id", name = "DBEmployee")
public class DBEmployee extends DBCustomer {

    /**
     * The title resource id is kept and resolved on each getTitle call, so the text follows the
     * current localization.
     */
    public enum TimeClockStatus {
        ClockedIn(R.string.clocked_in),
        ClockedOut(R.string.clocked_out),
        OnBreak(R.string.on_break);

        private int mTitleResId;
        TimeClockStatus(int titleResId) {
            mTitleResId = titleResId;
        }

        public String getTitle() {
            return LocalizationManager.getString(mTitleResId);
        }
    }

    /**
     * The first four roles are single bits (1, 2, 4, 8). The rest are unions of them: SalesPerson
     * is 2|4 = 6, ServiceEmployee is 1|2 = 3, RegisterEmployee is 1|2|4 = 7 and All is 15.
     */
    public enum EmployeeRole {
        ServiceProvider(1 << 0),
        ServiceSalesPerson(1 << 1),
        ProductSalesPerson(1 << 2),
        DeliveryDriver(1 << 3),

        /**
         * Composite constants must come after the single-bit ones they read. Referencing a later
         * constant here would read it while it is still null.
         */
        SalesPerson(ServiceSalesPerson.getBitMask() | ProductSalesPerson.getBitMask()),
        ServiceEmployee(ServiceProvider.getBitMask() | ServiceSalesPerson.getBitMask()),
        RegisterEmployee(
                ServiceProvider.getBitMask()
                        | ServiceSalesPerson.getBitMask()
                        | ProductSalesPerson.getBitMask()
        ),
        All(
                ServiceProvider.getBitMask()
                        | ServiceSalesPerson.getBitMask()
                        | ProductSalesPerson.getBitMask()
                        | DeliveryDriver.getBitMask()
        );

        private final int fieldBitMask;

        EmployeeRole(int bitMask) {
            this.fieldBitMask = bitMask;
        }

        public int getBitMask() {
            return this.fieldBitMask;
        }

        /**
         * Only an exact mask match counts. A combination with no constant of its own, such as 5
         * (ServiceProvider|DeliveryDriver), returns null.
         */
        public static EmployeeRole fromBitMask(int bitMask) {
            for (EmployeeRole role : values()) {
                if (role.getBitMask() == bitMask) {
                    return role;
                }
            }

            return null;
        }
    }

    @Column
    public boolean isFingerprintDataChanged;  // to track when the fingerprint data was changed

    @Column
    public String fingerprintData;

    /**
     * Defaults to 0 for new rows. hasPermission looks up rule maps by this id.
     */
    @Column
    public Integer accessPermissionId = 0;

    @Column
    public boolean hasAccessToStore;

    @Column
    public boolean receiveDeliveryOrders;

    /**
     * Text of a JSON array of DBTimeClockDepartment ids, parsed by getDepartments.
     */
    @Column
    public String timeClockTypeIds;

    @Column
    public Integer employeeRoleId;

    /**
     * Not a column. Each getDepartments call replaces this list.
     */
    public List<DBTimeClockDepartment> departments;

    /**
     * The break check comes first because a break is also an open time clock. Each of the two
     * checks runs its own query for the latest time clock.
     */
    public TimeClockStatus getTimeClockStatus() {
        if (isOnBreak()) {
            return TimeClockStatus.OnBreak;
        } else if (isClockedIn()) {
            return TimeClockStatus.ClockedIn;
        } else {
            return TimeClockStatus.ClockedOut;
        }
    }

    /**
     * Returns an empty list when the id text is empty, when it has no ids, or when parsing or the
     * query throws. Errors are only printed.
     */
    public List<DBTimeClockDepartment> getDepartments() {
        departments = new ArrayList<>();

        if (TextUtils.isEmpty(timeClockTypeIds)) {
            return departments;
        }

        try {
            JSONArray timeClockTypeIdsArray = new JSONArray(timeClockTypeIds);

            ArrayList<Integer> timeClockTypeIds = new ArrayList<>();
            for (int i = 0; i < timeClockTypeIdsArray.length(); i++) {
                timeClockTypeIds.add(timeClockTypeIdsArray.getInt(i));
            }

            // Skips the query when the array is empty, so no IN clause is built without values.
            if (!timeClockTypeIds.isEmpty()) {
                departments = SyncableEntity
                        .queryForAllWithFieldIn(DBTimeClockDepartment.class, "id", timeClockTypeIds.toArray())
                        .where("isDeleted = 0")
                        .execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return departments;
    }

    public DBTimeClock getCurrentTimeClock() {
        return DBTimeClock.getLatestTimeInForEmployee(id);
    }

    public boolean isClockedIn() {
        DBTimeClock currentTimeClock = getCurrentTimeClock();
        // Clocked in means the latest time-in record is still open and is not a break.
        return currentTimeClock != null && currentTimeClock.isOpened() && !currentTimeClock.isBreak();
    }

    public boolean isOnBreak() {
        DBTimeClock currentTimeClock = getCurrentTimeClock();
        return currentTimeClock != null && currentTimeClock.isOpened() && currentTimeClock.isBreak();
    }

    /**
     * Returns null when no employee row has the session's current user id.
     */
    public static DBEmployee getCurrentUser() {
        return new Select()
                .from(DBEmployee.class)
                .where("id = ?", UserSession.getInstance().getCurrentUserId())
                .executeSingle();
    }

    public static boolean hasPermissionForCurrentUser(int permissionRuleId) {
        // When app config display is on, every permission check passes without loading the user.
        if (Settings.isDisplayAppConfig()) {
            return true;
        }

        DBEmployee currentUser = getCurrentUser();
        return currentUser != null && currentUser.hasPermission(permissionRuleId);
    }

    /**
     * True when any bit is shared. For example, role 6 (SalesPerson) against employeeRoleId 4
     * (ProductSalesPerson) gives 6 & 4 = 4, so the result is true.
     */
    public boolean hasRole(int role) {
        if (employeeRoleId == null) {
            return false;
        }

        return (role & employeeRoleId) != 0;
    }

    public static List<DBEmployee> getSalesPersons() {
        // Selects by the ServiceProvider bit (1) alone.
        return getEmployeesByRole(EmployeeRole.ServiceProvider.getBitMask());
    }

    /**
     * SQLite applies the same any-shared-bit test as hasRole. Passing a composite mask matches
     * employees who hold any of its bits.
     */
    public static List<DBEmployee> getEmployeesByRole(int role) {
        return getBaseEmployeesQuery()
            .and("(employeeRoleId & ?) != 0", role)
            .execute();
    }

    public static List<DBEmployee> getDeliveryEmployees() {
        return getBaseEmployeesQuery()
            .and("receiveDeliveryOrders = 1")
            .execute();
    }

    /**
     * Returns the query before execution, so callers append their own conditions with and().
     */
    private static From getBaseEmployeesQuery() {
        return new Select()
                .from(DBEmployee.class)
                .where("isAdmin = 1")
                .and("isDeleted = 0")
                .and("hasAccessToStore = 1")
                .orderBy("fullName COLLATE NOCASE");
    }

    /**
     * The joins yield one row per enabled service of an employee, so distinct is needed to return
     * each employee once.
     */
    public static List<DBEmployee> getSalesPersonsWithServices() {
        return new Select("DBEmployee.*")
                        .distinct()
                        .from(DBEmployee.class)
                        .join(DBEmployeeService.class)
                        .on("DBEmployeeService.employeeId == DBEmployee.id")
                        .join(DBProductService.class)
                        .on("DBProductService.id = DBEmployeeService.productId")
                        .where("DBEmployeeService.id IS NOT NULL")
                        .and("DBEmployeeService.isDeleted = 0")
                        .and("DBEmployeeService.isEnabled = 1")
                        .and("DBProductService.isDeleted = 0")
                        .and("DBProductService.isService = 1")
                        .and("DBEmployee.isAdmin = 1")
                        .and("DBEmployee.isServiceProvider = 1")
                        .and("DBEmployee.isDeleted = 0")
                        .and("DBEmployee.hasAccessToStore = 1")
                        .orderBy("DBEmployee.fullName COLLATE NOCASE")
                        .execute();
    }

    public static List<DBEmployee> getSalesPersons(Date start, Date end, DBBookingGroups group, boolean filterBySchedule) {
        From query = new Select("DBEmployee.*")
                .distinct()
                .from(DBEmployee.class)
                .where("DBEmployee.isAdmin = 1")
                .and("DBEmployee.isServiceProvider = 1")
                .and("DBEmployee.isDeleted = 0")
                .and("DBEmployee.hasAccessToStore = 1")
                .orderBy("DBEmployee.fullName COLLATE NOCASE");

        // start and end are read only on this path, so they may be null when filterBySchedule is
        // false. The schedule must fall wholly inside start..end, compared in epoch milliseconds.
        if (filterBySchedule) {
            query.join(DBEmployeeSchedule.class)
                    .on("DBEmployeeSchedule.employeeId = DBEmployee.id ")
                    .and("DBEmployeeSchedule.companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                    .and("DBEmployeeSchedule.isDeleted = 0")
                    .and("DBEmployeeSchedule.start >= ?", start.getTime())
                    .and("DBEmployeeSchedule.end <= ?", end.getTime());
        }

        // Limits the result to employees mapped to the given booking group.
        if (group != null) {
            query.join(DBBookingGroupEmployeeMap.class)
                    .on("DBBookingGroupEmployeeMap.employeeId = DBEmployee.id")
                    .where("DBBookingGroupEmployeeMap.bookingGroupId = ?", group.id)
                    .and("DBBookingGroupEmployeeMap.isDeleted = 0");
        }

        return query.execute();
    }

    public static List<DBEmployee> getScheduledServiceProviders() {
        return getScheduledServiceProviders(DateUtil.now());
    }

    /**
     * A schedule matches when start <= filterDate < end in the current company. groupBy collapses
     * several matching schedules to one row per employee.
     */
    public static List<DBEmployee> getScheduledServiceProviders(Date filterDate) {
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        return new Select()
                .from(DBEmployee.class)
                .innerJoin(DBEmployeeSchedule.class)
                .on("DBEmployeeSchedule.employeeId = DBEmployee.id")
                .where("DBEmployee.isAdmin = 1")
                .and("DBEmployee.isServiceProvider = 1")
                .and("DBEmployee.isDeleted = 0")
                .and("DBEmployee.hasAccessToStore = 1")
                .and("DBEmployeeSchedule.start <= ?", filterDate.getTime())
                .and("DBEmployeeSchedule.end > ?", filterDate.getTime())
                .and("DBEmployeeSchedule.isDeleted = 0")
                .and("DBEmployeeSchedule.companyId = ?", companyId)
                .groupBy("DBEmployee.id")
                .orderBy("DBEmployee.fullName COLLATE NOCASE")
                .execute();
    }

    /**
     * An open time clock is one with timeIn set and no timeOut, in the current company. groupBy
     * keeps one row per employee even with several open clocks.
     */
    public static List<DBEmployee> getClockedInEmployees() {
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        return new Select()
                .from(DBEmployee.class)
                .innerJoin(DBTimeClock.class)
                .on("DBTimeClock.employeeId = DBEmployee.id")
                .where("DBEmployee.isAdmin = 1")
                .and("DBEmployee.isServiceProvider = 1")
                .and("DBEmployee.isDeleted = 0")
                .and("DBEmployee.hasAccessToStore = 1")
                .and("DBTimeClock.timeIn IS NOT NULL")
                .and("DBTimeClock.timeOut IS NULL")
                .and("DBTimeClock.companyId = ?", companyId)
                .groupBy("DBEmployee.id")
                .orderBy("DBEmployee.fullName COLLATE NOCASE")
                .execute();
    }

    public static List<DBEmployee> getAllEmployees() {
        return new Select()
                .from(DBEmployee.class)
                .where("isAdmin = 1")
                .and("isDeleted = 0")
                .and("hasAccessToStore = 1")
                .orderBy("fullName COLLATE NOCASE")
                .execute();
    }

    /**
     * Goes through the employee's accessPermissionId to a rule map that allows the rule. It does
     * not require isAdmin.
     */
    public static List<DBEmployee> getEmployeesWithPermission(int permissionRule) {
        return new Select("DBEmployee.*")
                .distinct()
                .from(DBEmployee.class)
                .join(DBAccessPermissionRulesMaps.class)
                .on("DBEmployee.accessPermissionId = DBAccessPermissionRulesMaps.accessPermissionId")
                .where("DBAccessPermissionRulesMaps.accessPermissionRuleId = ?", permissionRule)
                .and("DBAccessPermissionRulesMaps.allowAccess = 1")
                .and("DBAccessPermissionRulesMaps.isDeleted = 0")
                .and("DBEmployee.isDeleted = 0")
                .and("DBEmployee.hasAccessToStore = 1")
                .execute();
    }

    public boolean hasPermission(int permissionRule) {
        // Without store access the result is false whatever rules exist.
        if (!hasAccessToStore) {
            return false;
        }
        return new Select()
                .from(DBAccessPermissionRulesMaps.class)
                .where("accessPermissionId = ?", accessPermissionId)
                .and("accessPermissionRuleId = ?", permissionRule)
                .and("allowAccess = 1")
                .and("isDeleted = 0")
                .exists();
    }

    /**
     * Matches only a goal whose date equals today's midnight in milliseconds exactly, with a
     * positive combined amount. It returns null when there is none.
     */
    public DBEmployeeGoal getSalesGoalForToday() {
        return new Select()
                .from(DBEmployeeGoal.class)
                .where("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("employeeId = ?", this.id)
                .and("isDeleted = 0")
                .and("productAmount + serviceAmount > 0")
                .and("date = ?", DateUtil.beginningOfDay().getTime())
                .executeSingle();
    }

    /**
     * Returns today's gross sales total for this employee.
     * @return Double value of total
     */

    public double getGrossSalesTotalForToday() {
        // Sums price × quantity over this employee's order items since midnight today. Gift-card
        // items and non-positive quantities are left out. An order links by server id or by mobile
        // id. The IFNULL condition keeps orders that are finalized or have a server id.
        String query = "SELECT SUM(OI.price * OI.quantity) FROM DBOrderItem OI "+
            "INNER JOIN DBOrder O ON (OI.orderId = O.id OR OI.orderMobileId = O.mobileId) "+
            "WHERE OI.isDeleted = 0 AND OI.giftCardMobileId IS NULL AND OI.quantity > 0 " +
            "AND OI.stylistId = "+id +" "+
            "AND O.isDeleted = 0 " +
            "AND IFNULL(O.finalizedDate, O.id) IS NOT NULL " +
            "AND O.createdOn >= " + DateUtil.beginningOfDay().getTime();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query, null);
        double total = 0d;
        // When the cursor is missing or gives no first row, the total stays 0. The value is
        // rounded to cents before it is returned.
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                total = cursor.getDouble(0);
            }
            cursor.close();
        }
        return Money.roundToCents(total);
    }

    public boolean isAvailableAt(Date date) {
        // Reuses the shared schedule selection, so the test is whether this employee has a
        // non-deleted schedule in the current company covering the date.
        List<DBEmployeeSchedule> employeeSchedules = DBEmployeeSchedule.getAllWorkingAtDateSelection(date)
                .innerJoin(DBEmployee.class)
                .on("DBEmployeeSchedule.employeeId = DBEmployee.id")
                .where("DBEmployee.id == ?", id)
                .execute();

        return employeeSchedules != null && !employeeSchedules.isEmpty();
    }

    public static DBEmployee findEmployeeByPin(String pinCode) {
        if (pinCode == null) {
            return null;
        }

        final String hashKey = "YOUR_PIN_ENCRYPTION_KEY";
        // The PIN is never compared in plain text. It is encrypted with a fixed key, and the
        // Base64 result is matched against the stored pinCode column. A null encryption result
        // returns null.
        String encodedPinCode = CryptographyManager.aes256EncryptToBase64(pinCode, hashKey);

        if (encodedPinCode == null) {
            return null;
        }

        // Removes line breaks that Base64 output may contain, so the text can match the stored
        // value exactly.
        encodedPinCode = encodedPinCode.replace("\n", "");

        return new Select()
            .from(DBEmployee.class)
            .where("isAdmin = 1")
            .and("isDeleted = 0")
            .and("hasAccessToStore = 1")
            .and("pinCode = ?", encodedPinCode)
            .executeSingle();
    }

    public boolean isSalesPerson() {
        // Reads the flags already on the object, with no query, unlike the static sales-person
        // lookups.
        return isAdmin && isServiceProvider && hasAccessToStore;
    }

    /**
     * Returns a bare WHERE fragment for callers to embed. It adds canClockIn = 1 to the usual
     * employee filters.
     */
    public static String timeClockEmployeesSelection() {
        return "(isAdmin = 1 AND isDeleted = 0 AND canClockIn = 1 AND hasAccessToStore = 1)";
    }

    /**
     * True when dateOfBirth falls after today minus yearsThreshold years, meaning the
     * person has not reached the threshold age; a date of birth that is not valid gives false.
     */
    public boolean isMinor(int yearsThreshold) {
        if (!DateUtil.isValidDoB(dateOfBirth)) {
            return false;
        }
        // For yearsThreshold 21, ageDate is today's midnight moved back 21 years. Any birth date
        // after that point gives true.
        Date ageDate = DateUtil.addYearsToDate(DateUtil.beginningOfDay(), -yearsThreshold);
        return dateOfBirth.compareTo(ageDate) > 0;
    }

    /**
     * Setting the data through this method also raises isFingerprintDataChanged. Assigning the
     * field directly does not.
     */
    public void setFingerprintData(String fingerprintData) {
        this.fingerprintData = fingerprintData;
        this.isFingerprintDataChanged = true;
    }

    @Override
    public String toString() {
        return fullName;
    }
}
