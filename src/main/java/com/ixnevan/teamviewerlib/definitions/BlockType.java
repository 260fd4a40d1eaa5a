/*
 * Maps block modes to integer codes and back.
 */
package com.ixnevan.teamviewerlib.definitions;

public enum BlockType
{
  NotBlocked(0),
  InputBlocked(1),
  BlackScreen(2);

  private final int value;

  BlockType(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return this.value;
  }

  public static BlockType fromValue(int value)
  {
    BlockType[] values = BlockType.values();

    for (int i = 0; i < values.length; ++i)
      if (values[i].getValue() == value)
        return values[i];

    // Unknown codes fall back to NotBlocked; for example, fromValue(5) finds no match in the loop
    // and returns NotBlocked.
    return NotBlocked;
  }
}
