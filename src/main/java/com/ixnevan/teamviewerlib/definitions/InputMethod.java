/*
 * Parses a stored or displayed input method string into an enum value, and falls back to Mouse.
 */
package com.ixnevan.teamviewerlib.definitions;

import android.content.res.Resources;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

public enum InputMethod
{
  Mouse,
  Touch;

  public static final InputMethod fromString(String str)
  {
    Resources res = AppContextHelper.getResources2();
    // Accepts either the localised label or the constant name, so both saved and on-screen values
    // resolve; a null str throws NullPointerException here.
    if (str.equals(res.getString(R.string.tv_options_InputMethodMouse))
            || str.equals(Mouse.name()))
    {
      return InputMethod.Mouse;
    }

    if (str.equals(res.getString(R.string.tv_options_InputMethodTouch))
            || str.equals(Touch.name()))
    {
      return InputMethod.Touch;
    }

    // defaults
    if (str.equals(""))
      return InputMethod.Mouse;

    Logging.c("EInputMethod", "Unknown string!! " + str);
    return InputMethod.Mouse;
  }
}
