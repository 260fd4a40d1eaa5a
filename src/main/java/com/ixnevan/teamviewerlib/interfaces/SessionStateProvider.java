package com.ixnevan.teamviewerlib.interfaces;

/**
 * Exposes the current session state; the enums also describe why a session terminated.
 */
public interface SessionStateProvider {
    /**
     * The lifecycle order runs setup, run, teardown or teardownpending, then ended; undefined
     * means no known state yet.
     */
    public enum SessionState {
        undefined,
        setup,       //!< session setup in progress
        run,         //!< session is running
        teardown,    //!< session shutdown in progress
        teardownpending, //!< session shutdown pending
        ended        //!< session ended
    }

    /**
     * Tells local closes apart from remote, timeout and network closes.
     */
    public enum TerminationReason {
        undefined,
        local,     //session is closed locally
        partner,   //session is closed remotely
        timeout,   //session is closed because of a timeout
        network    //session is closed because of a network error
    }

    SessionState getState();
}
