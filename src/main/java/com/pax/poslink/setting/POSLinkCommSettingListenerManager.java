/*
 * Keeps one static, process-wide list of listeners and hands each CommSetting to every listener in
 * the order they were added.
 */
package com.pax.poslink.setting;

import com.pax.poslink.CommSetting;

import java.util.ArrayList;
import java.util.List;

public class POSLinkCommSettingListenerManager {
    private final static List<POSLinkCommSettingListener> listeners = new ArrayList<>();

    public static void addListener(POSLinkCommSettingListener listener) {
        listeners.add(listener);
    }

    public static void clearAllListener() {
        listeners.clear();
    }

    public static void handle(CommSetting commSetting) {
        // A listener added twice is called twice. Adding or removing listeners from inside onSet
        // during this loop can make the ArrayList iterator throw ConcurrentModificationException.
        for (POSLinkCommSettingListener listener : listeners) {
            listener.onSet(commSetting);
        }
    }

    public static void removeListener(POSLinkCommSettingListener listener) {
        listeners.remove(listener);
    }

    public interface POSLinkCommSettingListener {
        void onSet(CommSetting commSetting);
    }
}
