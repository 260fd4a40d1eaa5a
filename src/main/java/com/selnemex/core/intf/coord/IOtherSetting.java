package com.selnemex.core.intf.coord;

/**
 * This interface to control other setting about coordination.
 */
public interface IOtherSetting {

    // android adb
    static final int ADB_SWITCH_USB = 0;
    /**
     * Values for adbSwitch, which getAdbSwitch reports back; any other int has no defined meaning
     * here.
     */
    static final int ADB_SWITCH_TCP = 1;

    /**
     * Switch android adb between USB and TCP mode.
     */
    void adbSwitch(int status);

    /**
     * Get the status of adb.
     */
    int getAdbSwitch();
}
