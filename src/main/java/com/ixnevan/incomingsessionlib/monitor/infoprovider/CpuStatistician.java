package com.ixnevan.incomingsessionlib.monitor.infoprovider;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;

import java.util.List;
import java.util.Locale;

/**
 * Singleton class to provide CPU statistics.<br>
 * Uses /proc/stat and /sys/devices/system/cpu to obtain
 * Statistics per CPU.
 */
public class CpuStatistician
{
  private static final String TAG = "CpuStatistician";

  /**
   * Keeps only the two latest cumulative samples of one counter; a load is the difference between
   * them.
   */
  static class CpuTimes
  {
    private long current;
    private long previous;

    private CpuTimes()
    {}

    public void addSample(long sample)
    {
      previous = current;
      current = sample;
    }

    public long getCurrent()
    {
      return current;
    }

    public long getPrevious()
    {
      return previous;
    }
  }

  private static CpuStatistician instance;

  /**
   * Lazy initialisation without synchronisation; callers on several threads could create more than
   * one instance.
   */
  public static CpuStatistician getInstance()
  {
    if (instance == null)
    {
      instance = new CpuStatistician();
    }
    return instance;
  }

  private final int cpuCount;

  private final SparseIntArray frequencies;
  private final SparseArray<CpuTimes> busyTimes;
  private final SparseArray<CpuTimes> idleTimes;

  private CpuStatistician()
  {
    cpuCount = countCpus();
    frequencies = new SparseIntArray(cpuCount);
    busyTimes = new SparseArray<CpuTimes>(cpuCount);
    idleTimes = new SparseArray<CpuTimes>(cpuCount);
  }

  /**
   * Count the CPUs installed in the device.
   * 
   * @return The number of installed CPUs
   */
  private int countCpus()
  {
    List<String> lines = HelperFuncs.execLines("ls /sys/devices/system/cpu");

    if (lines == null)
      return 1; // at least one CPU

    int counter = 0;
    for (String line : lines)
    {
      // Counts entries such as "cpu0", "cpu1"; other entries like "cpufreq" do not match because a
      // digit must follow "cpu".
      if (line.matches("cpu[0-9]+.*"))
        ++counter;
    }

    // Falls back to one CPU so the arrays are never empty.
    return counter != 0 ? counter : 1;
  }

  /**
   * @return Array containing the current CPU frequencies
   */
  public int[] getFrequencies()
  {
    int[] freqs = new int[cpuCount];
    for (int i = 0; i < cpuCount; ++i)
    {
      // CPUs never sampled read as 0, the SparseIntArray default.
      freqs[i] = frequencies.get(i);
    }
    return freqs;
  }

  /**
   * @return Array containing the current load of each CPU
   */
  public float[] getLoads()
  {
    float[] loads = new float[cpuCount];
    for (int i = 0; i < cpuCount; ++i)
    {
      loads[i] = computeLoad(i);
    }

    return loads;
  }

  /**
   * Sample the current CPU frequencies.
   * 
   * @return Array containing the current CPU frequencies
   */
  public int[] refreshFrequencies()
  {
    for (int i = 0; i < cpuCount; ++i)
    {
      frequencies.put(i, readFrequency(i));
    }
    return getFrequencies();
  }

  /**
   * Sample the current CPU loads.
   * 
   * @return Array containing the current CPU load of each CPU
   */
  public float[] sampleLoads()
  {
    readProcStat();
    return getLoads();
  }

  /**
   * Calculates the u=utilization of a specified CPU based on the two most
   * recent samples. u=active_time/total_time
   * 
   * @param cpuIndex
   *          0-based index of the CPU
   * @return Float value = utilization of specified CPU
   */
  private float computeLoad(int cpuIndex)
  {
    CpuTimes busy = getOrCreate(busyTimes, cpuIndex);
    CpuTimes idle = getOrCreate(idleTimes, cpuIndex);
    // Example: busy 100 -> 130 and idle 400 -> 470 gives 30 / 100 = 0.3. With only one sample,
    // previous values are 0, so this is the average since boot.
    float u = (float) (busy.getCurrent() - busy.getPrevious())
        / (busy.getCurrent() + idle.getCurrent()
            - (busy.getPrevious() + idle.getPrevious()));
    // A zero time delta gives NaN, which is reported as no load.
    if (Float.isNaN(u) || u < 0)
    { // can happen if there are no readings in idleTimes
      u = 0;
    } else if (u > 1)
    {
      u = 1;
    }

    return u;
  }

