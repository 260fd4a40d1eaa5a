/*
 * Polls total and free space, in kB, for the internal data partition and the external storage
 * path. Each is published as a {total, free} pair for its id, only when the pair changes. The
 * external path is resolved once when polling starts. While that path is not writable, {0, 0} is
 * reported instead. Two StatFs wrappers read sizes either through the byte-based API or as block
 * counts multiplied by the block size, chosen by platform version.
 */
package com.ixnevan.incomingsessionlib.monitor.export;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorUtils;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.PollingTask;
import com.ixnevan.incomingsessionlib.monitor.monitordata.LongArrayMonitorData;

class DiskUsageObserver extends ObserverBase {
	private final static String TAG = "ObserverDiskUsage";
	/**
	 * Wraps StatFs for API 18 and later, where it offers byte-based getters. It is used only
	 * behind the version check in sampleDiskUsage.
	 */
	@SuppressWarnings("deprecation")
	public static class StatFsV18 {
		private final StatFs statFs;
		
		@SuppressWarnings("deprecation")
		private StatFsV18(String path) {
			statFs = new StatFs(path);
		}
		
		@SuppressLint({ "NewApi", "deprecation" })
		private long getAvailableBytes() {
			return statFs.getAvailableBytes();
		}
		
		@SuppressLint({ "NewApi", "deprecation" })
		private long getTotalBytes() {
			return statFs.getTotalBytes();
		}
	}
	
	@SuppressWarnings("deprecation")
	public static class StatFsLegacy {
		private final StatFs statFs;
		
		@SuppressWarnings("deprecation")
		private StatFsLegacy(String path) {
			statFs = new StatFs(path);
		}
		
		@SuppressWarnings("deprecation")
		private long getAvailableBytes() {
			// Both factors are widened to long before multiplying. For example, 1,000,000 blocks
			// of 4,096 bytes is 4,096,000,000, which exceeds the int maximum of 2,147,483,647.
			return (long)(statFs.getAvailableBlocks()) * (long)(statFs.getBlockSize());
		}
		
		@SuppressWarnings("deprecation")
		private long getTotalBytes() {
			return (long)(statFs.getBlockCount()) * (long)(statFs.getBlockSize());
		}
	}
	
	public DiskUsageObserver(MonitorHost host) {
		super(
				host, 
				new MonitorId[] {
						MonitorId.DiskUsageInternal,
						MonitorId.DiskUsageExternal,
				});
	}

	@Override
	protected ObserverTask createObserverTask() {
		return new DiskUsageSampler();
	}
	
	class DiskUsageSampler extends PollingTask {
		/**
		 * These fields hold the last published pairs per id and the external path for the current
		 * run. onStop clears all three.
		 */
		private LongArrayMonitorData lastInternal = null;
		private LongArrayMonitorData lastExternal = null;
		private String externalPath = null;
		
		public DiskUsageSampler() {
		}
		
		@Override
		protected void onStart() {
			// The external path is resolved before the base start logic runs and stays fixed until
			// onStop.
			externalPath = MonitorUtils.getSdCardPath();
			super.onStart();
		}
		
		@Override
		protected void onStop() {
			// Clearing the last values makes the first tick after a restart publish again.
			super.onStop();
			lastInternal = null;
			lastExternal = null;
			externalPath = null;
		}

		@Override
		protected void onTick() {
			if (DiskUsageObserver.this.isMonitored(MonitorId.DiskUsageInternal)) {
				// GetDiskSize
				LongArrayMonitorData data = new LongArrayMonitorData(sampleDiskUsage(Environment.getDataDirectory().getAbsolutePath()));
				
				if (updateIfChanged(MonitorId.DiskUsageInternal, data)) {
					DiskUsageObserver.this.publishData(MonitorId.DiskUsageInternal, data);
				}
			}
			if (DiskUsageObserver.this.isMonitored(MonitorId.DiskUsageExternal)) {
				
				// An external path that is not writable reports {0, 0}. Because that also goes
				// through the change check, it is published once, not on every tick.
				if (MonitorUtils.isWritable(externalPath)) {
					LongArrayMonitorData data = new LongArrayMonitorData(sampleDiskUsage(externalPath));

					if (updateIfChanged(MonitorId.DiskUsageExternal, data)) {
						DiskUsageObserver.this.publishData(MonitorId.DiskUsageExternal, data);
					}
				} else {
					LongArrayMonitorData data = new LongArrayMonitorData(new long[] {
						0, 0
					});

					if (updateIfChanged(MonitorId.DiskUsageExternal, data)) {
						DiskUsageObserver.this.publishData(MonitorId.DiskUsageExternal, data);
					}
				}
			}
		}

		/**
		 * Returns {total, free} in kB. Integer division drops any remainder, so 1,536 bytes
		 * becomes 1 kB. If StatFs rejects the path with IllegalArgumentException, it logs a
		 * warning and returns {0, 0}.
		 */
		private long[] sampleDiskUsage(String path) {
			try {
				long totalSize;
				long freeSize;
				// The way of retrieving the total and available number of bytes
				// depends on the Android version, hence the separate helper classes.
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					StatFsV18 statFs = new StatFsV18(path);
					totalSize = statFs.getTotalBytes() / 1024; // Sizes from StatFs are in bytes, convert to kB
					freeSize = statFs.getAvailableBytes() / 1024; // Sizes from StatFs are in bytes, convert to kB
				} else {
					StatFsLegacy statFs = new StatFsLegacy(path);
					totalSize = statFs.getTotalBytes() / 1024; // Sizes from StatFs are in bytes, convert to kB
					freeSize = statFs.getAvailableBytes() / 1024; // Sizes from StatFs are in bytes, convert to kB
				}

				return new long[] {
					totalSize,
					freeSize
				};
			} catch (IllegalArgumentException ex) {
				Logging.warning(TAG, "Could not read disk usage information.");
				return new long[] {
					0,
					0
				};
			}
		}

		/**
		 * Returns true and stores the new pair when there is no previous pair or any element
		 * differs. Any other id logs an error and returns true.
		 */
		private boolean updateIfChanged(MonitorId id, LongArrayMonitorData data) {
			boolean result = true; 
			switch(id) {
				case DiskUsageInternal:
					result = ((null == lastInternal) || !sameValues(lastInternal.getLongArrayValue(), data.getLongArrayValue()));
					if (result) {
						lastInternal = data;
					}
					break;
				case DiskUsageExternal:
					result = ((null == lastExternal) || !sameValues(lastExternal.getLongArrayValue(), data.getLongArrayValue()));
					if (result) {
						lastExternal = data;
					}
					break;
				default:
					Logging.error(TAG, "Unknown enum! " + id.getId());
					break;
			}
			return result;
		}
		
		/**
		 * Arrays of different lengths are never equal. Otherwise the elements are compared
		 * pairwise until the first mismatch.
		 */
		private boolean sameValues(long[] list1, long[] list2) {
			if (list1.length != list2.length) {
				return false;
			}
			boolean result = true;
			for (int i = 0; i < list1.length; i++) {
				if (list1[i] != list2[i]) {
					result = false;
					break;
				}
			}
			return result;
		}
	}
}
