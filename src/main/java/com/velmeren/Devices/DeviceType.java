/*
 * Device kinds the app handles, plus key names for passing device details.
 */
package com.velmeren.Devices;

public enum DeviceType {
    PinPad, Printer, Scale, CashMachine;

    public static final String DEVICE_NAME_KEY = "deviceName";
    public static final String DEVICE_ADDRESS_KEY = "deviceAddress";
    public static final String DEVICE_PORT_KEY = "devicePort";
    public static final String DEVICE_ID_KEY = "deviceId";

    /**
     * The value is used as an ordinal index, so an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static DeviceType fromInteger(int value) {
        return DeviceType.values()[value];
    }
}
