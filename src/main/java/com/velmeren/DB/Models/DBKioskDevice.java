/*
 * Persists kiosk device records through ActiveAndroid and maps each stored integer type onto the
 * DeviceType enum. It also tracks which record is the current kiosk by keeping that record's id as
 * text in DBConfiguration under CURRENT_KIOSK_DEVICE. getAll lists rows not flagged deleted,
 * sorted by name. setCurrent writes the id that getCurrent later parses and looks up.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBKioskDevice", id = "_id")
public class DBKioskDevice extends SyncableEntity {

    public enum DeviceType {
        None(-1, "None (disabled)"),
        Cashfull(0, "Cashfull (accept bills, dispense bills and coins)"),
        Cashless(1, "Cashless (accept bills only)");

        private final int mValue;
        private final String mDescription;

        public Integer getValue() {
            return mValue;
        }

        public String getDescription() {
            return mDescription;
        }

        @Override
        public String toString() {
            return getDescription();
        }

        DeviceType(int value, String description) {
            mValue = value;
            mDescription = description;
        }

        /**
         * Searches the constants in order; an unmatched value falls back to Cashfull rather than
         * None, so 5 yields Cashfull while -1 yields None.
         */
        public static DeviceType fromValue(int value) {
            for(DeviceType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return Cashfull;
        }
    }

    public static final String CURRENT_KIOSK_DEVICE = "KioskDevice.Current";

    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public Integer deviceType;

    @Column
    public String serverIp;

    @Column
    public Integer serverPort;

    @Column
    public String clientIp;

    @Column
    public Integer clientPort;

    // Utility methods

    public DeviceType getDeviceType() {
        // Precondition: deviceType must be set, because a null Integer cannot be unboxed into
        // fromValue's int parameter.
        return DeviceType.fromValue(deviceType);
    }

    @Override
    public String toString() {
        // For example, name "Lobby" with type 1 gives "Lobby (Type: Cashless (accept bills
        // only))".
        return String.format("%s (Type: %s)", name, getDeviceType().getDescription());
    }

    public static List<DBKioskDevice> getAll() {
        return new Select()
                .from(DBKioskDevice.class)
                .where("isDeleted <> 1")
                .orderBy("name")
                .execute();
    }

    public static DBKioskDevice getCurrent() {
        // The id is stored as text, and "0" is used when nothing is saved; a non-numeric stored
        // value makes the Integer constructor throw NumberFormatException.
        Integer currentDeviceId = new Integer(DBConfiguration.getValue(CURRENT_KIOSK_DEVICE, "0"));

        return new Select()
                .from(DBKioskDevice.class)
                .where("id = ?", currentDeviceId)
                .executeSingle();
    }

    public static void setCurrent(DBKioskDevice device) {
        // Stores the id as a string so that getCurrent can parse it back; a null device passes
        // null to setValue.
        DBConfiguration.setValue(CURRENT_KIOSK_DEVICE, (device == null) ? null : device.id.toString());
    }
}
