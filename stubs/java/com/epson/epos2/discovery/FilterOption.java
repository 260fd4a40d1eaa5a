// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which the registry does not serve: a
// receipt printer SDK. Which devices discovery looks for.
package com.epson.epos2.discovery;

public class FilterOption {
    private int mDeviceType = Discovery.TYPE_ALL;
    private int mEpsonFilter = Discovery.FILTER_NONE;

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    public void setEpsonFilter(int epsonFilter) {
        mEpsonFilter = epsonFilter;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public int getEpsonFilter() {
        return mEpsonFilter;
    }
}
