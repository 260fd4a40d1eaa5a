/*
 * Names why a module may be unlicensed, each with an integer code.
 */
package com.ixnevan.teamviewerlib.rsmodules;

public enum LicenseReason
{
  Unknown(0), NoValidLicense(1);

  private final int code;

  private LicenseReason(int code)
  {
    this.code = code;
  }

  public int getValue()
  {
    return code;
  }
}
