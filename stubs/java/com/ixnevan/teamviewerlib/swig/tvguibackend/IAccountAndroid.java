package com.ixnevan.teamviewerlib.swig.tvguibackend;

/**
 * Stand-in for the native core's account proxy, because that core and its account servers are
 * not built here: no account is ever logged in.
 */
public class IAccountAndroid {
  public IAccountAndroid(long cPtr, boolean cMemoryOwn) {
  }

  public boolean IsLoggedIn() {
    return false;
  }

  public String GetDisplayName() {
    return "";
  }

  public long GetAccountID() {
    return 0L;
  }

  public long GetCompanyID() {
    return 0L;
  }

  public String GetAccountPictureUrl() {
    return "";
  }

  public boolean IsSessionCommentingEnabled() {
    return false;
  }

  public boolean IsSessionLoggingEnabled() {
    return false;
  }
}
