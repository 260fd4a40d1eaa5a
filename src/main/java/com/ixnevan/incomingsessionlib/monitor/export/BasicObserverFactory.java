/*
 * Hands out shared observers for device monitor ids, where one observer serves a group of related
 * ids, such as CpuUsage and CpuFrequency. The constructor fixes the advertised feature list and
 * mirrors it as MonitorId values for isSupported. createMonitor builds the group's observer on the
 * first request for any id in the group and returns that same instance afterwards. getMonitor only
 * looks up what already exists, and release destroys and clears every observer. The three methods
 * that touch the observer fields are synchronized on the factory, so creation, lookup and release
 * do not interleave.
 */
package com.ixnevan.incomingsessionlib.monitor.export;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.MonitorController;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorProvider;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

import java.util.ArrayList;
import java.util.List;

class BasicObserverFactory implements MonitorProvider {
	/**
	 * Each observer field stays null until createMonitor builds it, and release sets it back to
	 * null.
	 */
	private CpuObserver cpuObserver = null;
	private BatteryObserver batteryObserver = null;
	private ObserverRamUsage ramObserver = null;
	private ObserverWifi wifiObserver = null;
	private BluetoothObserver bluetoothObserver = null;
	private DiskUsageObserver diskObserver = null;
	private ExternalDiskObserver externalDiskObserver = null;
	/**
	 * getSupportedFeatures returns this list object itself, not a copy.
	 */
	private final ArrayList<RsModuleFeature> supportedTypes;
	private final List<MonitorId> monitorTypes;
	
	public BasicObserverFactory() {
		// The capacity of 14 covers the 13 features added unconditionally plus the optional
		// Bluetooth one.
		supportedTypes = new ArrayList<RsModuleFeature>(14);
		supportedTypes.add(RsModuleFeature.MM_CPUUSAGE);
		supportedTypes.add(RsModuleFeature.MM_CPUFREQUENCY);
		supportedTypes.add(RsModuleFeature.MM_BATTERYLEVEL);
		supportedTypes.add(RsModuleFeature.MM_BATTERYCHARGINGSTATE);
		supportedTypes.add(RsModuleFeature.MM_BATTERYTEMPERATURE);
		supportedTypes.add(RsModuleFeature.MM_RAMUSAGE);
		supportedTypes.add(RsModuleFeature.MM_WIFIENABLED);
		supportedTypes.add(RsModuleFeature.MM_WIFIIPADDRESS);
		supportedTypes.add(RsModuleFeature.MM_WIFIMACADDRESS);
		supportedTypes.add(RsModuleFeature.MM_WIFISSID);
		supportedTypes.add(RsModuleFeature.MM_DISKUSAGEINTERNAL);
		supportedTypes.add(RsModuleFeature.MM_DISKUSAGEEXTERNAL);
		supportedTypes.add(RsModuleFeature.MM_EXTERNALDISKMOUNTED);
		// Bluetooth is advertised only when the device reports the Bluetooth system feature, so on
		// other devices isSupported(BluetoothEnabled) returns false.
		if (AppContextHelper
				.getContext()
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			supportedTypes.add(RsModuleFeature.MM_BLUETOOTHENABLED);
		}
		
		// monitorTypes has the same size and order as supportedTypes, and each feature is
		// converted through its numeric value.
		monitorTypes = new ArrayList<MonitorId>(supportedTypes.size());
		for (int i = 0; i < supportedTypes.size(); ++i) {
			monitorTypes.add(MonitorId.fromValue(supportedTypes.get(i).getValue()));
		}
	}
	
	@Override
	public ArrayList<RsModuleFeature> getSupportedFeatures() {
		return supportedTypes;
	}
	
	
	@Override
	public boolean isSupported(MonitorId type) {
		return monitorTypes.contains(type);
	}

	@Override
	public synchronized MonitorController getMonitor(MonitorId type) {
		switch (type) {
			case CpuUsage:
			case CpuFrequency:
				return cpuObserver;
			case BatteryLevel:
			case BatteryChargingState:
			case BatteryTemperature:
				return batteryObserver;
			case RamUsage:
				return ramObserver;
			case WifiEnabled:
			case WifiIpAddress:
			case WifiMacAddress:
			case WifiSSID:
				return wifiObserver;
			case BluetoothEnabled:
				return bluetoothObserver;
			case DiskUsageInternal:
			case DiskUsageExternal:
				return diskObserver;
			case ExternalDiskMounted:
				return externalDiskObserver;
			default:
				Logging.warning("ObserverFactoryBasic", "MonitorType " + type.name() + " not supported");
				return null;
		}
	}

	@SuppressLint("NewApi")	
	@Override
	public synchronized MonitorController createMonitor(MonitorId type, MonitorHost host) {
		switch (type) {
			case CpuUsage:
			case CpuFrequency:
				if (null == cpuObserver) {
					cpuObserver = new CpuObserver(host);
				}
				return cpuObserver;
			case BatteryLevel:
			case BatteryChargingState:
			case BatteryTemperature:
				if (null == batteryObserver) {
					batteryObserver = new BatteryObserver(host);
				}
				return batteryObserver;
			case RamUsage:
				if (null == ramObserver) {
					ramObserver = new ObserverRamUsage(host);
				}
				return ramObserver;
			case WifiEnabled:
			case WifiIpAddress:
			case WifiMacAddress:
			case WifiSSID:
				if (null == wifiObserver) {
					wifiObserver = new ObserverWifi(host);
				}
				return wifiObserver;
			case BluetoothEnabled:
				if (null == bluetoothObserver) {
					bluetoothObserver = new BluetoothObserver(host);
				}
				return bluetoothObserver;
			case DiskUsageInternal:
			case DiskUsageExternal:
				if (null == diskObserver) {
					diskObserver = new DiskUsageObserver(host);
				}
				return diskObserver;
			case ExternalDiskMounted:
				if (null == externalDiskObserver) {
					externalDiskObserver = new ExternalDiskObserver(host);
				}
				return externalDiskObserver;
			default:
				Logging.warning("ObserverFactoryBasic", "MonitorType " + type.name() + " not supported");
				return null;
		}
	}

	@Override
	public synchronized void release() {
		// Each observer is destroyed and then dropped, so the next createMonitor builds a new
		// one.
		if (null != cpuObserver) {
			cpuObserver.destroy();
		}
		cpuObserver = null;
		if (null != batteryObserver) {
			batteryObserver.destroy();
		}
		batteryObserver = null;
		if (null != ramObserver) {
			ramObserver.destroy();
		}
		ramObserver = null;
		if (null != wifiObserver) {
			wifiObserver.destroy();
		}
		wifiObserver = null;
		if (null != bluetoothObserver) {
			bluetoothObserver.destroy();
		}
		bluetoothObserver = null;
		if (null != diskObserver) {
			diskObserver.destroy();
		}
		diskObserver = null;
		if (null != externalDiskObserver) {
			externalDiskObserver.destroy();
		}
		externalDiskObserver = null;
	}


}
