/*
 * Table of the known barcode readers, keyed by USB vendor id: findDevice picks the entry, and the
 * inventory asks it for the reader type, the modes it supports and how far the app controls it.
 */
package com.brivetor.device.inventory;

import com.brivetor.device.enums.BcrEnableControl;
import com.brivetor.device.enums.EloPlatform;

/**
 * Barcode readers known by USB vendor id, with what each can do. The Honeywell reader can be
 * switched between keyboard and virtual COM mode and is fully controlled by the app; the NUMA
 * reader only works as a keyboard, and only the PayPoint refresh can switch it.
 */
enum BcrDevice {
    NUMA(0x04E7, BcrSupported.NUMA, false, true, false),
    HONEYWELL_N3680(0x0C2E, BcrSupported.HONEYWELL_N3680, true, true, true);

    private final int vendorId;
    private final BcrSupported deviceType;
    private final boolean supports2d;
    private final boolean keyboardMode;
    private final boolean vComMode;

    BcrDevice(int vendorId, BcrSupported deviceType, boolean supports2d, boolean keyboardMode, boolean vComMode) {
        this.vendorId = vendorId;
        this.deviceType = deviceType;
        this.supports2d = supports2d;
        this.keyboardMode = keyboardMode;
        this.vComMode = vComMode;
    }

    /**
     * Linear search over the constants; an unknown vendor id gives null, which callers must check.
     */
    static BcrDevice findDevice(int vendorId) {
        for (BcrDevice device : values()) {
            if (device.vendorId == vendorId) {
                return device;
            }
        }
        return null;
    }

    BcrSupported getDeviceType() {
        return deviceType;
    }

    boolean supports2d() {
        return supports2d;
    }

    boolean supportsKeyboardMode() {
        return keyboardMode;
    }

    boolean supportsVComMode() {
        return vComMode;
    }

    /**
     * Switching modes needs both modes to be present, so this method and canSetVComMode are true
     * only for an entry with both flags set, which is only the second entry here.
     */
    boolean canSetKeyboardMode() {
        return keyboardMode && vComMode;
    }

    boolean canSetVComMode() {
        return keyboardMode && vComMode;
    }

    /**
     * The second entry is always fully controllable, and any reader is fully controllable on
     * PAYPOINT_REFRESH; every other pairing, a null platform included, gives NONE.
     */
    BcrEnableControl enableControl(EloPlatform platform) {
        if (this == HONEYWELL_N3680 || platform == EloPlatform.PAYPOINT_REFRESH) {
            return BcrEnableControl.FULL;
        }
        return BcrEnableControl.NONE;
    }
}
