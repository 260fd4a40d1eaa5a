package com.ixnevan.teamviewerlib.callbacks;

import com.ixnevan.teamviewerlib.authentication.Authentication;

public interface AuthenticationCallback
{
  /**
   * Called with the authentication that failed.
   */
  void onAuthenticationFailed(Authentication authentication);
  
  void onAuthenticationSucceeded(Authentication authentication);
}
