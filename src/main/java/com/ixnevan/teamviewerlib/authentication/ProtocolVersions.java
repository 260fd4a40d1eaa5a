/*
 * Picks the protocol version from library configuration flags, checked in the order 9, 10, 11 so
 * the first enabled flag wins; with none set it falls back to 6.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.teamviewerlib.LibraryConfig;

class ProtocolVersions
{
  public static int getProtocolVersion()
  {
    if( LibraryConfig.useProtocolVersion9 )
    {
      return 9;
    }

    if( LibraryConfig.useProtocolVersion10 )
    {
      return 10;
    }

    if( LibraryConfig.useProtocolVersion11 )
    {
      return 11;
    }

    return 6;
  }

  public static int getDefaultProtocolVersion()
  {
    return 6;
  }
}
