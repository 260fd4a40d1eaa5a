// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which the registry does not serve: a
// receipt printer SDK. A device that discovery found.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final int mDeviceType;
    private final String mTarget;
    private final String mDeviceName;
    private final String mIpAddress;
    private final String mMacAddress;
    private final String mBdAddress;

    public DeviceInfo(int deviceType, String target, String deviceName, String ipAddress, String macAddress, String bdAddress) {
        mDeviceType = deviceType;
        mTarget = target;
        mDeviceName = deviceName;
        mIpAddress = ipAddress;
        mMacAddress = macAddress;
        mBdAddress = bdAddress;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getTarget() {
        return mTarget;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getBdAddress() {
        return mBdAddress;
    }
}
