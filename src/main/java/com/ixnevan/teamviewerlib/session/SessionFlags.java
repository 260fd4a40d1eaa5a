package com.ixnevan.teamviewerlib.session;

public class SessionFlags
{
  public int primaryState = 0;
  public long flags = 0;

  public int secondaryState = 0;
  public long flagBits = 0;

  public final boolean hasFlags(long flagbits)
  {
    // True only when every requested bit is set; an argument of 0 always returns true.
    return (flagBits & flagbits) == flagbits;
  }
}
