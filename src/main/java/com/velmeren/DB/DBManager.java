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

public class DBManager extends ActivityManagerBase {

    private static final String COMPANY_DB_VERSION = "COMPANY_DB_VERSION";

    private static final String COLUMN_INTEGER = "INTEGER";
    private static final String COLUMN_TEXT = "TEXT";
    private static final String COLUMN_REAL = "REAL";
    private static final String COLUMN_BIGINT = "BIGINT";

    private static String sCurrentDbFileName;
    private static Integer sConnectedCompanyId;

    public static final int HOURS_TO_KEEP_ORDERS = 168;
    public static final int HOURS_TO_KEEP_ORDERS_FOR_RESTAURANT = 48;
    public static final int HOURS_TO_KEEP_ORDERS_ON_HOLD = 720;
    public static final int HOURS_TO_KEEP_ORDERS_ON_HOLD_FOR_RESTAURANT = 48;
    public static final int HOURS_TO_KEEP_LOCKED_ORDERS_ON_HOLD = 24;
    public static final int DAYS_TO_KEEP_CASH_DRAWERS = 7;
    public static final int DAYS_MAINTENANCE_INTERVAL = 1;

    public static final String MIGRATION_FAILED_ERROR = "MIGRATION_FAILED_ERROR";

    public static final String FAILED_DB_PATH_KEY = "FAILED_DB_PATH_KEY";

    public static final String DB_SERVICE_REQUIRED = "DB_SERVICE_REQUIRED";
    public static final String DB_SERVICE_REQUIRED_ON_DEMAND_KEY = "DB_SERVICE_REQUIRED_ON_DEMAND_KEY";
    public static final int DB_SERVICE_RANDOMIZATION_INTERVAL = 60;

    private static Handler sHandler = new Handler(Looper.getMainLooper());

    // Requests the DB service via a sticky broadcast
    private static Runnable mClockTimerRunnable = new Runnable() {
        @Override
        public void run() {
            LogManager.log("DB service requesting...");
            BroadcastManager.sendStickyBroadcast(new Intent(DB_SERVICE_REQUIRED));
        }
    };

    public static class MigrationFailedException extends SQLException {}

    // region DB file naming

    public static final String DB_FILE_COUNTER = "DB_FILE_COUNTER";

    public static String getFileCounterKey(int companyId) {
        return String.format(Locale.US, "%s_%d", DB_FILE_COUNTER, companyId);
    }

    public static int getDbFileCounterForCompanyId(int companyId) {
        // If no counter has been stored, 32 is used.
        return Settings.getInt(getFileCounterKey(companyId), 32);
    }

    public static void setDbFileCounterForCompanyId(int companyId, int value) {
        Settings.putInt(getFileCounterKey(companyId), value);
    }

    private static String getDbVersionKey(int companyId) {
        int fileCounter = DBManager.getDbFileCounterForCompanyId(companyId);
        String dbVersioningKey = COMPANY_DB_VERSION;

        // The version key includes the file counter, so a new counter value starts with version 0
        // and a full migration path. Example: company 5, counter 32 gives
        // "COMPANY_DB_VERSION_5_32".
        return String.format(Locale.US, "%s_%d_%d", dbVersioningKey, companyId, fileCounter);
    }

    // endregion

    public static String getCurrentDbFileName() {
        return sCurrentDbFileName;
    }

    public static String getCurrentDbPath() {
        return ActiveAndroid.getDatabase().getPath();
    }

    private static int getCompanyDBCurrentVersion(int companyId) {
        return Settings.getInt(getDbVersionKey(companyId), 0);
    }

    private static void setCompanyDBCurrentVersion(int companyId, int version) {
        Settings.putInt(getDbVersionKey(companyId), version);
    }

    private static String getBackupDBPathForCompany(int companyId) {
        String dbName = getDatabaseNameForCompanyId(companyId);
        File databasePath = getApplicationContext().getDatabasePath(dbName);
        return databasePath.getAbsolutePath() + "_backup";
    }

