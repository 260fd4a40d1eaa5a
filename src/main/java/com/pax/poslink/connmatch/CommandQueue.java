/*
 * Serialises commands that share a connection. A caller enqueues its session, then polls until no
 * earlier pending session clashes with it under the given matcher. It must call dequeue when done
 * so that later sessions can proceed. The pending list is static and shared by all threads, and is
 * reached through class-level synchronized methods.
 */
package com.pax.poslink.connmatch;

import com.pax.poslink.CommSetting;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CommandQueue {
    /**
     * Arrival order is kept, so a session's position decides which sessions count as earlier than
     * it.
     */
    private static List<CommSession> pending = new LinkedList<>();

    public static void waitForEarlier(BaseCommSettingMatcher matcher, CommSession session, int sessionId) {
        if (session == null) {
            return;
        }
        enqueue(session);

        if (hasEarlierConflict(matcher, session)) {
            LogStaticWrapper.getLog().v("Waiting for completion of last command: queueing=" + pending.size());

            boolean interrupted = false;
            // Polls every 10 ms. An interrupt does not end the wait; it is only remembered and set
            // again on the thread once the wait is over.
            while (hasEarlierConflict(matcher, session)) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    LogStaticWrapper.getLog().exceptionLog(e);
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static synchronized void enqueue(CommSession session) {
        synchronized (pending) {
            pending.add(session);
        }
    }

    private static synchronized boolean hasEarlierConflict(BaseCommSettingMatcher matcher, CommSession thisSession) {
        // indexOf relies on equals, which CommSession does not override, so the enqueued object
        // itself must be passed. Here -1 or 0 means nothing is ahead. Example: with [A, B, C],
        // checking C asks the matcher about A and B.
        int sessionIndex = pending.indexOf(thisSession);
        if (sessionIndex <= 0) {
            return false;
        }
        for (int i = 0; i < sessionIndex; i++) {
            CommSession earlierSession = pending.get(i);
            if (matcher.isCompatible(earlierSession, thisSession)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void dequeue(CommSession session) {
        if (session == null) {
            return;
        }
        synchronized (pending) {
            for (Iterator<CommSession> ite = pending.iterator(); ite.hasNext(); ) {
                CommSession pendingSession = ite.next();
                // Matches by id rather than by object, and removes only the first entry with that
                // id.
                if (pendingSession.getId() == session.getId()) {
                    ite.remove();
                    break;
                }
            }
        }
    }

    public static class CommSession {
        private CommSetting setting;
        private int id;

        public CommSession(CommSetting setting, int id) {
            this.setting = setting;
            this.id = id;
        }

        public CommSetting getSetting() {
            return setting;
        }

        public int getId() {
            return id;
        }
    }
}
