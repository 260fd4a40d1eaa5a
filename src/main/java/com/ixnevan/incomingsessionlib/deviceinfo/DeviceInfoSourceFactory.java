package com.ixnevan.incomingsessionlib.deviceinfo;

import android.os.Build;

class DeviceInfoSourceFactory {
    /**
     * Samsung devices get a subclass that reads the serial number from a system property; the
     * manufacturer match is case-sensitive.
     */
    public static DeviceInfoSource createSource() {
        // Samsung devices may provide their serial number through a system property.
        if("samsung".equals(Build.MANUFACTURER)) {
            return new SamsungDeviceInfo();
        } else {
            return new DefaultDeviceInfo();
        }
    }
}
