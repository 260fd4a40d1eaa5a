/*
 * Translates numeric codes into a warning level.
 */
package com.ixnevan.teamviewerlib.definitions;

public enum CommercialUseWarning {

  Undefined,
  NoWarning,
  CommercialUseSuspected,
  CommercialUseDetected;

  public static CommercialUseWarning fromCode(int code)
  {
    switch (code)
    {
      case 59:
      case 299:
        return CommercialUseDetected;

      case 10801:
        return CommercialUseSuspected;
    }
    // Every other code, including 0, yields NoWarning, so fromCode never returns Undefined.
    return NoWarning;
  }
}
