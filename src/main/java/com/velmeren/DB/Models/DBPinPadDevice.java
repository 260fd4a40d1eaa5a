/*
 * Stores known pin pad devices and upserts them by unique id and device type. saveDevice calls
 * getDeviceWithId to find the newest non-deleted matching row and creates a new row only when none
 * is found. It then overwrites the connection details and stamps the modification time before
 * saving.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Devices.DeviceType;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;

@Table(name="DBPinPadDevice", id="_id")
public class DBPinPadDevice extends SyncableEntity {
    @Column(name="deviceUId")
    public String deviceUId;
    @Column
    public String deviceProperties;
    @Column
    public String deviceIpAddress;
    @Column
    public Integer devicePortNumber;
    @Column(name="deviceName")
    public String deviceName;
    @Column
    public Integer deviceType = 0;
    /**
     * Filled from the current session when the object is constructed, so a new row belongs to
     * whichever company is active at that moment.
     */
    @Column
    public Integer companyId = UserSession.getInstance().getCurrentCompanyId();
    @Column
    public Date modifiedDate;


    public DeviceType getDeviceType() {
        return DeviceType.fromInteger(this.deviceType);
    }

    public void setDeviceType(DeviceType type) {
        // Stores the enum ordinal; getDeviceType passes the stored integer back through
        // DeviceType.fromInteger.
        this.deviceType = type.ordinal();
    }

    public static DBPinPadDevice getDeviceWithId(String deviceId, DeviceType type) {
        // A null or empty id returns null without querying.
        if (TextUtils.isEmpty(deviceId)) return null;
        // Rows flagged deleted are skipped. If several rows match, the one with the highest id is
        // returned.
        return new Select().from(DBPinPadDevice.class).where("isDeleted == 0").and("deviceUId == ?", deviceId).and("deviceType == ?", type.ordinal()).orderBy("id DESC").executeSingle();
    }

    public static void saveDevice(DeviceType type, String deviceId, String deviceName, String ipAddress, Integer port, String deviceProperties) {
        // Nothing is saved unless both a name and an id are given.
        if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(deviceId)) return;
        DBPinPadDevice device = getDeviceWithId(deviceId, type);
        if (device == null) {
            device = new DBPinPadDevice();
        }
        device.setDeviceType(type);
        device.deviceUId = deviceId;
        device.deviceIpAddress = ipAddress;
        // A null port is stored as 0.
        device.devicePortNumber = port != null ? port : 0;
        device.deviceName = deviceName;
        device.deviceProperties = deviceProperties;
        device.modifiedDate = DateUtil.sqlNow();
        device.markAsUpdated();
        device.saveWithRelations();
    }
}
