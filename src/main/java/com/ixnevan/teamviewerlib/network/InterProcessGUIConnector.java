/*
 * Static store shared across threads on the GUI side. The listener and the pointer sit in volatile
 * fields, so a write on one thread is seen by all. Statistics live in ConcurrentHashMaps, one
 * global and one per client id, and each per-client map is created on its first write.
 */
package com.ixnevan.teamviewerlib.network;

import com.ixnevan.teamviewerlib.interfaces.CommandListener;
import com.ixnevan.teamviewerlib.manager.StatisticManager.StatisticField;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The GUI side of the link to the network core: it holds the one listener for session commands,
 * the statistics that the core reports (global and per client id) and the pointer of the
 * session's participant manager. Setting a value replaces the earlier one.
 */
public final class InterProcessGUIConnector
{
    private static volatile CommandListener commandListener;
    private static volatile long participantManagerPointer;
    /**
     * Values are boxed Longs or Strings under the same field, so a later set of the other type
     * replaces the earlier value. A null String throws NullPointerException because
     * ConcurrentHashMap accepts no null values.
     */
    private static final Map<StatisticField, Object> statistics = new ConcurrentHashMap<StatisticField, Object>();
    private static final ConcurrentHashMap<Integer, Map<StatisticField, Object>> clientStatistics = new ConcurrentHashMap<Integer, Map<StatisticField, Object>>();

    private InterProcessGUIConnector()
    {
    }

    public static void setCommandListener(CommandListener listener)
    {
        commandListener = listener;
    }

    public static void setParticipantManagerPointer(long pointer)
    {
        participantManagerPointer = pointer;
    }

    public static void setStatistic(StatisticField field, String value)
    {
        statistics.put(field, value);
    }

    public static void setStatistic(StatisticField field, long value)
    {
        statistics.put(field, value);
    }

    public static void setClientStatistic(int clientId, StatisticField field, String value)
    {
        clientStatisticsOf(clientId).put(field, value);
    }

    public static void setClientStatistic(int clientId, StatisticField field, long value)
    {
        clientStatisticsOf(clientId).put(field, value);
    }

    private static Map<StatisticField, Object> clientStatisticsOf(int clientId)
    {
        // computeIfAbsent runs atomically, so two threads writing a client's first statistic end
        // up sharing one map instead of one overwriting the other.
        return clientStatistics.computeIfAbsent(clientId, id -> new ConcurrentHashMap<StatisticField, Object>());
    }
}
