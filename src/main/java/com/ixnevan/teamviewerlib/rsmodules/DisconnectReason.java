/*
 * Enumerates why a session was disconnected, each reason carrying a fixed integer code that
 * getValue returns.
 */
package com.ixnevan.teamviewerlib.rsmodules;

public enum DisconnectReason
{
  Unknown(0),
  Confirmed(1),
  ByUser(2),
  UserLogoff(3),
  Timeout(4),
  ErrorNetwork(5),
  ErrorState(6),
  ErrorSecurity(7);

  /**
   * static array of available values
   */
  static final DisconnectReason[] reasonsByValue = new DisconnectReason[DisconnectReason.values().length];

  /**
   * Fills the lookup table so reasonsByValue[code] gives back its constant; codes must stay unique
   * and within 0 to count-1, or class initialisation fails or entries overwrite each other.
   */
  static
  {
    for (DisconnectReason state : DisconnectReason.values())
      reasonsByValue[state.value] = state;
  }

  private final int value;

  private DisconnectReason(int value)
  {
    this.value = (short)value;
  }

  public int getValue()
  {
    return value;
  }

};
