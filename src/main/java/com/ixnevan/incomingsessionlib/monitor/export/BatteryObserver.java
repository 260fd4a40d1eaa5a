/*
 * Reports battery level, charging state and temperature from system battery and power broadcasts.
 * A receiver task listens for battery changes and for power connect and disconnect events. Both a
 * live broadcast and the intent handed over at registration go through dispatchIntent, which
 * handles only the ids currently monitored. Each value is published only when it differs from the
 * last value published for that id. resetState clears that memory, so the next reading is
 * published again.
 */
package com.ixnevan.incomingsessionlib.monitor.export;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.BroadcastTask;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.monitordata.BooleanMonitorData;
import com.ixnevan.incomingsessionlib.monitor.monitordata.FloatMonitorData;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;

class BatteryObserver extends ObserverBase {
	private final static String TAG = "ObserverBattery";
	
	public BatteryObserver(MonitorHost host) {
		super(
				host,
				new MonitorId[] {
						MonitorId.BatteryLevel,
						MonitorId.BatteryChargingState,
						MonitorId.BatteryTemperature,
				});
	}

	@Override
	protected ObserverTask createObserverTask() {
		return new BatteryReceiver();
	}

	/**
	 * Keeps the last published value for each battery id so that unchanged readings are not sent
	 * again.
	 */
	class BatteryReceiver extends BroadcastTask {
		private FloatMonitorData lastTemperature = null;
		private BooleanMonitorData lastChargingState = null;
		private FloatMonitorData lastLevel = null;

		public BatteryReceiver() {
			// An anonymous IntentFilter subclass adds the three actions in its instance
			// initializer.
			super(new IntentFilter() {
				{
					addAction(Intent.ACTION_BATTERY_CHANGED);
					addAction(Intent.ACTION_POWER_CONNECTED);
					addAction(Intent.ACTION_POWER_DISCONNECTED);
				}
			});
		}

		@Override
		protected void onBroadcast(Intent intent) {
			dispatchIntent(intent);
		}

		@Override
		protected void onRegistered(Intent intent) {
			dispatchIntent(intent);
		}

		@Override
		protected void resetState() {
			lastTemperature = null;
			lastChargingState = null;
			lastLevel = null;
		}

		private void dispatchIntent(Intent intent) {
			// A null intent, for example none handed over at registration, publishes nothing.
			if (null == intent) {
				return;
			}
			if (BatteryObserver.this.isMonitored(MonitorId.BatteryLevel)) {
				handleLevel(intent);
			}
			if (BatteryObserver.this.isMonitored(MonitorId.BatteryChargingState)) {
				handleChargingState(intent);
			}
			if (BatteryObserver.this.isMonitored(MonitorId.BatteryTemperature)) {
				handleTemperature(intent);
			}
		}

		private void handleLevel(Intent intent) {
			// A missing extra reads as -1 and skips the update.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if ((-1 == level) || (-1 == scale)) {
				return;
			}

			// The level is reported as a fraction of the scale. For example, level 45 with scale
			// 100 gives 0.45.
			FloatMonitorData data = new FloatMonitorData(((float) level / (float) scale));
			if (updateIfChanged(MonitorId.BatteryLevel, data)) {
				BatteryObserver.this.publishData(MonitorId.BatteryLevel, data);
			}
		}

		private void handleChargingState(Intent intent) {
			final int pluggedState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			if (-1 == pluggedState) {
				return;
			}

			// EXTRA_PLUGGED is 0 on battery and positive for any plugged power source. So true
			// here means a power source is connected.
			BooleanMonitorData data = new BooleanMonitorData((pluggedState > 0));
			if (updateIfChanged(MonitorId.BatteryChargingState, data)) {
				BatteryObserver.this.publishData(MonitorId.BatteryChargingState, data);
			}
		}

		private void handleTemperature(Intent intent) {
			final int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			if (-1 == temperature) {
				return;
			}
			
			// The battery temperature extra is in tenths of a degree Celsius. For example, 315
			// becomes 31.5.
			FloatMonitorData data = new FloatMonitorData(((float) temperature / 10f));
			if (updateIfChanged(MonitorId.BatteryTemperature, data)) {
				BatteryObserver.this.publishData(MonitorId.BatteryTemperature, data);
			}
		}


		/**
		 * Returns true and stores the new value when there is no previous value or the value
		 * differs, using exact float and boolean comparison. An id outside the switch logs an
		 * error and still returns true.
		 */
		private boolean updateIfChanged(MonitorId id, MonitorData data) {
			boolean result = true;
			switch (id) {
				case BatteryTemperature:
					FloatMonitorData newTemperature = (FloatMonitorData) data;
					result = ((null == lastTemperature) || (lastTemperature.getFloatValue() != newTemperature.getFloatValue()));
					if (result) {
						lastTemperature = newTemperature;
					}
					break;
				case BatteryChargingState:
					BooleanMonitorData newChargingState = (BooleanMonitorData) data;
					result = ((null == lastChargingState) || (lastChargingState.getBooleanValue() != newChargingState.getBooleanValue()));
					if (result) {
						lastChargingState = newChargingState;
					}
					break;
				case BatteryLevel:
					FloatMonitorData newLevel = (FloatMonitorData) data;
					result = ((null == lastLevel) || (lastLevel.getFloatValue() != newLevel.getFloatValue()));
					if (result) {
						lastLevel = newLevel;
					}
					break;
				default:
					Logging.error(TAG, "Unknown enum! " + id.getId());
					break;
			}
			return result;
		}
	}
}
