package com.ixnevan.teamviewerlib.swig.tvviewmodel;

/**
 * Stand-in for the native core's account view model locator, because that core and its account
 * servers are not built here: there is no auto-login view model.
 */
public class AccountViewModelLocator {
  public static AutoLoginViewModel GetAutoLoginViewModel() {
    return null;
  }
}
