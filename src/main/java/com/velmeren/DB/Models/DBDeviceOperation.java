/*
 * Represents a command queued for this device, matched by its unique device id, and tracks whether
 * it completed or failed. processDataOperations runs pending ExecuteSql and SetDeviceSetting
 * commands, decrypting each payload and applying it to the local database or to Settings, and
 * always saves the outcome with markAsUpdated. ExecOnceOperationCallback handles commands meant to
 * run once, completing the executed row and soft-deleting its pending siblings of the same type.
 * getPendingOperations is the query behind both paths.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.google.gson.Gson;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

@Table(id = "_id", name = "DBDeviceOperation")
public class DBDeviceOperation extends SyncableEntity {
    /**
     * Defaults to this device's id at construction, the value getPendingOperations filters on.
     */
    @Column public String deviceUniqueId = ICDevice.getDeviceId();
    @Column public Integer operationType;
    @Column public Integer companyId;
    @Column public Integer employeeId;
    @Column public Integer deviceId;
    @Column public boolean isCompleted;
    @Column public boolean isFailed;
    @Column public Date creationDate;
    @Column public String operationData;
    @Column public String description;

    /**
     * Keeps earlier text and separates entries by newline, so repeated errors accumulate.
     */
    private void appendDescription(String value) {
        if (description != null) {
            description += "\n" + value;
        } else {
            description = value;
        }
    }

    /**
     * Record an error that occurred when execution of this operation
     */
    public void recordExecutionError(Exception e) {
        // A failed row no longer matches getPendingOperations, so it is not picked up again there.
        isFailed = true;
        appendDescription("execution error: " + e.getMessage());
    }

    /**
     * Get operation type
     */
    public OperationType getOperationType() {
        // Null, 0 (Any) and any unknown value all map to SendDatabase, so this never returns Any
        // or null.
        if (operationType == null || operationType == 0) {
            return OperationType.SendDatabase;
        } else {
            for (int i = 0; i < OperationType.values().length; i++) {
                OperationType result = OperationType.values()[i];
                if (result.getValue() == operationType) {
                    return result;
                }
            }
        }

        return OperationType.SendDatabase;
    }

    /**
     * The numeric values are what the operationType column stores; Any serves only as a query
     * wildcard in getPendingOperations.
     */
    public enum OperationType {
        Any(0),
        SendDatabase(1),
        SendLogs(2),
        ExecuteSql(3),
        LogOut(4),
        SetDeviceSetting(5);

        private int mValue;

        OperationType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Returns a new mutable list of every type but Any, i.e. values 1 to 5.
         */
        public static List<OperationType> getAllSupported() {
            List<OperationType> types = new ArrayList<>(Arrays.asList(OperationType.values()));
            // Remove 'any' operation type
            types.remove(Any);
            return types;
        }
    }

    public static void processDataOperations() {
        List<DBDeviceOperation> operations = new ArrayList<>();
        // Both lists arrive newest first, so the combined list is ExecuteSql newest-to-oldest
        // followed by SetDeviceSetting newest-to-oldest.
        operations.addAll(DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.ExecuteSql));
        operations.addAll(DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.SetDeviceSetting));

        // Walking backwards from the end runs SetDeviceSetting operations oldest first, then
        // ExecuteSql ones oldest first.
        ListIterator<DBDeviceOperation> i = operations.listIterator(operations.size());
        while (i.hasPrevious()) {
            // Declared inside the loop and assigned before anything that can throw, so catch and
            // finally see the current operation or null.
            DBDeviceOperation operation = null;
            try {
                operation = i.previous();
                String operationData = CryptographyManager.aes256DecryptFromBase64(operation.operationData, "OPERATION_DATA_KEY_PLACEHOLDER");
                // An empty decryption result counts as failure and reaches the catch block through
                // the exception in the else branch.
                if (!TextUtils.isEmpty(operationData)) {
                    if (operation.getOperationType() == OperationType.ExecuteSql) {
                        LogManager.log("Executing remote sql: %s", operationData);
                        SQLiteUtils.execSql(operationData);
                    }

                    if (operation.getOperationType() == OperationType.SetDeviceSetting) {
                        LogManager.log("Executing remote device settings: %s", operationData);
                        // The payload is a JSON array of objects with key, value and valueType
                        // fields, matching DeviceSettingInfo.
                        DeviceSettingInfo[] settingsList = new Gson().fromJson(operationData, DeviceSettingInfo[].class);
                        for (DeviceSettingInfo settingInfo : settingsList) {
                            // An empty value removes the setting whatever its valueType.
                            if (TextUtils.isEmpty(settingInfo.value)) {
                                Settings.removeKey(settingInfo.key);
                            } else {
                                // An unknown valueType aborts the rest of this operation, but
                                // settings already applied earlier in this loop stay applied.
                                DeviceSettingInfo.ValueType valueType = DeviceSettingInfo.ValueType.fromString(settingInfo.valueType);
                                if (valueType == null) {
                                    throw new Exception(String.format("Invalid value type: %s", settingInfo.valueType));
                                }
                                switch (valueType) {
                                    case Long:
                                        // A non-numeric value throws NumberFormatException here,
                                        // which the catch records as an execution error.
                                        Settings.putLong(settingInfo.key, Long.valueOf(settingInfo.value));
                                        break;
                                    case Integer:
                                        Settings.putInt(settingInfo.key, Integer.valueOf(settingInfo.value));
                                        break;
                                    case String:
                                        Settings.putString(settingInfo.key, settingInfo.value);
                                        break;
                                    case Boolean:
                                        // Boolean.valueOf never throws: anything other than
                                        // "true", ignoring case, becomes false.
                                        Settings.putBool(settingInfo.key, Boolean.valueOf(settingInfo.value));
                                        break;
                                }
                            }
                        }
                    }

                    // Reached only when decryption and every step above succeeded.
                    operation.isCompleted = true;
                } else {
                    throw new Exception(String.format("Failed to decrypt operation data: %s", operation.operationData));
                }
            } catch (Exception error) {
                // Failures are recorded on the row and logged, and the loop goes on with the next
                // operation.
                if (operation != null) {
                    operation.recordExecutionError(error);
                }
                LogManager.log(error);
                LogManager.log("Execute remote data operation error: %s", error.getMessage());
            } finally {
                // Success or failure, the row is marked updated and saved without relations so its
                // isCompleted or isFailed state persists.
                if (operation != null) {
                    operation.markAsUpdated();
                    operation.saveWithoutRelations();
                }
            }
        }
    }

    /**
     * Given the operation that was actually executed, completes its row and soft-deletes all other
     * pending rows of the same type, noting each as a likely duplicate.
     */
    public static class ExecOnceOperationCallback extends Callback<DBDeviceOperation> {
        @Override
        public void onSuccess(DBDeviceOperation operation) {
            if (operation == null) {
                return;
            }

            // Read fresh from the database, so the executed operation is included only while it is
            // still pending.
            List<DBDeviceOperation> otherPendingOperations = getPendingOperations(operation.getOperationType());

            // Mark the executed operation as completed and the other pending ones as deleted duplicates
            for (DBDeviceOperation operationToComplete : otherPendingOperations) {
                // Matches by mobileId; Objects.equals keeps the comparison null-safe.
                operationToComplete.isCompleted = Objects.equals(operationToComplete.mobileId, operation.mobileId);
                operationToComplete.isDeleted = !operationToComplete.isCompleted;

                if (!operationToComplete.isCompleted) {
                    operationToComplete.recordExecutionError(new Exception("Probably a duplicate"));
                }

                operationToComplete.markAsUpdated();
                operationToComplete.saveWithoutRelations();
            }
        }

        @Override
        public void onError(Exception error) {
            LogManager.log(error, "Failed to execute device operation");
        }
    }

    /**
     * Returns only this device's rows that are not completed, failed or deleted. For Any the type
     * filter becomes an IN list of every supported value, e.g. operationType IN (1, 2, 3, 4, 5).
     */
    public static List<DBDeviceOperation> getPendingOperations(OperationType operationType) {
        From select = new Select()
                .from(DBDeviceOperation.class)
                .where("deviceUniqueId = ?", ICDevice.getDeviceId())
                .and("isCompleted = 0 AND isFailed = 0 AND isDeleted = 0");
        if (operationType == OperationType.Any) {
            select.and(String.format("operationType IN (%s)", ListHelper.join(OperationType.getAllSupported(), ", ",
                    new ListHelper.ItemDelegate<OperationType, Object>() {
                        @Override
                        public Object getItem(OperationType item) {
                            return item.getValue();
                        }
                    })));
        } else {
            select.and("operationType = ?", operationType.getValue());
        }
        // Newest operations first
        select.orderBy("_id DESC");

        return select.execute();
    }

    @Override
    public String toString() {
        // Gives the inherited string, then the type and both flags, joined by colons.
        return String.format("%s:%s:isCompleted:%s:isFailed:%s", super.toString(), getOperationType(), isCompleted, isFailed);
    }

    /**
     * Gson fills these private fields by name from the payload; they are read only inside
     * processDataOperations.
     */
    private static class DeviceSettingInfo {
        private String key;
        private String value;
        private String valueType;

        private enum ValueType {
            Boolean("bool"),
            Integer("int"),
            Long("long"),
            String("string");

            private String mStringValue;

            ValueType(String value) {
                mStringValue = value;
            }

            /**
             * Exact, case-sensitive match on the payload string; null or unknown input returns
             * null, which the caller turns into an error.
             */
            public static ValueType fromString(String value) {
                for (ValueType valueType : values()) {
                    if (valueType.getStringValue().equals(value)) {
                        return valueType;
                    }
                }

                return null;
            }

            String getStringValue() {
                return mStringValue;
            }
        }
    }
}
