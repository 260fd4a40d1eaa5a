/*
 * Native entry points behind GroupMemberListChangedSignalCallback, with the shared
 * SignalCallbackBase create, delete and disconnect functions and one static upcall for native
 * code.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupMemberListChangedSignalCallbackSWIGJNI {
  public final static native long new_GroupMemberListChangedSignalCallback();
  public final static native void delete_GroupMemberListChangedSignalCallback(long jarg1);
  public final static native long GroupMemberListChangedSignalCallback_SWIGUpcast(long jarg1);
  public final static native void GroupMemberListChangedSignalCallback_director_connect(GroupMemberListChangedSignalCallback obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * take_or_release is true to hand ownership to Java and false to hand it to native code, as the
   * wrapper's swigTakeOwnership and swigReleaseOwnership pass it.
   */
  public final static native void GroupMemberListChangedSignalCallback_change_ownership(GroupMemberListChangedSignalCallback obj, long cptr, boolean take_or_release);
  public final static native void GroupMemberListChangedSignalCallback_OnGroupMemberListChanged(long jarg1, GroupMemberListChangedSignalCallback jarg1_);
  public final static native void delete_SignalCallbackBase(long jarg1);
  public final static native long new_SignalCallbackBase();
  public final static native void SignalCallbackBase_disconnect(long jarg1, SignalCallbackBase jarg1_);
  private final static native void swig_module_init();
  static {
    // Runs once at class load, before these natives are used.
    swig_module_init();
  }
  public static void SwigDirector_GroupMemberListChangedSignalCallback_OnGroupMemberListChanged(GroupMemberListChangedSignalCallback self) {
    // Native code passes the Java wrapper here, so subclass overrides see the event.
    self.OnGroupMemberListChanged();
  }

}
