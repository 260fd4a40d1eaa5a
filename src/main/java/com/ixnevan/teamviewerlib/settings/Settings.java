/*
 * Singleton store for settings, keyed by a scope plus a constant from any key enum. Writes go to
 * an in-memory map, and also to a private shared preferences file once AppContextHelper has a
 * context. Reads check memory first and fall back to the file. A write that changes the value
 * notifies listeners registered for that exact scope and key, by value type. The values map's lock
 * also guards both listener maps.
 */
package com.ixnevan.teamviewerlib.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixnevan.teamviewerlib.ProductVariant;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's settings: values by scope and key (any of the key enums), kept in shared preferences
 * of the application context once it is known and in memory before that. Listeners hear each
 * change of the key they registered for.
 */
public final class Settings {
    public enum Scope {
        MACHINE,
        CLIENT,
        USER
    }

    private static final Settings INSTANCE = new Settings();

    /**
     * Captured when the singleton is built at class initialization, so it marks the first use of
     * Settings in the process.
     */
    private final Date startTime = new Date();
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, List<BooleanSettingListener>> booleanListeners = new HashMap<String, List<BooleanSettingListener>>();
    private final Map<String, List<SettingsListener>> intListeners = new HashMap<String, List<SettingsListener>>();

    private Settings() {
    }

    public static Settings getInstance() {
        return INSTANCE;
    }

    private static String name(Scope scope, Enum<?> key) {
        // For example, Scope.MACHINE with SettingKey.P_REGISTERED_CLIENT_ID gives
        // MACHINE.SettingKey.P_REGISTERED_CLIENT_ID, so equal constant names in different enums or
        // scopes never collide.
        return scope.name() + "." + key.getClass().getSimpleName() + "." + key.name();
    }

    private static SharedPreferences preferences() {
        Context context = AppContextHelper.getContext();
        return context != null ? context.getSharedPreferences("tv_settings", Context.MODE_PRIVATE) : null;
    }

    private Object read(Scope scope, Enum<?> key) {
        String name = name(scope, key);
        synchronized (values) {
            // containsKey decides rather than a null check, so any value held in memory always
            // takes precedence over the file.
            if (values.containsKey(name)) {
                return values.get(name);
            }
        }
        SharedPreferences prefs = preferences();
        // getAll keeps the stored types, so Booleans and Integers come back as they were written.
        return prefs != null ? prefs.getAll().get(name) : null;
    }

    private void write(Scope scope, Enum<?> key, Object value) {
        String name = name(scope, key);
        Object old = read(scope, key);
        synchronized (values) {
            values.put(name, value);
        }
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Only Boolean and Integer get typed entries; the String setter's values are stored as
            // text.
            if (value instanceof Boolean) {
                editor.putBoolean(name, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(name, (Integer) value);
            } else {
                editor.putString(name, String.valueOf(value));
            }
            // apply writes asynchronously, so the file can briefly lag behind memory, which reads
            // consult first.
            editor.apply();
        }
        // Listeners run only on a real change, so setting true twice notifies once; value is never
        // null here because set(String) replaces null with an empty string.
        if (value.equals(old)) {
            return;
        }
        List<BooleanSettingListener> booleanCallbacks;
        List<SettingsListener> intCallbacks;
        synchronized (values) {
            // Copied under the lock so that callbacks run outside it and may register further
            // listeners while being notified.
            booleanCallbacks = new ArrayList<BooleanSettingListener>(listeners(booleanListeners, name));
            intCallbacks = new ArrayList<SettingsListener>(listeners(intListeners, name));
        }
        if (value instanceof Boolean) {
            for (BooleanSettingListener listener : booleanCallbacks) {
                // A missing or non-boolean old value is reported as false.
                listener.onValueChanged(Boolean.TRUE.equals(old), (Boolean) value);
            }
        }
        if (value instanceof Integer) {
            for (SettingsListener listener : intCallbacks) {
                // The id is the key's ordinal within its own enum, e.g.
                // ConfigKey.P_CLIENT_ID_OF_SERVER gives 3.
                listener.onSettingChanged(key.ordinal(), (Integer) value);
            }
        }
    }

    private static <T> List<T> listeners(Map<String, List<T>> map, String name) {
        // Creates and stores an empty list on first lookup; every caller holds the values lock.
        List<T> list = map.get(name);
        if (list == null) {
            list = new ArrayList<T>();
            map.put(name, list);
        }
        return list;
    }

    public static void set(Scope scope, Enum<?> key, boolean value) {
        INSTANCE.write(scope, key, value);
    }

    public static void set(Scope scope, Enum<?> key, int value) {
        INSTANCE.write(scope, key, value);
    }

    public static void set(Scope scope, Enum<?> key, String value) {
        INSTANCE.write(scope, key, value != null ? value : "");
    }

    public static boolean getBoolean(Scope scope, Enum<?> key) {
        Object v = INSTANCE.read(scope, key);
        return v instanceof Boolean && (Boolean) v;
    }

    public static int getInt(Scope scope, Enum<?> key) {
        Object v = INSTANCE.read(scope, key);
        // Returns 0 when the key is missing or not an Integer, e.g. after a String was set under
        // it.
        return v instanceof Integer ? (Integer) v : 0;
    }

    public static String getString(Scope scope, Enum<?> key) {
        Object v = INSTANCE.read(scope, key);
        // Any stored type becomes text, e.g. an int 5 gives "5"; the result is null only when
        // nothing was ever stored.
        return v != null ? String.valueOf(v) : null;
    }

    public void addListener(BooleanSettingListener listener, Scope scope, Enum<?> key) {
        synchronized (values) {
            listeners(booleanListeners, name(scope, key)).add(listener);
        }
    }

    public void registerListener(SettingsListener listener, Scope scope, Enum<?> key) {
        synchronized (values) {
            listeners(intListeners, name(scope, key)).add(listener);
        }
    }

    /** The id this device got when it registered, 0 before that. */
    public long getClientId() {
        return getInt(Scope.MACHINE, SettingKey.P_REGISTERED_CLIENT_ID);
    }

    public int getDyngateId() {
        return getInt(Scope.MACHINE, SettingKey.P_REGISTERED_CLIENT_ID);
    }

    /** No licence is registered on this device. */
    public long getLicense() {
        return 0L;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getVersion() {
        return ProductVariant.getVersionString();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getOperatingSystem() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** Not a Windows machine. */
    public int getWindowsVersion() {
        return 0;
    }

    public static String getOsInfo() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getArchitecture() {
        return System.getProperty("os.arch");
    }

    public static String getAbis() {
        StringBuilder sb = new StringBuilder();
        // Joined with commas and no spaces, in the platform's preference order, e.g.
        // arm64-v8a,armeabi-v7a; an empty array gives an empty string.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(abi);
        }
        return sb.toString();
    }
}
