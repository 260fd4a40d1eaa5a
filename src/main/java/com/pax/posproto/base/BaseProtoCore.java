/*
 * Base of the protocol processors, holding the state that one command run shares across threads.
 * init must run first: it opens a cached channel proxy for the configured channel, installs the
 * callback, records the protocol type and creates the worker pool once. Workers go through
 * submitTaskSafely and poll isCancel or checkTerminated. cancel raises the flag and then lets a
 * subclass send its channel-specific stop through doSubCancel.
 */
package com.pax.posproto.base;

import com.pax.poscomm.POSComm;
import com.pax.poscomm.base.ICommProxy;
import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State shared by the protocol processors: the channel, the callback, the worker threads and the
 * cancel flag.
 */
public abstract class BaseProtoCore implements ProtocolImpl {
    /**
     * Null until init runs; disconnect and all channel use depend on init having run.
     */
    protected ICommProxy commProxy;
    protected ProtoCallback callback;
    protected ProtoCfg.ProtocolType protocolType;
    /**
     * Kept across repeated init calls, so later commands reuse the same threads.
     */
    protected ExecutorService execService;
    /**
     * volatile, so a flag set by cancel on one thread is seen by worker loops on other threads;
     * only init clears it.
     */
    private volatile boolean cancel;

    @Override
    public synchronized void init(ProtoCfg protoCfg, ProtoCallback callback) {
        commProxy = POSComm.newCachedProxy(protoCfg.commCfg());
        // A null callback is replaced by a no-op ProtoCallback, so code that reads callback never
        // needs a null check.
        this.callback = callback != null ? callback : new ProtoCallback();
        protocolType = protoCfg.protocolType();
        if (execService == null) {
            execService = Executors.newCachedThreadPool();
        }
        // Each init starts a fresh command with the flag cleared, even after an earlier cancel.
        cancel = false;
    }

    /**
     * Asks the running command to stop: the terminal is sent a cancel and waiting loops end.
     */
    @Override
    public void cancel() {
        // Raised before doSubCancel, so loops polling isCancel already stop while the subclass
        // sends its stop.
        cancel = true;
        doSubCancel();
    }

    public boolean isCancel() {
        return cancel;
    }

    /** Ends the running command when its worker thread was stopped (timeout or shutdown). */
    protected void checkTerminated() {
        // isInterrupted leaves the interrupt flag set, so later blocking calls on this thread
        // still see the interrupt.
        if (Thread.currentThread().isInterrupted()) {
            // Unchecked, so it unwinds the running command without every caller having to declare
            // it.
            throw new CancellationException("Command terminated");
        }
    }

    /** Channel specific part of a cancel. */
    public void doSubCancel() {
    }

    @Override
    public void disconnect() {
        // Needs init to have run, since commProxy is null until then.
        commProxy.disconnect();
    }

    protected void submitTaskSafely(Runnable task) {
        try {
            // submit throws RejectedExecutionException, a RuntimeException, when the pool no
            // longer takes tasks; that task is then only logged and never runs.
            execService.submit(task);
        } catch (RuntimeException e) {
            CommLog.exceptionLog(e);
        }
    }
}
