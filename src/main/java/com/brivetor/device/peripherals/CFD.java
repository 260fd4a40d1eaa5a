package com.brivetor.device.peripherals;

/**
 * Customer facing display.
 */
public interface CFD {
    void clear();

    void setBacklight(boolean on);

    /** line: 1 for the top line, 2 for the bottom one. */
    void setLine(int line, String text);
}
