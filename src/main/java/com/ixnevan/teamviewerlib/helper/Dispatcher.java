/*
 * Routes Runnables to one of two threading models through a per-constant TaskSubmitter. post only
 * delegates to that submitter and returns its Future. MAIN runs the task on the UI thread: inline
 * when the caller is already there, otherwise through a main-looper Handler. CACHEDTHREADPOOL
 * sends the task to one shared cached pool that is created when the nested class is initialised
 * and is never shut down.
 */
package com.ixnevan.teamviewerlib.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Post runnables to the threading model.
 */
public enum Dispatcher {
    /**
     * All Runnables which gets posted to this dispatcher will be invoked in the main thread (UI
     * thread).
     */
    MAIN(new MainThreadExecutor()),

    /**
     * All Runnables which gets posted to this dispatcher will be invoked in a thread pool.
     * If There are no idle threads available a new one will be started.
     */
    CACHEDTHREADPOOL(new CachedThreadPoolExecutor());

    private final TaskSubmitter executor;

    /**
     * Constructor.
     * @param executor TaskExecutor class which implements the defined interface.
     */
    Dispatcher(TaskSubmitter executor) {
        this.executor = executor;
    }

    /**
     * Post a Runnable in the specified dispatcher.
     * @param task Runnable to run in a specified threading model.
     */
    public final Future<?> post(Runnable task) {
        // The returned Future comes from the submitter, so for MAIN it completes when the task has
        // run on the UI thread.
        return executor.submit(task);
    }

    /**
     * An executor service which will always run in a thread pool.
     * Idle threads are cached and used later again.
     */
    static final class CachedThreadPoolExecutor implements TaskSubmitter  {
        /**
         * Static, so every CACHEDTHREADPOOL post uses this single pool; idle threads are reused
         * and new ones are started on demand.
         */
        private static final ExecutorService pool = Executors.newCachedThreadPool();
        private CachedThreadPoolExecutor() {}

        public Future<?> submit(Runnable task) {
            return pool.submit(task);
        }
    }

    /**
     * Main thread (UI) executor service.
     * If a dispatched task was invoked in the main thread it will be executed directly without
     * putting it in a Handler message queue.
     */
    static final class MainThreadExecutor extends AbstractExecutorService implements TaskSubmitter {
        /**
         * Bound to the main looper explicitly, so it can be created from any thread that first
         * touches this class.
         */
        private static final Handler handler = new Handler(Looper.getMainLooper());

        private MainThreadExecutor() {}

        /**
         * The lifecycle methods are stubs: this executor never reports itself as shut down or
         * terminated.
         */
        public boolean isShutdown() {
            return false;
        }

        public boolean isTerminated() {
            return false;
        }

        public void shutdown() {}

        public List<Runnable> shutdownNow() {
            return null;
        }

        /**
         * AbstractExecutorService.submit wraps the task in a FutureTask and calls this method; on
         * the main thread it runs inline, so the Future is already done when post returns.
         */
        public void execute(Runnable task) {
            if (HelperFuncs.isMainThread()) {
                task.run();
            } else {
                handler.post(task);
            }
        }

        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return false;
        }
    }

    /**
     * The executors must implement the TaskSubmitter interface to define a submit method.
     */
    interface TaskSubmitter {
        Future<?> submit(Runnable task);
    }
}
