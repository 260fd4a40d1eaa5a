/*
 * Holds partner and used protocol versions and feature bits; hasFlags tests only the used bits.
 */
package com.ixnevan.teamviewerlib.session;

public class SessionFlags
{
  public int partnerProtocolVersion = 0;
  public long partnerFeatureFlags = 0;

  public int usedProtocolVersion = 0;
  public long usedFeatureFlags = 0;

  public final boolean hasFlags(long flagbits)
  {
    // True only if every requested bit is set: used bits 0b0110 pass 0b0100 but fail 0b0101.
    return (usedFeatureFlags & flagbits) == flagbits;
  }
}
