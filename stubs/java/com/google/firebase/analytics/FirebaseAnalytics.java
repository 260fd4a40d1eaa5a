// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which the registry does
// not serve: an analytics service. This stand-in takes the events and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    /**
     * Only LOGIN is defined here; Firebase's Event class holds many more event names.
     */
    public static class Event {
        public static final String LOGIN = "login";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
    }
}
