// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which the registry does not serve: a
// receipt printer SDK. Told of each device that discovery finds.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
