/*
 * Lazily created singleton that forwards getItems to a source chosen by DeviceInfoSourceFactory on
 * first use. reset drops both the instance and its source. The next getInstance then builds a
 * fresh source, while a reference held from before returns null from getItems.
 */
package com.ixnevan.incomingsessionlib.deviceinfo;

import java.util.List;

public class DeviceInfoManager implements DeviceInfoSource {
    private static DeviceInfoManager instance;
    private        DeviceInfoSource  delegate = null;
    
    private DeviceInfoManager() {
        delegate = DeviceInfoSourceFactory.createSource();
    }
    
    public static DeviceInfoManager getInstance() {
        if(instance == null) {
            instance = new DeviceInfoManager();
        }
        
        return instance;
    }
    
    public static void reset() {
        if(instance != null) {
            instance.clearDelegate();
        }
        
        instance = null;
    }
    
    private void clearDelegate() {
        this.delegate = null;
    }
    
    @Override
    public List<DeviceInfoItem> getItems() {
        return delegate == null ? null : delegate.getItems();
    }
}
