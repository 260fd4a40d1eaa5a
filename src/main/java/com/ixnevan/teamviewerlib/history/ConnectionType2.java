/*
 * Connection kinds, stored by their names in history records and log lines.
 */
package com.ixnevan.teamviewerlib.history;

public enum ConnectionType2 
{
  Unknown,
  RemoteControl,
  FileTransfer,
  Presentation,
  Meeting;
}
