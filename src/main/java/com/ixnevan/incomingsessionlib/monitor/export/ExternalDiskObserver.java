/*
 * Polls whether the external storage path is writable and publishes that as the mounted flag, only
 * when it changes. The path is resolved when polling starts and cleared when it stops.
 */
package com.ixnevan.incomingsessionlib.monitor.export;

import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorUtils;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.PollingTask;
import com.ixnevan.incomingsessionlib.monitor.monitordata.BooleanMonitorData;

class ExternalDiskObserver extends ObserverBase {
	
	public ExternalDiskObserver(MonitorHost host) {
		super(
				host,
				new MonitorId[] {
						MonitorId.ExternalDiskMounted,
				});
	}
	
	@Override
	protected ObserverTask createObserverTask() {
		return new ExternalDiskSampler();
	}

	class ExternalDiskSampler extends PollingTask {
		private BooleanMonitorData lastMounted = null;
		private String externalPath = null;
		
		public ExternalDiskSampler() {
		}
		
		/**
		 * The path is resolved before the base start logic runs, so checkMounted uses the path for
		 * the current run.
		 */
		@Override
		protected void onStart() {
			externalPath = MonitorUtils.getSdCardPath();
			super.onStart();
		}
		
		@Override
		protected void onStop() {
			externalPath = null;
			super.onStop();
		}
		
		@Override
		protected void onTick() {
			checkMounted();
		}

		private void checkMounted() {
			// Mounted is defined here as the external path being writable.
			final boolean mounted = MonitorUtils.isWritable(externalPath);
			
			BooleanMonitorData data = new BooleanMonitorData(mounted);
			if (updateIfChanged(data)) {
				ExternalDiskObserver.this.publishData(MonitorId.ExternalDiskMounted, data);
			}
		}

		private boolean updateIfChanged(BooleanMonitorData data) {
			// The first reading is always published, and after that only a flip between true and
			// false.
			boolean result = ((null == lastMounted) || (lastMounted.getBooleanValue() != data.getBooleanValue()));
			if (result) {
				lastMounted = data;
			}
			return result;
		}
	}
}
