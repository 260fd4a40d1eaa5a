/*
 * Parses a resolution preference string, accepting the localised label or the constant name, and
 * falls back to DontChange.
 */
package com.ixnevan.teamviewerlib.definitions;

import android.content.res.Resources;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

public enum PreferredResolution
{
  DontChange,
  BestFit,
  Custom;

  public static final PreferredResolution fromString(String str)
  {
    Resources res = AppContextHelper.getResources2();
    if (str.equals(res.getString(R.string.tv_options_PreferredResolutionDontChange))
      || str.equals(DontChange.name()))
    {
      return PreferredResolution.DontChange;
    }
    
    if (str.equals(res.getString(R.string.tv_options_PreferredResolutionBestFit))
      || str.equals(BestFit.name()))
    {
      return PreferredResolution.BestFit;
    }
    
    // Custom has no localised label check, so only the exact text Custom selects it.
    if (str.equals(Custom.name()))
    {
      return PreferredResolution.Custom;
    }
    
    // defaults
    if (str.equals(""))
      return PreferredResolution.DontChange;
      
    
    // Unknown text is logged before getting the same DontChange fallback that an empty string gets
    // without logging.
    Logging.c("EPreferredResolution", "Unknown string!! " + str);
    return PreferredResolution.DontChange;
  }
}
