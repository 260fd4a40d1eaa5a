/*
 * Singleton supplying total and available RAM in kilobytes, with byte counts divided by 1024.
 * Total memory is read once in the constructor: from ActivityManager on Jelly Bean and later, from
 * /proc/meminfo before that. Available memory changes only when refreshAvailableMemory refills the
 * shared MemoryInfo buffer.
 */
package com.ixnevan.incomingsessionlib.monitor.infoprovider;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.util.List;

public class MemoryStatistician
{
  private static MemoryStatistician instance;

  public static MemoryStatistician getInstance()
  {
    if (instance == null)
    {
      instance = new MemoryStatistician();
    }
    return instance;
  }

  private final ActivityManager activityManager;
  private final ActivityManager.MemoryInfo memoryInfo;

  private long totalMemory;
  private long availableMemory;

  private MemoryStatistician()
  {
    activityManager = (ActivityManager) 
        AppContextHelper.getSystemService(Context.ACTIVITY_SERVICE);
    memoryInfo = new ActivityManager.MemoryInfo();

    totalMemory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN 
        ? readSystemTotal() : readProcMemTotal();
  } // Singleton!

  /*
   * fallback for versions before Jelly Bean
   */
  private long readProcMemTotal()
  {
    // Parses the first line, e.g. "MemTotal:   123456 kB": runs of spaces collapse to one and
    // splitting gives params[1] = 123456. Returns -1 if the file is unreadable or the line has no
    // second field; a non-numeric field throws NumberFormatException.
    List<String> lines = HelperFuncs.readFileLines("/proc/meminfo");
    if (lines == null || lines.size() <= 0)
      return -1;

    String[] params = lines.get(0).replaceAll(" +", " ").split(" ");
    if (params.length <= 1)
      return -1;
    return Long.valueOf(params[1]);
  }

  private long readSystemTotal() 
  {
    activityManager.getMemoryInfo(memoryInfo);
    return memoryInfo.totalMem / 1024;
  }

  public long refreshAvailableMemory()
  {
    activityManager.getMemoryInfo(memoryInfo);
    availableMemory = memoryInfo.availMem / 1024;
    return getAvailableMemory();
  }

  public long getTotalMemory()
  {
    return totalMemory;
  }

  /**
   * Returns 0 until refreshAvailableMemory has run at least once.
   */
  public long getAvailableMemory()
  {
    return availableMemory;
  }
}
