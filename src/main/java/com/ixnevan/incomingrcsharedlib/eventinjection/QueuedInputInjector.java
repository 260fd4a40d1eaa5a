package com.ixnevan.incomingrcsharedlib.eventinjection;

import android.os.SystemClock;
import android.util.SparseLongArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingrcsharedlib.communication.PointerAction;

/**
 * Turns remote input into MotionEvents and KeyEvents and hands them to an event queue. Each
 * pointer id is its own gesture, timed from its down event.
 */
public class QueuedInputInjector extends AbstractInputInjector {

    private final EventQueue eventQueue;
    private final SparseLongArray downTimes = new SparseLongArray();

    public QueuedInputInjector(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public synchronized void injectPointerEvent(int pointerId, PointerAction action, int x, int y, long delayMillis) {
        long now = SystemClock.uptimeMillis();
        if (action == PointerAction.Down)
            downTimes.put(pointerId, now);
        long downTime = downTimes.get(pointerId, now);
        int motionAction = MotionEvent.ACTION_MOVE;
        if (action == PointerAction.Down)
            motionAction = MotionEvent.ACTION_DOWN;
        else if (action == PointerAction.Up) {
            motionAction = MotionEvent.ACTION_UP;
            downTimes.delete(pointerId);
        }
        eventQueue.post(MotionEvent.obtain(downTime, Math.max(now, downTime + delayMillis), motionAction, x, y, 0));
    }

    @Override
    public void injectKeyEvent(KeyEvent event) {
        eventQueue.post(event);
    }

    @Override
    public void release() {
        try {
            eventQueue.release();
        } catch (InterruptedException e) {
            Logging.d("QueuedInputInjector", "interrupted while releasing the event queue");
        }
    }
}
