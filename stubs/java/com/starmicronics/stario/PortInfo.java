// Stand-in for Star StarIO / StarIO Extension (com.starmicronics), which the registry does not
// serve: a receipt printer SDK. A port that a search found.
package com.starmicronics.stario;

public class PortInfo {
    private final String mPortName;
    private final String mMacAddress;
    private final String mModelName;
    private final String mUsbSerialNumber;

    public PortInfo(String portName, String macAddress, String modelName, String usbSerialNumber) {
        mPortName = portName;
        mMacAddress = macAddress;
        mModelName = modelName;
        mUsbSerialNumber = usbSerialNumber;
    }

    public String getPortName() {
        return mPortName;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getUSBSerialNumber() {
        return mUsbSerialNumber;
    }
}
