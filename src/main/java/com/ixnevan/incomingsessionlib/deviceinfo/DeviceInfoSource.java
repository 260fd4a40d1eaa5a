/*
 * Contract for anything that supplies the list of device info items.
 */
package com.ixnevan.incomingsessionlib.deviceinfo;

import java.util.List;

interface DeviceInfoSource {
    public List<DeviceInfoItem> getItems();
}
