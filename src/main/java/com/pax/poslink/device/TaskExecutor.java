/*
 * Singleton wrapper around a cached thread pool. Tasks run on idle threads that are reused, or on
 * new threads with no upper limit, and this class never shuts the pool down.
 */
package com.pax.poslink.device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared background pool for the library's asynchronous jobs.
 */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
