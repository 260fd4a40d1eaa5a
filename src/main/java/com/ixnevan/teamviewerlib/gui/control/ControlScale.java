/*
 * Holds one float scale factor, starting at 1.0 (unscaled).
 */
package com.ixnevan.teamviewerlib.gui.control;

public final class ControlScale {
    private float scale = 1.0f;
}
