/*
 * Callback through which an authentication handler reports failure or success, passing itself.
 */
package com.ixnevan.teamviewerlib.callbacks;

import com.ixnevan.teamviewerlib.authentication.AuthenticationHandler;

public interface AuthenticationCallback
{
  void onAuthenticationFailed(AuthenticationHandler authentication);
  
  void onAuthenticationSucceeded(AuthenticationHandler authentication);
}
