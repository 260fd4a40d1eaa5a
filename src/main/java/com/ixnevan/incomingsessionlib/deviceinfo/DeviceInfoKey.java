/*
 * Lists the device facts that can be reported, each with the lowercase code that
 * DeviceInfoItem.getStringValue returns. The declaration order sets the order of
 * DefaultDeviceInfo.getItems.
 */
package com.ixnevan.incomingsessionlib.deviceinfo;

public enum DeviceInfoKey {
    Hostname("hostname"),
    Model("modelname"),
    OS("os"),
    OSVersion("osversion"),
    Manufacturer("manufacturer"),
    IMEI("imei"),
    SerialNumber("serialnumber"),
    ScreenResolutionWidth("resolutionwidth"),
    ScreenResolutionHeight("resolutionheight"),
    ScreenDPI("dpi"),
    Language("language"),
    UUID("uuid");

    private final String code;

    private DeviceInfoKey(String code) {
        this.code = code;
    }
    
    public String getCode() {
        return code;
    }
}
