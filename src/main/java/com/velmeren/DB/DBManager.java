/*
 * Manages one SQLite database file per company through ActiveAndroid: it names the file, opens it,
 * upgrades its schema and stored settings, repairs structure, and schedules and runs data
 * clean-up. connectToCompanyDB is the entry point. It reads the per-company version kept in
 * Settings and backs up the file when the manifest's AA_DB_VERSION is higher. It then initializes
 * ActiveAndroid, runs performMigrations and performDbStructureCorrections, and arms the
 * maintenance timer. The connected company id and file name live in static fields that every
 * method shares, so the class assumes one open database at a time. A main-thread Handler posts a
 * runnable that broadcasts DB_SERVICE_REQUIRED; cleanUpOldData does the actual clean-up, records
 * the completion time and re-arms the timer.
 */
package com.velmeren.DB;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Update;
import com.activeandroid.util.ReflectionUtils;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.File;
import java.util.Locale;
import android.text.TextUtils;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBAdvertisementCategoryMap;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBCashMachineTransaction;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBCurrencyDenomination;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBKitProductItem;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductTaxCategoryMap;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierCategoryMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierProductMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Devices.Scales.Scale;
import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.Devices.Printer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Shipping;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.isskit.DB.DBTableVersion;
import java.util.Arrays;
import android.content.Context;
import android.database.Cursor;
import com.activeandroid.Configuration;
import com.activeandroid.Model;
import com.google.common.io.Files;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBAuditLog;
import com.velmeren.DB.Models.DBBookingGroupEmployeeMap;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingInfo;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBCartRestriction;
import com.velmeren.DB.Models.DBCashRegisterShare;
import com.velmeren.DB.Models.DBConfiguration;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBConversationMessageMedia;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCustomerHoldOnTicket;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBCustomerSale;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBDiscountTimeRange;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBEmployeeLocationsMap;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBIngredient;
import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenProductionItem;
import com.velmeren.DB.Models.DBLookBook;
import com.velmeren.DB.Models.DBManufacturer;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMessage;
import com.velmeren.DB.Models.DBMessageComment;
import com.velmeren.DB.Models.DBMessageStoreMap;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.DB.Models.DBOrderDeliveryInfo;
import com.velmeren.DB.Models.DBPaymentMethod;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBPaymentStatus;
import com.velmeren.DB.Models.DBPersonTitle;
import com.velmeren.DB.Models.DBProductionItem;
import com.velmeren.DB.Models.DBProductionItemModifierMap;
import com.velmeren.DB.Models.DBProductionItemProductMap;
import com.velmeren.DB.Models.DBQuestionnaireQuestionAnswer;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBReturnDisposition;
import com.velmeren.DB.Models.DBReturnReason;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.DB.Models.DBVideo;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.DBWaiverTerms;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.DB.Models.Menu.DBMealMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifierIngredientMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierItemMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSetMap;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Menu.DBMenuRelatedProduct;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.DB.Models.Restaurant.DBRestaurantSection;
import java.io.IOException;
import android.text.format.DateUtils;
import com.velmeren.Helpers.FranposEntityType;
import com.velmeren.Helpers.UpdateHelper;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FractionalProgressCallback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import android.os.AsyncTask;
import com.velmeren.isskit.DB.SyncableEntity;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every member is static; getApplicationContext, used for database paths and manifest meta-data,
 * is inherited from ActivityManagerBase.
 */
public class DBManager extends ActivityManagerBase {

    /**
     * Prefix of the Settings key holding the schema version that a company's current file was last
     * migrated to. getDbVersionKey appends the company id and the file counter, so a new file
     * generation starts again at version 0.
     */
    private static final String COMPANY_DB_VERSION = "COMPANY_DB_VERSION";

    /**
     * SQLite type names pasted verbatim into ALTER TABLE ... ADD COLUMN by
     * addColumnToDBIfNotExist. Under SQLite's affinity rules any type name containing INT gets
     * integer affinity, so BIGINT columns store values the same way INTEGER ones do.
     */
    private static final String COLUMN_INTEGER = "INTEGER";
    private static final String COLUMN_TEXT = "TEXT";
    private static final String COLUMN_REAL = "REAL";
    private static final String COLUMN_BIGINT = "BIGINT";

    /**
     * Name of the file ActiveAndroid was last initialized with. disconnectFromDB clears the
     * company id but leaves this value, so after a disconnect it still names the previous file.
     */
    private static String sCurrentDbFileName;
    /**
     * Company whose database is open, or null when none is; shouldSwitchCompanyDB compares against
     * it so that a repeated connect to the same company does nothing.
     */
    private static Integer sConnectedCompanyId;

    /**
     * Order retention windows in hours. getOrdersExpireDate uses the same numbers as literals: 168
     * (seven days) outside food businesses and 48 for food businesses.
     */
    public static final int HOURS_TO_KEEP_ORDERS = 168;
    public static final int HOURS_TO_KEEP_ORDERS_FOR_RESTAURANT = 48;
    /**
     * 720 hours is 30 days for on-hold orders outside food businesses. The 24-hour figure is the
     * lock age that getNonUploadedOrdersClause uses when it decides whether a held order is kept.
     */
    public static final int HOURS_TO_KEEP_ORDERS_ON_HOLD = 720;
    public static final int HOURS_TO_KEEP_ORDERS_ON_HOLD_FOR_RESTAURANT = 48;
    public static final int HOURS_TO_KEEP_LOCKED_ORDERS_ON_HOLD = 24;
    /**
     * Seven days matches the cutoff cleanUpCashDrawers applies to closed drawers. An interval of 1
     * matches the one-day gap scheduleNextMaintenance requires since the last completed run.
     */
    public static final int DAYS_TO_KEEP_CASH_DRAWERS = 7;
    public static final int DAYS_MAINTENANCE_INTERVAL = 1;

    /**
     * Intent action broadcast by onMigrationFailed. The intent carries the backup file path under
     * FAILED_DB_PATH_KEY, so a receiver can reach the copy taken before the migration started.
     */
    public static final String MIGRATION_FAILED_ERROR = "MIGRATION_FAILED_ERROR";

    public static final String FAILED_DB_PATH_KEY = "FAILED_DB_PATH_KEY";

    /**
     * Action of the sticky broadcast sent when the maintenance timer fires; because it is sticky,
     * a receiver registered after the send still gets it.
     */
    public static final String DB_SERVICE_REQUIRED = "DB_SERVICE_REQUIRED";
    public static final String DB_SERVICE_REQUIRED_ON_DEMAND_KEY = "DB_SERVICE_REQUIRED_ON_DEMAND_KEY";
    /**
     * Same span as the random 0 to 59 minutes that scheduleNextMaintenance adds when the service
     * time falls exactly on midnight.
     */
    public static final int DB_SERVICE_RANDOMIZATION_INTERVAL = 60;

    /**
     * Bound to the main looper, so the maintenance runnable is posted to and removed from one
     * queue whatever thread calls scheduleNextMaintenance.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    // Requests the DB service via a sticky broadcast
    private static Runnable mClockTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread once the delay computed in scheduleNextMaintenance has
            // elapsed. It only logs and broadcasts; no database work happens inside the runnable
            // itself.
            LogManager.log("DB service requesting...");
            BroadcastManager.sendStickyBroadcast(new Intent(DB_SERVICE_REQUIRED));
        }
    };

    /**
     * Thrown by onMigrationFailed after the failure has been logged, the database closed and the
     * failure broadcast. android.database.SQLException is a RuntimeException, so callers are not
     * forced to catch it even though connectToCompanyDB declares it.
     */
    public static class MigrationFailedException extends SQLException {}

    // region DB file naming

    public static final String DB_FILE_COUNTER = "DB_FILE_COUNTER";

    /**
     * Key of the per-company file counter; company 7 gives DB_FILE_COUNTER_7. Locale.US keeps the
     * digits ASCII whatever the device locale is.
     */
    public static String getFileCounterKey(int companyId) {
        return String.format(Locale.US, "%s_%d", DB_FILE_COUNTER, companyId);
    }

    /**
     * The counter appears in both the company's file name and its version key. A company with no
     * stored value reads 32, so its first file name ends in _v32.db.
     */
    public static int getDbFileCounterForCompanyId(int companyId) {
        return Settings.getInt(getFileCounterKey(companyId), 32);
    }

    /**
     * Changing the counter switches the file name and the version key together. The next connect
     * therefore opens a different file that starts unmigrated at version 0.
     */
    public static void setDbFileCounterForCompanyId(int companyId, int value) {
        Settings.putInt(getFileCounterKey(companyId), value);
    }

    private static String getDbVersionKey(int companyId) {
        // The key includes the file counter, so each file generation keeps its own version.
        // Company 7 with counter 32 uses COMPANY_DB_VERSION_7_32; after a reset to 33, the lookup
        // of COMPANY_DB_VERSION_7_33 finds nothing and reads 0.
        int fileCounter = DBManager.getDbFileCounterForCompanyId(companyId);
        String dbVersioningKey = COMPANY_DB_VERSION;

        return String.format(Locale.US, "%s_%d_%d", dbVersioningKey, companyId, fileCounter);
    }

    // endregion

    public static String getCurrentDbFileName() {
        // Set by connectToCompanyDB before ActiveAndroid is initialized, and null until the first
        // connect.
        return sCurrentDbFileName;
    }

    public static String getCurrentDbPath() {
        // Asks ActiveAndroid for its open database, so a successful connect must come first.
        return ActiveAndroid.getDatabase().getPath();
    }

    private static int getCompanyDBCurrentVersion(int companyId) {
        // Returns 0 when nothing is stored. performMigrations treats 0 as a fresh install and
        // skips every upgrade block.
        return Settings.getInt(getDbVersionKey(companyId), 0);
    }

    private static void setCompanyDBCurrentVersion(int companyId, int version) {
        // Called only after performMigrations has returned. A failed migration therefore leaves
        // the old number in place, and the next connect retries from it.
        Settings.putInt(getDbVersionKey(companyId), version);
    }

    private static String getBackupDBPathForCompany(int companyId) {
        // The backup sits beside the database file with _backup appended. There is one backup per
        // company file name, and each new backup overwrites the last.
        String dbName = getDatabaseNameForCompanyId(companyId);
        File databasePath = getApplicationContext().getDatabasePath(dbName);
        return databasePath.getAbsolutePath() + "_backup";
    }

    private static int getDBDestinationVersion() {
        // The target schema version is the AA_DB_VERSION meta-data entry from the application
        // manifest, read through ActiveAndroid's reflection helper and cast to Integer.
        Object verCode = ReflectionUtils.getMetaData(getApplicationContext(), "AA_DB_VERSION");
        return (Integer) verCode;
    }

    public static boolean shouldSwitchCompanyDB(int companyId) {
        // Reconnects when no company is connected, when a different company is requested, or when
        // ActiveAndroid's cache has been disposed. The comparison with the int unboxes
        // sConnectedCompanyId, and the null check ahead of it guards that unboxing.
        return (sConnectedCompanyId == null ||
                sConnectedCompanyId != companyId ||
                !Cache.isInitialized());
    }

    public static void connectToCompanyDB(int companyId) throws MigrationFailedException {
        // A repeated call for the company already open is a cheap no-op, so callers can invoke
        // this before any database use.
        if (!shouldSwitchCompanyDB(companyId)) {
            LogManager.log("Already connected to DB for CID: %d...", companyId);
            return;
        }

        LogManager.log("Connecting to DB for CID: %d...", companyId );

        // The previous database is closed before the static fields change, so nothing keeps using
        // the old file under the new company id.
        disconnectFromDB();

        sConnectedCompanyId = companyId;
        sCurrentDbFileName = getDatabaseNameForCompanyId(companyId);

        // Both versions are read before ActiveAndroid opens the file, so the backup below copies
        // the file exactly as the older app version left it.
        int currentVer = getCompanyDBCurrentVersion(companyId);
        int destinationVer = getDBDestinationVersion();
        // For example, stored 300 and manifest 427 makes migrationNeeded true, and every
        // performMigrations block with a bound above 300 runs. A stored value equal to or above
        // the manifest's skips both the backup and the migration.
        boolean migrationNeeded = currentVer < destinationVer;

        if (migrationNeeded) {
            backupCompanyDB(companyId);
        }

        // Opens or creates the company file using the model list from
        // configurationFromContextWithDBName; the false argument turns ActiveAndroid's logging
        // off.
        ActiveAndroid.initialize(configurationFromContextWithDBName(getApplicationContext(), sCurrentDbFileName), false);

        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (migrationNeeded) {
            try {
                // The new version is saved only after every block succeeds. An SQLException from
                // any block goes to onMigrationFailed, which rethrows for real companies and
                // leaves the stored version unchanged.
                performMigrations(db, currentVer, destinationVer, companyId);
                setCompanyDBCurrentVersion(companyId, destinationVer);
            } catch (SQLException ex) {
                onMigrationFailed(companyId, ex);
            }
        }

        try {
            // Runs on every connect, not just after a migration. Each step inside is gated by
            // currentVer, the version from before the migration, so an already up-to-date file
            // skips most of the work.
            performDbStructureCorrections(db, currentVer);
        } catch (SQLException ex) {
            onMigrationFailed(companyId, ex);
        }

        // Runs after the migrations so that DBWalkInCustomer already has the orderMId and status
        // columns this update writes.
        cleanUpCheckIns();

        // Each connect re-arms the maintenance timer for the company of the current session.
        scheduleNextMaintenance();
    }

    // Releases check-ins whose order no longer exists
    private static void cleanUpCheckIns() {
        // Any check-in whose orderMId points to a mobileId missing from DBOrder loses that link
        // and is set to Done, so no check-in stays tied to an order that no longer exists.
        new Update(DBWalkInCustomer.class)
                .set("orderMId = NULL, status = ?", DBWalkInCustomer.CheckInStatus.Done.getStatusId())
                .where("orderMId NOT NULL AND NOT EXISTS (SELECT * FROM DBOrder O WHERE O.mobileId = orderMId)")
                .execute();
    }

    private static void onMigrationFailed(int companyId, SQLException ex) {
        // The log entry and the analytics event are recorded for every company, company 0
        // included.
        LogManager.log("+++++++++++ DATABASE MIGRATION FAILED! +++++++++++: %s", ex.getMessage());

        DeviceManager.recordAnalyticsEvent("db_migration_failed");

        // Company 0 is never backed up, because backupCompanyDB returns early for it, so there is
        // no copy to offer. The failure ends here, and connectToCompanyDB carries on without
        // storing the new version.
        if (companyId == 0) {
            return;
        }

        if (ex.getCause() != null) {
            LogManager.log(ex.getCause().getStackTrace());
        }

        // The database is closed before the failure is announced, so no further query reaches it.
        disconnectFromDB();

        String backupDBPath = getBackupDBPathForCompany(companyId);

        // Receivers learn where the untouched pre-migration copy was written.
        Intent intent = new Intent(MIGRATION_FAILED_ERROR);
        intent.putExtra(FAILED_DB_PATH_KEY, backupDBPath);

        BroadcastManager.sendBroadcast(intent);

        // Unchecked, so it unwinds through connectToCompanyDB to that method's caller; the new
        // version number is never stored.
        throw new MigrationFailedException();
    }

    // Brings the schema and stored settings from an old version up to the current one, version by version.
    private static void performMigrations(SQLiteDatabase db, int oldVersion, int currentVersion, int companyId) throws SQLException {
        // first install or equal version
        if (oldVersion == 0 || oldVersion == currentVersion) {
            // From connectToCompanyDB only the oldVersion 0 case can arrive here, because the
            // method is called only when the stored version is below the manifest's. On a fresh
            // install, company 0 gets these two Settings defaults; a fresh company file gets
            // nothing.
            if (oldVersion == 0 && companyId == 0) {
                // set default values for a fresh install
                Settings.putBool(SquarePaymentDevice.USE_READER_SDK_KEY, SquarePaymentDevice.isReaderSdkSupported());
                Settings.putBool(Settings.OFFLINE_DRAWER_CLOSE_ENABLED, true);
            }

            LogManager.log("DB migration skipped for CID: %d, old version: %d, new version: %d.",
                    companyId, oldVersion, currentVersion);

            return;
        }

        LogManager.log("Performing DB migration for CID %d from version %d to version %d...",
                companyId, oldVersion, currentVersion);

        // Defaults to Retail when there is no company id or the lookup fails. Blocks that branch
        // on businessType or company then behave as for a retail store with no company row.
        DBCompany.BusinessType businessType = DBCompany.BusinessType.Retail;
        DBCompany company = null;
        if (companyId > 0) {
            // detect the real business type for older migrations
            try {
                // When no row matches, executeSingle returns null and getBusinessType throws; the
                // catch below handles that. company stays null, and later checks of company !=
                // null skip their work.
                company = new Select().from(DBCompany.class).where("id = ?", companyId).executeSingle();
                businessType = company.getBusinessType();
            } catch (Exception exception) {
                LogManager.log("Failed to get company's business type during DB migration: %s", exception.getMessage());
            }
        }

        // The blocks are cumulative. An old version runs every block whose bound exceeds it, in
        // file order, so stored 1 runs them all and stored 300 runs only those bounded above 300.
        // Because addColumnToDBIfNotExist checks first, adding the same column twice is harmless.
        // New columns hold NULL in existing rows unless a following UPDATE sets them.
        if (oldVersion < 2) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "creditCardSales", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "cashSales", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerEntriesTotal", COLUMN_REAL);
        }

