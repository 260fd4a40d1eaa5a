package com.ixnevan.teamviewerlib.swig.tvviewmodel;

/**
 * Stand-in for the JNI side of AccountLoginStateChangedSignalCallback, because the native core is
 * not built here: no native callback object exists (pointer 0) and no signal is ever raised.
 */
public class AccountLoginStateChangedSignalCallbackSWIGJNI {
  public static long AccountLoginStateChangedSignalCallback_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static void delete_AccountLoginStateChangedSignalCallback(long cPtr) {
  }

  public static void AccountLoginStateChangedSignalCallback_change_ownership(AccountLoginStateChangedSignalCallback obj, long cPtr, boolean takeOrRelease) {
  }

  public static void AccountLoginStateChangedSignalCallback_OnLoginStateChanged(long cPtr, AccountLoginStateChangedSignalCallback obj, int loginState) {
  }

  public static long new_AccountLoginStateChangedSignalCallback() {
    return 0L;
  }

  public static void AccountLoginStateChangedSignalCallback_director_connect(AccountLoginStateChangedSignalCallback obj, long cPtr, boolean memOwn, boolean weakGlobal) {
  }
}
