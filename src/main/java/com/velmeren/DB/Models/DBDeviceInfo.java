/*
 * Gathers a snapshot of device, app, session and memory state into plain public fields, meant to
 * be turned into JSON. getCurrent fills every field afresh on each call from device helpers, build
 * constants and the user session. getOtherInfo packs update history, system info and local sync
 * status into one JSON string. Each log helper builds its own snapshot, so logDeviceInfo collects
 * the state twice.
 */
package com.velmeren.DB.Models;

import android.app.ActivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.sql.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DBDeviceInfo {
	public String deviceName;

    public String registerName;
	
	public String deviceType;
	
	public String udid;
	
	public String macAddress;
	
	public String serialNumber;
	
	public String ipAddress;
	
	public String osVersion;
	
	public String iConnectVersion;
	
	public String iConnectApp;
	
	public Integer employeeId;
	
	public Integer companyId;
	
	public Date lastSyncDate;
	
	public Date lastLoginDate;
	
	public Date lastUpdateDate;
	
	public String batteryLevel;
	
	public String totalAvailableStorage;
			
	public String firmwareVersion;

	public String deviceModel;
	
	public String totalFreeMemory;

	public String architecture;

	public String otherInfo;

	public String memoryInfo;
	
	public static DBDeviceInfo getCurrent() {
		DBDeviceInfo deviceInfo = new DBDeviceInfo();

        deviceInfo.udid = ICDevice.getDeviceId();
		deviceInfo.deviceName = ICDevice.getDebugName();
        deviceInfo.registerName = ICDevice.getUserDefinedName();
        deviceInfo.deviceType = ICDevice.getDeviceType();
        deviceInfo.macAddress = ICDevice.getMacAddress();
        deviceInfo.serialNumber = ICDevice.getSerialNumber();
        deviceInfo.ipAddress = ICDevice.getIpAddress();
        deviceInfo.companyId = UserSession.getInstance().getCurrentCompanyId();
        deviceInfo.employeeId = UserSession.getInstance().getCurrentUserId();
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.iConnectVersion = LocalizationManager.getAppVersion();

		// Set to the moment the snapshot is taken, not read from stored sync state.
		deviceInfo.lastSyncDate = DateUtil.sqlNow();
        deviceInfo.lastLoginDate = ICDevice.getLastLoginDate();
        deviceInfo.lastUpdateDate = new Date(LocalizationManager.getLastApkUpdateDate());
        // Kept as text with a percent sign, e.g. 85 becomes "85%".
        deviceInfo.batteryLevel = ICDevice.getBatteryLevel() + "%";
        deviceInfo.totalAvailableStorage = formatSize(ICDevice.getAvailableStorage());
        deviceInfo.firmwareVersion = ICDevice.getFirmwareInfo();
        deviceInfo.deviceModel = Build.MODEL.toUpperCase();

        ActivityManager.MemoryInfo memoryInfo = ICDevice.getMemoryInfo();

        // Example: 1,610,612,736 of 4,294,967,296 bytes free gives "1.50 GB out of 4.00 GB".
        deviceInfo.totalFreeMemory = String.format("%s out of %s", formatSize(memoryInfo.availMem), formatSize(memoryInfo.totalMem));
        // The percentage is availMem * 100 / totalMem in float, e.g. 1.5 GB of 4 GB gives 37.5
        // before Money.formatDecimal; %% prints a literal percent sign.
        deviceInfo.memoryInfo = String.format("%s%% available, %s, threshold: %s, is low: %s",
                Money.formatDecimal(memoryInfo.availMem * 100.0f / memoryInfo.totalMem),
                deviceInfo.totalFreeMemory,
                formatSize(memoryInfo.threshold),
                memoryInfo.lowMemory);

        deviceInfo.architecture = System.getProperty("os.arch");

		// Always empty in this snapshot.
		deviceInfo.iConnectApp = "";

        deviceInfo.otherInfo = getOtherInfo();

		return deviceInfo;
	}

	private static String getOtherInfo() {
        HashMap<String, Object> info = new HashMap<>();
        // Update history is left out in debug builds.
        if (!Settings.isDebug()) {
            info.put("updateHistory", ICDevice.getAppUpdateHistory());
        }
        info.put("systemInfo", ICDevice.getSystemInfo());
        info.put("localSyncInfo", getLocalSyncInfo());

        return JsonParser.toJson(info);
    }

    private static Map<String, Object> getLocalSyncInfo() {
        Map<String, Object> syncInfoMap = new HashMap<>();

        // The stored role is an ordinal into DeviceRole, 0 when unset, so the saved value must be
        // a valid index.
        int roleIndex = Settings.getInt(LocalSyncManager.DEVICE_ROLE_KEY, 0);
        LocalSyncManager.DeviceRole deviceRole = LocalSyncManager.DeviceRole.values()[roleIndex];

        // Only a server reports an address, the saved one or else the one NetworkHelper returns;
        // other roles send an empty string.
        String serverIP = "";
        if (deviceRole == LocalSyncManager.DeviceRole.Server) {
            serverIP = Settings.getString(LocalSyncServer.IP_ADDRESS_KEY);
            if (TextUtils.isEmpty(serverIP)) {
                serverIP = NetworkHelper.getIPAddress(true);
            }
        }

        // These short keys go verbatim into the otherInfo JSON.
        syncInfoMap.put("se", LocalSyncManager.isLocalSyncEnabled());
        syncInfoMap.put("r", deviceRole.toString());
        syncInfoMap.put("sia", serverIP);
        syncInfoMap.put("icr", LocalSyncClient.getInstance().isWaitingForUpdatesFromServer());
        syncInfoMap.put("isr", LocalSyncServer.getInstance().isRunning());

        return syncInfoMap;
    }

	/**
	 * Divides by 1024 up to three times, stopping at GB, and prints two decimals in US locale.
	 * Example: 1536 gives "1.50 KB", 500 gives "500.00" with no suffix, and 2048 GB stays "2048.00
	 * GB".
	 */
	private static String formatSize(long bytes) {
	    float value = bytes;
	    String suffix = null;

	    if (value >= 1024) {
	    	suffix = " KB";
	        value /= 1024;
	        if (value >= 1024) {
	        	suffix = " MB";
	            value /= 1024;
	            if (value >= 1024) {
	                suffix = " GB";
	                value /= 1024;
	            }
	        }
	    }

	    StringBuilder resultBuffer = new StringBuilder(String.format(Locale.US, "%.2f", value));

	    if (suffix != null) {
            resultBuffer.append(suffix);
        }

	    return resultBuffer.toString();
	}

    @Override
    public String toString() {
        return String.format("Device info: %s", JsonParser.toPrettyJson(this));
    }

    /**
     * The memory line is logged first, then the full snapshot, each from a separate getCurrent
     * call.
     */
    public static void logDeviceInfo() {
        logMemoryInfo();
        LogManager.log(getCurrent().toString());
    }

    public static void logMemoryInfo() {
        LogManager.log("Device memory info:  %s", getCurrent().memoryInfo);
    }
}
