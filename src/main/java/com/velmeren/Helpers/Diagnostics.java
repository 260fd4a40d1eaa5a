/*
 * Builds diagnostic archives of recent log or database files, uploads them, prunes old log and
 * database files, repairs order sync flags, and runs pending remote device operations. Archives
 * are zipped into the cache directory and handed to a FileUploadingCriticalOperation, whose
 * listener reports completion. performDiagnosticsOnDemand runs pending operations in a fixed
 * order: database send, then log send, then LogOut requests, then upload of the operation records,
 * and finally a forced-logout broadcast when a logout applied. A static list of in-progress
 * operation types rejects a second request of the same type until the first one's listener
 * completes.
 */
package com.velmeren.Helpers;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.RootPage.Info.Service.Operations.FileUploadingCriticalOperation;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FileLogger;
import com.velmeren.isskit.Helpers.FractionalProgressCallback;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Diagnostics {

    /**
     * Number of newest files per log pattern that are sent when no count is given, or when the
     * count cannot be read from the operation data.
     */
    private static final int DEFAULT_LOGS_COUNT_TO_SEND = 15;

    private static final String COMPRESSED_FILE_SUFFIX = ".zip";

    // Number of most recent database versions that are kept and sent
    private static final int DB_BACKUPS_LIMIT = 3;

    /**
     * File-name regexes passed to AssetManager.fileListInDir, each selecting one family of files
     * in the logs directory; the same three patterns drive both sending and deleting.
     */
    private static final String ICR_LOG_PATTERN = "iCRLog_.+";
    private static final String CC_LOGS_PATTERN = "iCR_.+";

    private static final String PAX_SDK_LOGS_PATTERN = "POSLog.+";

    /**
     * Shared static state: a type is added when its operation starts and removed only in the
     * completion listener, so while that listener has not fired, every new request of the same
     * type is rejected.
     */
    private static List<DBDeviceOperation.OperationType> sDeviceOperationsInProgressList = new ArrayList<>();

    /**
     * The timestamp has minute resolution, so two archives of the same type built within one
     * minute get the same file name.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);

    /**
     * Returns the current company's database files sorted by path name, limited to the last count
     * entries; a count of 0 or less returns them all. Customer-display and kitchen-display
     * configurations use company id 0, giving the pattern "iConnect_0_.+db". Sorting compares path
     * names as text, so the order follows characters rather than numeric versions.
     */
    private static List<File> findLastDbFiles(int count) {
        File file = new File(DBManager.getCurrentDbPath());
        String dir = file.getParent();

        boolean isCustomerDisplayMode = Settings.isCustomerDisplayAppConfig() || Settings.isAppConfig(Settings.APP_CONFIG_KITCHEN_DISPLAY);
        int companyId = isCustomerDisplayMode ? 0 : UserSession.getInstance().getCurrentCompanyId();

        String dbFilePattern = String.format(Locale.US, "iConnect_%d_.+db", companyId);
        List<File> dbFiles = AssetManager.fileListInDir(dir, dbFilePattern, false);
        Collections.sort(dbFiles);

        return count > 0 ? ListHelper.getSafeLastElementsOfList(dbFiles, count) : dbFiles;
    }

    /**
     * Sorts the matching files by path name and keeps the last count of them.
     */
    private static List<File> findLastLogFiles(@NonNull String pattern, int count) {
        List<File> logFiles = getLogFiles(pattern);
        Collections.sort(logFiles);
        return ListHelper.getSafeLastElementsOfList(logFiles, count);
    }

    private static List<File> getLogFiles(@NonNull String pattern) {
        String dir = FileLogger.getLogsDir();
        return AssetManager.fileListInDir(dir, pattern, false);
    }

    /**
     * Starts a SendLogs or SendDatabase operation unless one of the same type is already running.
     * The callback gets onSuccess when the upload listener completes, and onError on a duplicate
     * request or an unsupported type.
     */
    public static void executeDeviceOperationOnce(final DBDeviceOperation deviceOperation, final Callback<DBDeviceOperation> callback) {
        LogManager.log("Request to execute device operation %s", deviceOperation);

        final DBDeviceOperation.OperationType operationType = deviceOperation.getOperationType();
        // Duplicates are detected by operation type, not by instance, so a second, different
        // SendLogs operation is rejected while the first is still running.
        if (sDeviceOperationsInProgressList.contains(operationType)) {
            LogManager.log("Device operation %s is already executing", operationType);
            callback.onError(new Exception("The operation is currently executing"));
            return;
        }

        sDeviceOperationsInProgressList.add(operationType);
        LogManager.log("Device operation %s queued to execute", deviceOperation);

        // The zip error paths also call onComplete(null), so this listener clears the in-progress
        // entry and reports success whether or not the archive was built and uploaded.
        CriticalOperationDialog.CriticalOperation.Listener onComplete = new CriticalOperationDialog.CriticalOperation.Listener() {
            @Override
            public void onStart(CriticalOperationDialog.CriticalOperation criticalOperation) { }

            @Override
            public void onComplete(CriticalOperationDialog.CriticalOperation criticalOperation) {
                sDeviceOperationsInProgressList.remove(operationType);
                LogManager.log("Device operation %s completed", deviceOperation);
                callback.onSuccess(deviceOperation);
            }
        };

        switch (deviceOperation.getOperationType()) {
            case SendLogs:
                int logsCountToSend = DEFAULT_LOGS_COUNT_TO_SEND;
                try {
                    // operationData is decrypted from Base64 into text that holds the number of
                    // log files to send. Null or empty text, a decryption failure or non-numeric
                    // text all keep the default of 15; text "5" sends up to 5 files for each of
                    // the three patterns.
                    String logsCountStr = CryptographyManager.aes256DecryptFromBase64(
                            deviceOperation.operationData,
                            "<AES_KEY_PLACEHOLDER>"
                    );

                    if (logsCountStr != null && !TextUtils.isEmpty(logsCountStr)) {
                        logsCountToSend = Integer.parseInt(logsCountStr);
                    }
                } catch (Exception e) {
                    LogManager.log(e);
                }
                sendLogs(logsCountToSend, onComplete);
                break;
            case SendDatabase:
                sendDatabase(onComplete);
                break;
            default:
                // Unsupported types are reported through the callback; their type was already
                // added to the in-progress list above.
                callback.onError(new Exception("The operation is not supported for queueing"));
        }
    }

    /**
     * Produces names of the form
     * cid_<companyId>_<deviceId>_<systemName>_<yyyy-MM-dd-HH-mm>_<type>.zip, using the shared
     * minute-resolution formatter.
     */
    private static String getZipFileName(String type) {
        return String.format(Locale.US,
                "cid_%d_%s_%s_%s_%s" + COMPRESSED_FILE_SUFFIX,
                UserSession.getInstance().getCurrentCompanyId(),
                ICDevice.getDeviceId(),
                ICDevice.getSystemName(true),
                sDateFormat.format(new Date()),
                type);
    }

    /**
     * Zips the last DB_BACKUPS_LIMIT database files into the cache directory and uploads the
     * archive; on a zip error a toast is shown and the listener is completed.
     */
    public static void sendDatabase(@NonNull final CriticalOperationDialog.CriticalOperation.Listener listener) {
        final String zipFilePath = String.format("%s/%s", AssetManager.getCacheDir(), getZipFileName("databases"));
        // Only the DB_BACKUPS_LIMIT files that come last in path-name order go into the archive.
        List<File> databaseFiles = findLastDbFiles(DB_BACKUPS_LIMIT);
        AssetManager.zipFilesToArchiveAsync(databaseFiles, zipFilePath, new Callback() {
            @Override
            public void onSuccess(Object object) {
                sendFile(zipFilePath, listener);
            }

            @Override
            public void onError(Exception e) {
                if (e != null) {
                    ICAlertDialog.toastError("Failed to zip databases: " + e.getMessage());
                }
                // The listener is completed with null even on failure, so the caller's in-progress
                // state is released.
                listener.onComplete(null);
            }
        });
    }

    public static void sendLogs(@NonNull final CriticalOperationDialog.CriticalOperation.Listener listener) {
        sendLogs(DEFAULT_LOGS_COUNT_TO_SEND, listener);
    }

    /**
     * Device info, connected keyboards and settings are logged first, before the log files are
     * gathered.
     */
    public static void sendLogs(int logsCountToSend, @NonNull final CriticalOperationDialog.CriticalOperation.Listener listener) {
        DBDeviceInfo.logDeviceInfo();
        ICDevice.logConnectedKeyboards();
        Settings.logAll();

        final String zipFilePath = String.format("%s/%s", AssetManager.getCacheDir(), getZipFileName("logs"));

        // Each of the three patterns contributes up to logsCountToSend files, so the archive holds
        // at most three times that count.
        List<File> logFiles = new ArrayList<>();
        logFiles.addAll(findLastLogFiles(CC_LOGS_PATTERN, logsCountToSend));
        logFiles.addAll(findLastLogFiles(PAX_SDK_LOGS_PATTERN, logsCountToSend));
        logFiles.addAll(findLastLogFiles(ICR_LOG_PATTERN, logsCountToSend));

        AssetManager.zipFilesToArchiveAsync(logFiles, zipFilePath, new Callback() {
            @Override
            public void onSuccess(Object object) {
                sendFile(zipFilePath, listener);
            }

            @Override
            public void onError(Exception e) {
                if (e != null) {
                    ICAlertDialog.toastError("Failed to zip logs: " + e.getMessage());
                }
                if (listener != null) {
                    listener.onComplete(null);
                }
            }
        });
    }

    /**
     * Processes the three patterns one after another on the calling thread. Each gets a
     * FractionalProgressCallback, which maps that pattern's 0-100 progress onto the 0-60, 60-80
     * and 80-100 ranges of overall progress.
     */
    public static void deleteLogs(Date cutOffDate, Callback callback) {
        deleteLogsOfPattern(ICR_LOG_PATTERN, cutOffDate, new FractionalProgressCallback(0, 60, callback));
        deleteLogsOfPattern(CC_LOGS_PATTERN, cutOffDate, new FractionalProgressCallback(60, 80, callback));
        deleteLogsOfPattern(PAX_SDK_LOGS_PATTERN, cutOffDate, new FractionalProgressCallback(80, 100, callback));
    }

    /**
     * Files are judged by the start of their modification day. Today's files are skipped.
     * Uncompressed files newer than cutOffDate are zipped beside the original, and the original is
     * then deleted. Any file at or before cutOffDate is deleted, whether it is zipped or not. For
     * example, with a cutoff seven days back, a three-day-old log becomes log.zip, while a
     * ten-day-old .zip is removed.
     */
    private static void deleteLogsOfPattern(@NonNull String pattern, Date cutOffDate, Callback callback) {
        LogManager.log("Deleting old log files before: %s", cutOffDate);
        List<File> logFiles = getLogFiles(pattern);
        // Comparing start-of-day values makes every file modified at any time today equal to
        // currentDate.
        Date currentDate = DateUtil.beginningOfDay(DateUtil.now());
        Integer index = 0;
        for (File file : logFiles) {
            Date fileModificationDate = DateUtil.beginningOfDay(new Date(file.lastModified()));
            try {
                // continue skips index++, so skipped files are not counted and progress may end
                // below 100.
                if (fileModificationDate.equals(currentDate)) {
                    continue;
                }
                // after is strict, so a file whose day start equals cutOffDate counts as old and
                // is deleted.
                boolean isModifiedAfterCutOffDate = fileModificationDate.after(cutOffDate);
                boolean isCompressedFile = file.toString().endsWith(COMPRESSED_FILE_SUFFIX);
                String zipFilePath;
                if (isModifiedAfterCutOffDate && !isCompressedFile) {
                    // Compress the log file
                    LogManager.log("Compressing log file: %s", file);
                    zipFilePath = file + COMPRESSED_FILE_SUFFIX;
                    AssetManager.zipFilesToArchive(Arrays.asList(file), zipFilePath);
                    // Set the modification date of zip file the same as log file's modification date
                    File zipFile = new File(zipFilePath);
                    // The zip inherits the log's timestamp, so later runs judge the zip by the
                    // log's age and delete it once that age passes the cutoff.
                    zipFile.setLastModified(file.lastModified());
                }
                if (!isModifiedAfterCutOffDate || !isCompressedFile) {
                    // Delete the log file only if it's older than cutoff date or is the original one
                    LogManager.log("Deleting log file: %s", file);
                    file.delete();
                }
                if (callback != null) {
                    // Progress is computed before the increment: with 4 files it reports 0, 25, 50
                    // and 75.
                    callback.onProgress(Float.valueOf((float) index / logFiles.size() * 100).intValue());
                }
                index++;
            } catch (Exception e) {
                ICException exception = new ICException("Processing log file failed: " + e.getMessage(), e);
                LogManager.log(exception.getMessage());
                if (callback != null) {
                    callback.onError(exception);
                }
            }
        }

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Deletes database files whose version is DB_BACKUPS_LIMIT or more behind the current counter,
     * along with their companion files. With a current counter of 7, v4 and older are deleted
     * (delta of 3 or more), while v5, v6 and v7 are kept.
     */
    public static void deleteOldDatabaseFiles() {
        List<File> dbFilesList = findLastDbFiles(0);

        int companyId = UserSession.getInstance().getCurrentCompanyId();
        int currentDbFileCounter = DBManager.getDbFileCounterForCompanyId(companyId);

        // find() runs on the full path, so the capture group picks up the version digits after
        // "_v" in the file name.
        String dbFilePattern = "iConnect_\\d+_v(\\d+).db";
        final Pattern pattern = Pattern.compile(dbFilePattern);
        for (File dbFile : dbFilesList) {
            final Matcher matcher = pattern.matcher(dbFile.toString());
            while (matcher.find()) {
                try {
                    // A version that cannot be parsed throws, is caught below and logged, and the
                    // file is kept.
                    int deltaVersion = currentDbFileCounter - Integer.valueOf(matcher.group(1));
                    if (deltaVersion >= DB_BACKUPS_LIMIT) {
                        LogManager.log("Deleting old db file: %s", dbFile);
                        dbFile.delete();

                        // Delete all other db files with the same version number (like journal, wal etc)
                        for (String postfix: Arrays.asList("-journal", "-wal", "-shm", "_backup")) {
                            String otherDbFileName = dbFile.getName() + postfix;
                            File otherDbFile = new File(dbFile.getParent(), otherDbFileName);
                            if (otherDbFile.exists()) {
                                LogManager.log("Deleting old db file: %s", otherDbFile);
                                otherDbFile.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    LogManager.log("Deleting old db file failed: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * The listener is attached before execute, so the upload's completion reaches the caller's
     * listener.
     */
    private static void sendFile(String filePath, @NonNull CriticalOperationDialog.CriticalOperation.Listener listener) {
        File file = new File(filePath);
        LogManager.log("Starting file upload: %s", file.getName());

        CriticalOperationDialog.CriticalOperation operation = new FileUploadingCriticalOperation(
                file.getPath(),
                Webservice.getInstance().getUploadFileUrl());
        operation.setListener(listener);
        operation.execute(null);
    }

    /**
     * Dumps the logcat buffer once (-d), keeps each line that contains this process id, and writes
     * those lines to a per-company, per-day file in the cache directory, replacing any earlier
     * file of that name. Matching is by substring, so a line with the pid digits anywhere in it is
     * also kept. On IOException an error toast is shown and the File is still returned.
     */
    public static File extractLogToFile(Context context) {
        // store file into company-specific log file name
        Date currentTime = new Date();
        SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String fileName = String.format(Locale.US,"cid_%d_%s_appLog.log",
                UserSession.getInstance().getCurrentCompanyId(),
                logDateFormat.format(currentTime)
        );
        File outputFile = new File(context.getCacheDir(), fileName);

        // delete old log file to create a new one
        if (outputFile.exists()) {
            outputFile.delete();
        }

        int pid = android.os.Process.myPid();
        try {
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime *:V");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(String.valueOf(pid))) {
                    log.append(line);
                    log.append("\n");
                }
            }

            FileWriter fileWriter = new FileWriter(outputFile);
            fileWriter.write(log.toString());
            fileWriter.close();
        } catch (IOException e) {
            ICAlertDialog.toastError(e.toString());
        }

        return outputFile;
    }

    /**
     * For every child class, left-joins child rows to DBOrder on mobile id, filtered to rows whose
     * child id column is null while the order id is set. It gathers their order mobile ids and
     * marks each of those orders and their children as inserted.
     */
    public static void markPartiallySyncedOrdersWithChildrenAsInserted() {
        // A set is used, so each order is marked once even when several child rows or classes
        // point to it.
        Set<Long> orphanedOrderMobileIds = new HashSet<>();

        for (Class<? extends OrderChildObject> childClass : DBOrder.getChildClasses()) {
            String tableName = childClass.getSimpleName();
            String query = String.format("%s.orderMobileId = DBOrder.mobileId", tableName);
            String where = String.format("%s.id is null and DBOrder.id is not null", tableName);
            List<OrderChildObject> orphanedChildEntities = new Select()
                    .from(childClass)
                    .leftJoin(DBOrder.class)
                    .on(query)
                    .where(where)
                    .execute();

            for (OrderChildObject orphanedChildEntity : orphanedChildEntities) {
                orphanedOrderMobileIds.add(orphanedChildEntity.getOrderMobileId());
            }
        }

        for (Long orderMobileId : orphanedOrderMobileIds) {
            markOrderWithChildrenAsInserted(orderMobileId);
        }
    }

    /**
     * Sets isInserted = 1 on the matching order and on every child table's rows for it, but only
     * if lastPutOnHoldDate is null, which leaves orders on hold untouched. For mobileId 42, the
     * order update's condition is "lastPutOnHoldDate is null and mobileId = 42". A null id formats
     * as "null", which matches no rows.
     */
    public static void markOrderWithChildrenAsInserted(Long orderMobileId) {
        String orderMobileIdFilter = String.format(Locale.US, "lastPutOnHoldDate is null and mobileId = %d", orderMobileId);
        String query = String.format(Locale.US, "(select mobileId from DBOrder where %s)", orderMobileIdFilter);

        SQLiteDatabase db = ActiveAndroid.getDatabase();

        // The order is updated first. The child subquery's filter does not depend on isInserted,
        // so it still selects the same order afterwards.
        db.execSQL("update DBOrder set isInserted = 1 where " + orderMobileIdFilter);

        for (Class<? extends OrderChildObject> childClass : DBOrder.getChildClasses()) {
            String tableName = childClass.getSimpleName();
            String sql = String.format(Locale.US, "update %s set isInserted = 1 where orderMobileId IN %s", tableName, query);
            db.execSQL(sql);
        }
    }

    /**
     * Collects items, taxes, payments, discounts and tips, then clears each one's id, sets
     * isInserted and saves it without relations. The order itself is saved last in the same way.
     */
    public static void markOrderWithChildrenAsInserted(DBOrder order) {
        List<OrderChildObject> allOrderDetails = new ArrayList<>();

        allOrderDetails.addAll(order.getItems());
        allOrderDetails.addAll(order.getOrderTaxes());
        allOrderDetails.addAll(order.getPayments());
        allOrderDetails.addAll(order.getOrderDiscounts());
        allOrderDetails.addAll(order.getTips());

        for (OrderChildObject childObject : allOrderDetails) {
            childObject.id = null;
            childObject.isInserted = true;
            childObject.saveWithoutRelations();
        }

        order.id = null;
        order.isInserted = true;
        order.saveWithoutRelations();
    }

    /**
     * Processes data operations, then runs the first pending SendDatabase operation, if any.
     * Success and error both continue to sendLogsOnDemand, and callback.onSuccess is reached in
     * every case. Only one operation of each type runs per call.
     */
    public static void performDiagnosticsOnDemand(final Callback<Object> callback) {
        DBDeviceOperation.processDataOperations();

        List<DBDeviceOperation> operations = DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.SendDatabase);
        if (operations.size() > 0) {
            DBDeviceOperation.ExecOnceOperationCallback opCallback = new DBDeviceOperation.ExecOnceOperationCallback() {
                @Override
                public void onSuccess(DBDeviceOperation operation) {
                    super.onSuccess(operation);
                    onComplete();
                }

                @Override
                public void onError(Exception ex) {
                    super.onError(ex);
                    onComplete();
                }

                void onComplete() {
                    sendLogsOnDemand(new Callback<Object>() {
                        @Override
                        public void onSuccess(Object object) {
                            callback.onSuccess(object);
                        }
                    });
                }
            };

            executeDeviceOperationOnce(operations.get(0), opCallback);
        } else {
            sendLogsOnDemand(new Callback<Object>() {
                @Override
                public void onSuccess(Object object) {
                    callback.onSuccess(object);
                }
            });
        }
    }

    /**
     * Runs the first pending SendLogs operation, then reports success before starting LogOut
     * processing. With nothing pending, it does both immediately.
     */
    private static void sendLogsOnDemand(final Callback<Object> callback) {
        List<DBDeviceOperation> operations = DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.SendLogs);
        if (operations.size() > 0) {
            DBDeviceOperation.ExecOnceOperationCallback opCallback = new DBDeviceOperation.ExecOnceOperationCallback() {
                @Override
                public void onSuccess(DBDeviceOperation operation) {
                    super.onSuccess(operation);
                    onComplete();
                }

                @Override
                public void onError(Exception ex) {
                    super.onError(ex);
                    onComplete();
                }

                void onComplete() {
                    callback.onSuccess(null);
                    logOutOnDemand();
                }
            };

            executeDeviceOperationOnce(operations.get(0), opCallback);
        } else {
            callback.onSuccess(null);
            logOutOnDemand();
        }
    }

    /**
     * A pending LogOut is marked completed when its employee is missing or is the current user;
     * otherwise an execution error is recorded. Every operation is marked updated and saved so the
     * upload that follows sends it. A logout broadcast is requested only if at least one operation
     * completed.
     */
    private static void logOutOnDemand() {
        List<DBDeviceOperation> operations = DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.LogOut);

        boolean logoutOnceDone = false;

        if (operations.size() > 0) {
            for (DBDeviceOperation operation : operations) {
                DBEmployee employee = (DBEmployee) SyncableEntity.findById(DBEmployee.class, operation.employeeId);

                if (employee == null || employee.id.equals(UserSession.getInstance().getCurrentUserId())) {
                    operation.isCompleted = true;
                    logoutOnceDone = true;
                } else {
                    operation.recordExecutionError(new Exception("Target user not logged in"));
                }

                operation.markAsUpdated();
                operation.saveWithRelations();
            }
        }

        uploadDeviceOperations(logoutOnceDone);
    }

    /**
     * PUTs device operations to "common/device/operations". Finishing and failing both reach
     * onComplete, so the local logout happens even when the upload fails.
     */
    private static void uploadDeviceOperations(final boolean logoutOnceDone) {
        new StandardPutTask("common/device/operations", DBDeviceOperation.class) {
            @Override
            protected void notifyListenerOfFinish() {
                onComplete();
            }

            @Override
            protected void notifyListenerOfError(Exception ex) {
                onComplete();
            }

            void onComplete() {
                if (logoutOnceDone) {
                    requestLogout();
                }
            }
        }.execute();
    }

    private static void requestLogout() {
        final Intent forceLogoutIntent = new Intent(UserSession.FORCE_LOGOUT_REQUESTED);
        // The extra set to false asks for the forced logout to happen without notifying the user.
        forceLogoutIntent.putExtra(UserSession.EXTRA_FORCE_LOGOUT_NOTIFY_USER, false);
        BroadcastManager.sendBroadcast(forceLogoutIntent);
    }

}
