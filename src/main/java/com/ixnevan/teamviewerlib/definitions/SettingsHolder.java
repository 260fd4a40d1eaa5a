/*
 * Holds three integer settings in a single process-wide instance that callers reach through
 * getInstance.
 */
package com.ixnevan.teamviewerlib.definitions;

public class SettingsHolder{

  private static SettingsHolder instance;

  private int firstValue = 0;
  private int secondValue = 0;
  private int thirdValue = 0;

  public static SettingsHolder getInstance()
  {
    // Created lazily on the first call; all later calls return the same object, whose values start
    // at 0 until set.
    if (instance == null)
    {
      instance = new SettingsHolder();
    }

    return instance;
  }

  public void setFirstValue(int value)
  {
    firstValue = value;
  }

  public int getFirstValue()
  {
    return firstValue;
  }

  public void setSecondValue(int value)
  {
    secondValue = value;
  }

  public int getSecondValue()
  {
    return secondValue;
  }

  public void setThirdValue(int value)
  {
    thirdValue = value;
  }

  public int getThirdValue()
  {
    return thirdValue;
  }

}
