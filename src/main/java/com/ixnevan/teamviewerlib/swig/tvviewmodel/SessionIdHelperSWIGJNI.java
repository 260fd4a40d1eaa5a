/*
 * Native entry points to create and free the session-ID helper and to map a session-ID pointer to
 * a Dyngate-ID pointer.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

import com.ixnevan.teamviewerlib.swig.tvpartnerlist.PListSessionID;

public class SessionIdHelperSWIGJNI {
  public final static native void delete_SessionIdHelper(long jarg1);
  public final static native long SessionIdHelper_GetDyngateIdBySessionId(long jarg1, PListSessionID jarg1_);
  public final static native long new_SessionIdHelper();
}
