package com.ixnevan.teamviewerlib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * <p>The static preference store holds a single instance of the {@link android.content.SharedPreferences}. The store
 * has to be initialized with initialize(Context) before use.</p>
 */
public class PreferenceStore
{
  /**
   * <p>Single instance of {@link android.content.SharedPreferences}</p>
   */
  private static android.content.SharedPreferences preferences;

  /**
   * <p>Initializes the store with the default preferences of the application context.</p>
   * 
   * @param context
   *          The context to access preferences and get default preferences.
   */
  public static void initialize(Context context)
  {
    // The application context is stored instead of the given one, so an Activity passed in is not
    // held by this static field for the life of the process.
    preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  /**
   * <p>Provides single instance of {@link android.content.SharedPreferences}.</p>
   * 
   * @return The shared preferences instance.
   */
  public static android.content.SharedPreferences getPreferences()
  {
    // Returns null until initialize has been called.
    return preferences;
  }
}
