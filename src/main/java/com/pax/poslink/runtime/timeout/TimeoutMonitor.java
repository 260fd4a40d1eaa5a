/*
 * Keeps at most one pending TimerTask per CommSession in TASKS and runs all of them on one shared
 * daemon Timer thread. schedule replaces any earlier task for the same session, cancel removes and
 * stops it, and a task that fires removes itself before calling back. CommSession does not
 * override equals or hashCode, so sessions are keyed by identity and cancel needs the very object
 * that was scheduled.
 */
package com.pax.poslink.runtime.timeout;

import com.pax.poslink.CommSetting;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches running transactions: a task scheduled for a session runs if the session is not
 * cancelled within its timeout.
 */
public class TimeoutMonitor {
    /**
     * The daemon thread never keeps the JVM alive for pending timeouts. All tasks share this one
     * thread, so a slow onTimeout delays the ones after it.
     */
    private static final Timer TIMER = new Timer("POSLinkTimeoutMonitor", true);
    private static final Map<CommSession, TimerTask> TASKS = new ConcurrentHashMap<>();

    public static class CommSession {
        public final CommSetting commSetting;
        public final int id;

        public CommSession(CommSetting commSetting, int id) {
            this.commSetting = commSetting;
            this.id = id;
        }
    }

    public static void schedule(final ProcessTransTask task, final CommSession session, long timeoutMillis) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task removes itself before the callback, so a cancel made during or after
                // onTimeout finds nothing left to stop.
                TASKS.remove(session);
                task.onTimeout(session);
            }
        };
        // Scheduling the same session again cancels the earlier task, so the countdown restarts
        // instead of two tasks running.
        TimerTask old = TASKS.put(session, timerTask);
        if (old != null) {
            old.cancel();
        }
        TIMER.schedule(timerTask, timeoutMillis);
    }

    public static void cancel(CommSession session) {
        if (session == null) {
            return;
        }
        TimerTask task = TASKS.remove(session);
        if (task != null) {
            task.cancel();
        }
    }
}
