package com.ixnevan.teamviewerlib.rsmodules;

/**
 * STATE OF TOOL.
 */
public enum ModuleState
{
  /**
   * NOT READY TO START
   */
  undefined(0x0001),

  /**
   * READY TO START
   */
  initialized(0x0002),

  /**
   * WHEN SWITCHING TO Running
   */
  pending(0x0004),

  /**
   * NOW TOOL IS RUNNING
   */
  started(0x0008),

  /**
   * SIMPLY STOPPED
   */
  stopped(0x0010),

  /**
   * AN ERROR OCCURRED (EG TOOL IS NOT AVAILABLE (ANYMORE))
   */
  error(0x0020),

  /**
   * TOOL IS DISABLED (EG BY LICENSE OR ANOTHER STATE)
   */
  disabled(0x0040);

  /**
   * Single-bit values, so several states can be combined into one mask with OR.
   */
  private final int value;

  ModuleState(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }
}
