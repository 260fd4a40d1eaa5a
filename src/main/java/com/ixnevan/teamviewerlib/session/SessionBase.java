/*
 * Empty abstract base for session data types such as SessionInfo.
 */
package com.ixnevan.teamviewerlib.session;

public abstract class SessionBase {
}
