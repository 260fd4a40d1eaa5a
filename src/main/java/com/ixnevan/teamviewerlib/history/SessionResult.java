/*
 * Session outcomes; only Ended entries are written to the log file.
 */
package com.ixnevan.teamviewerlib.history;

public enum SessionResult
{
  Unknown,
  LoginSucceeded,
  LoginFailed,
  Ended,
  Interrupted
}
