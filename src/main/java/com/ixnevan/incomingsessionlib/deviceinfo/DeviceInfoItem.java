/*
 * Pairs a DeviceInfoKey with a value and rejects a null for either at construction, so readers
 * never see a missing key or value.
 */
package com.ixnevan.incomingsessionlib.deviceinfo;

public class DeviceInfoItem {
    private final DeviceInfoKey key;
    private final Object value;

    public DeviceInfoItem(DeviceInfoKey key, Object value) {
        if (key == null || value == null) {
            throw new IllegalArgumentException("null not allowed!");
        } else {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Returns the key's code, not the value; for example, a Model item gives modelname.
     */
    public String getStringValue() {
        return key.getCode();
    }

    public Object getValue() {
        return value;
    }
}
