/*
 * Maps the drawer choice to its pin number, so DRAWER_1 goes out as 0 and DRAWER_2 as 1.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Cash drawer connector pin; the command sends the value minus one (DLE DC4 1 m t).
 */
public enum DrawerNum {
    DRAWER_1(0x01),
    DRAWER_2(0x02);

    private int mValue;

    private DrawerNum(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