        if (oldVersion < 3) {
            addColumnToDBIfNotExist(db, DBCompany.class, "zip", COLUMN_TEXT);
        }

        if (oldVersion < 4) {
            // Insert admins from DBCustomer table to DBEmployee table when DBEmployee has none.
            long customerWithAdminPrivilegesCount = db
                    .compileStatement("SELECT COUNT(id) FROM DBEmployee WHERE isAdmin == 1")
                    .simpleQueryForLong();
            // Only when DBEmployee has no admin yet. The INSERT ... SELECT copies every admin row
            // from DBCustomer column by column, keeping ids and sync flags unchanged.
            if (customerWithAdminPrivilegesCount == 0L) {
                db.execSQL("INSERT INTO DBEmployee (id, isDeleted, isInserted, isUpdated, mobileId, address, address2, " +
                        "balance, [by], canClockIn, cellPhone, city, companyId, contactPreferenceId, countryId, " +
                        "createdDate, customerCode, dateOfBirth, defaultLanguage, defaultTheme, email, firstName, " +
                        "fullName, gender, groupId, imageUrl, isAdmin, isCompanyAdmin, isGuest, isImageChanged, " +
                        "isMember, isServiceProvider, lastName, membershipExpirationDate, modifiedDate, phone, " +
                        "registrationDate, rewardPoints, serviceProviderId, stateProvinceId, zipPostal) SELECT " +
                        "id, isDeleted, isInserted, isUpdated, mobileId, address, address2, balance, [by], " +
                        "canClockIn, cellPhone, city, companyId, contactPreferenceId, countryId, createdDate, " +
                        "customerCode, dateOfBirth, defaultLanguage, defaultTheme, email, firstName, fullName, " +
                        "gender, groupId, imageUrl, isAdmin, isCompanyAdmin, isGuest, isImageChanged, isMember, " +
                        "isServiceProvider, lastName, membershipExpirationDate, modifiedDate, phone, " +
                        "registrationDate, rewardPoints, serviceProviderId, stateProvinceId, zipPostal " +
                        "FROM DBCustomer WHERE isAdmin == 1");
            }
        }

        if (oldVersion < 5) {
            // Zeroes the stored sync version for DBVideo with raw SQL. Later blocks use
            // DBTableVersion.resetVersionForEntity for the same kind of reset.
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBVideo'");
        }

