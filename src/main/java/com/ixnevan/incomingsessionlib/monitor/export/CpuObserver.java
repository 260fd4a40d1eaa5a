/*
 * Samples CPU load and CPU frequency from the shared CpuStatistician on each polling tick. Every
 * non-null sample for a monitored id is published, with no check for change.
 */
package com.ixnevan.incomingsessionlib.monitor.export;

import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.PollingTask;
import com.ixnevan.incomingsessionlib.monitor.infoprovider.CpuStatistician;
import com.ixnevan.incomingsessionlib.monitor.monitordata.FloatArrayMonitorData;
import com.ixnevan.incomingsessionlib.monitor.monitordata.IntegerArrayMonitorData;

class CpuObserver extends ObserverBase {
	public CpuObserver(MonitorHost host) {
		super(
				host, 
				new MonitorId[] {
						MonitorId.CpuUsage,
						MonitorId.CpuFrequency,
				});
	}

	@Override
	protected ObserverTask createObserverTask() {
		return new CpuSampler();
	}
	
	class CpuSampler extends PollingTask {
		public CpuSampler() {
		}
		
		@Override
		protected void onTick() {
			// Only the ids currently monitored are sampled, so a disabled id costs nothing on a
			// tick.
			CpuStatistician statistician = CpuStatistician.getInstance();
			if (CpuObserver.this.isMonitored(MonitorId.CpuUsage)) {
				float[] loadValues = statistician.sampleLoads();
				if (null != loadValues) {
					CpuObserver.this.publishData(MonitorId.CpuUsage, new FloatArrayMonitorData(loadValues));	
				}
			}
			if (CpuObserver.this.isMonitored(MonitorId.CpuFrequency)) {
				int[] frequencyValues = statistician.refreshFrequencies();
				if (null != frequencyValues) {
					CpuObserver.this.publishData(MonitorId.CpuFrequency, new IntegerArrayMonitorData(frequencyValues));
				}
			}
		}
	}
}