  /**
   * Read CPU usage information from /proc/stat and store the most recent values
   * of "active" (busy) and "inactive" (idle) times, as well as the previous
   * reading.
   */
  private void readProcStat()
  {
    List<String> lines = HelperFuncs.readFileLines("/proc/stat");
    String[] cpuLine;
    if (lines == null || lines.size() == 0)
      return;

    cpuLine = new String[cpuCount];

    if (cpuCount == 1)
    {
      // first line consists of data over all CPUs
      cpuLine[0] = lines.get(0).replaceAll(" +", " ");
    } else if (cpuCount > 1)
    {
      // assuming that lines.get(0) is aggregation over all CPUs
      // get detailed information per CPU starting at lines.get(1)
      for (int i = 0; i < cpuCount; ++i)
      {
        // Assumes per-CPU lines directly follow the aggregate line in order; fewer lines than
        // cpuCount throws IndexOutOfBoundsException.
        cpuLine[i] = lines.get(i + 1);
      }
    }

    for (String currCpuLine : cpuLine)
    {
      // parse cpu index
      int cpuIndex = parseCpuIndex(currCpuLine);

      String[] cpuInfo = currCpuLine.split(" ");
      // At least eight fields are needed: the label plus seven counters, indexed up to 7.
      if (cpuInfo.length >= 8)
      {
        // idle = ID(4)
        getOrCreate(idleTimes, cpuIndex).addSample(
            Long.parseLong(cpuInfo[4]));
        // active = User(1)+Nice(2)+System(3)+IoWait(5)+Irq(6)+SoftIrq(7)
        getOrCreate(busyTimes, cpuIndex).addSample(
            Long.parseLong(cpuInfo[1]) + Long.parseLong(cpuInfo[2])
                + Long.parseLong(cpuInfo[3]) + Long.parseLong(cpuInfo[5])
                + Long.parseLong(cpuInfo[6])
                + Long.parseLong(cpuInfo[7]));
      }
    }
  }

  /**
   * Parse the CPU index from the passed line and return it.
   * 
   * The parsed index enables to store CPU related information based on the
   * detected number of CPUs (cpuCount).
   * 
   * @param cpuLine
   *          The line to parse.
   * @return The parsed CPU index or -1 if no index was found.
   */
  private int parseCpuIndex(String cpuLine)
  {
    if (cpuLine == null)
      return -1;

    // With one CPU the aggregate line "cpu  ..." is used and stored as index 0.
    if (cpuCount == 1 && cpuLine.matches("cpu\\s+.*"))
    {
      return 0;
    } else if (cpuCount > 1 && cpuLine.matches("cpu[0-9]+.*"))
    {

      try
      {
        int startIndex = 3; // just behind "cpu"
        // The number ends at the first space, e.g. "cpu3 123 ..." gives 3.
        int endIndex = cpuLine.indexOf(' ');
        int cpuNumber = Integer.parseInt(
            cpuLine.substring(startIndex, endIndex));
        return cpuNumber;
      } catch (IndexOutOfBoundsException e)
      {
        Logging.error(TAG, "IndexOutOfBoundsException: " + e.getMessage());
        return -1;
      } catch (NumberFormatException e)
      {
        Logging.error(TAG, "NumberFormatException: " + e.getMessage());
        return -1;
      }
    } else
    {
      return -1;
    }
  }

  /**
   * Look in the "/sys/devices/system/cpu" folder to find the CPU data.
   * 
   * @return The CPU frequency in MHz, or -1 if it is not readable
   */
  private int readFrequency(int cpuIndex)
  {
    // read from scaling_cur_freq
    String cpuFile = String.format(
        Locale.ROOT, "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", cpuIndex);
    List<String> lines = HelperFuncs.readFileLines(cpuFile);
    // Any unreadable or non-numeric file leaves -1 in the result for that CPU.
    int freq = -1; // might be not readable
    if (lines != null && !lines.isEmpty())
    {
      try
      {
        freq = Integer.parseInt(lines.get(0));
        freq /= 1000; // kHz => MHz
      } catch (NumberFormatException e)
      {
        Logging.error(TAG, "NumberFormatException in findCpuFrequency(): "
            + e.getMessage());
      }
    }
    return freq;
  }

  private CpuTimes getOrCreate(SparseArray<CpuTimes> source, int index)
  {
    // A new CpuTimes is allocated on each call, even when the entry exists; the put stores it for
    // later lookups.
    CpuTimes found = source.get(index, new CpuTimes());
    source.put(index, found);
    return found;
  }
}
