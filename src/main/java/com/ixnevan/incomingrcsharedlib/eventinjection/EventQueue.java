package com.ixnevan.incomingrcsharedlib.eventinjection;

import android.os.SystemClock;
import android.view.InputEvent;

import com.ixnevan.corelib.logging.Logging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays input events in order on one worker thread; each event waits until its event time
 * (uptime clock) has come, so a gesture keeps its timing.
 */
public abstract class EventQueue {

    private final BlockingQueue<InputEvent> events = new LinkedBlockingQueue<>();
    private final Thread worker;

    protected EventQueue() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        InputEvent event = events.take();
                        long wait = event.getEventTime() - SystemClock.uptimeMillis();
                        if (wait > 0)
                            Thread.sleep(wait);
                        processEvent(event);
                    }
                } catch (InterruptedException e) {
                    Logging.a("EventQueue", "event queue stopped");
                }
            }
        }, "EventQueue");
        worker.start();
    }

    public void post(InputEvent event) {
        events.add(event);
    }

    public abstract void processEvent(InputEvent event);

    /**
     * Drops the events not yet played and waits for the worker to end.
     */
    public void release() throws InterruptedException {
        events.clear();
        worker.interrupt();
        worker.join();
    }
}