        if (oldVersion < 6) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableSimpleDiscount", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "isShowDiscountInDdl", COLUMN_INTEGER);
        }

        if (oldVersion < 7) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "pinCode", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBProductAttributes.class, "displayOrder", COLUMN_INTEGER);
        }

        if (oldVersion < 8) {
            // Update the DBOrder table. Replace "subTotalExclTax" and "subTotalInclTax" columns
            // with "subtotalExclTax" and "subtotalInclTax"
            if (!columnExistsInDB(db, DBOrder.class, "subtotalExclTax")) {
                // Rename table
                String newOrderTable = "`DBOrder_tmp`";
                // Runs only while the new spelling is missing. columnExistsInDB compares names
                // case-sensitively, which tells subtotalExclTax apart from the old
                // subTotalExclTax. The old table is moved aside first so the new DBOrder can be
                // created under the original name and filled from it.
                db.execSQL("ALTER TABLE `DBOrder` RENAME TO " + newOrderTable);

                // Create DBOrder table with all columns
                String tableCreationSql = "CREATE TABLE `DBOrder` (" +
                        " `_id`   INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " `id`    INTEGER," +
                        " `isDeleted` INTEGER NOT NULL," +
                        " `isInserted`    INTEGER NOT NULL," +
                        " `isUpdated` INTEGER NOT NULL," +
                        " `mobileId`  INTEGER," +
                        " `cashRegisterId`    INTEGER," +
                        " `cashRegisterMobileId`  INTEGER," +
                        " `companyId` INTEGER," +
                        " `createdOn` INTEGER," +
                        " `currencyCode`  TEXT," +
                        " `customAttributes`  TEXT," +
                        " `customerId`    INTEGER," +
                        " `customerMobileId`  INTEGER," +
                        " `discount`  REAL," +
                        " `earnedRewardPoints`    REAL," +
                        " `frwdBalance`   REAL," +
                        " `isPaymentSplitFinished`    INTEGER," +
                        " `isPaymentSplitted` INTEGER," +
                        " `isReturn`  INTEGER," +
                        " `latitude`  REAL," +
                        " `longitude` REAL," +
                        " `nextPaymentDate`   INTEGER," +
                        " `paymentSplitNumber`    INTEGER," +
                        " `previousOrderId`   INTEGER," +
                        " `previousOrderMobileId` INTEGER," +
                        " `remainingBalance`  REAL," +
                        " `rewardPoints`  REAL," +
                        " `salesPersonId` INTEGER," +
                        " `shippingDetailsData`   TEXT," +
                        " `shippingOptionId`  INTEGER," +
                        " `subtotalExclTax`   REAL," +
                        " `subtotalInclTax`   REAL," +
                        " `tableNumber`   TEXT," +
                        " `tax`   REAL," +
                        " `taxRate`   REAL," +
                        " `taxes` REAL," +
                        " `tips`  REAL," +
                        " `total` REAL," +
                        " `transactionErrors` TEXT)";
                // The new table lists exactly the columns known at this version; columns that
                // later blocks add come in afterwards through addColumnToDBIfNotExist.
                db.execSQL(tableCreationSql);

                // Insert data from old table to new one
                String fieldList = "`_id`, `id`, `isDeleted`, `isInserted`, `isUpdated`, `mobileId`, " +
                        "`cashRegisterId`, `cashRegisterMobileId`, `companyId`, `createdOn`, `currencyCode`, " +
                        "`customAttributes`, `customerId`, `customerMobileId`, `discount`, `earnedRewardPoints`, " +
                        "`frwdBalance`, `isPaymentSplitFinished`, `isPaymentSplitted`, `isReturn`, `latitude`, " +
                        "`longitude`, `nextPaymentDate`, `paymentSplitNumber`, `previousOrderId`, " +
                        "`previousOrderMobileId`, `remainingBalance`, `rewardPoints`, `salesPersonId`, " +
                        "`shippingDetailsData`, `shippingOptionId`";
                // valueList starts as a copy of the shared column names and differs only in the
                // two subtotal columns. New subtotalExclTax is filled from old subTotalExclTax,
                // and likewise for InclTax, so every row keeps its _id and values.
                String valueList = fieldList;

                fieldList += ", `subtotalExclTax`, `subtotalInclTax`";
                valueList += ", `subTotalExclTax`, `subTotalInclTax`";

                fieldList += ", `tableNumber`, `tax`, `taxRate`, `taxes`, `tips`, `total`, `transactionErrors`";
                valueList += ", `tableNumber`, `tax`, `taxRate`, `taxes`, `tips`, `total`, `transactionErrors`";

                String insertSql = "INSERT INTO `DBOrder` ( " + fieldList + ") " +
                        "SELECT " + valueList + " FROM " + newOrderTable;

                // The copy runs before the temporary table is dropped. A failing INSERT throws an
                // SQLException before the drop and fails the migration while the renamed table
                // still holds the rows.
                db.execSQL(insertSql);

                // Delete old table
                db.execSQL("DROP TABLE " + newOrderTable);
            }
        }

        if (oldVersion < 9) {
            addColumnToDBIfNotExist(db, DBCompany.class, "addToStockOnRefund", COLUMN_INTEGER);
        }

        if (oldVersion < 10) {
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "displayOrder", COLUMN_INTEGER);
            // The new displayOrder column is empty for existing maps, so the table's sync version
            // is zeroed to fetch them again.
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBProductAttributesMap'");
        }

        if (oldVersion < 11) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableSelfCheckout", COLUMN_INTEGER);
        }

        if (oldVersion < 12) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "hasAccessToStore", COLUMN_INTEGER);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBEmployee'");
        }

        if (oldVersion < 13) {
            addColumnToDBIfNotExist(db, DBEmployeeSchedule.class, "employeeId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBEmployeeSchedule.class, "createdDt", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBEmployeeService.class, "employeeId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBEmployeeService.class, "isCommissionPercentage", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBEmployeeService.class, "commissionValue", COLUMN_REAL);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBEmployeeSchedule'");
        }

        if (oldVersion < 14) {
            addColumnToDBIfNotExist(db, DBEmployeeService.class, "isEnabled", COLUMN_INTEGER);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBEmployeeService'");
        }

        if (oldVersion < 16) {
            addColumnToDBIfNotExist(db, DBProductService.class, "priceUnit", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "costUnit", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "measuredQuantity", COLUMN_REAL);
        }

        if (oldVersion < 17) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isNotForSale", COLUMN_INTEGER);
            // New columns arrive as NULL; this gives every existing product an explicit 0 before
            // the re-sync.
            db.execSQL("UPDATE DBProductService SET isNotForSale = 0");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBProductService'");
        }

        if (oldVersion < 18) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "total", COLUMN_REAL);
            // Existing order items get total seeded from cost, because the column starts out NULL.
            db.execSQL("UPDATE DBOrderItem SET total = cost");
        }

        if (oldVersion < 19) {
            addColumnToDBIfNotExist(db, DBCustomer.class, "pinCode", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBGiftCard.class, "type", COLUMN_INTEGER);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBGiftCard'");
        }

        if (oldVersion < 21) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "isAutomationEnabled", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBDiscount.class, "automationSettings", COLUMN_TEXT);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBDiscount'");
        }

        if (oldVersion < 23) {
            addColumnToDBIfNotExist(db, DBCompanyHour.class, "tuesdayOpen", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompanyHour.class, "wednesdayOpen", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompanyHour.class, "wednesdayClose", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompanyHour.class, "fridayOpen", COLUMN_INTEGER);
        }

        if (oldVersion < 24) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "amountType", COLUMN_INTEGER);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBDiscount'");
        }

        if (oldVersion < 25) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "amountType", COLUMN_INTEGER);
        }

        if (oldVersion < 28) {
            // drop and recreate the DBPinPadDevice table
            db.execSQL("DROP TABLE 'DBPinPadDevice'");
            // The table is recreated from ActiveAndroid's current model metadata. The old rows are
            // gone, and the new table already has every column the model declares when this runs.
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBPinPadDevice.class)));
        }

        if (oldVersion < 29) {
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "marketAccountPrefixes", COLUMN_TEXT);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBSelfCheckout'");
        }

        if (oldVersion < 30) {
            addColumnToDBIfNotExist(db, DBOrder.class, "lastPutOnHoldDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "itemPutOnHoldDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "orderLastPutOnHoldDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "enableCheckPrint", COLUMN_INTEGER);
        }

        if (oldVersion < 32) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "automationApplyOrder", COLUMN_INTEGER);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBDiscount'");
        }

        if (oldVersion < 33) {
            addColumnToDBIfNotExist(db, DBProductService.class, "kitMemberPricingMode", COLUMN_INTEGER);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBProductService'");
            addColumnToDBIfNotExist(db, DBKitProductItem.class, "memberPriceAsKit", COLUMN_REAL);
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBKitProductItem'");
        }

        if (oldVersion < 34) {
            addColumnToDBIfNotExist(db, DBCompany.class, "businessInfo", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCompany.class, "providerId", COLUMN_INTEGER);
            // Most later blocks use resetVersionForEntity rather than a raw UPDATE of
            // DBTableVersion.
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 36) {
            addColumnToDBIfNotExist(db, DBProductAttributes.class, "matrixValueList", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBProductAttributes.class, "attributeType", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductAttributes.class, "productId", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "sku", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "combinationName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "cost", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "stockQuantity", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "minQuantity", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "maxQuantity", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "salePrice", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "saleStartDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "saleEndDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "selectedMatrix", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "attributeType", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBProductAttributes.class);
            DBTableVersion.resetVersionForEntity(DBProductAttributesMap.class);
        }

        if (oldVersion < 38) {
            DBTableVersion.resetVersionForEntity(DBProductAttributes.class);
        }

        if (oldVersion < 39) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "deductPointsOnRefund", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "dollarsForPurchase", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "includeServiceSaleForPoints", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "pointsForPurchase", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "pointsForSignup", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 40) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isPreparationRequired", COLUMN_INTEGER);
        }

        if (oldVersion < 41) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "accessPermissionId", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBEmployee.class);

            addColumnToDBIfNotExist(db, DBAccessPermissionRulesMaps.class, "allowAccess", COLUMN_INTEGER);
        }

        if (oldVersion < 42) {
            // Repeats the allowAccess addition from the block above. With a stored version of 41
            // only this block runs; for older versions the existence check turns the second call
            // into a no-op.
            addColumnToDBIfNotExist(db, DBAccessPermissionRulesMaps.class, "allowAccess", COLUMN_INTEGER);
        }

        if (oldVersion < 43) {
            addColumnToDBIfNotExist(db, DBOrder.class, "kioskDeviceId", COLUMN_INTEGER);
        }

        if (oldVersion < 44) {
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "enableItemGrouping", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "checkoutScreenTimeout", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "receiptScreenTimeout", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "houseAccountEnabled", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBSelfCheckout.class);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 45) {
            // New tables are created from model metadata. That metadata reflects the current
            // model, so later addColumnToDBIfNotExist calls for the same table find their columns
            // already present.
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBCashMachineTransaction.class)));
        }

        if (oldVersion < 46) {
            addColumnToDBIfNotExist(db, DBPayment.class, "authorizationTransactionCode", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBPayment.class, "maskedCardNumber", COLUMN_TEXT);
        }

        if (oldVersion < 47) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableScale", COLUMN_INTEGER);
        }

        if (oldVersion < 48) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBRegisterTask.class)));
        }

        if (oldVersion < 51) {
            addColumnToDBIfNotExist(db, DBCompany.class, "valutecGiftCardEnabled", COLUMN_INTEGER);
        }

        if (oldVersion < 52) {
            addColumnToDBIfNotExist(db, DBCompany.class, "externalGiftCardEnabled", COLUMN_INTEGER);
        }

        if (oldVersion < 53) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "deviceId", COLUMN_TEXT);
        }

        if (oldVersion < 54) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "ordersCount", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "salesSubTotal", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "returnsSubTotal", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "ordersTax", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "ordersDiscount", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "ordersTips", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "cashTotal", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "cashReturns", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "giftCardTotal", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "creditCardTotal", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerEntries", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerEntryDrops", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerEntryPayouts", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "creditCardPaymentsBreakdown", COLUMN_TEXT);
        }

        if (oldVersion < 56) {
            addColumnToDBIfNotExist(db, DBCompany.class, "useAvalaraTax", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "enableShipping", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "defaultShippingMethod", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "isInstallmentsAllowed", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "numberOfInstallments", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBProductService.class, "isShipOnly", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "shippingOptionId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "temporaryOrderId", COLUMN_TEXT);

            DBTableVersion.resetVersionForEntity(DBCompany.class);
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 57) {
            addColumnToDBIfNotExist(db, DBDrawerEntry.class, "cashRegisterMobileId", COLUMN_BIGINT);
        }

        if (oldVersion < 58) {
            addColumnToDBIfNotExist(db, DBOrder.class, "checkSplitCount", COLUMN_INTEGER);
        }

        if (oldVersion < 59) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isPaymentsSplitFinished", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "isPaymentsSplitted", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "paymentsSplitNumber", COLUMN_INTEGER);
        }

        if (oldVersion < 60) {
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 61) {
            addColumnToDBIfNotExist(db, DBCompany.class, "partnerName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCompany.class, "partnerLogoUrl", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCompany.class, "partnerIconUrl", COLUMN_TEXT);

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 62) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "externalTransactionData", COLUMN_TEXT);
        }

        if (oldVersion < 64) {
            addColumnToDBIfNotExist(db, DBOrder.class, "finalizedDate", COLUMN_INTEGER);
            // Seeds finalizedDate from createdOn for orders already on the server or queued for
            // insert; other local orders are left without one.
            db.execSQL("UPDATE DBOrder SET finalizedDate = createdOn " +
                    "WHERE isInserted = 1 OR id IS NOT NULL");
        }

        if (oldVersion < 65) {
            addColumnToDBIfNotExist(db, DBOrder.class, "deviceName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBOrder.class, "version", COLUMN_TEXT);
        }

        if (oldVersion < 66) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isOnHold", COLUMN_INTEGER);
            // Marks as on hold the local orders that were put on hold and were never queued or
            // uploaded.
            db.execSQL("UPDATE DBOrder SET isOnHold = 1 " +
                    "WHERE lastPutOnHoldDate IS NOT NULL AND isInserted = 0 AND id IS NULL");
        }

        if (oldVersion < 67) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isReseller", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 70) {
            addColumnToDBIfNotExist(db, DBBooking.class, "capacity", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBBooking.class, "description", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBOrder.class, "isLocked", COLUMN_INTEGER);
        }

        if (oldVersion < 71) {
            addColumnToDBIfNotExist(db, DBQuestionnaireAnswer.class, "createdOn", COLUMN_INTEGER);
        }

        if (oldVersion < 72) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "maxReturnQuantity", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "returnItemMobileId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "kitProductItemId", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBOrder.class, "isTaxExempt", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "isDiscountsAutomationDisabled", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "assignedSalesPersonId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "shouldApplySalespersonToAllItems", COLUMN_INTEGER);
        }

        if (oldVersion < 73) {
            addColumnToDBIfNotExist(db, DBCurrencyDenomination.class, "displayOrder", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCurrencyDenomination.class);
        }

        if (oldVersion < 74) {
            addColumnToDBIfNotExist(db, DBPayment.class, "customPaymentMethodId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "customPaymentMethodEnabled", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 75) {
            addColumnToDBIfNotExist(db, DBPartner.class, "wallpaperUrl", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBPartner.class);
        }

        if (oldVersion < 76) {
            addColumnToDBIfNotExist(db, DBOrder.class, "partySize", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "partyName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBRestaurantObject.class, "waiterId", COLUMN_INTEGER);

            // A table introduced at this version, built from the current DBMenuModifierCategoryMap
            // model.
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBMenuModifierCategoryMap.class)));
        }

        if (oldVersion < 77) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "isDefault", COLUMN_INTEGER);
        }

        if (oldVersion < 78) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBProductTaxCategoryMap.class)));
        }

        if (oldVersion < 79) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBOrderItemMenuModifier.class)));
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBMenuModifierOption.class)));

            addColumnToDBIfNotExist(db, DBOrderItem.class, "menuId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "menuName", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "modifierOptionId", COLUMN_INTEGER);
        }

        if (oldVersion < 80) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "customerGroupNumber", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBOrder.class, "orderTypeId", COLUMN_INTEGER);
        }

        if (oldVersion < 81) {
            addColumnToDBIfNotExist(db, DBOrder.class, "tableMobileId", COLUMN_BIGINT);
        }

        if (oldVersion < 82) {
            addColumnToDBIfNotExist(db, DBOrder.class, "firstSalesPersonName", COLUMN_TEXT);
        }

        if (oldVersion < 83) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "isMeal", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "mealGroupNumber", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "kitGroupNumber", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBProductService.class, "isMeal", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "maximumSelection", COLUMN_INTEGER);
        }

        if (oldVersion < 84) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "actionsRequired", COLUMN_INTEGER);
        }

        if (oldVersion < 85) {
            addColumnToDBIfNotExist(db, DBPartner.class, "teamViewerSupportConfig", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBPartner.class);
        }

        if (oldVersion < 86) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "predefinedSubtotal", COLUMN_REAL);
        }

        if (oldVersion < 88) {
            addColumnToDBIfNotExist(db, DBTax.class, "taxType", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderTax.class, "taxType", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBTax.class);
        }

        if (oldVersion < 89) {
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "customCreditCardAmounts", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBSelfCheckout.class);
        }

        if (oldVersion < 90) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "loyaltyProvider", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 91) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "startUpCashDenominations", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerCountDenominations", COLUMN_TEXT);
        }

        if (oldVersion < 92) {
            addColumnToDBIfNotExist(db, DBCompany.class, "giftCardProvider", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 94) {
            addColumnToDBIfNotExist(db, DBCategory.class, "isActive", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCategory.class);
        }

        if (oldVersion < 95) {
            addColumnToDBIfNotExist(db, DBWalkIn.class, "enableSubContact", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBWalkIn.class, "enableServiceProvider", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBWalkIn.class);
        }

        if (oldVersion < 96) {
            addColumnToDBIfNotExist(db, DBTaxCategory.class, "isSystem", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBTaxCategory.class);
        }

        if (oldVersion < 97) {
            addColumnToDBIfNotExist(db, DBCompany.class, "cdpEnabled", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "cdpSettingsJson", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
            DBTableVersion.resetVersionForEntity(DBTaxCategory.class);
            DBTableVersion.resetVersionForEntity(DBTax.class);
        }

        if (oldVersion < 102) {
            for (Class dbClass : Arrays.asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, dbClass, "parentCustomerId", COLUMN_INTEGER);
                addColumnToDBIfNotExist(db, dbClass, "parentCustomerMobileId", COLUMN_BIGINT);
                DBTableVersion.resetVersionForEntity(dbClass);
            }
        }

        if (oldVersion < 104) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBAdvertisements.class)));
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBAdvertisementCategoryMap.class)));

            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "showAdFullScreen", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "enableLoyalty", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);
        }

        if (oldVersion < 105) {
            addColumnToDBIfNotExist(db, DBProductService.class, "allowNegativeInventory", COLUMN_INTEGER);
            // Every existing product is allowed negative inventory.
            db.execSQL("UPDATE DBProductService SET allowNegativeInventory = 1");
        }

        if (oldVersion < 106) {
            addColumnToDBIfNotExist(db, DBOrder.class, "lockedDeviceName", COLUMN_TEXT);
        }

        if (oldVersion < 107) {
            addColumnToDBIfNotExist(db, DBProductService.class, "quickCheckout", COLUMN_INTEGER);
            // Every existing product gets quickCheckout switched on.
            db.execSQL("UPDATE DBProductService SET quickCheckout = 1");
        }

        if (oldVersion < 108) {
            addColumnToDBIfNotExist(db, DBPayment.class, "overPaymentAmount", COLUMN_REAL);
        }

        if (oldVersion < 109) {
            addColumnToDBIfNotExist(db, DBProductService.class, "sendToKitchen", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "liveUpdatesEnabled", COLUMN_INTEGER);
        }

        if (oldVersion < 110) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "itemsGrouping", COLUMN_INTEGER);
        }

        if (oldVersion < 111) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableCreditCardSignature", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 112) {
            // keep the sync interval between 5 and 60 minutes
            int minutes = Settings.getInt(SyncManager.SYNC_INTERVAL_KEY, 900000) / 60000;
            if (minutes < 5) {
                Settings.putInt(SyncManager.SYNC_INTERVAL_KEY, 300000);
            } else if (minutes > 60) {
                Settings.putInt(SyncManager.SYNC_INTERVAL_KEY, 3600000);
            }
        }

        if (oldVersion < 113) {
            addColumnToDBIfNotExist(db, DBMenu.class, "imageUrl", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBMenu.class);
        }

        if (oldVersion < 121) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "modifiedDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "numberOfColumns", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "numberOfRows", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "bumpBarEnabled", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "layoutModeId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "completionThreshold", COLUMN_INTEGER);
        }

        if (oldVersion < 123) {
            addColumnToDBIfNotExist(db, DBOrder.class, "balance", COLUMN_REAL);
            // balance is the column that getOrdersWithBalanceClause tests during clean-up; orders
            // are re-synced to fill it.
            DBTableVersion.resetVersionForEntity(DBOrder.class);
        }

        if (oldVersion < 124) {
            addColumnToDBIfNotExist(db, DBProductService.class, "ebtQualified", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "ebtEnabled", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBProductService.class);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 126) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "companyId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "checkedOutDateTime", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBWalkInCustomer.class);
        }

        if (oldVersion < 127) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBVoidReason.class)));
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBVoidReport.class)));
        }

        if (oldVersion < 128) {
            addColumnToDBIfNotExist(db, DBCompany.class, "nbcEnabled", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBOrder.class, "shippingStatusId", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBOrderItem.class, "shippingDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "shippingStatusId", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 129) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBSentToKitchen.class)));
        }

        if (oldVersion < 130) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireAddress", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireDateTime", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderType.class, "showAddressOnReceipt", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderType.class, "availableOnline", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBOrderType.class);
        }

        if (oldVersion < 132) {
            addColumnToDBIfNotExist(db, DBMenu.class, "availabilityStartDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenu.class, "availabilityEndDate", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBMenu.class);
        }

        if (oldVersion < 133) {
            addColumnToDBIfNotExist(db, DBOrderTax.class, "isTaxPercentage", COLUMN_INTEGER);
        }

        if (oldVersion < 134) {
            addColumnToDBIfNotExist(db, DBOrder.class, "shippingDate", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBOrder.class);
        }

        if (oldVersion < 136) {
            addColumnToDBIfNotExist(db, DBOrder.class, "deviceId", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBOrder.class, "registerName", COLUMN_TEXT);

            DBTableVersion.resetVersionForEntity(DBOrder.class);
        }

        if (oldVersion < 137) {
            addColumnToDBIfNotExist(db, DBProductService.class, "maximumItemAllowed", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 138) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "autoBumpVoidedOrders", COLUMN_INTEGER);
        }

        if (oldVersion < 139) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "sendToKitchen", COLUMN_INTEGER);
        }

        if (oldVersion < 140) {
            addColumnToDBIfNotExist(db, DBTimeClock.class, "timeClockTypeId", COLUMN_INTEGER);
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBTimeClockDepartment.class)));
        }

        if (oldVersion < 141) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "modifierCode", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBMenuModifier.class);

            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "modifierCode", COLUMN_TEXT);
        }

        if (oldVersion < 142) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "bumpOrdersOnSelection", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "breakLongOrder", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBOrderItem.class, "createdOn", COLUMN_INTEGER);
        }

        if (oldVersion < 143) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isRaincheckEnabled", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "raincheckCustomPaymentMethodId", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);

            addColumnToDBIfNotExist(db, DBCustomPaymentMethod.class, "isGiftCardBased", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCustomPaymentMethod.class, "giftCardAllowMultipleUsage", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCustomPaymentMethod.class, "giftCardExpirationTerm", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCustomPaymentMethod.class);

            addColumnToDBIfNotExist(db, DBGiftCard.class, "customPaymentMethodId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBGiftCard.class, "allowMultipleUsage", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBGiftCard.class, "expirationDate", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBGiftCard.class);

            addColumnToDBIfNotExist(db, DBProductService.class, "availableStartDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "availableEndDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "isNotForSale", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "availableStartDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "availableEndDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "modifierOptionId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "isNotForSale", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "availableStartDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "availableEndDate", COLUMN_INTEGER);
            db.execSQL("UPDATE DBMenuModifierSet SET isNotForSale = 0");
            db.execSQL("UPDATE DBMenuModifier SET isNotForSale = 0");
            // Only restaurant businesses re-sync products, modifier sets and modifiers at this
            // version. Other businesses keep their sync versions, with the new columns as set
            // above.
            if (businessType.isRestaurant()) {
                DBTableVersion.resetVersionForEntity(DBProductService.class);
                DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
                DBTableVersion.resetVersionForEntity(DBMenuModifier.class);
            }
        }

        if (oldVersion < 144) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireCustomer", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireServingTime", COLUMN_INTEGER);
            // Existing order types require neither a customer nor a serving time.
            db.execSQL("UPDATE DBOrderType SET requireCustomer = 0");
            db.execSQL("UPDATE DBOrderType SET requireServingTime = 0");

            DBTableVersion.resetVersionForEntity(DBOrderType.class);
        }

        if (oldVersion < 146) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "createdOn", COLUMN_INTEGER);
        }

        if (oldVersion < 147) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "orderItemMobileId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "orderItemId", COLUMN_INTEGER);
        }

        if (oldVersion < 148) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "assignmentType", COLUMN_INTEGER);
        }

        if (oldVersion < 149) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "deviceName", COLUMN_TEXT);
        }

        if (oldVersion < 150) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "timeClockTypeIds", COLUMN_TEXT);
        }

        if (oldVersion < 151) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "requireSpecialPermission", COLUMN_INTEGER);
            db.execSQL("UPDATE DBDiscount SET requireSpecialPermission = 0");

            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 152) {
            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "modifierSetCode", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "modifierSetCode", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
        }

        if (oldVersion < 153) {
            addColumnToDBIfNotExist(db, DBPartner.class, "isGolfFeaturesEnabled", COLUMN_INTEGER);

            // The golf flag starts off for every partner row before the re-sync.
            db.execSQL("UPDATE DBPartner SET isGolfFeaturesEnabled = 0");
            DBTableVersion.resetVersionForEntity(DBPartner.class);
        }

        if (oldVersion < 155) {
            addColumnToDBIfNotExist(db, DBWalkIn.class, "averageServiceTime", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBWalkIn.class, "enableService", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "serviceId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "inService", COLUMN_INTEGER);
        }

        if (oldVersion < 156) {
            addColumnToDBIfNotExist(db, DBOrder.class, "orderSourceId", COLUMN_INTEGER);
        }

        if (oldVersion < 158) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "customerMId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "deletedByEmployeeId", COLUMN_INTEGER);
        }

        if (oldVersion < 160) {
            addColumnToDBIfNotExist(db, DBProductService.class, "buttonColor", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCategory.class, "buttonColor", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "colorCodingEnabled", COLUMN_INTEGER);
        }

        if (oldVersion < 164) {
            addColumnToDBIfNotExist(db, DBProductService.class, "tareWeight", COLUMN_REAL);
        }

        if (oldVersion < 165) {
            addColumnToDBIfNotExist(db, DBCompany.class, "sqAccessToken", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCompany.class, "sqAccessTokenExpireOn", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "sqLocationId", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCompany.class, "isGolfFeaturesEnabled", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "receiptImageUrl", COLUMN_TEXT);

            // The new golf flag starts off for every company row before the re-sync.
            db.execSQL("UPDATE DBCompany SET isGolfFeaturesEnabled = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 166) {
            addColumnToDBIfNotExist(db, DBWalkIn.class, "showQueue", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "sellOnline", COLUMN_INTEGER);
        }

        if (oldVersion < 167) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "serviceStartDate", COLUMN_INTEGER);
        }

        if (oldVersion < 170) {
            addColumnToDBIfNotExist(db, DBOrderSmsReceipt.class, "joinLoyaltyProgram", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderEmailReceipt.class, "joinLoyaltyProgram", COLUMN_INTEGER);
        }

        if (oldVersion < 171) {
            addColumnToDBIfNotExist(db, DBCompany.class, "showCategoryAllOnRegister", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "showCategoryAndProductImagesOnRegister", COLUMN_INTEGER);
        }

        if (oldVersion < 173) {
            // Turns both register display options on for every company row; the columns exist
            // because of the block for version 171.
            db.execSQL("UPDATE DBCompany SET showCategoryAndProductImagesOnRegister = 1");
            db.execSQL("UPDATE DBCompany SET showCategoryAllOnRegister = 1");
        }

        if (oldVersion < 175) {
            addColumnToDBIfNotExist(db, DBWalkIn.class, "printServiceReceipt", COLUMN_INTEGER);
        }

        if (oldVersion < 176) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "groupId", COLUMN_TEXT);
        }

        if (oldVersion < 177) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableKitPrepaidPackage", COLUMN_INTEGER);
            db.execSQL("UPDATE DBCompany SET enableKitPrepaidPackage = 0");

            addColumnToDBIfNotExist(db, DBProductService.class, "isPrepaidPackage", COLUMN_INTEGER);
            db.execSQL("UPDATE DBProductService SET isPrepaidPackage = 0");

            addColumnToDBIfNotExist(db, DBOrderItem.class, "redemptionQuantity", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "orderPackageItemId", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBCompany.class);

            // Customers without a server id are queued for insert rather than update. Orders and
            // order items whose customer exists only locally are queued for insert as well.
            db.execSQL("UPDATE DBCustomer SET isInserted = 1, isUpdated = 0 WHERE id IS NULL");
            db.execSQL("UPDATE DBOrderItem SET isInserted = 1, isUpdated = 0 WHERE customerId IS NULL AND customerMobileId IS NOT NULL");
            db.execSQL("UPDATE DBOrder SET isInserted = 1, isUpdated = 0 WHERE customerId IS NULL AND customerMobileId IS NOT NULL");
        }

        if (oldVersion < 179) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "status", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "servicesIds", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBWalkInCustomer.class);
        }

        if (oldVersion < 180) {
            addColumnToDBIfNotExist(db, DBKitProductItem.class, "isFixedPrice", COLUMN_INTEGER);
            db.execSQL("UPDATE DBKitProductItem SET isFixedPrice = 0");
            DBTableVersion.resetVersionForEntity(DBKitProductItem.class);
        }

        if (oldVersion < 181) {
            addColumnToDBIfNotExist(db, DBCompany.class, "raincheckStartingNumber", COLUMN_BIGINT);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 182) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "onlyForMarketing", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 183) {
            addColumnToDBIfNotExist(db, DBPayment.class, "customAttributes", COLUMN_TEXT);
        }

        if (oldVersion < 184) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "customerId", COLUMN_INTEGER);
        }

        if (oldVersion < 185) {
            DBTableVersion.resetVersionForEntity(DBDiscount.class);

            // Carries the value of an older stored key over to LocalSyncManager.ENABLE_LOCAL_SYNC.
            boolean enableLocalSync = Settings.getBool("NEED_TO_RESTORE_NETWORK_KEY_2");
            Settings.putBool(LocalSyncManager.ENABLE_LOCAL_SYNC, enableLocalSync);
        }

        if (oldVersion < 186) {
            addColumnToDBIfNotExist(db, DBTimeClockDepartment.class, "type", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBTimeClockDepartment.class, "duration", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBTimeClockDepartment.class);
        }

        if (oldVersion < 187) {
            addColumnToDBIfNotExist(db, DBTimeClockSettings.class, "requireClockInForSale", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBTimeClockSettings.class);
        }

        if (oldVersion < 188) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "parentCustomerName", COLUMN_TEXT);
        }

        if (oldVersion < 189) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "companyId", COLUMN_INTEGER);
        }

        if (oldVersion < 190) {
            // Moves the home-page setting to its new key, then clears the old key by storing null.
            String defaultRegisterPage = Settings.getString("DEFAULT_REGISTER_PAGE");
            Settings.putString(Settings.REGISTER_HOME_PAGE, defaultRegisterPage);
            Settings.putString("DEFAULT_REGISTER_PAGE", null);
        }

        if (oldVersion < 191) {
            addColumnToDBIfNotExist(db, DBCustomer.class, "customFields", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBEmployee.class, "customFields", COLUMN_TEXT);
        }

        if (oldVersion < 192) {
            addColumnToDBIfNotExist(db, DBProductService.class, "categoryPath", COLUMN_TEXT);
        }

        if (oldVersion < 194) {
            // CREATE INDEX without IF NOT EXISTS fails when the index is already there. Errors are
            // logged and the migration continues, but a failure on one statement skips the
            // statements after it.
            try {
                db.execSQL("CREATE INDEX index_DBCustomer_parentCustomerId ON DBCustomer (parentCustomerId)");
                db.execSQL("CREATE INDEX index_DBCustomer_parentCustomerMobileId ON DBCustomer (parentCustomerMobileId)");
                db.execSQL("CREATE INDEX index_DBOrderPackageItem_customerId ON DBOrderPackageItem (customerId)");
            } catch (Exception exception) {
                LogManager.log(exception, "Failed to migrate to DB version 194 (not critical).");
            }
        }

        if (oldVersion < 195) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "applyOrder", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "orderGroup", COLUMN_INTEGER);
            db.execSQL("UPDATE DBOrderDiscount SET applyOrder = 0");
        }

        if (oldVersion < 196) {
            addColumnToDBIfNotExist(db, DBCompany.class, "teeSheetType", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 197) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "isDiscountsAutomationDisabled", COLUMN_INTEGER);
            db.execSQL("UPDATE DBOrderItem SET isDiscountsAutomationDisabled = 0");
        }

        if (oldVersion < 198) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "isTaxesDisabled", COLUMN_INTEGER);
            db.execSQL("UPDATE DBOrderItem SET isTaxesDisabled = 0");
        }

        if (oldVersion < 199) {
            addColumnToDBIfNotExist(db, DBMenu.class, "availableOnPOS", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenu.class, "availableByDaysOfWeek", COLUMN_INTEGER);

            db.execSQL("UPDATE DBMenu SET availableOnPOS = 1, availableByDaysOfWeek = 0");
        }

        if (oldVersion < 200) {
            addColumnToDBIfNotExist(db, DBCompany.class, "timeSlotDividers", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "timeSlotTime", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 201) {
            // Order repair handed to Diagnostics; it runs against the database ActiveAndroid has
            // just opened.
            Diagnostics.markPartiallySyncedOrdersWithChildrenAsInserted();
        }

        if (oldVersion < 203) {
            addColumnToDBIfNotExist(db, DBBooking.class, "employeePreference", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "employeePreference", COLUMN_INTEGER);
        }

        // The COUNT subquery covers the whole table. With two or more rows every row is deleted,
        // and with zero or one nothing is; each table is then re-synced.
        if (oldVersion < 204) {
            // Clear DBCustomerDisplay and DBLoyaltyProgram tables when they hold more than one row
            db.execSQL("DELETE FROM DBCustomerDisplay WHERE (SELECT COUNT(*) FROM DBCustomerDisplay) > 1");
            DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);
            db.execSQL("DELETE FROM DBLoyaltyProgram WHERE (SELECT COUNT(*) FROM DBLoyaltyProgram) > 1");
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 205) {
            DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        }

        if (oldVersion < 206) {
            addColumnToDBIfNotExist(db, DBCompany.class, "countriesToShip", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 207) {
            // Empties DBFormFieldSettings through ActiveAndroid's query builder, then re-syncs it.
            new Delete()
                    .from(DBFormFieldSettings.class)
                    .execute();
            DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        }

        if (oldVersion < 209) {
            addColumnToDBIfNotExist(db, DBAdvertisementCategoryMap.class, "categoryCode", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBAdvertisementCategoryMap.class);

            addColumnToDBIfNotExist(db, DBCategory.class, "categoryCode", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBCategory.class);

            addColumnToDBIfNotExist(db, DBWalkIn.class, "timeOut", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBWalkIn.class);
        }

        if (oldVersion < 210) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "additionalTaxesValue", COLUMN_REAL);
        }

        if (oldVersion < 211) {
            addColumnToDBIfNotExist(db, DBCompany.class, "requireOtherContact", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 212) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "appointmentMId", COLUMN_BIGINT);
        }

        if (oldVersion < 213) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "buttonColor", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "requireModifierOption", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBMenuModifier.class);
        }

        if (oldVersion < 214) {
            addColumnToDBIfNotExist(db, DBTimeClockSettings.class, "enableAutomaticSignOutUponClockOut", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBTimeClockSettings.class);
        }

        if (oldVersion < 215) {
            addColumnToDBIfNotExist(db, DBOrder.class, "changesAllowed", COLUMN_INTEGER);
        }

        if (oldVersion < 216) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "productSku", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBOrderPackageItem.class, "discountId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderPackageItem.class, "discountCode", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "reservedAmount", COLUMN_REAL);
        }

        if (oldVersion < 217) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "productName", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBDiscount.class, "automationType", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBDiscount.class, "enableProgressTracking", COLUMN_INTEGER);
            db.execSQL("UPDATE DBDiscount SET enableProgressTracking = 0");

            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 218) {
            addColumnToDBIfNotExist(db, DBTip.class, "timeClockId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBTip.class, "timeClockMobileId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBTip.class, "paymentMobileId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBTip.class, "createdOn", COLUMN_INTEGER);
        }

        if (oldVersion < 221) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "showSummaryView", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "itemsFontSize", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "modifiersFontSize", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "summaryCountFontSize", COLUMN_INTEGER);
            // Existing kitchen display devices get the summary view turned on, with font sizes 19,
            // 16 and 64 for items, modifiers and summary counts.
            db.execSQL(String.format("UPDATE DBKitchenDisplayDevice SET showSummaryView = 1, " +
                    "itemsFontSize = %s, modifiersFontSize = %s, summaryCountFontSize = %s",
                    19,
                    16,
                    64));
        }

        if (oldVersion < 222) {
            addColumnToDBIfNotExist(db, DBTaxCategory.class, "companyId", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBTaxCategory.class);
        }

        if (oldVersion < 223) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableHstRebate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "hstRebateLimit", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCompany.class, "hstRebateTaxCategory", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "hstRebateQualified", COLUMN_INTEGER);

            // Only restaurant businesses re-sync the company for the HST rebate columns.
            if (businessType.isRestaurant()) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 225) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "fingerprintData", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBEmployee.class, "isFingerprintDataChanged", COLUMN_INTEGER);
        }

        if (oldVersion < 226) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "specialDiscountsCount", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "specialDiscountsAmount", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "giftCardsCount", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "giftCardsAmount", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "voidsCount", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "voidsAmount", COLUMN_REAL);
        }

        if (oldVersion < 228) {
            addColumnToDBIfNotExist(db, DBCustomPaymentMethod.class, "requireAuthCode", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCustomPaymentMethod.class);
        }

        if (oldVersion < 229) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enablePrintStarterReceipt", COLUMN_INTEGER);

            // The re-sync happens only for companies with golf features on. A null company, left
            // by a failed lookup, skips it.
            if (company != null && company.isGolfEnabled()) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 230) {
            addColumnToDBIfNotExist(db, DBBooking.class, "originalStartDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBBooking.class, "originalEndDate", COLUMN_INTEGER);
        }

        if (oldVersion < 231) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "themeId", COLUMN_INTEGER);
        }

        if (oldVersion < 232) {
            addColumnToDBIfNotExist(db, DBOrder.class, "marketingLogId", COLUMN_INTEGER);
        }

        // For one chain, and only when a company row was found, the migration also runs the full
        // data clean-up; the null callback means no progress is reported.
        if (oldVersion < 233 && company != null && company.getChain() == DBCompany.Chain.RUNZA) {
            cleanUpOldData(null);
        }

        if (oldVersion < 235) {
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "notAvailableInOrderTypes", COLUMN_TEXT);
        }

        if (oldVersion < 236) {
            addColumnToDBIfNotExist(db, DBCompany.class, "payLaterBehavior", COLUMN_INTEGER);
            db.execSQL("UPDATE DBCompany SET payLaterBehavior = 0");

            addColumnToDBIfNotExist(db, DBPayment.class, "originalOrderId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBPayment.class, "originalOrderMobileId", COLUMN_BIGINT);
        }

        if (oldVersion < 237) {
            addColumnToDBIfNotExist(db, DBProductService.class, "ageRestriction", COLUMN_INTEGER);
        }

        if (oldVersion < 238) {
            DBTableVersion.resetVersionForEntity(DBGroup.class);
        }

        if (oldVersion < 240) {
            addColumnToDBIfNotExist(db, DBCompany.class, "autoBalancePayLaterTransactions", COLUMN_INTEGER);
            if (company != null && company.payLaterEnabled) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 241) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isSplit", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBPayment.class, "splitBillNumber", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "splitBillNumber", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBTip.class, "splitBillNumber", COLUMN_INTEGER);
        }

        if (oldVersion < 242) {
            for (Class dbClass : Arrays.asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, dbClass, "isPayLaterEnabled", COLUMN_INTEGER);
                // The re-sync depends on the company's pay-later setting. Every existing
                // DBCustomer row gets isPayLaterEnabled = 1 regardless, while DBEmployee rows keep
                // NULL.
                if (company != null && company.payLaterEnabled) {
                    DBTableVersion.resetVersionForEntity(dbClass);
                }
            }
            db.execSQL("UPDATE DBCustomer SET isPayLaterEnabled = 1");
        }

        if (oldVersion < 243) {
            for (Class dbClass : Arrays.asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, dbClass, "customerTypeId", COLUMN_INTEGER);
                DBTableVersion.resetVersionForEntity(dbClass);
            }
        }

        if (oldVersion < 244) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "redemptionType", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
            if (company != null) {
                // The chain-specific update is wrapped, so a failure in getChain or in the UPDATE
                // is only logged and does not fail the migration.
                try {
                    if (company.getChain() == DBCompany.Chain.MENCHIES) {
                        db.execSQL("UPDATE DBLoyaltyProgram SET redemptionType = 1");
                    }
                } catch (Exception ex) {
                    LogManager.log(ex);
                }
            }
        }

        if (oldVersion < 245) {
            addColumnToDBIfNotExist(db, DBProductService.class, "specialReceiptText", COLUMN_TEXT);
        }

        if (oldVersion < 246) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "bookingId", COLUMN_INTEGER);
        }

        if (oldVersion < 247) {
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "slideImageUrl1", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "slideImageUrl2", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "slideImageUrl3", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "startDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "endDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "startTime", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "endTime", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "weekDays", COLUMN_INTEGER);
        }

        if (oldVersion < 248) {
            if (company != null && company.isExternalIdentificationUsed()) {
                DBTableVersion.resetVersionForEntity(DBCustomer.class);
            }

            if (company != null && company.getChain() == DBCompany.Chain.ELS) {
                // Writes a Settings flag for one chain only; the database itself is not touched.
                Settings.putBool("AUTO_ASSIGN_SALES_PERSON", true);
            }
        }

        if (oldVersion < 249) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isAffectedByManualDiscounts", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "isAffectedByAutomatedDiscounts", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBDiscount.class, "isApplicableToBundleItems", COLUMN_INTEGER);
        }

        if (oldVersion < 251) {
            addColumnToDBIfNotExist(db, DBCompany.class, "levelUpEnabled", COLUMN_INTEGER);
        }

        if (oldVersion < 252) {
            addColumnToDBIfNotExist(db, DBPayment.class, "isOffline", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "hasOfflinePayments", COLUMN_INTEGER);
        }

        if (oldVersion < 253) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "adId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "itemSource", COLUMN_INTEGER);
        }

        if (oldVersion < 254) {
            // Adds entityVersion to five entity tables and re-syncs each of them.
            for (Class dbClass : Arrays.asList(DBBooking.class, DBCustomer.class, DBEmployee.class, DBTimeClock.class, DBOrder.class)) {
                addColumnToDBIfNotExist(db, dbClass, "entityVersion", COLUMN_INTEGER);

                DBTableVersion.resetVersionForEntity(dbClass);
            }
        }

        if (oldVersion < 255) {
            addColumnToDBIfNotExist(db, DBCompany.class, "allowSellMembershipsUsingPayLater", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "allowRenewMembershipsUsingPayLater", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "rmptCustomPayFrequencyValue", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "rmptIsRecurring", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "fixedFee", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductService.class, "splitPercentage", COLUMN_INTEGER);

            if (company != null && company.enableMembership) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
                // Products are re-synced only when the company has memberships enabled and at
                // least one product has a positive rmptProductTypeId.
                if (new Select().from(DBProductService.class).where("rmptProductTypeId IS NOT NULL AND rmptProductTypeId > 0").count() > 0) {
                    DBTableVersion.resetVersionForEntity(DBProductService.class);
                }
            }
        }

        if (oldVersion < 256) {
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "startTimeMilliseconds", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "startDateMilliseconds", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "endTimeMilliseconds", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "endDateMilliseconds", COLUMN_INTEGER);
        }

        if (oldVersion < 257) {
            addColumnToDBIfNotExist(db, DBGiftCard.class, "isProcessed", COLUMN_INTEGER);
        }

        if (oldVersion < 258) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isEZTeeProCustomerSyncEnabled", COLUMN_INTEGER);
            if (company != null && company.isGolfEnabled()) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 260) {
            addColumnToDBIfNotExist(db, DBGiftCard.class, "isValidated", COLUMN_INTEGER);
        }

        if (oldVersion < 261) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "useSkuCountForSummary", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBOrder.class, "finalizedDeviceId", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBOrder.class, "finalizedDeviceName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBOrder.class, "finalizedRegisterName", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBPayment.class, "deviceId", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBPayment.class, "deviceName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBPayment.class, "registerName", COLUMN_TEXT);
        }

        if (oldVersion < 262) {
            addColumnToDBIfNotExist(db, DBPartner.class, "customUpdatesEnabled", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBPartner.class, "customUpdatesUrl", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBPartner.class, "signatureFingerprint", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBPartner.class);
        }

        if (oldVersion < 263) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "closeEmployeeId", COLUMN_INTEGER);
        }

        if (oldVersion < 264) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "buttonColor", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 265) {
            addColumnToDBIfNotExist(db, DBPayment.class, "approvedAmount", COLUMN_INTEGER);
        }

        if (oldVersion < 266) {
            addColumnToDBIfNotExist(db, DBPayment.class, "isVoid", COLUMN_INTEGER);
            db.execSQL("UPDATE DBPayment SET isVoid = 0");
        }

        if (oldVersion < 267) {
            // reset cache and get MAC and Hardware IDs from the system
            ICDevice.resetCache();

            // Rewrites stored device identifiers, replacing the MAC-address value with the old
            // hardware id in rows and in the default printer setting. Nothing changes when the two
            // values are equal.
            String macAddress = ICDevice.getMacAddress();
            String oldHardwareId = ICDevice.getOldHardwareId();
            if (!macAddress.equals(oldHardwareId)) {
                for (String tableName : Arrays.asList("DBCashRegister", "DBOrder", "DBPayment")) {
                    // The mask '%%%s' becomes LIKE '%X' for a value X, so only column values
                    // ending with the identifier are rewritten.
                    migrateColumnValue(db, tableName, "deviceId", macAddress, oldHardwareId, "'%%%s'");
                }

                for (String tableName : Arrays.asList("DBEntityLock", "DBOrder", "DBPayment")) {
                    // Device names carry the identifier after an @, so the @ is part of both the
                    // search string and the replacement.
                    migrateColumnValue(db, tableName, "deviceName", "@" + macAddress, "@" + oldHardwareId, "'%%%s'");
                }

                migrateColumnValue(db, "DBOrder", "finalizedDeviceId", macAddress, oldHardwareId, "'%%%s'");
                migrateColumnValue(db, "DBOrder", "finalizedDeviceName", "@" + macAddress, "@" + oldHardwareId, "'%%%s'");

                migrateColumnValue(db, "DBPinPadDevice", "deviceUId", "@" + macAddress, "@" + oldHardwareId, "'%%%s'");
                // Here the mask becomes LIKE '%X"%', which matches the identifier anywhere it is
                // directly followed by a double quote.
                migrateColumnValue(db, "DBPinPadDevice", "deviceProperties", "@" + macAddress, "@" + oldHardwareId, "'%%%s" + '"' + "%%'");

                migrateColumnValue(db, "DBDeviceOperation", "deviceUniqueId", macAddress, oldHardwareId, "'%%%s'");

                String defaultPrinterId = Settings.getString(Printer.SETTINGS_DEFAULT_PRINTER_ID_KEY);
                if (!TextUtils.isEmpty(defaultPrinterId)) {
                    // String.replace swaps every occurrence of @ plus the MAC value inside the
                    // stored printer id.
                    String newId = defaultPrinterId.replace("@" + macAddress, "@" + oldHardwareId);
                    Settings.putString(Printer.SETTINGS_DEFAULT_PRINTER_ID_KEY, newId);
                }
            }
        }

        if (oldVersion < 268) {
            addColumnToDBIfNotExist(db, DBCompany.class, "doingBusinessAs", COLUMN_TEXT);

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 269) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableOnlineOrdering", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "enableDelivery", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "deliveryPerEmployee", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "deliveryEmployeeAssignMethodId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBEmployee.class, "receiveDeliveryOrders", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "deliveryEmployeeId", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBCompany.class);
            DBTableVersion.resetVersionForEntity(DBEmployee.class);

            addColumnToDBIfNotExist(db, DBRegisterTask.class, "createdDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "scheduledDate", COLUMN_INTEGER);

            // Existing register tasks are deleted outright once the date columns have been added.
            db.execSQL("DELETE FROM DBRegisterTask");
        }

        if (oldVersion < 270) {
            addColumnToDBIfNotExist(db, DBOrder.class, "creditCardTokenId", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 271) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableSelfDelivery", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "enableLinetenDelivery", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBOrder.class, "deliveryProviderId", COLUMN_INTEGER);

            // Both delivery flags start off for every company row.
            db.execSQL("UPDATE DBCompany SET enableSelfDelivery = 0, enableLinetenDelivery = 0");
            // Orders already assigned a delivery employee get provider id 1.
            db.execSQL("UPDATE DBOrder SET deliveryProviderId = 1 WHERE deliveryEmployeeId IS NOT NULL");

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 272) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isTipAdjusted", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBPayment.class, "isTipAdjusted", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBPayment.class, "tipAmount", COLUMN_REAL);
        }

        if (oldVersion < 273) {
            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "displayInterval", COLUMN_INTEGER);
        }

        if (oldVersion < 274) {
            Settings.putBool(SquarePaymentDevice.USE_READER_SDK_KEY, SquarePaymentDevice.isReaderSdkSupported());
        }

        if (oldVersion < 275) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "bookingMobileId", COLUMN_INTEGER);
        }

        if (oldVersion < 276) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "orderTypeCode", COLUMN_TEXT);

            DBTableVersion.resetVersionForEntity(DBOrderType.class);
        }

        if (oldVersion < 278) {
            addColumnToDBIfNotExist(db, DBCompany.class, "thirdPartyDeliveryProvider", COLUMN_INTEGER);

            // Companies that had the older delivery flag on get the matching third-party provider
            // id; all others keep NULL.
            new Update(DBCompany.class)
                    .set("thirdPartyDeliveryProvider = ?", Shipping.DeliveryProvider.Lineten.getId())
                    .where("enableLinetenDelivery = 1")
                    .execute();

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 279) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "discountsBreakdown", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCashRegister.class, "salesBreakdown", COLUMN_TEXT);
        }

        if (oldVersion < 279) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "bookingMobileId", COLUMN_INTEGER);
        }

        if (oldVersion < 280) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "paymentMobileId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "paymentMobileId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "paymentId", COLUMN_INTEGER);
        }

        if (oldVersion < 281) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "programName", COLUMN_TEXT);

            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 282) {
            addColumnToDBIfNotExist(db, DBDeviceOperation.class, "isFailed", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBDeviceOperation.class, "description", COLUMN_TEXT);
        }

        if (oldVersion < 283) {
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "isAlert", COLUMN_INTEGER);
        }

        if (oldVersion < 284) {
            addColumnToDBIfNotExist(db, DBTip.class, "paymentId", COLUMN_INTEGER);
            try {
                db.execSQL("CREATE INDEX index_DBTip_paymentId ON DBTip (paymentId)");
                db.execSQL("CREATE INDEX index_DBTip_paymentMobileId ON DBTip (paymentMobileId)");
            } catch (Exception exception) {
                LogManager.log(exception, "Failed to migrate to DB version 284 (not critical).");
            }
        }

        if (oldVersion < 285) {
            addColumnToDBIfNotExist(db, DBPinPadDevice.class, "modifiedDate", COLUMN_INTEGER);
        }

        if (oldVersion < 286) {
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "rvNumber", COLUMN_BIGINT);
        }

        if (oldVersion < 287) {
            for (Class dbClass : Arrays.asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, dbClass, "hasAlerts", COLUMN_INTEGER);
                addColumnToDBIfNotExist(db, dbClass, "latestAlertVersion", COLUMN_INTEGER);
            }
        }

        if (oldVersion < 288) {
            // reset cache and get the old hardware and device IDs from the system
            ICDevice.resetCache();

            String oldHardwareId = ICDevice.getOldHardwareId();
            String macAddress = ICDevice.getDeviceId();
            // Reverses the version 267 block. Values ending with the old hardware id are rewritten
            // to ICDevice.getDeviceId(), with the same masks and the same printer-setting update.
            if (!oldHardwareId.equals(macAddress)) {
                for (String tableName : Arrays.asList("DBCashRegister", "DBOrder", "DBPayment")) {
                    migrateColumnValue(db, tableName, "deviceId", oldHardwareId, macAddress, "'%%%s'");
                }

                for (String tableName : Arrays.asList("DBEntityLock", "DBOrder", "DBPayment")) {
                    migrateColumnValue(db, tableName, "deviceName", "@" + oldHardwareId, "@" + macAddress, "'%%%s'");
                }

                migrateColumnValue(db, "DBOrder", "finalizedDeviceId", oldHardwareId, macAddress, "'%%%s'");
                migrateColumnValue(db, "DBOrder", "finalizedDeviceName", "@" + oldHardwareId, "@" + macAddress, "'%%%s'");

                migrateColumnValue(db, "DBPinPadDevice", "deviceUId", "@" + oldHardwareId, "@" + macAddress, "'%%%s'");
                migrateColumnValue(db, "DBPinPadDevice", "deviceProperties", "@" + oldHardwareId, "@" + macAddress, "'%%%s" + '"' + "%%'");

                migrateColumnValue(db, "DBDeviceOperation", "deviceUniqueId", oldHardwareId, macAddress, "'%%%s'");

                String defaultPrinterId = Settings.getString(Printer.SETTINGS_DEFAULT_PRINTER_ID_KEY);
                if (!TextUtils.isEmpty(defaultPrinterId)) {
                    String newId = defaultPrinterId.replace("@" + oldHardwareId, "@" + macAddress);
                    Settings.putString(Printer.SETTINGS_DEFAULT_PRINTER_ID_KEY, newId);
                }
            }
        }

        if (oldVersion < 289) {
            addColumnToDBIfNotExist(db, DBProductService.class, "availableShippingMethods", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "availableShippingMethods", COLUMN_INTEGER);
        }

        if (oldVersion < 291) {
            // mark this device's pin pads and open cash registers to be synced to server
            String macAddress = ICDevice.getDeviceId();

            // A suffix match on the device id selects this device's pin pads that are on the
            // server and not queued for insert, and flags them for update.
            db.execSQL(String.format("UPDATE DBPinPadDevice SET isUpdated = 1 " +
                    "WHERE isInserted = 0 AND id IS NOT NULL AND deviceUId LIKE '%%%s'", macAddress));

            // This device's open registers, those with no closeDateTime, are flagged for update in
            // the same way.
            db.execSQL(String.format("UPDATE DBCashRegister SET isUpdated = 1 " +
                    "WHERE isInserted = 0 AND id IS NOT NULL AND closeDateTime IS NULL " +
                    "AND deviceId LIKE '%%%s'", macAddress));
        }

        if (oldVersion < 292) {
            addColumnToDBIfNotExist(db, DBProductService.class, "useIngredientCost", COLUMN_INTEGER);
        }

        if (oldVersion < 293) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "selectedByDefault", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "defaultSelectedQuantity", COLUMN_INTEGER);
        }

        // For one chain, and only when a company row was found, the idle timeout is switched on in
        // Settings.
        if (oldVersion < 294 && company != null && company.getChain() == DBCompany.Chain.ELS) {
            Settings.putBool(Settings.IDLE_TIMEOUT, true);
        }

        if (oldVersion < 295) {
            addColumnToDBIfNotExist(db, DBGiftCard.class, "serverId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBGiftCard.class, "orderItemMobileId", COLUMN_BIGINT);
        }

        if (oldVersion < 296) {
            addColumnToDBIfNotExist(db, DBTimeClock.class, "clockInDeviceId", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBTimeClock.class, "clockInRegisterName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBTimeClock.class, "clockOutDeviceId", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBTimeClock.class, "clockOutRegisterName", COLUMN_TEXT);
        }

        if (oldVersion < 297) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "showPointsOnCustomerReceipts", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "rewardPointsConversionRate", COLUMN_REAL);
        }

        if (oldVersion < 298) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "quantity", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "quantity", COLUMN_REAL);
            DBTableVersion.resetVersionForEntity(DBDiscountAppliedToCategories.class);
        }

        if (oldVersion < 300) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "isScheduled", COLUMN_INTEGER);
            // Existing discounts start as not scheduled before the re-sync.
            db.execSQL("UPDATE DBDiscount SET isScheduled = 0");

            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 301) {
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "modifierSetType", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "pizzaSide", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
        }

        if (oldVersion < 302) {
            addColumnToDBIfNotExist(db, DBCompany.class, "allowDiscountStacking", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 303) {
            addColumnToDBIfNotExist(db, DBProductService.class, "onlineOrderName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBProductService.class, "ecommerceImageUrl", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBMenu.class, "ecommerceImageUrl", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBMenuModifier.class, "onlineOrderName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "onlineOrderName", COLUMN_TEXT);
        }

        if (oldVersion < 304) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "availableOnRegister", COLUMN_INTEGER);
            // Existing order types stay available on the register.
            db.execSQL("UPDATE DBOrderType SET availableOnRegister = 1");

            DBTableVersion.resetVersionForEntity(DBOrderType.class);
        }

        if (oldVersion < 305) {
            // Receipt designer settings are emptied and then re-synced.
            db.execSQL("DELETE FROM DBReceiptDesignerSettings");
            DBTableVersion.resetVersionForEntity(DBReceiptDesignerSettings.class);
        }

        if (oldVersion < 306) {
            addColumnToDBIfNotExist(db, DBCompany.class, "hasDeliveryZones", COLUMN_INTEGER);
            // Only companies with delivery enabled have the company row re-synced for
            // hasDeliveryZones.
            if (company != null && company.enableDelivery) {
                // force re-syncing the company from the server
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 307) {
            addColumnToDBIfNotExist(db, DBOrder.class, "externalDeliveryProvider", COLUMN_TEXT);
        }

        if (oldVersion < 308) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableStorePickup", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 309) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "timeframeSettings", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 310) {
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "createdDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "scheduledDate", COLUMN_INTEGER);
        }

        if (oldVersion < 311) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "managerEmployeeId", COLUMN_INTEGER);
        }

        if (oldVersion < 313) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "shippingOptionId", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBOrderType.class);

            addColumnToDBIfNotExist(db, DBOrder.class, "processingStartDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "processingEndDate", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "orderMobileId", COLUMN_BIGINT);
        }

        if (oldVersion < 314) {
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 315) {
            addColumnToDBIfNotExist(db, DBTipSettings.class, "customizeTipsPerProduct", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBTipSettings.class);
        }

        if (oldVersion < 317) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isEligibleForTips", COLUMN_INTEGER);
            // Only NULL values are filled, so any value already present is kept.
            db.execSQL("UPDATE DBProductService SET isEligibleForTips = 1 WHERE isEligibleForTips IS NULL");
        }

        if (oldVersion < 318) {
            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "showNumberPad", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);
        }

        if (oldVersion < 319) {
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "attemptNumber", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "status", COLUMN_INTEGER);
        }

        if (oldVersion < 320) {
            addColumnToDBIfNotExist(db, DBGroup.class, "isDefault", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBGroup.class);
        }

        if (oldVersion < 321) {
            int vendorType = Settings.getInt(Scale.SCALE_VENDOR_TYPE);
            // Stored scale vendor ids at or above the id of the VendorType constant compared here
            // move up by one, and lower ids stay. If that constant's id were 2, a stored 2 would
            // become 3 and a stored 1 would stay 1.
            if (vendorType >= Scale.VendorType.Toledo.getVendorTypeId()) {
                Settings.putInt(Scale.SCALE_VENDOR_TYPE, vendorType + 1);
            }
        }

        if (oldVersion < 323) {
            addColumnToDBIfNotExist(db, DBCategory.class, "availableOnline", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenu.class, "availableOnline", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "availableOnline", COLUMN_INTEGER);

            if (company != null && company.enableSelfCheckout) {
                DBTableVersion.resetVersionForEntity(DBCategory.class);
                DBTableVersion.resetVersionForEntity(DBMenu.class);
                DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
            }
        }

        if (oldVersion < 324) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "availableOnRegister", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBDiscount.class, "availableOnline", COLUMN_INTEGER);
            // Existing discounts remain available on the register; availableOnline stays NULL
            // until the re-sync.
            db.execSQL("UPDATE DBDiscount SET availableOnRegister = 1");

            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 325) {
            addColumnToDBIfNotExist(db, DBProductService.class, "enableOnlineOrder", COLUMN_INTEGER);

            if (company != null && company.enableSelfCheckout) {
                DBTableVersion.resetVersionForEntity(DBProductService.class);
            }
        }

        if (oldVersion < 327) {
            addColumnToDBIfNotExist(db, DBMenuModifierProductMap.class, "minNumberOfModifierSelected", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBMenuModifierProductMap.class, "maxNumberOfModifierSelected", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBMenuModifierProductMap.class);
        }

        if (oldVersion < 328) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "isAvailableForSelfOrdering", COLUMN_INTEGER);
            if (company != null && company.enableSelfCheckout) {
                DBTableVersion.resetVersionForEntity(DBOrderType.class);
            }
        }

        if (oldVersion < 329) {
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "serviceDiscountCode", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "productDiscountCode", COLUMN_TEXT);
        }

        if (oldVersion < 330) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "discountMobileId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "code", COLUMN_TEXT);
        }

        if (oldVersion < 331) {
            // Emptying the tables is wrapped, so a failure is logged and the migration continues
            // without this reset.
            try {
                db.execSQL("DELETE FROM DBAdvertisements");
                DBTableVersion.resetVersionForEntity(DBAdvertisements.class);
                db.execSQL("DELETE FROM DBAdvertisementCategoryMap");
                DBTableVersion.resetVersionForEntity(DBAdvertisementCategoryMap.class);
            } catch (Exception exception) {
                LogManager.log(exception);
            }
        }

        if (oldVersion < 335) {
            // Forces the offline drawer-close setting on for every upgraded install, the same
            // value a fresh company-0 install receives.
            Settings.putBool(Settings.OFFLINE_DRAWER_CLOSE_ENABLED, true);

            addColumnToDBIfNotExist(db, DBCompany.class, "enableAstroIntegration", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);

            addColumnToDBIfNotExist(db, DBCompany.class, "calculateTaxForFreeItems", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "originalPrice", COLUMN_REAL);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 337) {
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "productTypeId", COLUMN_INTEGER);
        }

        if (oldVersion < 338) {
            addColumnToDBIfNotExist(db, DBCompany.class, "displayOrder", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 339) {
            addColumnToDBIfNotExist(db, DBProductService.class, "companionProductSku", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBProductService.class, "trackInventory", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "imageUrl", COLUMN_TEXT);

            DBTableVersion.resetVersionForEntity(DBProductService.class);
            DBTableVersion.resetVersionForEntity(DBProductAttributesMap.class);
        }

        if (oldVersion < 340) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isMemberPriceEligible", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrderItem.class, "memberPrice", COLUMN_REAL);
        }

        if (oldVersion < 341) {
            try {
                db.execSQL("DELETE FROM DBFormFieldSettings");
                DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
                db.execSQL("DELETE FROM DBCustomerDisplay");
                DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);
                db.execSQL("DELETE FROM DBAdvertisements");
                DBTableVersion.resetVersionForEntity(DBAdvertisements.class);
                db.execSQL("DELETE FROM DBAdvertisementCategoryMap");
                DBTableVersion.resetVersionForEntity(DBAdvertisementCategoryMap.class);
            } catch (Exception exception) {
                LogManager.log(exception);
            }
        }

        if (oldVersion < 342) {
            addColumnToDBIfNotExist(db, DBMenu.class, "onlineOrderName", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBMenu.class);
        }

        if (oldVersion < 343) {
            addColumnToDBIfNotExist(db, DBCompany.class, "astroConfiguration", COLUMN_TEXT);
            if (company != null && company.enableAstroIntegration) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 346) {
            // Converts the old boolean setting into an item size id: true maps to Small, and false
            // or unset maps to Medium. The old key is then removed.
            boolean smallItems = Settings.getBool("APP_QSR_SMALL_MENU_ITEM_SIZE");
            Settings.removeKey("APP_QSR_SMALL_MENU_ITEM_SIZE");

            Settings.putInt(Settings.APP_INVENTORY_ITEM_SIZE, (smallItems ? SmartShelves.GridItemSize.Small : SmartShelves.GridItemSize.Medium).getId());
        }

        if (oldVersion < 349) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "amountType", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "amount", COLUMN_REAL);
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "amountType", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "amount", COLUMN_REAL);
            DBTableVersion.resetVersionForEntity(DBDiscountAppliedToCategories.class);
            DBTableVersion.resetVersionForEntity(DBDiscountAppliedToProductService.class);
        }

        if (oldVersion < 350) {
            addColumnToDBIfNotExist(db, DBGroup.class, "discountCode", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBGroup.class);
        }

        if (oldVersion < 351) {
            addColumnToDBIfNotExist(db, DBOrder.class, "cdpEnabled", COLUMN_INTEGER);
        }

        if (oldVersion < 354) {
            addColumnToDBIfNotExist(db, DBQuestionnaireQuestion.class, "questionGroup", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBQuestionnaireQuestion.class, "showOnReceipt", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBQuestionnaireQuestion.class, "textOnReceipt", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBQuestionnaireAnswer.class, "questionGroup", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBQuestionnaireAnswer.class, "groupId", COLUMN_TEXT);

            DBTableVersion.resetVersionForEntity(DBQuestionnaireQuestion.class);
            DBTableVersion.resetVersionForEntity(DBQuestionnaireAnswer.class);

            addColumnToDBIfNotExist(db, DBBooking.class, "orderItemId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBBooking.class, "orderItemMId", COLUMN_BIGINT);

            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "orderId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "orderItemId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "orderItemMId", COLUMN_BIGINT);
        }

        if (oldVersion < 355) {
            addColumnToDBIfNotExist(db, DBBooking.class, "depositOrderId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBBooking.class, "depositOrderMId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBBooking.class, "depositAmount", COLUMN_REAL);
        }

        if (oldVersion < 357) {
            addColumnToDBIfNotExist(db, DBFormFieldSettings.class, "section", COLUMN_TEXT);

            DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        }

        if (oldVersion < 358) {
            addColumnToDBIfNotExist(db, DBKitchenOrderItem.class, "categoryId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBKitchenOrderItem.class, "categoryDisplayOrder", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "sortOptionId", COLUMN_INTEGER);
        }

        if (oldVersion < 359) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "availableOnline", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBMenuModifier.class);
        }

        if (oldVersion < 360) {
            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "modifierOnlineOrderName", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "modifierSetOnlineOrderName", COLUMN_TEXT);
        }

        if (oldVersion < 361) {
            addColumnToDBIfNotExist(db, DBTax.class, "availableOnPos", COLUMN_INTEGER);
            // Every existing tax stays available on the POS.
            db.execSQL("UPDATE DBTax SET availableOnPos = 1");

            DBTableVersion.resetVersionForEntity(DBTax.class);
        }

        if (oldVersion < 364) {
            addColumnToDBIfNotExist(db, DBCategory.class, "breadCrumb", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBCategory.class);

            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "includeChildCategories", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "breadCrumb", COLUMN_TEXT);
            DBTableVersion.resetVersionForEntity(DBDiscountAppliedToCategories.class);
        }

        if (oldVersion < 366) {
            addColumnToDBIfNotExist(db, DBBooking.class, "isInfoCompleted", COLUMN_INTEGER);
        }

        if (oldVersion < 368) {
            addColumnToDBIfNotExist(db, DBCompany.class, "bookingBodyColorId", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 369) {
            addColumnToDBIfNotExist(db, DBBooking.class, "cancellationReason", COLUMN_TEXT);
        }

        if (oldVersion < 371) {
            addColumnToDBIfNotExist(db, DBBooking.class, "addOnDuration", COLUMN_BIGINT);
            // Existing bookings get zero add-on duration.
            db.execSQL("UPDATE DBBooking SET addOnDuration = 0");
        }

        if (oldVersion < 372) {
            addColumnToDBIfNotExist(db, DBProductService.class, "serviceTypeId", COLUMN_INTEGER);
            // Only service businesses re-sync products for serviceTypeId; the Retail default left
            // by a failed lookup never matches.
            if (businessType == DBCompany.BusinessType.Service) {
                DBTableVersion.resetVersionForEntity(DBProductService.class);
            }
        }

        if (oldVersion < 373) {
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageData1", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageData2", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageData3", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageUrl1", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageUrl2", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageUrl3", COLUMN_TEXT);
        }

        if (oldVersion < 374) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableMarketing", COLUMN_INTEGER);
            db.execSQL("UPDATE DBCompany SET enableMarketing = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 376) {
            addColumnToDBIfNotExist(db, DBProductService.class, "mealType", COLUMN_INTEGER);
            // Products already flagged as meals get meal type 1; all others keep NULL.
            db.execSQL("UPDATE DBProductService SET mealType = 1 WHERE isMeal = 1");
        }

        // Companies with the enableAstroIntegration flag re-sync their discounts; a null company
        // skips this.
        if (oldVersion < 377 && company != null && company.enableAstroIntegration) {
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 378) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "extraSettings", COLUMN_TEXT);
            if (company != null && company.enableAstroIntegration) {
                DBTableVersion.resetVersionForEntity(DBDiscount.class);
            }
        }

        if (oldVersion < 379) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "discountSourceId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBDiscount.class, "externalId", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "externalId", COLUMN_TEXT);
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "externalId", COLUMN_TEXT);

            if (company != null && company.enableAstroIntegration) {
                DBTableVersion.resetVersionForEntity(DBDiscount.class);
                DBTableVersion.resetVersionForEntity(DBDiscountAppliedToProductService.class);
            }
        }

        if (oldVersion < 380) {
            // Runs after the version 379 block added the column, so every discount starts at
            // source 0 before the re-sync.
            db.execSQL("UPDATE DBDiscount SET discountSourceId = 0");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 382) {
            addColumnToDBIfNotExist(db, DBFormFieldSettings.class, "displayOrder", COLUMN_INTEGER);

            DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        }

        if (oldVersion < 383) {
            addColumnToDBIfNotExist(db, DBBooking.class, "bookingSourceId", COLUMN_INTEGER);
        }

        if (oldVersion < 385) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isCompleteStepForAppointmentEnabled", COLUMN_INTEGER);
            db.execSQL("UPDATE DBCompany SET isCompleteStepForAppointmentEnabled = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 386) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "pointCost", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 387) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableDeposit", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "isDepositPercentage", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCompany.class, "depositPercentage", COLUMN_REAL);
            // Deposits start disabled and percentage-based for every company row.
            db.execSQL("UPDATE DBCompany SET enableDeposit = 0, isDepositPercentage = 1");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 389) {
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "price", COLUMN_REAL);
            DBTableVersion.resetVersionForEntity(DBBookingAddon.class);
        }

        if (oldVersion < 390) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "quantity", COLUMN_INTEGER);
        }

        if (oldVersion < 391) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isMatrix", COLUMN_INTEGER);
        }

        if (oldVersion < 392) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "itemRoleId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "itemRoleId", COLUMN_INTEGER);

            addColumnToDBIfNotExist(db, DBDiscount.class, "imageUrl", COLUMN_TEXT);
        }

        if (oldVersion < 393) {
            // Clears isMatrix for all products before a re-sync fills it back in.
            db.execSQL("UPDATE DBProductService SET isMatrix = 0");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 394) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "maxRedeemableAmount", COLUMN_REAL);
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 395) {
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
            // The reset comes first and the delete is wrapped, so a failed delete still leaves the
            // table marked for re-sync.
            try {
                db.execSQL("DELETE FROM DBLoyaltyProgram");
            } catch (Exception exception) {
                LogManager.log(exception);
            }
        }

        if (oldVersion < 396) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "employeeRoleId", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBEmployee.class);

            addColumnToDBIfNotExist(db, DBBookingAddon.class, "orderId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "orderMId", COLUMN_BIGINT);
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "orderItemId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "orderItemMId", COLUMN_BIGINT);
        }

        if (oldVersion < 397) {
            addColumnToDBIfNotExist(db, DBCustomer.class, "defaultCreditCardTokenId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBCustomer.class, "defaultCreditCardInfo", COLUMN_TEXT);
        }

        if (oldVersion < 398) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "defaultCreditCardTokenId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBEmployee.class, "defaultCreditCardInfo", COLUMN_TEXT);
        }

        if (oldVersion < 399) {
            addColumnToDBIfNotExist(db, DBCompany.class, "bookingBorderColorId", COLUMN_INTEGER);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 401) {
            addColumnToDBIfNotExist(db, DBCompany.class, "registerSettings", COLUMN_TEXT);

            addColumnToDBIfNotExist(db, DBCompany.class, "alowIdleTimeout", COLUMN_INTEGER);
        }

        if (oldVersion < 402) {
            addColumnToDBIfNotExist(db, DBProductService.class, "displayOrder", COLUMN_INTEGER);
        }

        if (oldVersion < 420) {
            addColumnToDBIfNotExist(db, DBCompany.class, "allowIdleTimeout", COLUMN_INTEGER);
            db.execSQL("UPDATE DBCompany SET allowIdleTimeout = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 421) {
            for (Class c : Arrays.asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, c, "imageData", COLUMN_TEXT);
            }
        }

        if (oldVersion < 422) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "taxCategoryId", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "shouldApplyTaxCategoryToAllItems", COLUMN_INTEGER);
            addColumnToDBIfNotExist(db, DBOrder.class, "assignedTaxCategoryId", COLUMN_INTEGER);
        }

        if (oldVersion < 423) {
            addColumnToDBIfNotExist(db, DBProductService.class, "waiverId", COLUMN_INTEGER);
        }

        if (oldVersion < 424) {
            addColumnToDBIfNotExist(db, DBCompany.class, "refundOptionsType", COLUMN_INTEGER);
        }

        if (oldVersion < 425) {
            addColumnToDBIfNotExist(db, DBCompany.class, "allowCrossStoreRefund", COLUMN_INTEGER);
            db.execSQL("UPDATE DBCompany SET allowCrossStoreRefund = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 426) {
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "isPosAlert", COLUMN_INTEGER);
        }

        if (oldVersion < 427) {
            addColumnToDBIfNotExist(db, DBPayment.class, "transactionLogId", COLUMN_TEXT);
        }
    }

    public static void createNewDbOnNextDbInitForCompanyId(int companyId) {
        // Nothing is deleted here. Bumping the counter gives the next connect a new file name and
        // a version key that reads 0, so the company starts from a freshly created database;
        // counter 32 becomes 33.
        LogManager.log("+++++++++++ DATABASE RESET for CID %d requested! +++++++++++", companyId);
        DeviceManager.recordAnalyticsEvent("db_reset");
        setDbFileCounterForCompanyId(companyId, getDbFileCounterForCompanyId(companyId) + 1);
    }

    private static void backupCompanyDB(int companyId) {
        // Company 0 is never backed up, which is why onMigrationFailed stops early for it.
        if (companyId == 0) {
            return;
        }
        LogManager.log("Backing up DB for CID: %d...", companyId);
        String dbName = getDatabaseNameForCompanyId(companyId);
        File dbFile = getApplicationContext().getDatabasePath(dbName);
        String backupDbPath = getBackupDBPathForCompany(companyId);
        File backupFile = new File(backupDbPath);
        // A failed copy, for instance when the file does not exist yet, is logged inside copyFile
        // and otherwise ignored; the migration goes ahead without a backup.
        copyFile(dbFile, backupFile);
    }

    private static boolean copyFile(File src, File dst) {
        try {
            // Guava's Files.copy overwrites an existing destination, so each migration replaces
            // the previous backup.
            Files.copy(src, dst);
            return true;
        } catch (IOException e) {
            LogManager.log("Failed to copy DB file at %s to %s, error: %s", src, dst, e.getMessage());
        }
        return false;
    }

    private static String getDatabaseNameForCompanyId(int companyId) {
        // Company 7 with counter 32 gives a name ending in _7_v32.db; getDatabasePath places it in
        // the app's database directory.
        return String.format(Locale.US, "iConnect_%d_v%d.db", companyId, getDbFileCounterForCompanyId(companyId));
    }

    private static void disconnectFromDB() {
        // ActiveAndroid is disposed only when it is initialized. The company id is cleared either
        // way, so shouldSwitchCompanyDB returns true on the next call.
        if (Cache.isInitialized()) {
            ActiveAndroid.dispose();
        }
        sConnectedCompanyId = null;
    }

    private static Configuration configurationFromContextWithDBName(Context context, String dbName) {
        Configuration.Builder builder = new Configuration.Builder(context)
                .setDatabaseName(dbName);

        // Lists every model ActiveAndroid should know about. Cache.getTableInfo in the migrations
        // and table creation for new files depend on this list, so a model left out here gets no
        // metadata.
        builder.addModelClasses(
                DBTableVersion.class,
                DBPersonTitle.class,
                DBGiftCard.class,
                DBLoyaltyProgram.class,
                DBOrderTax.class,
                DBManufacturer.class,
                DBKitProductItem.class,
                DBProductAttributes.class,
                DBDiscount.class,
                DBProductService.class,
                DBRelatedProduct.class,
                DBCashRegisterShare.class,
                DBTaxCategory.class,
                DBCurrencyDenomination.class,
                DBTimeClockSettings.class,
                DBTimeClock.class,
                DBTimeClockDepartment.class,
                DBCustomer.class,
                DBStateProvince.class,
                DBCashRegister.class,
                DBEmployeeService.class,
                DBOrderItem.class,
                DBTip.class,
                DBMessage.class,
                DBCompany.class,
                DBVideo.class,
                DBCustomerNoteType.class,
                DBCountry.class,
                DBTax.class,
                DBCustomerHoldOnTicket.class,
                DBMessageStoreMap.class,
                DBCategory.class,
                DBProductAttributesMap.class,
                DBEmployeeSchedule.class,
                DBDiscountAppliedToProductService.class,
                DBPaymentMethod.class,
                DBOrder.class,
                DBCustomerNote.class,
                DBAccessPermissionRulesMaps.class,
                DBDrawerEntry.class,
                DBMessageComment.class,
                DBAccessPermissionRules.class,
                DBOrderEmailReceipt.class,
                DBConfiguration.class,
                DBPayment.class,
                DBPaymentStatus.class,
                DBPinPadDevice.class,
                DBDiscountAppliedToCategories.class,
                DBOrderDiscount.class,
                DBMembershipInfo.class,
                DBCurrency.class,
                DBLookBook.class,
                DBGroup.class,
                DBCompanyHour.class,
                DBOrderSmsReceipt.class,
                DBEmployee.class,
                DBBooking.class,
                DBBookingGroups.class,
                DBBookingHeader.class,
                DBBookingResources.class,
                DBBookingRetentionType.class,
                DBSelfCheckout.class,
                DBWalkIn.class,
                DBWalkInCustomer.class,
                DBBookingGroupEmployeeMap.class,
                DBCustomerDisplay.class,
                DBKitchenDisplay.class,
                DBKitchenDisplayDevice.class,
                DBKioskDevice.class,
                DBCashMachineTransaction.class,
                DBRegisterTask.class,
                DBAccountPayment.class,
                DBLevelUpPayment.class,
                DBPartner.class,
                DBQuestionnaireQuestion.class,
                DBQuestionnaireQuestionAnswer.class,
                DBQuestionnaireAnswer.class,
                DBRestaurantRoom.class,
                DBRestaurantSection.class,
                DBRestaurantObject.class,
                DBCustomPaymentMethod.class,
                DBOrderType.class,
                DBMenu.class,
                DBMenuProduct.class,
                DBMenuRelatedProduct.class,
                DBMenuModifier.class,
                DBMenuModifierSet.class,
                DBMenuModifierSetMap.class,
                DBMenuModifierProductMap.class,
                DBMenuModifierCategoryMap.class,
                DBProductTaxCategoryMap.class,
                DBOrderItemMenuModifier.class,
                DBMenuModifierOption.class,
                DBDeviceOperation.class,
                DBAdvertisements.class,
                DBAdvertisementCategoryMap.class,
                DBBookingInfo.class,
                DBVoidReason.class,
                DBVoidReport.class,
                DBSentToKitchen.class,
                DBMenuModifierItemMap.class,
                DBEntityLock.class,
                DBCreditLoanProgram.class,
                DBCreditCardToken.class,
                DBOrderPackageItem.class,
                DBFormFieldSettings.class,
                DBTipSettings.class,
                DBProductionItem.class,
                DBProductionItemProductMap.class,
                DBProductionItemModifierMap.class,
                DBKitchenProductionItem.class,
                DBKitchenOrderItem.class,
                DBCartRestriction.class,
                DBExternalMapping.class,
                DBReceiptDesignerSettings.class,
                DBCustomerType.class,
                DBCustomerSale.class,
                DBMembershipActivation.class,
                DBOrderDeliveryInfo.class,
                DBIngredient.class,
                DBMenuModifierIngredientMap.class,
                DBDiscountTimeRange.class,
                DBPaymentSettings.class,
                DBEmployeeGoal.class,
                DBEmployeeLocationsMap.class,
                DBBookingAddon.class,
                DBBookingStatusAttributes.class,
                DBMealMenu.class,
                DBConversation.class,
                DBConversationMessage.class,
                DBConversationMessageMedia.class,
                DBAuditLog.class,
                DBMessageTemplates.class,
                DBSignedWaiver.class,
                DBWaiver.class,
                DBWaiverTerms.class,
                DBReturnDisposition.class,
                DBReturnReason.class,
                DBRefundDetails.class);

        // Registers the two type serializers with the configuration, alongside the model list.
        builder.addTypeSerializer(DateTypeSerializer.class);
        builder.addTypeSerializer(JSONObjectTypeSerializer.class);

        return builder.create();
    }

    private static void migrateColumnValue(SQLiteDatabase db, String tableName, String column,
                                           String oldValue, String newValue, String valueMask) {
        // sql is declared outside the try so the failure log can show the statement as built
        // before the error.
        String sql = null;
        try {
            //noinspection UnusedAssignment
            sql = String.format("UPDATE %s SET %s = %s",
                    tableName,
                    column,
                    String.format("REPLACE(%s, '%s', '%s') WHERE %s LIKE " + valueMask, column, oldValue, newValue, column, oldValue));
            // For column deviceId, old value X, new value Y and the mask '%%%s', the inner format
            // produces REPLACE(deviceId, 'X', 'Y') WHERE deviceId LIKE '%X'. The outer format puts
            // UPDATE table SET deviceId = in front of it. The % in the inner result is passed as
            // an argument, so it is not read as a format sign.
            db.execSQL(sql);
        } catch (Exception ex) {
            // Failures are logged together with the statement and then swallowed, so one table's
            // error neither stops the other rewrites nor fails the migration.
            LogManager.log(ex, String.format("Failed to migrate %s values of %s to DB version 288! Update query: [%s]", column, tableName, sql));
        }
    }

    private static boolean columnExistsInDB(SQLiteDatabase db, Class<? extends Model> tableEntity, String columnName) {
        boolean result = false;
        Cursor tableInfo = db.rawQuery(String.format("PRAGMA table_info('%s')", tableEntity.getSimpleName()), null);
        int columnNameIndex = tableInfo.getColumnIndex("name");
        while (tableInfo.moveToNext()) {
            // Names are compared case-sensitively with String.equals.
            if (tableInfo.getString(columnNameIndex).equals(columnName)) {
                result = true;
                break;
            } else {
                result = false;
            }
        }
        tableInfo.close();
        return result;
    }

    private static void addColumnToDBIfNotExist(SQLiteDatabase db, Class<? extends Model> tableEntity, String columnName, String columnTypeName) {
        if (columnExistsInDB(db, tableEntity, columnName)) {
            return;
        }

        // An added column holds NULL in existing rows, which is why several migration blocks
        // follow it with an UPDATE.
        String sql = String.format("ALTER TABLE '%s' ADD COLUMN '%s' %s", tableEntity.getSimpleName(), columnName, columnTypeName);
        db.execSQL(sql);
    }

    private static void execSQL(SQLiteDatabase db, String sql) {
        // Logs each maintenance statement before running it; a statement that fails throws out of
        // the maintenance pass.
        LogManager.log(sql);
        db.execSQL(sql);
    }

    public static void cleanUpOldData(final Callback<Void> completeCallback) {
        // Logs older than 30 days are handed to Diagnostics.deleteLogs.
        Date date = DateUtil.addDaysToDate(DateUtil.now(), -30);
        // The database clean-up runs first and synchronously, and counts as the first 10 percent
        // of progress.
        performDbMaintenance();
        if (completeCallback != null) {
            completeCallback.onProgress(10);
        }
        // FractionalProgressCallback maps each helper's progress into a slice of the caller's
        // range: logs cover 10 to 50 and install files 50 to 90, then 100 and onSuccess follow. A
        // null callback skips the direct reports.
        Diagnostics.deleteLogs(date, new FractionalProgressCallback(10, 50, completeCallback));
        Diagnostics.deleteOldDatabaseFiles();
        UpdateHelper.deleteOldInstallFiles(new FractionalProgressCallback(50, 90, completeCallback));
        if (completeCallback != null) {
            completeCallback.onProgress(100);
            completeCallback.onSuccess(null);
        }

        // The completion time is stored even when there is no callback, so scheduleNextMaintenance
        // measures its one-day gap from this moment.
        setMaintenanceCompletionDate();
        scheduleNextMaintenance();
    }

    private static void performDbMaintenance() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // A display-only configuration gets a minimal clean-up. For the walk-in display,
        // deleteRecordsExceptLast with 0 empties the check-in and customer tables; other display
        // configurations skip clean-up entirely.
        if (Settings.isDisplayAppConfig()) {
            if (Settings.isAppConfig(Settings.APP_CONFIG_WALKIN_DISPLAY)) {
                deleteRecordsExceptLast(0, DBWalkInCustomer.class, db);
                deleteRecordsExceptLast(0, DBCustomer.class, db);
            }
        } else {
            // Orders are cleaned first, so cleanUpEntityLocks later in the list also drops locks
            // on orders deleted a moment earlier.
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
        // Keyed by the session's current company, not by the database that was just cleaned.
        setMaintenanceCompletionDate(UserSession.getInstance().getCurrentCompanyId());
    }

    private static void setMaintenanceCompletionDate(int companyId) {
        // The key is the DB_MAINTENANCE_COMPLETION_DATE prefix plus an underscore and the company
        // id; the value is epoch milliseconds.
        Settings.putLong(String.format(Locale.US, "%s_%d", Settings.DB_MAINTENANCE_COMPLETION_DATE, companyId), DateUtil.now().getTime());
    }

    public static Date getMaintenanceCompletionDate(int companyId) {
        long timeMillis = Settings.getLong(String.format(Locale.US, "%s_%d", Settings.DB_MAINTENANCE_COMPLETION_DATE, companyId));
        // 0 means no run was ever recorded. Now is returned and stored for the session company, so
        // the first schedule counts from this moment.
        if (timeMillis == 0) {
            timeMillis = DateUtil.now().getTime();
            setMaintenanceCompletionDate();
        }
        return new Date(timeMillis);
    }

    public static boolean isServiceAtNight() {
        // True when the configured service time falls between midnight and 06:00 inclusive. A
        // stored 90 minutes (01:30) gives true, 420 (07:00) gives false, and exactly 360 (06:00)
        // is still true.
        Date dbServiceTime = getDbServiceTimeOfDate(DateUtil.now());
        Date startDate = DateUtil.beginningOfDay(dbServiceTime);
        final int dbServiceNightHours = 6;
        Date endDate = DateUtil.addHoursToDate(startDate, dbServiceNightHours);
        return dbServiceTime.getTime() >= startDate.getTime() && dbServiceTime.getTime() <= endDate.getTime();
    }

    private static void scheduleNextMaintenance() {
        // Any pending run is cancelled first, so repeated scheduling leaves a single timer.
        sHandler.removeCallbacks(mClockTimerRunnable);

        int companyId = UserSession.getInstance().getCurrentCompanyId();
        // Without a session company no timer is set; the pending one has already been removed
        // above.
        if (companyId == 0) {
            LogManager.log("DB service doesn't need to be scheduled, session is closed.");
            return;
        }

        // Stores that allow location switching never get an automatic run.
        if (DBCompany.isLocationSwitchAllowed()) {
            LogManager.log("DB service doesn't need to be scheduled, location switching is enabled.");
            return;
        }

        LogManager.log("Scheduling next DB service...");

        Date now = DateUtil.now();
        Date dbServiceTime = getDbServiceTimeOfDate(now);

        // A service time of exactly midnight, the default when nothing is stored, gets 0 to 59
        // extra minutes. nextInt() % 60 ranges from -59 to 59, and Math.abs folds that to 0 to 59,
        // spreading devices that use the default across the hour.
        boolean isScheduledForMidnight = dbServiceTime.getTime() == DateUtil.beginningOfDay(dbServiceTime).getTime();
        if (isScheduledForMidnight) {
            Date newDbServiceTime = DateUtil.addMinutesToDate(dbServiceTime, Math.abs(new Random().nextInt() % 60));
            long addedMinutes = DateUtil.dateDifference(newDbServiceTime, dbServiceTime, TimeUnit.MINUTES);
            LogManager.log("DB service scheduled for midnight, so random minutes have been added: %s", addedMinutes);
            dbServiceTime = newDbServiceTime;
        }

        Date lastMaintenanceDate = getMaintenanceCompletionDate(companyId);
        // If the last completed run is less than one day from the target, as measured in whole
        // days by DateUtil.dateDifference, the run moves to the same time tomorrow.
        long dateDifference = DateUtil.dateDifference(dbServiceTime, lastMaintenanceDate, TimeUnit.DAYS);
        if (dateDifference < 1) {
            LogManager.log("DB service happened recently (%s) so it's rescheduled for a later date",
                    LocalizationManager.formatDate(lastMaintenanceDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            dbServiceTime = DateUtil.addDaysToDate(dbServiceTime, 1);
        }
        LogManager.log("DB service scheduled at: %s", LocalizationManager.formatDate(dbServiceTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

        // Only the recent-run check moves the target to tomorrow. When today's time has already
        // passed, the delay is negative, and Handler runs a post with a negative delay as soon as
        // possible.
        long dbServiceWaitMillis = dbServiceTime.getTime() - now.getTime();
        LogManager.log("DB service will start in: %s", DateUtils.getRelativeTimeSpanString(dbServiceTime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME));

        sHandler.postDelayed(mClockTimerRunnable, dbServiceWaitMillis);
    }

    public static Date getDbServiceTime() {
        // Built on the epoch day, so only the time-of-day part of the result carries meaning.
        return getDbServiceTimeOfDate(new Date(0));
    }

    private static Date getDbServiceTimeOfDate(Date date) {
        // Stored as minutes since the start of the day, with 0 as the default. A stored 150 on any
        // date gives 02:30 of the day that DateUtil.beginningOfDay defines.
        long minutesSinceBeginningOfDay = Settings.getLong(Settings.DB_SERVICE_TIME, 0L);
        return DateUtil.addMinutesToDate(DateUtil.beginningOfDay(date), (int)minutesSinceBeginningOfDay);
    }

    public static void setDbServiceTime(Date date) {
        Date beginningOfDay = DateUtil.beginningOfDay(date);
        // Keeps only whole minutes since the start of that day: 02:45:30 is 9930000 ms and is
        // stored as 165. The timer is re-armed at once.
        long millisSinceBeginningOfDay = date.getTime() - beginningOfDay.getTime();
        Settings.putLong(Settings.DB_SERVICE_TIME, TimeUnit.MILLISECONDS.toMinutes(millisSinceBeginningOfDay));
        scheduleNextMaintenance();
    }

    private static void cleanUpOrders(SQLiteDatabase db) {
        // Builds the set of orders to keep: recent ones, ones not yet uploaded, ones with shipping
        // still in progress, ones carrying a balance, and ones on the active drawer when that
        // applies. Everything else, together with its dependent rows, is deleted.
        String recentOrdersClause = getRecentOrdersClause();
        String nonUploadedOrdersClause = getNonUploadedOrdersClause();
        String futureOrdersClause = getFutureOrdersClause();
        String balanceOrdersClause = getOrdersWithBalanceClause();
        // The keep query selects mobileId and id, and every later delete reuses it as a subquery
        // against both columns.
        String select = "select mobileId, id from DBOrder where (" + recentOrdersClause + ") or (" + nonUploadedOrdersClause + ") or (" + futureOrdersClause + ") or (" + balanceOrdersClause + ")";
        String drawerOrdersClause = getOrdersWithOpenDrawerClause();
        // The open-drawer condition is added only when getOrdersWithOpenDrawerClause returns one.
        if (drawerOrdersClause != null) {
            select += " or (" + drawerOrdersClause + ")";
        }
        // Order items of kept orders, matched by mobile id or by server id; this decides which
        // kitchen rows and waiver rows survive.
        String orderItemClause = String.format("select mobileId from DBOrderItem where orderMobileId in (select mobileId from (%s)) or orderId in (select id from (%s))", select, select);
        // Kitchen send records for items outside the kept orders are removed.
        execSQL(db, String.format("delete from DBSentToKitchen where itemMobileId not in (%s)", orderItemClause));
        // Only signed waivers whose entity type is OrderItems are checked; waivers for other
        // entity types are untouched.
        execSQL(db, String.format("delete from DBSignWaiver where signedForEntityMId not in (%s) and signedForEntityType = %s", orderItemClause, FranposEntityType.OrderItems.id));
        // Each order child table is pruned on both keys: a row goes when its orderMobileId or its
        // orderId lies outside the kept set.
        for (Object childClass : DBOrder.getChildClasses()) {
            execSQL(db, String.format("delete from %s where orderMobileId not in (select mobileId from (%s)) or orderId not in (select id from (%s))", ((Class) childClass).getSimpleName(), select, select));
        }
        // A gift card goes when no order item refers to it, either by mobile id or by server id
        // (serverId, falling back to id). This runs after the child-table deletes, so it sees the
        // order items that remain at that point.
        execSQL(db, "delete from DBGiftCard where mobileId in (" +
                "select DBGiftCard.mobileId from DBGiftCard " +
                "left join DBOrderItem on (DBOrderItem.giftCardMobileId = DBGiftCard.mobileId or DBOrderItem.giftCardId = coalesce(DBGiftCard.serverId, DBGiftCard.id)) " +
                "where DBOrderItem.giftCardMobileId is null and DBOrderItem.giftCardId is null)");
        // Orders themselves are deleted last, with the same two-key test.
        execSQL(db, "delete from DBOrder where mobileId not in (select mobileId from (" + select + ")) or id not in (select id from (" + select + "))");
    }

    private static Date getOrdersExpireDate() {
        // 48 hours for food businesses and 168 (one week) otherwise; at noon on the 10th, a retail
        // store keeps orders created after noon on the 3rd.
        int ordersExpireHours = DBCompany.getCurrentBusinessType().isFoodBusiness() ? 48 : 168;
        return DateUtil.addHoursToDate(DateUtil.now(), -ordersExpireHours);
    }

    private static Date getOnHoldOrdersExpireDate() {
        return getOnHoldOrdersExpireDate(false);
    }

    private static Date getOnHoldOrdersExpireDate(boolean isKeepForADay) {
        int onHoldOrdersExpireHours;
        // true gives the 24-hour lock window; otherwise the window is 48 hours for food businesses
        // and 720 hours (30 days) for all others.
        if (isKeepForADay) {
            onHoldOrdersExpireHours = 24;
        } else {
            onHoldOrdersExpireHours = DBCompany.getCurrentBusinessType().isFoodBusiness() ? 48 : 720;
        }
        return DateUtil.addHoursToDate(DateUtil.now(), -onHoldOrdersExpireHours);
    }

    private static String getOrdersWithOpenDrawerClause() {
        // Orders on the active drawer are kept regardless of age only when drawers may be closed
        // offline and a drawer is active; otherwise null is returned and the condition is left
        // out.
        if (!DBCashRegister.shouldCloseOffline()) {
            return null;
        }

        DBCashRegister activeCashRegister = DBCashRegister.getActiveCashRegister();
        if (activeCashRegister == null) {
            return null;
        }

        // Locale.US keeps the number as ASCII digits inside the SQL.
        return String.format(Locale.US, "cashRegisterMobileId = %d", activeCashRegister.mobileId);
    }

    private static String getRecentOrdersClause() {
        Date ordersExpireDate = getOrdersExpireDate();
        // createdOn is compared as epoch milliseconds.
        return String.format(Locale.US, "createdOn > %d", ordersExpireDate.getTime());
    }

    private static String getNonUploadedOrdersClause() {
        Date onHoldOrdersExpireDate = getOnHoldOrdersExpireDate();
        Date onHoldOrdersKeepDate = getOnHoldOrdersExpireDate(true);
        // Keeps orders without a server id that are queued for insert and are either not on hold,
        // or on hold, created within the on-hold window and not under a non-deleted lock older
        // than 24 hours. A held order locked two days ago is not kept by this condition.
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

        // Keeps orders with a shipping option above None and a shipping status above
        // ShippingNotRequired that is none of Shipped, Delivered, Canceled or Undeliverable. The
        // test depends on the numeric ids of those enum values.
        return String.format(Locale.US,
                "shippingOptionId > %d AND shippingStatusId > %d AND shippingStatusId <> %d AND shippingStatusId <> %d AND shippingStatusId <> %d AND shippingStatusId <> %d",
                noneShippingTypeId, notRequiredStatusId, shippedStatusId, deliveredStatusId, canceledStatusId, undeliverableStatusId);
    }

    private static void cleanUpBookings(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);
        // Server-known bookings that started more than 30 days ago are deleted; local-only ones,
        // with a null id, stay.
        execSQL(db, String.format(Locale.US, "delete from %s where id is not null and startDate < %d", DBBooking.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpTimeClocks(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -7);
        // Server-known time-clock entries whose timeOut is over seven days old. Open entries have
        // a NULL timeOut, which fails the comparison, so they stay.
        execSQL(db, String.format(Locale.US, "delete from %s where id is not null and timeOut < %d", DBTimeClock.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpSchedules(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);
        // Schedules that started over 30 days ago are removed whether or not they reached the
        // server.
        execSQL(db, String.format(Locale.US, "delete from %s where start < %d", DBEmployeeSchedule.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpCheckIns(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -2);
        // Server-known check-ins checked out more than two days ago; check-ins still open have a
        // NULL checkout time and stay.
        execSQL(db, String.format(Locale.US, "delete from %s where id is not null and checkedOutDateTime < %d", DBWalkInCustomer.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpCashDrawers(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -7);
        // Server-known drawers closed over seven days ago; open drawers have a NULL closeDateTime
        // and stay.
        execSQL(db, String.format(Locale.US, "delete from %s where id is not null and closeDateTime < %d", DBCashRegister.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpEntityLocks(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -1);
        // Locks flagged as deleted for over a day are removed, and so is any lock whose order
        // mobile id no longer exists in DBOrder.
        execSQL(db, String.format(Locale.US, "delete from %s where (isDeleted = 1 and creationDate < %d) or entityMid not in (select mobileId from DBOrder)", DBEntityLock.class.getSimpleName(), expireDate.getTime()));
    }

    private static void cleanUpDevOps(SQLiteDatabase db) {
        // Removes device operations that are deleted or completed and have nothing pending to
        // upload.
        execSQL(db, String.format(Locale.US, "delete from %s where isInserted = 0 and isUpdated = 0 and (isDeleted = 1 or isCompleted = 1)", DBDeviceOperation.class.getSimpleName()));
    }

    private static void cleanUpMembershipActivations(SQLiteDatabase db) {
        // Removes every membership activation that has nothing pending to upload.
        execSQL(db, String.format(Locale.US, "delete from %s where isInserted = 0 and isUpdated = 0", DBMembershipActivation.class.getSimpleName()));
    }

    private static void cleanUpSaleDiscounts(SQLiteDatabase db) {
        // Collects the discountMobileId of every local-only product-discount row. Local-only
        // discounts with those mobile ids are deleted first, then the rows themselves. The order
        // matters because the second delete removes the rows the list was built from.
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
        execSQL(db, String.format(Locale.US, "delete from %s where id is null", DBDiscountAppliedToProductService.class.getSimpleName()));
    }

    private static void cleanUpEmployeeGoals(SQLiteDatabase db) {
        // Removes goals dated before the start of today; the date is embedded as epoch
        // milliseconds.
        execSQL(db, String.format(Locale.US, "delete from %s where date < %s", DBEmployeeGoal.class.getSimpleName(), DateUtil.beginningOfDay().getTime()));
    }

    private static void deleteRecordsExceptLast(int numberOfLastToKeep, Class modelClass, SQLiteDatabase db) {
        // Keeps the newest numberOfLastToKeep rows by _id. A value of 3 keeps the three highest
        // _id values, while 0 leaves the subquery empty so that every row is deleted.
        execSQL(db, String.format(Locale.US, "delete from %s where _id not in (select _id from %s order by _id desc limit 0, %d)",
                modelClass.getSimpleName(), modelClass.getSimpleName(), numberOfLastToKeep));
    }

    private static void performDbStructureCorrections(SQLiteDatabase db, int currentVersion) throws SQLException {
        // Each correction checks the pre-migration version on its own, and all four run in this
        // order on every connect.
        replaceBookingInfoTableWithView(db, currentVersion);
        migrateWalkInCustomers(db, currentVersion);
        recreateProductCategoryPaths(db, currentVersion);
        recreateCaseInsensitiveIndices(db, currentVersion);
    }

    public static void resetAllDatabasesOnNextDbInit() {
        // Scans every stored preference key. A key containing DB_FILE_COUNTER, such as
        // DB_FILE_COUNTER_7, yields company 7 and has its counter bumped, so every company opens a
        // fresh file on its next connect. Integer.parseInt needs the remainder of the key to be a
        // plain number.
        Map<String, ?> allPreferences = Settings.getSharedPreferences().getAll();
        for (Map.Entry<String, ?> entry : allPreferences.entrySet()) {
            if (entry.getKey().contains(DB_FILE_COUNTER)) {
                createNewDbOnNextDbInitForCompanyId(Integer.parseInt(entry.getKey().replaceAll("DB_FILE_COUNTER_", "")));
            }
        }
    }

    /**
     * Source-only marker annotation with no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface ColumnType {}

    public static boolean isValidCursor(Cursor cursor) {
        // A cursor counts as usable only if it exists, is still open, and the ActiveAndroid
        // database has not been closed underneath it.
        return cursor != null && !cursor.isClosed() && ActiveAndroid.getDatabase().isOpen();
    }

    public static boolean isCursorInvalidOrEmpty(Cursor cursor) {
        // Invalid cursors count as empty, so callers need one check; the short-circuit || reaches
        // getCount only for valid cursors.
        return !isValidCursor(cursor) || cursor.getCount() == 0;
    }

    private static String getOrdersWithBalanceClause() {
        // Keeps any order with a positive balance, whatever its age.
        return "balance > 0";
    }

    private static void replaceBookingInfoTableWithView(SQLiteDatabase db, int previousDBVersion) {

        boolean dbTableExist = false;
        boolean dbViewExist = false;

        String query = "SELECT * FROM sqlite_master WHERE name ='DBBookingInfo' and type='table'";

        Cursor cursor = db.rawQuery(query, null);

        // ActiveAndroid creates a table for every registered model, DBBookingInfo included, when
        // it builds a file. That table is dropped so the name can hold a view instead.
        if (cursor.getCount() == 1) {
            dbTableExist = true;
        }

        cursor.close();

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

        // A view from before version 384 is dropped and rebuilt with the current column list; a
        // newer view is kept as it is.
        if(dbViewExist && previousDBVersion < 384) {
            String deleteQuery = "DROP VIEW DBBookingInfo";
            db.execSQL(deleteQuery);
            dbViewExist = false;
        }

        if(!dbViewExist) {

            // Collapses non-deleted bookings that agree on every grouped column into one row with
            // the smallest _id, id and mobileId, the earliest startDate and the latest endDate,
            // newest first. Two parts, 09:00–10:00 and 10:00–11:00, with identical grouped columns
            // appear as one booking from 09:00 to 11:00.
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
        // Runs for pre-migration versions up to and including 194, which covers 0 for new files.
        if (previousDBVersion > 194) {
            return;
        }

        String stmt;

        // Drops and creates sit in separate try blocks. A failed drop still lets the creates run,
        // while a failed create stops the creates after it.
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
            // COLLATE NOCASE in the index lets case-insensitive comparisons on these columns use
            // it.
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
        // Runs only for files older than version 192, new files at 0 included.
        if (previousDBVersion >= 192) {
            return;
        }

        // Runs in a background AsyncTask, so connectToCompanyDB returns before the categories are
        // processed; the captured db is the one opened by that connect.
        new AsyncTask<Object, Integer, Exception>() {
            @Override
            protected Exception doInBackground(Object... params) {
                try {
                    String stmt = "SELECT id FROM DBCategory WHERE isActive = 1 AND isDeleted = 0";
                    final Cursor cursor = db.rawQuery(stmt, null);
                    int recordIdColumnIndex = cursor.getColumnIndex("id");
                    // All saves share one transaction. If any save throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls the whole batch
                    // back.
                    ActiveAndroid.beginTransaction();
                    try {
                        while (cursor.moveToNext()) {
                            // Loads each active, non-deleted category by server id and saves it
                            // again without relations; categories that cannot be found are
                            // skipped.
                            DBCategory category = SyncableEntity.findById(DBCategory.class, cursor.getInt(recordIdColumnIndex));
                            if (category != null) {
                                category.saveWithoutRelations();
                            }
                        }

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

                // The result is always null, and errors are only logged.
                return null;
            }
        }.execute();
    }

    private static void migrateWalkInCustomers(SQLiteDatabase db, int previousDBVersion) {
        // Only files older than version 179 are rebuilt, new files at 0 included.
        if (previousDBVersion >= 179) {
            return;
        }

        List<DBWalkInCustomer> checkedInCustomers = new ArrayList<>();

        try {
            // Only check-ins from the start of today on are loaded. Older rows are not copied, so
            // they disappear with the DELETE in the finally block.
            long startOfDay = DateUtil.beginningOfDay(DateUtil.now()).getTime();

            List<DBWalkInCustomer> checkedInByGroupId = new Select().from(DBWalkInCustomer.class)
                    .where("checkInDate >= ?", startOfDay)
                    .and("isDeleted = 0")
                    .execute();

            Map<String, List<DBWalkInCustomer>> checkInsByGroup = new HashMap<>();

            for (DBWalkInCustomer customer : checkedInByGroupId) {
                // An empty groupId gets a fresh UUID, so each ungrouped check-in forms a group of
                // one.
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

            // In each group the first member becomes groupCheckIn, a new object. Later members
            // with a server id become deleted copies, and members without a server id are not
            // carried over at all.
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

                        // In groups of more than one, the row with the latest checkInDate in the
                        // group is read instead, because SQLite takes the plain columns of a max()
                        // aggregate query from the row holding the maximum. Groups of one,
                        // including every UUID group, never reach this query.
                        if (groupedCustomers.size() > 1) {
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
                        // The deleted copy keeps the original server id, so the sync sees an
                        // update that marks the old record deleted.
                        checkInCopy.markAsDeleted();
                    }

                    if (checkInCopy != null) {
                        // Copies only the listed fields, so groupId, serviceId and other columns
                        // are not copied; service ids reach the group row through setServicesIds
                        // below.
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

                        // Check-ins dated before today are marked deleted. Checkout and
                        // service-start times from before today are cleared.
                        if (checkInCopy.checkInDate != null && checkInCopy.checkInDate.getTime() < startOfDay) {
                            checkInCopy.markAsDeleted();
                        }

                        if (checkInCopy.checkedOutDateTime != null && checkInCopy.checkedOutDateTime.getTime() < startOfDay) {
                            checkInCopy.checkedOutDateTime = null;
                        }

                        if (checkInCopy.serviceStartDate != null && checkInCopy.serviceStartDate.getTime() < startOfDay) {
                            checkInCopy.serviceStartDate = null;
                        }

                        // Zero ids are treated as unset.
                        if (checkInCopy.orderMId != null && checkInCopy.orderMId == 0) {
                            checkInCopy.orderMId = null;
                        }

                        if (checkInCopy.employeeId != null && checkInCopy.employeeId == 0) {
                            checkInCopy.employeeId = null;
                        }

                        // A linked order gives Done, unless the order is on hold and not
                        // finalized, which gives OnHold and clears the checkout time; a missing
                        // order drops the link but keeps Done. Without an order, a checkout time
                        // gives Done, being in service gives InService, and anything else gives
                        // CheckedIn.
                        if (checkInCopy.orderMId != null) {
                            checkInCopy.status = DBWalkInCustomer.CheckInStatus.Done.getStatusId();

                            DBOrder order = DBOrder.findByMobileId(DBOrder.class, checkInCopy.orderMId);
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

                        // Modification tracking is cleared before re-marking, so the sync flags
                        // come only from the next lines: rows with a server id are queued for
                        // update and the rest for insert.
                        checkInCopy.clearModifiedState();

                        if (checkInCopy.id != null) {
                            checkInCopy.markAsUpdated();
                        } else {
                            checkInCopy.markAsInserted();
                        }

                        checkedInCustomers.add(checkInCopy);
                    }
                }

                // The group row gets the service ids of all members in member order; members
                // without a serviceId add nothing.
                groupCheckIn.setServicesIds(groupServices);
            }
        } catch (Exception e) {
            // This is not critical, so catching an exception just to log it
            LogManager.log(e, "Failed to migrate walk-in customer records to DB version 179!");
        } finally {
            // Runs even when building the list failed. The table is emptied and every copy
            // collected so far is saved, one saveWithoutRelations per row.
            db.execSQL("DELETE FROM DBWalkInCustomer");

            LogManager.log("Migrated %s walk-in customers", checkedInCustomers.size());

            for (DBWalkInCustomer customer : checkedInCustomers) {
                customer.saveWithoutRelations();
            }
        }
    }
}
