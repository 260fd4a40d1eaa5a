/*
 * Samples device memory on each polling tick and publishes it under the single RamUsage monitor.
 * The value is a two-element long array, total memory first and then freshly refreshed available
 * memory, both taken from the shared MemoryStatistician singleton.
 */
package com.ixnevan.incomingsessionlib.monitor.export;

import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.PollingTask;
import com.ixnevan.incomingsessionlib.monitor.infoprovider.MemoryStatistician;
import com.ixnevan.incomingsessionlib.monitor.monitordata.LongArrayMonitorData;

class ObserverRamUsage extends ObserverBase
{
  public ObserverRamUsage(MonitorHost host)
  {
    super(host, PUBLISHED_MONITORS);
  }

  @Override
  protected ObserverTask createObserverTask()
  {
    return new RamUsageSampler();
  }

  private static final MonitorId[] PUBLISHED_MONITORS = { MonitorId.RamUsage, };

  class RamUsageSampler extends PollingTask
  {
    final MemoryStatistician memoryInfoProvider;

    public RamUsageSampler()
    {
      memoryInfoProvider = MemoryStatistician.getInstance();
    }

    @Override
    protected void onTick()
    {
      final long[] memoryInfo = new long[] {
              memoryInfoProvider.getTotalMemory(),
              memoryInfoProvider.refreshAvailableMemory(),
      };
      // Published on every tick without comparing to the previous sample, so unchanged values are
      // sent again; consumers rely on the order total, then available.
      ObserverRamUsage.this.publishData(MonitorId.RamUsage, new LongArrayMonitorData(memoryInfo));
    }
  }
}
