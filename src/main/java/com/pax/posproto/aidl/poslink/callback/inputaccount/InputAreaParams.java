/*
 * Plain mutable holder for the input area's size, offset, hint, stroke, padding and corner radius,
 * passed to HandleInputArea.sendInputArea.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Where and how the terminal shows its input area over the application's screen.
 */
public class InputAreaParams {
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public String hint;
    public String strokeColor;
    public int strokeWidth;
    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;
    public int cornerRadius;
}
