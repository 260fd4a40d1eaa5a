package com.velmeren.DB;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.FranposEntityType;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.UpdateHelper;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FractionalProgressCallback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DBManager extends ActivityManagerBase {
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    private static Runnable mClockTimerRunnable = new Runnable() {
        @Override
        public void run() {
            LogManager.log("DB service requesting...");
            // The broadcast is sticky, so a receiver registered later still sees the request.
            BroadcastManager.sendStickyBroadcast(new Intent("DB_SERVICE_REQUIRED"));
        }
    };

    private static void execSQL(SQLiteDatabase db, String sql) {
        LogManager.log(sql);
        db.execSQL(sql);
    }

    /**
     * Progress runs 0-10 for DB pruning, 10-50 for log deletion and 50-90 for install files;
     * success is reported before the completion date is saved and the next run is scheduled.
     */
    public static void cleanUpOldData(final Callback<Void> completeCallback) {
        Date date = DateUtil.addDaysToDate(DateUtil.now(), -30);
        performDbMaintenance();
        if (completeCallback != null) {
            completeCallback.onProgress(10);
        }
        Diagnostics.deleteLogs(date, new FractionalProgressCallback(10, 50, completeCallback));
        Diagnostics.deleteOldDatabaseFiles();
        UpdateHelper.deleteOldInstallFiles(new FractionalProgressCallback(50, 90, completeCallback));
        if (completeCallback != null) {
            completeCallback.onProgress(100);
            completeCallback.onSuccess(null);
        }

        setMaintenanceCompletionDate();
        scheduleNextMaintenance();
    }

    private static void performDbMaintenance() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // Display-config devices hold only walk-in data, so they keep no walk-in or customer rows;
        // regular devices run the full per-table pruning.
        if (Settings.isDisplayAppConfig()) {
            if (Settings.isAppConfig("walkin")) {
                deleteRecordsExceptLast(0, DBWalkInCustomer.class, db);
                deleteRecordsExceptLast(0, DBCustomer.class, db);
            }
        } else {
            cleanUpOrders(db);
            cleanUpBookings(db);
            cleanUpTimeClocks(db);
            cleanUpSchedules(db);
            cleanUpCheckIns(db);
            cleanUpCashDrawers(db);
            cleanUpEntityLocks(db);
            cleanUpDevOps(db);
            cleanUpMembershipActivations(db);
            cleanUpSaleDiscounts(db);
            cleanUpEmployeeGoals(db);
        }
    }

    private static void setMaintenanceCompletionDate() {
        setMaintenanceCompletionDate(UserSession.getInstance().getCurrentCompanyId());
    }

    private static void setMaintenanceCompletionDate(int companyId) {
        // The completion date is stored per company, so switching company does not skip or repeat
        // maintenance.
        Settings.putLong(String.format(Locale.US, "%s_%d", "DB_MAINTENANCE_COMPLETION_DATE", companyId), DateUtil.now().getTime());
    }

    public static Date getMaintenanceCompletionDate(int companyId) {
        long timeMillis = Settings.getLong(String.format(Locale.US, "%s_%d", "DB_MAINTENANCE_COMPLETION_DATE", companyId));
        // A missing date counts as "just maintained" and is stored, so the first schedule lands at
        // least a day away instead of running at once.
        if (timeMillis == 0) {
            timeMillis = DateUtil.now().getTime();
            setMaintenanceCompletionDate();
        }
        return new Date(timeMillis);
    }

    public static boolean isServiceAtNight() {
        Date dbServiceTime = getDbServiceTimeOfDate(DateUtil.now());
        Date startDate = DateUtil.beginningOfDay(dbServiceTime);
        // Night means the slot falls in the first 6 hours of the day, 00:00 to 06:00 inclusive.
        final int dbServiceNightHours = 6;
        Date endDate = DateUtil.addHoursToDate(startDate, dbServiceNightHours);
        return dbServiceTime.getTime() >= startDate.getTime() && dbServiceTime.getTime() <= endDate.getTime();
    }

    private static void scheduleNextMaintenance() {
        // Any pending run is cancelled first, so rescheduling never leaves two runs queued.
        sHandler.removeCallbacks(mClockTimerRunnable);

        int companyId = UserSession.getInstance().getCurrentCompanyId();
        if (companyId == 0) {
            LogManager.log("DB service doesn't need to be scheduled, session is closed.");
            return;
        }

        // No run is scheduled while no company is open or location switching is allowed.
        if (DBCompany.isLocationSwitchAllowed()) {
            LogManager.log("DB service doesn't need to be scheduled, location switching is enabled.");
            return;
        }

        LogManager.log("Scheduling next DB service...");

        Date now = DateUtil.now();
        Date dbServiceTime = getDbServiceTimeOfDate(now);

        // A midnight slot gets 0-59 random minutes, so devices set to the default do not all run
        // at the same moment; Math.abs keeps negative remainders positive.
        boolean isScheduledForMidnight = dbServiceTime.getTime() == DateUtil.beginningOfDay(dbServiceTime).getTime();
        if (isScheduledForMidnight) {
            Date newDbServiceTime = DateUtil.addMinutesToDate(dbServiceTime, Math.abs(new Random().nextInt() % 60));
            long addedMinutes = DateUtil.dateDifference(newDbServiceTime, dbServiceTime, TimeUnit.MINUTES);
            LogManager.log("DB service scheduled for midnight, so random minutes have been added: %s", addedMinutes);
            dbServiceTime = newDbServiceTime;
        }

        Date lastMaintenanceDate = getMaintenanceCompletionDate(companyId);
        long dateDifference = DateUtil.dateDifference(dbServiceTime, lastMaintenanceDate, TimeUnit.DAYS);
        // If maintenance ran less than a day before the slot, it moves one day later; for example,
        // done at 02:10 with a 03:00 slot, the next run is 03:00 tomorrow.
        if (dateDifference < 1) {
            LogManager.log("DB service happened recently (%s) so it's rescheduled for a later date",
                    LocalizationManager.formatDate(lastMaintenanceDate, 17));
            dbServiceTime = DateUtil.addDaysToDate(dbServiceTime, 1);
        }
        LogManager.log("DB service scheduled at: %s", LocalizationManager.formatDate(dbServiceTime, 17));

        // This can be negative when today's slot has passed; postDelayed then runs at once.
        long dbServiceWaitMillis = dbServiceTime.getTime() - now.getTime();
        LogManager.log("DB service will start in: %s", DateUtils.getRelativeTimeSpanString(dbServiceTime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME));

        sHandler.postDelayed(mClockTimerRunnable, dbServiceWaitMillis);
    }

    public static Date getDbServiceTime() {
        // Day zero of the epoch serves only to turn the stored minute offset into a time of day.
        return getDbServiceTimeOfDate(new Date(0));
    }

    private static Date getDbServiceTimeOfDate(Date date) {
        // The stored value is minutes after midnight; 0 (unset) means midnight.
        long minutesSinceBeginningOfDay = Settings.getLong("DB_SERVICE_TIME", 0L);
        return DateUtil.addMinutesToDate(DateUtil.beginningOfDay(date), (int)minutesSinceBeginningOfDay);
    }

    public static void setDbServiceTime(Date date) {
        Date beginningOfDay = DateUtil.beginningOfDay(date);
        long millisSinceBeginningOfDay = date.getTime() - beginningOfDay.getTime();
        // Stored in whole minutes, so seconds are dropped; for example 03:15:40 is stored as 195.
        Settings.putLong("DB_SERVICE_TIME", TimeUnit.MILLISECONDS.toMinutes(millisSinceBeginningOfDay));
        scheduleNextMaintenance();
    }

    private static void cleanUpOrders(SQLiteDatabase db) {
        String recentOrdersClause = getRecentOrdersClause();
        String nonUploadedOrdersClause = getNonUploadedOrdersClause();
        String futureOrdersClause = getFutureOrdersClause();
        String balanceOrdersClause = getOrdersWithBalanceClause();
        // An order is kept if any clause matches: created recently, not yet uploaded, still
        // awaiting shipping, or with a balance; everything else is deleted below.
        String select = "select mobileId, id from DBOrder where (" + recentOrdersClause + ") or (" + nonUploadedOrdersClause + ") or (" + futureOrdersClause + ") or (" + balanceOrdersClause + ")";
        String drawerOrdersClause = getOrdersWithOpenDrawerClause();
        // Orders of the active drawer are kept only when drawers close offline, so its totals can
        // still be computed; otherwise the clause is null and left out.
        if (drawerOrdersClause != null) {
            select += " or (" + drawerOrdersClause + ")";
        }
        // Child rows are matched by either key, because a row may hold only a mobileId or only a
        // server id; the same kept-order select is reused so children and orders are pruned by one
        // rule.
        String orderItemClause = String.format("select mobileId from DBOrderItem where orderMobileId in (select mobileId from (%s)) or orderId in (select id from (%s))", select, select);
        execSQL(db, String.format("delete from DBSentToKitchen where itemMobileId not in (%s)", orderItemClause));
        execSQL(db, String.format("delete from DBSignWaiver where signedForEntityMId not in (%s) and signedForEntityType = %s", orderItemClause, FranposEntityType.OrderItems.id));
        for (Object childClass : DBOrder.getChildClasses()) {
            execSQL(db, String.format("delete from %s where orderMobileId not in (select mobileId from (%s)) or orderId not in (select id from (%s))", ((Class) childClass).getSimpleName(), select, select));
        }
        // Gift cards are deleted when no order item points at them by mobileId or by server id
        // (serverId, falling back to id); this runs after order items are pruned, so cards of
        // deleted orders go too.
        execSQL(db, "delete from DBGiftCard where mobileId in (" +
                "select DBGiftCard.mobileId from DBGiftCard " +
                "left join DBOrderItem on (DBOrderItem.giftCardMobileId = DBGiftCard.mobileId or DBOrderItem.giftCardId = coalesce(DBGiftCard.serverId, DBGiftCard.id)) " +
                "where DBOrderItem.giftCardMobileId is null and DBOrderItem.giftCardId is null)");
        // Orders are deleted last, so the child deletes above can still see which orders are kept
        // through the shared select.
        execSQL(db, "delete from DBOrder where mobileId not in (select mobileId from (" + select + ")) or id not in (select id from (" + select + "))");
    }

    private static Date getOrdersExpireDate() {
        // Food businesses keep orders 48 hours; others keep them 168 hours (7 days).
        int ordersExpireHours = DBCompany.getCurrentBusinessType().isFoodBusiness() ? 48 : 168;
        return DateUtil.addHoursToDate(DateUtil.now(), -ordersExpireHours);
    }

    private static Date getOnHoldOrdersExpireDate() {
        return getOnHoldOrdersExpireDate(false);
    }

    private static Date getOnHoldOrdersExpireDate(boolean isKeepForADay) {
        int onHoldOrdersExpireHours;
        if (isKeepForADay) {
            onHoldOrdersExpireHours = 24;
        } else {
            // Food businesses keep on-hold orders 48 hours; others keep them 720 hours (30 days).
            onHoldOrdersExpireHours = DBCompany.getCurrentBusinessType().isFoodBusiness() ? 48 : 720;
        }
        return DateUtil.addHoursToDate(DateUtil.now(), -onHoldOrdersExpireHours);
    }

    private static String getOrdersWithOpenDrawerClause() {
        if (!DBCashRegister.shouldCloseOffline()) {
            return null;
        }

        DBCashRegister activeCashRegister = DBCashRegister.getActiveCashRegister();
        if (activeCashRegister == null) {
            return null;
        }

        return String.format(Locale.US, "cashRegisterMobileId = %d", activeCashRegister.mobileId);
    }

    private static String getRecentOrdersClause() {
        Date ordersExpireDate = getOrdersExpireDate();
        return String.format(Locale.US, "createdOn > %d", ordersExpireDate.getTime());
    }

    private static String getNonUploadedOrdersClause() {
        Date onHoldOrdersExpireDate = getOnHoldOrdersExpireDate();
        Date onHoldOrdersKeepDate = getOnHoldOrdersExpireDate(true);
        // Non-uploaded orders are kept unless on hold; on-hold ones are kept while newer than the
        // on-hold expiry and not locked for more than 24 hours by a live entity lock.
        return String.format(Locale.US,
                "id is null and isInserted = 1 and (isOnHold = 0 or (createdOn > %d and mobileId not in (select entityMid from DBEntityLock where isDeleted = 0 and creationDate < %d)))",
                onHoldOrdersExpireDate.getTime(), onHoldOrdersKeepDate.getTime());
    }

    private static String getFutureOrdersClause() {
        int noneShippingTypeId = Shipping.Type.None.id;
        int notRequiredStatusId = Shipping.Status.ShippingNotRequired.getId();
        int shippedStatusId = Shipping.Status.Shipped.getId();
        int deliveredStatusId = Shipping.Status.Delivered.getId();
        int canceledStatusId = Shipping.Status.Canceled.getId();
        int undeliverableStatusId = Shipping.Status.Undeliverable.getId();

        // Keeps shipped-type orders whose status still needs work: every status above "not
        // required" except shipped, delivered, canceled and undeliverable.
        return String.format(Locale.US,
                "shippingOptionId > %d AND shippingStatusId > %d AND shippingStatusId <> %d AND shippingStatusId <> %d AND shippingStatusId <> %d AND shippingStatusId <> %d",
                noneShippingTypeId, notRequiredStatusId, shippedStatusId, deliveredStatusId, canceledStatusId, undeliverableStatusId);
    }

    private static void cleanUpBookings(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);
        execSQL(db, String.format(Locale.US, "delete from %s where id is not null and startDate < %d", DBBooking.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpTimeClocks(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -7);
        execSQL(db, String.format(Locale.US, "delete from %s where id is not null and timeOut < %d", DBTimeClock.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpSchedules(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);
        execSQL(db, String.format(Locale.US, "delete from %s where start < %d", DBEmployeeSchedule.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpCheckIns(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -2);
        execSQL(db, String.format(Locale.US, "delete from %s where id is not null and checkedOutDateTime < %d", DBWalkInCustomer.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpCashDrawers(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -7);
        execSQL(db, String.format(Locale.US, "delete from %s where id is not null and closeDateTime < %d", DBCashRegister.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpEntityLocks(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -1);
        // Also drops locks whose order no longer exists, so this must run after cleanUpOrders.
        execSQL(db, String.format(Locale.US, "delete from %s where (isDeleted = 1 and creationDate < %d) or entityMid not in (select mobileId from DBOrder)", DBEntityLock.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpDevOps(SQLiteDatabase db) {
        execSQL(db, String.format(Locale.US, "delete from %s where isInserted = 0 and isUpdated = 0 and (isDeleted = 1 or isCompleted = 1)", DBDeviceOperation.class.getSimpleName()));
    }

    private static void cleanUpMembershipActivations(SQLiteDatabase db) {
        execSQL(db, String.format(Locale.US, "delete from %s where isInserted = 0 and isUpdated = 0", DBMembershipActivation.class.getSimpleName()));
    }

    private static void cleanUpSaleDiscounts(SQLiteDatabase db) {
        // Collects the discount mobileIds used by unsent applied-discount rows, so those unsent
        // discounts can be deleted together with their links.
        String mIdList = ListHelper.join(new Select()
                .from(DBDiscountAppliedToProductService.class)
                .where("id is null")
                .<DBDiscountAppliedToProductService>execute(),
                new ListHelper.ItemDelegate<DBDiscountAppliedToProductService, Object>() {
                    @Override
                    public Object getItem(DBDiscountAppliedToProductService item) {
                        return item.discountMobileId;
                    }
                });
        execSQL(db, String.format(Locale.US, "delete from %s where id is null and mobileId in (%s)", DBDiscount.class.getSimpleName(), mIdList));
        // Links are deleted after the discounts, because the id list above was read from them.
        execSQL(db, String.format(Locale.US, "delete from %s where id is null", DBDiscountAppliedToProductService.class.getSimpleName()));
    }

    private static void cleanUpEmployeeGoals(SQLiteDatabase db) {
        // Goals dated before the start of today are removed.
        execSQL(db, String.format(Locale.US, "delete from %s where date < %s", DBEmployeeGoal.class.getSimpleName(), DateUtil.beginningOfDay().getTime()));
    }

    private static void deleteRecordsExceptLast(int numberOfLastToKeep, Class modelClass, SQLiteDatabase db) {
        // "limit 0, N" keeps the N highest _id rows; with N = 0 the subquery is empty and every
        // row is deleted.
        execSQL(db, String.format(Locale.US, "delete from %s where _id not in (select _id from %s order by _id desc limit 0, %d)",
                modelClass.getSimpleName(), modelClass.getSimpleName(), numberOfLastToKeep));
    }

    /**
     * The steps run in this order, each given the current schema version.
     */
    private static void performDbStructureCorrections(SQLiteDatabase db, int currentVersion) throws SQLException {
        replaceBookingInfoTableWithView(db, currentVersion);
        migrateWalkInCustomers(db, currentVersion);
        recreateProductCategoryPaths(db, currentVersion);
        recreateCaseInsensitiveIndices(db, currentVersion);
    }
}
