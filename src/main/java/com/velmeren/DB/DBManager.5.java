package com.velmeren.DB;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DBManager extends ActivityManagerBase {

    public static class MigrationFailedException extends SQLException {}

    /**
     * The company id is parsed from each matching preference key; a key containing DB_FILE_COUNTER
     * with a non-numeric rest makes parseInt throw.
     */
    public static void resetAllDatabasesOnNextDbInit() {
        Map<String, ?> allPreferences = Settings.getSharedPreferences().getAll();
        for (Map.Entry<String, ?> entry : allPreferences.entrySet()) {
            if (entry.getKey().contains("DB_FILE_COUNTER")) {
                createNewDbOnNextDbInitForCompanyId(Integer.parseInt(entry.getKey().replaceAll("DB_FILE_COUNTER_", "")));
            }
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    private @interface ColumnType {}

    /**
     * Also requires the shared database to be open, since a cursor can stay unclosed after its
     * database has closed.
     */
    public static boolean isValidCursor(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && ActiveAndroid.getDatabase().isOpen();
    }

    /**
     * True when the cursor is unusable or has no rows, so callers only need one check before
     * reading.
     */
    public static boolean isCursorInvalidOrEmpty(Cursor cursor) {
        return !isValidCursor(cursor) || cursor.getCount() == 0;
    }

    private static String getOrdersWithBalanceClause() {
        return "balance > 0";
    }

    private static void replaceBookingInfoTableWithView(SQLiteDatabase db, int previousDBVersion) {

        boolean dbTableExist = false;
        boolean dbViewExist = false;

        // The name DBBookingInfo can belong to either a table or a view, so both are checked
        // through sqlite_master.
        String query = "SELECT * FROM sqlite_master WHERE name ='DBBookingInfo' and type='table'";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() == 1) {
            dbTableExist = true;
        }

        cursor.close();

        // An older table with this name must be dropped before a view of the same name can be
        // created.
        if(dbTableExist)
        {
            String deleteQuery = "DROP TABLE DBBookingInfo";
            db.execSQL(deleteQuery);
        }

        query = "SELECT * FROM sqlite_master WHERE name ='DBBookingInfo' and type='view'";

        cursor = db.rawQuery(query, null);

        if (cursor.getCount() == 1) {
            dbViewExist = true;
        }

        cursor.close();

        // A view built before version 384 has an older definition and is dropped so it is rebuilt
        // below; a newer view is kept as it is.
        if(dbViewExist && previousDBVersion < 384) {
            String deleteQuery = "DROP VIEW DBBookingInfo";
            db.execSQL(deleteQuery);
            dbViewExist = false;
        }

        if(!dbViewExist) {

            // Booking rows that share every grouped column merge into one row spanning the
            // earliest start to the latest end, keeping the smallest ids.
            String viewQuery = "CREATE VIEW DBBookingInfo AS SELECT R.* FROM" +
                    "(SELECT MIN(_id) _id ,MIN(id) id ,MIN(mobileId) mobileId ,companyId ,headerId ,MIN(startDate) startDate ,MAX(endDate) endDate ,employeeId ,productServiceId ,customerId ,customerMId ,price " +
                    ",statusId ,bookingColorId ,oneServiceUId ,cancelDates ,salesPersonId ,orderId ,bookingResourceId ,customerNoteId ,reccuringId ,customerNoteMId ," +
                    "originalStartDate ,originalEndDate ,creationDate ,modifiedDate ,isLastPart ,isEmailReminderSent ,issmsReminderSent ," +
                    "orderMId ,orderItemId ,orderItemMId ,depositOrderId ,depositOrderMId ,depositAmount ,employeePreference ,isInfoCompleted ,cancellationReason ,addOnDuration ,bookingSourceId FROM DBBooking " +
                    "WHERE  isDeleted = 0 " +
                    "GROUP BY companyId ,headerId ,employeeId ,productServiceId ,customerId ,customerMId ,price ,statusId ,bookingColorId ,oneServiceUId ,cancelDates ,salesPersonId ,orderId ,bookingResourceId ,customerNoteId ,reccuringId ,customerNoteMId ," +
                    "originalStartDate ,originalEndDate ,creationDate ,modifiedDate ," +
                    "isLastPart ,isEmailReminderSent ,issmsReminderSent ," +
                    "orderMId ,orderItemId ,orderItemMId ,depositOrderId ,depositOrderMId ,depositAmount ,employeePreference ,isInfoCompleted ,cancellationReason ,addOnDuration ,bookingSourceId ) R " +
                    "ORDER BY R.startDate DESC";

            db.execSQL(viewQuery);
        }
    }

    private static void recreateCaseInsensitiveIndices(SQLiteDatabase db, int previousDBVersion) {
        // Runs only when upgrading from version 194 or earlier.
        if (previousDBVersion > 194) {
            return;
        }

        String stmt;

        try {
            stmt = "DROP INDEX IF EXISTS index_DBProductService_sku";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBProductService_productCode";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBProductService_name";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBProductService_keywords";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBProductService_tags";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBProductService_categoryPath";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBCustomer_firstName";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBCustomer_lastName";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBCustomer_fullName";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBCustomer_cellPhone";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBCustomer_phone";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBCustomer_email";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBCustomer_customerCode";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBDiscount_discountName";
            db.execSQL(stmt);

            stmt = "DROP INDEX IF EXISTS index_DBDiscount_couponCode";
            db.execSQL(stmt);
        } catch (Exception e) {
            LogManager.log(e, "Failed to drop indices (not critical).");
        }

        try {
            // COLLATE NOCASE lets case-insensitive searches on these columns use the index.
            stmt = "CREATE INDEX index_DBProductService_sku ON DBProductService (sku COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBProductService_productCode ON DBProductService (productCode COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBProductService_name ON DBProductService (name COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBProductService_keywords ON DBProductService (keywords COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBProductService_tags ON DBProductService (tags COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBProductService_categoryPath ON DBProductService (categoryPath COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBCustomer_firstName ON DBCustomer (firstName COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBCustomer_lastName ON DBCustomer (lastName COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBCustomer_fullName ON DBCustomer (fullName COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBCustomer_cellPhone ON DBCustomer (cellPhone COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBCustomer_phone ON DBCustomer (phone COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBCustomer_email ON DBCustomer (email COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBCustomer_customerCode ON DBCustomer (customerCode COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBDiscount_discountName ON DBDiscount (discountName COLLATE NOCASE)";
            db.execSQL(stmt);

            stmt = "CREATE INDEX index_DBDiscount_couponCode ON DBDiscount (couponCode COLLATE NOCASE)";
            db.execSQL(stmt);
        } catch (Exception e) {
            LogManager.log(e, "Failed to create indices (not critical).");
        }
    }

    private static void recreateProductCategoryPaths(SQLiteDatabase db, int previousDBVersion) {
        // Runs only when upgrading from a version before 192.
        if (previousDBVersion >= 192) {
            return;
        }

        // Runs on a background thread, so the upgrade may finish before the paths are rebuilt. The
        // db handle is kept open by the closure.
        new AsyncTask<Object, Integer, Exception>() {
            @Override
            protected Exception doInBackground(Object... params) {
                try {
                    String stmt = "SELECT id FROM DBCategory WHERE isActive = 1 AND isDeleted = 0";
                    final Cursor cursor = db.rawQuery(stmt, null);
                    int recordIdColumnIndex = cursor.getColumnIndex("id");
                    ActiveAndroid.beginTransaction();
                    try {
                        // Re-saving each active category lets the save logic rebuild its stored
                        // path; categories that cannot be found are skipped.
                        while (cursor.moveToNext()) {
                            DBCategory category = SyncableEntity.findById(DBCategory.class, cursor.getInt(recordIdColumnIndex));
                            if (category != null) {
                                category.saveWithoutRelations();
                            }
                        }

                        // If any save throws, the transaction is not marked successful and all
                        // re-saves are rolled back together.
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogManager.log(e, "ActiveAndroid transaction error while migrating to DB version 192!");
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    cursor.close();
                } catch (Exception e) {
                    LogManager.log(e, "Failed to migrate records to DB version 192!");
                }

                return null;
            }
        }.execute();
    }

    private static void migrateWalkInCustomers(SQLiteDatabase db, int previousDBVersion) {
        // Runs only when upgrading from a version before 179.
        if (previousDBVersion >= 179) {
            return;
        }

        List<DBWalkInCustomer> checkedInCustomers = new ArrayList<>();

        try {
            // Only check-ins from today are kept; the startOfDay checks below are the cut-off for
            // every date field.
            long startOfDay = DateUtil.beginningOfDay(DateUtil.now()).getTime();

            List<DBWalkInCustomer> checkedInByGroupId = new Select().from(DBWalkInCustomer.class)
                    .where("checkInDate >= ?", startOfDay)
                    .and("isDeleted = 0")
                    .execute();

            Map<String, List<DBWalkInCustomer>> checkInsByGroup = new HashMap<>();

            for (DBWalkInCustomer customer : checkedInByGroupId) {
                // Entries without a group id each get a fresh UUID, so every one of them forms its
                // own single-entry group.
                if (TextUtils.isEmpty(customer.groupId)) {
                    customer.groupId = UUID.randomUUID().toString();
                }

                List<DBWalkInCustomer> currentGroupCheckIns;
                if (!checkInsByGroup.containsKey(customer.groupId)) {
                    currentGroupCheckIns = new ArrayList<>();
                    checkInsByGroup.put(customer.groupId, currentGroupCheckIns);
                } else {
                    currentGroupCheckIns = checkInsByGroup.get(customer.groupId);
                }

                currentGroupCheckIns.add(customer);
            }

            // Each group collapses into one record: the first entry becomes the group check-in,
            // and later entries that have a server id become deleted copies so the server drops
            // them.
            for (List<DBWalkInCustomer> groupedCustomers : checkInsByGroup.values()) {
                DBWalkInCustomer groupCheckIn = new DBWalkInCustomer();
                List<Integer> groupServices = new ArrayList<>();
                boolean isFirst = true;

                for (DBWalkInCustomer customer : groupedCustomers) {
                    if (customer.serviceId != null) {
                        groupServices.add(customer.serviceId);
                    }

                    DBWalkInCustomer checkInCopy = null;
                    if (isFirst) {
                        checkInCopy = groupCheckIn;
                        isFirst = false;

                        // With more than one entry, the group row is re-read so the first entry
                        // carries the values of the row with the latest check-in date rather than
                        // whichever came first in the list.
                        if (groupedCustomers.size() > 1) {
                            // checkInDate is stored in milliseconds; dividing by 1000 compares in
                            // seconds, e.g. 1700000000123 becomes 1700000000.
                            DBWalkInCustomer updatedGroupCheckIn = new Select("max(checkInDate/1000) as maxCheckInDateInSeconds, *")
                                    .from(DBWalkInCustomer.class)
                                    .where("groupId = ?", customer.groupId)
                                    .groupBy("groupId")
                                    .executeSingle();

                            if (updatedGroupCheckIn != null) {
                                // Since the data in this object was updated, we need to use it to extract updated property values
                                customer = updatedGroupCheckIn;
                            }
                        }
                    } else if (customer.id != null) {
                        // Duplicate entry for the same record, mark it as deleted to overwrite the old one
                        checkInCopy = new DBWalkInCustomer();
                        checkInCopy.markAsDeleted();
                    }

                    if (checkInCopy != null) {
                        checkInCopy.id = customer.id;
                        checkInCopy.mobileId = customer.mobileId;
                        checkInCopy.checkInDate = customer.checkInDate;
                        checkInCopy.customerData = customer.customerData;
                        checkInCopy.employeeId = customer.employeeId;
                        checkInCopy.isCheckIn = customer.isCheckIn;
                        checkInCopy.orderMId = customer.orderMId;
                        checkInCopy.walkInCustomerCellPhone = customer.walkInCustomerCellPhone;
                        checkInCopy.walkInCustomerName = customer.walkInCustomerName;
                        checkInCopy.companyId = customer.companyId;
                        checkInCopy.checkedOutDateTime = customer.checkedOutDateTime;
                        checkInCopy.serviceStartDate = customer.serviceStartDate;
                        checkInCopy.inService = customer.inService;
                        checkInCopy.customerMId = customer.customerMId;

                        // A check-in from before today is still kept but marked deleted, so the
                        // deletion can reach the server.
                        if (checkInCopy.checkInDate != null && checkInCopy.checkInDate.getTime() < startOfDay) {
                            checkInCopy.markAsDeleted();
                        }

                        if (checkInCopy.checkedOutDateTime != null && checkInCopy.checkedOutDateTime.getTime() < startOfDay) {
                            checkInCopy.checkedOutDateTime = null;
                        }

                        if (checkInCopy.serviceStartDate != null && checkInCopy.serviceStartDate.getTime() < startOfDay) {
                            checkInCopy.serviceStartDate = null;
                        }

                        // Zero is treated as no value for orderMId and employeeId, so the order
                        // lookup and status below see null.
                        if (checkInCopy.orderMId != null && checkInCopy.orderMId == 0) {
                            checkInCopy.orderMId = null;
                        }

                        if (checkInCopy.employeeId != null && checkInCopy.employeeId == 0) {
                            checkInCopy.employeeId = null;
                        }

                        // Status priority: a linked order wins, then check-out, then in-service,
                        // then plain checked-in.
                        if (checkInCopy.orderMId != null) {
                            checkInCopy.status = DBWalkInCustomer.CheckInStatus.Done.getStatusId();

                            DBOrder order = DBOrder.findByMobileId(DBOrder.class, checkInCopy.orderMId);
                            // An orderMId whose order no longer exists is cleared, but the status
                            // stays Done.
                            if (order == null) {
                                checkInCopy.orderMId = null;
                            } else if (order.isOnHold()) {
                                if (!order.isFinalized()) {
                                    checkInCopy.checkedOutDateTime = null;
                                    checkInCopy.status = DBWalkInCustomer.CheckInStatus.OnHold.getStatusId();
                                }
                            }
                        } else if (checkInCopy.checkedOutDateTime != null) {
                            checkInCopy.status = DBWalkInCustomer.CheckInStatus.Done.getStatusId();
                        } else if (checkInCopy.inService) {
                            checkInCopy.status = DBWalkInCustomer.CheckInStatus.InService.getStatusId();
                        } else {
                            checkInCopy.status = DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId();
                        }

                        // The modified state is cleared before marking, so the record is flagged
                        // only as updated or inserted.
                        checkInCopy.clearModifiedState();

                        // A record with a server id is synced as an update; one without is synced
                        // as a new insert.
                        if (checkInCopy.id != null) {
                            checkInCopy.markAsUpdated();
                        } else {
                            checkInCopy.markAsInserted();
                        }

                        checkedInCustomers.add(checkInCopy);
                    }
                }

                // The service ids of all entries in the group end up on the single group record.
                groupCheckIn.setServicesIds(groupServices);
            }
        } catch (Exception e) {
            // This is not critical, so catching an exception just to log it
            LogManager.log(e, "Failed to migrate walk-in customer records to DB version 179!");
        } finally {
            // Runs even when the migration above threw: the table is always wiped, then only the
            // copies collected before the failure are saved, so records not yet processed are
            // lost.
            db.execSQL("DELETE FROM DBWalkInCustomer");

            LogManager.log("Migrated %s walk-in customers", checkedInCustomers.size());

            for (DBWalkInCustomer customer : checkedInCustomers) {
                customer.saveWithoutRelations();
            }
        }
    }
}