    private static int getDBDestinationVersion() {
        Object verCode = ReflectionUtils.getMetaData(getApplicationContext(), "AA_DB_VERSION");
        // This throws if the AA_DB_VERSION manifest meta-data is missing or is not an integer.
        return (Integer) verCode;
    }

    public static boolean shouldSwitchCompanyDB(int companyId) {
        // This returns true when no company is connected yet, when a different company is
        // requested, or when the ActiveAndroid cache has been torn down.
        return (sConnectedCompanyId == null ||
                sConnectedCompanyId != companyId ||
                !Cache.isInitialized());
    }

    public static void connectToCompanyDB(int companyId) throws MigrationFailedException {
        if (!shouldSwitchCompanyDB(companyId)) {
            LogManager.log("Already connected to DB for CID: %d...", companyId);
            return;
        }

        LogManager.log("Connecting to DB for CID: %d...", companyId );

        // Any open connection is closed before the connected company id and file name are
        // replaced, so no earlier handle survives into the new company's session.
        disconnectFromDB();

        sConnectedCompanyId = companyId;
        sCurrentDbFileName = getDatabaseNameForCompanyId(companyId);

        int currentVer = getCompanyDBCurrentVersion(companyId);
        int destinationVer = getDBDestinationVersion();
        boolean migrationNeeded = currentVer < destinationVer;

        // The backup is taken before ActiveAndroid opens the file, so it holds the schema exactly
        // as it was at currentVer; a failed migration points the user to this copy.
        if (migrationNeeded) {
            backupCompanyDB(companyId);
        }

        ActiveAndroid.initialize(configurationFromContextWithDBName(getApplicationContext(), sCurrentDbFileName), false);

        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (migrationNeeded) {
            try {
                performMigrations(db, currentVer, destinationVer, companyId);
                // The stored version advances only after every migration step succeeds; if a step
                // fails, the next connect sees the old version and runs the same migrations again.
                setCompanyDBCurrentVersion(companyId, destinationVer);
            } catch (SQLException ex) {
                onMigrationFailed(companyId, ex);
            }
        }

        try {
            // This runs on every connect, with or without a migration, and is given the version
            // read before any migration.
            performDbStructureCorrections(db, currentVer);
        } catch (SQLException ex) {
            onMigrationFailed(companyId, ex);
        }

        // This runs after migrations so the DBOrder and DBWalkInCustomer tables already match the
        // current schema.
        cleanUpCheckIns();

        scheduleNextMaintenance();
    }

    // Releases check-ins whose order no longer exists
    private static void cleanUpCheckIns() {
        // A check-in whose order row is gone gets its order link cleared and its status set to
        // Done.
        new Update(DBWalkInCustomer.class)
                .set("orderMId = NULL, status = ?", DBWalkInCustomer.CheckInStatus.Done.getStatusId())
                .where("orderMId NOT NULL AND NOT EXISTS (SELECT * FROM DBOrder O WHERE O.mobileId = orderMId)")
                .execute();
    }

    private static void onMigrationFailed(int companyId, SQLException ex) {
        LogManager.log("+++++++++++ DATABASE MIGRATION FAILED! +++++++++++: %s", ex.getMessage());

        DeviceManager.recordAnalyticsEvent("db_migration_failed");

        // For company 0, only the failure is logged and recorded; the connection is kept and no
        // exception is thrown.
        if (companyId == 0) {
            return;
        }

        if (ex.getCause() != null) {
            LogManager.log(ex.getCause().getStackTrace());
        }

        disconnectFromDB();

        String backupDBPath = getBackupDBPathForCompany(companyId);

        Intent intent = new Intent(MIGRATION_FAILED_ERROR);
        intent.putExtra(FAILED_DB_PATH_KEY, backupDBPath);

        BroadcastManager.sendBroadcast(intent);

        // This throws even when the failure came from a structure correction, so callers of
        // connectToCompanyDB always see the failure after being disconnected.
        throw new MigrationFailedException();
    }
}
