package com.ixnevan.teamviewerlib.callbacks;

import com.ixnevan.teamviewerlib.authentication.AuthenticationHandler;
import com.ixnevan.teamviewerlib.session.Session2;

/**
 * Session callback class to inform clients about session based definitions.
 */
public interface SessionAuthCallback {

    /**
     * Authentication was started.
     * 
     * @param auth started authentication
     */
    void onAuthStarted(AuthenticationHandler auth);

    /**
     * Given session was started.
     * 
     * @param session started session
     */
    void onSessionStarted(Session2 session);

    /**
     * Authentication is finished.
     * 
     * @param auth finished authentication.
     */
    void onAuthFinished(AuthenticationHandler auth);

    /**
     * Given session was finished.
     * 
     * @param session finished session
     */
    void onSessionFinished(Session2 session);
}
