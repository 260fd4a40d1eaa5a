/*
 * Collects a fixed set of device facts once, at construction, into a map keyed by DeviceInfoKey,
 * and hands them out in enum order. Each fact comes from a protected create method that a subclass
 * can override to change one source. A method that yields null maps its key to null, and getItems
 * skips that key. Values come from DeviceInfo2, LocalConstraints, the build constants, the default
 * locale and the Android id setting.
 */
package com.ixnevan.incomingsessionlib.deviceinfo;

import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;

import com.ixnevan.teamviewerlib.helper.DeviceInfo2;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.helper.LocalConstraints;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class DefaultDeviceInfo implements DeviceInfoSource {
    /**
     * Sized to the number of keys, since at most one item is stored per key.
     */
    protected final Map<DeviceInfoKey, DeviceInfoItem> items = new HashMap<DeviceInfoKey, DeviceInfoItem>(DeviceInfoKey.values().length);

    /**
     * The constructor calls overridable methods, so a subclass override runs before that
     * subclass's own field initializers.
     */
    public DefaultDeviceInfo() {
        items.put(DeviceInfoKey.Hostname,               createHostnameItem());
        items.put(DeviceInfoKey.Model,                  createModelItem());
        items.put(DeviceInfoKey.OS,                     createOsItem());
        items.put(DeviceInfoKey.OSVersion,              createOsVersionItem());
        items.put(DeviceInfoKey.Manufacturer,           createManufacturerItem());
        items.put(DeviceInfoKey.IMEI,                   createImeiItem());
        items.put(DeviceInfoKey.SerialNumber,           createSerialNumberItem());
        
        // Width and height come from one reading so they stay consistent. Index 0 is the width and
        // index 1 is the height.
        DeviceInfoItem[] screenResolutionItems = createScreenResolutionItems();
        items.put(DeviceInfoKey.ScreenResolutionWidth,  screenResolutionItems[0]);
        items.put(DeviceInfoKey.ScreenResolutionHeight, screenResolutionItems[1]);
        
        items.put(DeviceInfoKey.ScreenDPI,              createScreenDpiItem());
        items.put(DeviceInfoKey.Language,               createLanguageItem());
        items.put(DeviceInfoKey.UUID,                   createUuidItem());
    }

    @Override
    public List<DeviceInfoItem> getItems() {
        // Iterates the enum rather than the map, so the list follows the key declaration order
        // instead of HashMap order.
        DeviceInfoKey[] keys = DeviceInfoKey.values();
        List<DeviceInfoItem> results = new LinkedList<DeviceInfoItem>();
        
        for(int i = 0; i < keys.length; ++i) {
            DeviceInfoItem item = getItem(keys[i]);
            
            if(item != null) {
                results.add(item);
            }
        }
        
        return results;
    }
    
    public DeviceInfoItem getItem(DeviceInfoKey key) {
        return items.get(key);
    }
    
    protected DeviceInfoItem createHostnameItem() {
        String hostname = DeviceInfo2.getHostName();
        // The null guard matters because DeviceInfoItem throws IllegalArgumentException on a null
        // value, which would abort the constructor.
        if(hostname == null) { return null; }
        
        return new DeviceInfoItem(DeviceInfoKey.Hostname, hostname);
    }

    protected DeviceInfoItem createModelItem() {
        return new DeviceInfoItem(DeviceInfoKey.Model, DeviceInfo2.getModel());
    }

    protected DeviceInfoItem createOsItem() {
        // A QNX runtime is reported as BlackBerry, and anything else as Android.
        String osType = HelperFuncs.isQnx() ? "BlackBerry" : "Android";
    
        return new DeviceInfoItem(DeviceInfoKey.OS, osType);
    }

    protected DeviceInfoItem createOsVersionItem() {
        return new DeviceInfoItem(DeviceInfoKey.OSVersion, Build.VERSION.RELEASE);
    }

    protected DeviceInfoItem createManufacturerItem() {
        String manufacturer = DeviceInfo2.getManufacturer();
        if(manufacturer == null) { return null; }
        
        return new DeviceInfoItem(DeviceInfoKey.Manufacturer, manufacturer);
    }

    protected DeviceInfoItem createImeiItem() {
        String deviceId = DeviceInfo2.getDeviceId2();
        if(deviceId == null) { return null; }
        
        return new DeviceInfoItem(DeviceInfoKey.IMEI, deviceId);
    }

    protected DeviceInfoItem createSerialNumberItem() {
        return new DeviceInfoItem(DeviceInfoKey.SerialNumber, DeviceInfo2.getSerial());
    }

    protected DeviceInfoItem[] createScreenResolutionItems() {
        Point screen = LocalConstraints.getInstance().getRealScreenResolution(AppContextHelper.getContext());
        
        // Swaps the sides so the longer one is always reported as the width, whatever the
        // rotation; for example, 1080x1920 becomes width 1920 and height 1080.
        if(screen.x < screen.y)
        {
            int tmp = screen.x;
            screen.x = screen.y;
            screen.y = tmp;
        }
        
        return new DeviceInfoItem[] {
            new DeviceInfoItem(DeviceInfoKey.ScreenResolutionWidth, screen.x),
            new DeviceInfoItem(DeviceInfoKey.ScreenResolutionHeight, screen.y)
        };
    }

    protected DeviceInfoItem createScreenDpiItem() {
        return new DeviceInfoItem(DeviceInfoKey.ScreenDPI, LocalConstraints.getInstance().getPixelDensity());
    }

    protected DeviceInfoItem createLanguageItem() {
        // Only the language part of the default locale is used; for example, en for English (US).
        return new DeviceInfoItem(DeviceInfoKey.Language, Locale.getDefault().getLanguage());
    }

    protected DeviceInfoItem createUuidItem() {
        // Reads the ANDROID_ID secure setting and skips the item when it is null.
        String uuid = Settings.Secure.getString(AppContextHelper.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        
        return uuid == null ? null : new DeviceInfoItem(DeviceInfoKey.UUID, uuid);        
    }
}
