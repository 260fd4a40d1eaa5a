package com.ixnevan.incomingsessionlib.monitor;

import android.util.SparseArray;

import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

/**
 * The identifier for a monitor that can be subscribed to.<br />
 * Every constant must have a unique id.
 */
public enum MonitorId
{
	/**
	 * Fixed ids; the constants from CpuUsage on take their id from the RsModuleFeature value
	 * instead.
	 */
	AppEvents(1),

	ProcessList(2),

	ServiceList(3),

	SystemLogs(4),

	Screenshot(5),

	WifiConfigs(6),

	CpuUsage(RsModuleFeature.MM_CPUUSAGE),

	CpuFrequency(RsModuleFeature.MM_CPUFREQUENCY),

	BatteryLevel(RsModuleFeature.MM_BATTERYLEVEL),

	BatteryChargingState(RsModuleFeature.MM_BATTERYCHARGINGSTATE),

	BatteryTemperature(RsModuleFeature.MM_BATTERYTEMPERATURE),

	RamUsage(RsModuleFeature.MM_RAMUSAGE),

	WifiEnabled(RsModuleFeature.MM_WIFIENABLED),

	WifiIpAddress(RsModuleFeature.MM_WIFIIPADDRESS),

	WifiSSID(RsModuleFeature.MM_WIFISSID),

	WifiMacAddress(RsModuleFeature.MM_WIFIMACADDRESS),

	DiskUsageInternal(RsModuleFeature.MM_DISKUSAGEINTERNAL),

	DiskUsageExternal(RsModuleFeature.MM_DISKUSAGEEXTERNAL),

	ExternalDiskMounted(RsModuleFeature.MM_EXTERNALDISKMOUNTED),

	BluetoothEnabled(RsModuleFeature.MM_BLUETOOTHENABLED);

	// ============================================================================================
	// id lookup table
	// ============================================================================================

	private static final SparseArray<MonitorId> typesById = new SparseArray<>(MonitorId.values().length);
	static
	{
		for (MonitorId type : MonitorId.values())
		{
			// A duplicate id would overwrite the earlier constant here, so fromValue would return
			// only the last one.
			typesById.put(type.id, type);
		}
	}

	private final int id;

	public static MonitorId fromValue(int id)
	{
		// Returns null for an id that no constant uses.
		return typesById.get(id);
	}

	private MonitorId(int id)
	{
		this.id = id;
	}

	private MonitorId(RsModuleFeature feature)
	{
		this.id = feature.getValue();
	}

	/**
	 * @return The id of the current MonitorType
	 */
	public int getId()
	{
		return id;
	}
}
