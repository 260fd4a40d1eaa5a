/*
 * Runs one Runnable through the shared HelperFuncs.timer, with at most one scheduled TimerTask per
 * instance. Each schedule call cancels the previous task before it creates the new one. The same
 * lock guards the task field, scheduling and each execution, so cancel and run cannot interleave.
 * A run that begins after cancel has set task to null does nothing.
 */
package com.ixnevan.teamviewerlib.helper;

import java.util.TimerTask;

public class RepeatingTask {
    private final Runnable action;
    private ScheduledTask task = null;
    private final Object lock = new Object();

    public RepeatingTask(Runnable action) {
        this.action = action;
    }

    public final void scheduleOnce(long interval) {
        synchronized (lock) {
            // cancel takes the same lock again, which Java monitors allow because they are
            // reentrant.
            cancel();
            task = new ScheduledTask();
            HelperFuncs.timer.schedule(task, interval);
        }
    }

    public final void scheduleRepeating(long interval) {
        synchronized (lock) {
            cancel();
            task = new ScheduledTask();
            // A delay of 0 makes the first run immediate, and later runs follow at fixed-delay
            // intervals.
            HelperFuncs.timer.schedule(task, 0, interval);
        }
    }

    public final void cancel() {
        synchronized (lock) {
            if (task != null) {
                task.cancel();
            }
            task = null;
            // purge drops cancelled tasks from the shared timer's queue so they do not pile up
            // there.
            HelperFuncs.timer.purge();
        }
    }

    class ScheduledTask extends TimerTask {
        private ScheduledTask() {}

        @Override
        public void run() {
            synchronized (lock) {
                // synchronized calls to cancel() will run this check after we entered run() the
                // first time. In that case, we should not execute the action.
                if (task == null) {
                    return;
                }
                // The action runs while the lock is held, so it must not wait on another thread
                // that calls schedule or cancel on this instance.
                action.run();
            }
        }
    }
}
