/*
 * Wraps a native session-ID helper behind a raw pointer and an ownership flag, plus a static
 * lookup from PListSessionID to PListDyngateID.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

import com.ixnevan.teamviewerlib.swig.tvpartnerlist.PListDyngateID;
import com.ixnevan.teamviewerlib.swig.tvpartnerlist.PListSessionID;

public class SessionIdHelper {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public SessionIdHelper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(SessionIdHelper obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees native memory only if owned; clearing the flag and zeroing the pointer make repeat
   * calls, including from finalize, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SessionIdHelperSWIGJNI.delete_SessionIdHelper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public static PListDyngateID GetDyngateIdBySessionId(PListSessionID sessionId) {
    // Passing true makes the result own the returned native object.
    return new PListDyngateID(SessionIdHelperSWIGJNI.SessionIdHelper_GetDyngateIdBySessionId(PListSessionID.getCPtr(sessionId), sessionId), true);
  }
  
  public SessionIdHelper() {
    this(SessionIdHelperSWIGJNI.new_SessionIdHelper(), true);
  }
  
}
