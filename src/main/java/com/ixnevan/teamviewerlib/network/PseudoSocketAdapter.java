/*
 * One closing flag gates both directions: close sets it and wakes any thread blocked in receive,
 * and from then on send returns false without calling NativeNetwork.
 */
package com.ixnevan.teamviewerlib.network;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

/**
 * The session's end of the pseudo socket to the network core. Outgoing commands go to the native
 * network layer. The native layer of this build delivers no incoming commands, so receive() waits,
 * a timeout at a time, until the socket is closing (or the waiting thread is interrupted) and then
 * returns null.
 */
class PseudoSocketAdapter
{
    private final int timeout;
    private final Object lock = new Object();
    private volatile boolean closing = false;

    PseudoSocketAdapter(int timeout)
    {
        this.timeout = timeout;
    }

    BCommand receive()
    {
        synchronized (lock)
        {
            try
            {
                // closing is rechecked after every timed wait, so a timeout or a spurious wakeup
                // just waits again; a timeout of 0 makes Object.wait block until notified.
                while (!closing)
                    lock.wait(timeout);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that wait cleared, so callers further up can still
                // see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    boolean isClosing()
    {
        return closing;
    }

    void close()
    {
        synchronized (lock)
        {
            // Set under the lock before notifyAll, so a waiter cannot check the flag and then miss
            // the wakeup.
            closing = true;
            lock.notifyAll();
        }
    }

    boolean send(BCommand command)
    {
        return !closing && NativeNetwork.sendCommand(command);
    }
}
