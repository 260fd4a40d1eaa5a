/*
 * Holds the ordered task list of one sync, which SyncManager appends to and walks with
 * getNextRequestAfter.
 */
package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.List;

public class SyncScenario {

    private final List<WebTask> mTasks = new ArrayList<>();

    /**
     * Returns the live list, so changes made through it bypass this class's locking.
     */
    public List<WebTask> getTasks() {
        return mTasks;
    }

    public synchronized void addTask(WebTask task) {
        List<WebTask> tasks = getTasks();
        tasks.add(task);
    }

    public synchronized void removeTask(WebTask task) {
        List<WebTask> tasks = getTasks();
        tasks.remove(task);
    }

    public synchronized void appendScenario(SyncScenario scenario) {
        getTasks().addAll(scenario.getTasks());
    }

    public synchronized WebTask getNextRequestAfter(WebTask destination) {
        List<WebTask> tasks = getTasks();

        // With tasks A, B, C: after B gives index 2, so C; after C gives 3, not below the size, so
        // null.
        int nextIndex = tasks.indexOf(destination) + 1;
        // nextIndex is 0 when the task is not part of the scenario
        if (tasks.size() > nextIndex && nextIndex != 0) {
            return tasks.get(nextIndex);
        }

        return null;
    }
}
