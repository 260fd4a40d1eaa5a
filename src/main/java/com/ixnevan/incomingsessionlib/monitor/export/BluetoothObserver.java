/*
 * Reports whether Bluetooth is on. At registration it reads the default adapter directly, and
 * afterwards it reacts to each adapter state-change broadcast. A value is published only when it
 * differs from the last published one, and resetState clears that memory.
 */
package com.ixnevan.incomingsessionlib.monitor.export;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.BroadcastTask;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.monitordata.BooleanMonitorData;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;

class BluetoothObserver extends ObserverBase {
	private final static String TAG = "ObserverBluetooth";
	
	public BluetoothObserver(MonitorHost host) {
		super(
				host,
				new MonitorId[] {
						MonitorId.BluetoothEnabled,
				});
	}

	@Override
	protected ObserverTask createObserverTask() {
		return new BluetoothReceiver();
	}

	class BluetoothReceiver extends BroadcastTask {
		private BooleanMonitorData lastEnabled = null;

		public BluetoothReceiver() {
			super(new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		}

		@Override
		protected void onBroadcast(Intent intent) {
			if (null == intent) {
				return;
			}

			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// Only STATE_ON counts as enabled. Turning on, turning off, off, and a missing extra
			// (which defaults to ERROR) all map to false. For example, STATE_TURNING_OFF publishes
			// false right away.
			final boolean enabled = (state == BluetoothAdapter.STATE_ON);

			BooleanMonitorData data = new BooleanMonitorData(enabled);
			if (updateIfChanged(MonitorId.BluetoothEnabled, data)) {
				BluetoothObserver.this.publishData(MonitorId.BluetoothEnabled, data);
			}
		}

		@Override
		protected void onRegistered(Intent intent) {
			// With no Bluetooth adapter, nothing is published at registration.
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (null == adapter) {
				return;
			}

			BooleanMonitorData data = new BooleanMonitorData(adapter.isEnabled());
			if (updateIfChanged(MonitorId.BluetoothEnabled, data)) {
				BluetoothObserver.this.publishData(MonitorId.BluetoothEnabled, data);
			}
		}

		@Override
		protected void resetState() {
			lastEnabled = null;
		}

		/**
		 * Returns true and records the value when there is no previous value or it differs. Any
		 * other id logs an error and returns true.
		 */
		private boolean updateIfChanged(MonitorId id, MonitorData data) {
			boolean result = true; 
			switch(id) {
				case BluetoothEnabled:
					BooleanMonitorData newEnabled = (BooleanMonitorData)data;
					result = ((null == lastEnabled) || (lastEnabled.getBooleanValue() != newEnabled.getBooleanValue()));
					if (result) {
						lastEnabled = newEnabled;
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
