/*
 * Routes requests for the three kinds of Notification to whichever provider was last registered,
 * passing along the connected remote device's name where the provider takes one. State is a static
 * provider plus a flag that setProvider keeps in step with it, so passing null unregisters the
 * provider again. Each getter checks the flag first and logs before falling back.
 */
package com.ixnevan.incomingsessionlib;

import android.app.Notification;

import com.ixnevan.corelib.logging.Logging;

/**
 * Static front for a NotificationProvider; until setProvider is given one, every getter returns a
 * blank Notification.
 */
public class NotificationFactory {
    public static interface NotificationProvider {
        public Notification getNotification(String connectedRemoteDevice);
        public Notification getAlternateNotification(String connectedRemoteDevice);
        public Notification getDefaultNotification();
    }
    
    private static NotificationProvider provider;
    private static boolean initialized = false;

    public static void setProvider(NotificationProvider notificationProvider) {
        provider = notificationProvider;
        // The flag is derived from the argument, so a later setProvider(null) sends the getters
        // back to the fallback path instead of calling through a null provider.
        initialized = (notificationProvider != null);
    }
    
    /**
     * Logs on every failed check, so each getter called before setup leaves its own debug line.
     */
    private static boolean isInitialized() {
        if(!initialized) {
            Logging.d("NotificationFactory", "Not initialized");
            return false;
        }
        else {
            return true;
        }
    }

    public static Notification getNotification(String connectedRemoteDevice) {
        if(!isInitialized()) return new Notification();
        return provider.getNotification(connectedRemoteDevice);
    }
    

    public static Notification getAlternateNotification(String connectedRemoteDevice) {
        if(!isInitialized()) return new Notification();
        return provider.getAlternateNotification(connectedRemoteDevice);
    }
    
    public static Notification getDefaultNotification() {
        if(!isInitialized()) return new Notification();
        return provider.getDefaultNotification();
    }
}
