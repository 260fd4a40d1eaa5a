/*
 * Gathers facts about the device the app runs on for identification, logs and support: ids, names,
 * hardware and OS details, battery, storage and memory, plus reboot, relaunch and system bar
 * helpers. The device id and MAC address are computed once and cached in static fields until
 * resetCache. onPermissionsGranted calls resetCache so that ids unreadable earlier are read again.
 * The user-defined name, last login date and update history persist through Settings. Methods that
 * need a context take the application context or current activity from the base class and return a
 * default when there is none.
 */
package com.velmeren.Helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.View;

import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The device the app runs on: its identifiers and names, screen, system info and the system bars.
 */
public class ICDevice extends ActivityManagerBase {
    private static final String USER_DEFINED_NAME_KEY = "DEVICE_USER_DEFINED_NAME_KEY";
    private static final String APP_UPDATE_HISTORY_KEY = "APP_UPDATE_HISTORY_KEY";
    private static final String LAST_LOGIN_DATE_KEY = "DEVICE_LAST_LOGIN_DATE_KEY";
    /**
     * One week in hours; isRebootNeeded converts it to milliseconds.
     */
    private static final int REBOOT_HOURS = 24 * 7;

    /**
     * These are cached results. Null means not yet computed, while an empty string is a computed
     * result that stays cached.
     */
    private static String sDeviceId;
    private static String sMacAddress;

    public static void resetCache() {
        sDeviceId = null;
        sMacAddress = null;
    }

    /**
     * The device id is the MAC address of the device, or the system's Android id where the MAC
     * address can't be read.
     */
    public static String getDeviceId() {
        // This is computed once. If neither a MAC address nor an Android id is found, the empty
        // result stays cached until resetCache.
        if (sDeviceId == null) {
            String macAddress = getMacAddress();
            sDeviceId = TextUtils.isEmpty(macAddress) ? getOldHardwareId() : macAddress;
        }
        return sDeviceId;
    }

    public static String getMacAddress() {
        if (sMacAddress == null) {
            // The cache is set to empty first, so a failed lookup, or the absence of a matching
            // interface, is cached as empty and not retried until resetCache.
            sMacAddress = "";
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] address = networkInterface.getHardwareAddress();
                    // Only wlan* and eth* interfaces with a hardware address count, and the first
                    // one in enumeration order is used.
                    if (address == null || address.length == 0 || !networkInterface.getName().startsWith("wlan") && !networkInterface.getName().startsWith("eth")) {
                        continue;
                    }
                    StringBuilder builder = new StringBuilder();
                    for (byte b : address) {
                        // Each byte becomes two uppercase hex digits followed by a colon, e.g.
                        // bytes 0x0A and 0xFF give "0A:FF:". The substring below drops the
                        // trailing colon.
                        builder.append(String.format("%02X:", b));
                    }
                    sMacAddress = builder.substring(0, builder.length() - 1);
                    break;
                }
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
        return sMacAddress;
    }

    /**
     * The id the app used before device ids were MAC addresses: the system's Android id.
     */
    public static String getOldHardwareId() {
        Context context = getApplicationContext();
        // No context, or no Android id, gives an empty string rather than null.
        String androidId = context != null ? Secure.getString(context.getContentResolver(), Secure.ANDROID_ID) : null;
        return androidId != null ? androidId : "";
    }

    public static String getSerialNumber() {
        try {
            // Reading the serial needs a permission; without it the call throws and Build.UNKNOWN
            // is returned.
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    public static String getIpAddress() {
        return NetworkHelper.getIPAddress(true);
    }

    public static String getDeviceName() {
        // The name is upper-cased with a fixed locale so it doesn't change with the user's
        // language, e.g. manufacturer "acme" and model "x1" give "ACME X1".
        return String.format("%s %s", Build.MANUFACTURER, Build.MODEL).toUpperCase(Locale.US);
    }

    public static String getDebugName() {
        return String.format("%s (%s)", getUserDefinedName(), getDeviceName());
    }

    public static String getUserDefinedName() {
        // Until a name has been set, this falls back to the device name.
        return Settings.getString(USER_DEFINED_NAME_KEY, getDeviceName());
    }

    public static void setUserDefinedName(String name) {
        Settings.putString(USER_DEFINED_NAME_KEY, name);
    }

    public static String getDeviceType() {
        return isTablet() ? "Tablet" : "Phone";
    }

    public static String getSystemName(boolean shortName) {
        // The long form gives the release followed by the SDK level in parentheses.
        return shortName ? "Android" + Build.VERSION.RELEASE : String.format("Android %s (API %s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    public static String getSystemBuildDescription() {
        return String.format("%s, %s", getSystemName(false), Build.DISPLAY);
    }

    public static String getFirmwareInfo() {
        return Build.DISPLAY;
    }

    public static String getSystemInfo() {
        return String.format("%s; %s; %s; density %s", getDeviceName(), getSystemBuildDescription(), getDeviceType(), getScreenDensity());
    }

    public static String getDisplayDeviceInfo() {
        return String.format("%s\n%s\n%s", getUserDefinedName(), getIpAddress(), LocalizationManager.getAppVersion());
    }

    public static String getLogFilePrefix() {
        return Settings.appConfigName();
    }

    public static boolean isTablet() {
        Context context = getApplicationContext();
        // Large and xlarge screen layouts count as tablets, and with no context the device is
        // taken to be a tablet.
        return context == null || (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float getScreenDensity() {
        Context context = getApplicationContext();
        // This is a scale factor, not dpi. The fallback is 160 / 160 = 1.0, the baseline density.
        return context != null ? context.getResources().getDisplayMetrics().density : DisplayMetrics.DENSITY_DEFAULT / 160f;
    }

    public static boolean isPaxSmartPosTerminal() {
        // The manufacturer match ignores case. The two checks below build on it, so an "E" or "A9"
        // model from another manufacturer never counts.
        return "PAX".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isPaxESeriesTerminal() {
        return isPaxSmartPosTerminal() && Build.MODEL.startsWith("E");
    }

    public static boolean hasLaserBarcodeReader() {
        return isPaxSmartPosTerminal() && !isPaxESeriesTerminal() && Build.MODEL.startsWith("A9");
    }

    public static int getBatteryLevel() {
        Context context = getApplicationContext();
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without leaving a registration behind.
        Intent battery = context != null ? context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) : null;
        if (battery == null) {
            return 0;
        }
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The result is an integer percentage, e.g. level 45 on a scale of 50 gives 90. A scale of
        // 0 or below, or missing battery data, gives 0.
        return scale > 0 ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale : 0;
    }

    public static long getAvailableStorage() {
        // Returns the bytes available to the app on the data partition, where app data lives.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    public static ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        Context context = getApplicationContext();
        // Without a context, the MemoryInfo is returned unfilled.
        if (context != null) {
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        }
        return memoryInfo;
    }

    public static java.sql.Date getLastLoginDate() {
        long time = Settings.getLong(LAST_LOGIN_DATE_KEY, 0);
        // A stored 0, or no stored value, means no login has been recorded and yields null.
        return time > 0 ? new java.sql.Date(time) : null;
    }

    public static void setLastLoginDate(Date date) {
        Settings.putLong(LAST_LOGIN_DATE_KEY, date.getTime());
    }

    /**
     * The versions this device ran, oldest first; the running version is added when it's new.
     */
    public static List<String> getAppUpdateHistory() {
        // The history is stored as one ";"-joined string, e.g. "a;b".
        String history = Settings.getString(APP_UPDATE_HISTORY_KEY, "");
        List<String> versions = new ArrayList<>();
        if (!history.isEmpty()) {
            Collections.addAll(versions, history.split(";"));
        }
        String version = LocalizationManager.getAppVersion();
        // The running version is appended only when it differs from the last entry. With "a;b"
        // stored, running b leaves it unchanged, while running a writes "a;b;a". Reading the
        // history can therefore change it.
        if (versions.isEmpty() || !versions.get(versions.size() - 1).equals(version)) {
            versions.add(version);
            Settings.putString(APP_UPDATE_HISTORY_KEY, TextUtils.join(";", versions));
        }
        return versions;
    }

    public static void logConnectedKeyboards() {
        InputManager inputManager = getApplicationContext() != null ? (InputManager) getApplicationContext().getSystemService(Context.INPUT_SERVICE) : null;
        if (inputManager == null) {
            return;
        }
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            // Only alphabetic keyboards are logged; numeric pads and other input devices are
            // skipped.
            if (device != null && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                LogManager.log("Connected keyboard: %s (vendor %s, product %s)", device.getName(), device.getVendorId(), device.getProductId());
            }
        }
    }

    public static void onPermissionsGranted(int requestCode) {
        // Identifiers read without the permission are read again.
        resetCache();
        // getDeviceId recomputes here, so the log shows the id as read with the newly granted
        // permissions.
        LogManager.log("Permissions granted for request %s, device id: %s", requestCode, getDeviceId());
    }

    /**
     * A device running for a week is rebooted at the night service.
     */
    public static boolean isRebootNeeded() {
        // elapsedRealtime counts from boot, including deep sleep. The threshold is 168 h × 3600 ×
        // 1000 = 604,800,000 ms.
        return SystemClock.elapsedRealtime() > REBOOT_HOURS * 3600 * 1000L;
    }

    public static void reboot(Callback<Void> callback) {
        try {
            // The system allows a reboot only for apps holding the reboot permission. Otherwise
            // the call throws, and a missing context also ends up in the catch. Failures are
            // logged and passed to the callback, while on success the device restarts and the
            // callback is not called.
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            powerManager.reboot(null);
        } catch (Exception e) {
            LogManager.log(e);
            callback.onError(e);
        }
    }

    public static void scheduleAppLaunchAfterDelay(Context context, int seconds) {
        // Without a launch intent for this package, nothing is scheduled.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return;
        }
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any launch this method scheduled
        // earlier. FLAG_IMMUTABLE keeps the receiver from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and doesn't wake a sleeping device, so the launch may happen
        // late. seconds is widened to long before multiplying, e.g. 30 gives 30,000 ms.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + seconds * 1000L, pendingIntent);
    }

    // System bars

    public static int fullScreenUiFlags() {
        // Full immersive mode hides both bars and lets the layout extend behind them. The sticky
        // flag means a swipe shows the bars only briefly.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    public static int fullScreenUiCheckFlags() {
        // This is the subset that the watcher in the six-argument showDeviceBars checks; losing
        // either flag means a bar has returned.
        return View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    public static int hideNavigationUiFlags() {
        // Hides only the navigation bar, leaving the status bar visible.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    public static int hideNavigationUiCheckFlags() {
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Shows the status and navigation bars on the view's window.
     */
    public static void showDeviceBars(View view) {
        if (view != null) {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag on the view, not
            // only the bar flags.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Shows or hides the bars of the current activity.
     */
    public static void showDeviceBars(boolean showStatusBar, boolean showNavigationBar) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // LAYOUT_STABLE is always kept so that content insets don't jump as bars appear and
        // disappear.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!showStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (!showNavigationBar) {
            // Immersive sticky accompanies the hidden navigation bar so that a touch does not
            // bring the bar back permanently.
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // This replaces all system UI flags on the decor view. Passing true for both arguments
        // leaves only LAYOUT_STABLE.
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Applies the flags of an active fragment to its window, or removes them when it's no longer
     * active. With keepApplied, the flags are applied again whenever the system clears one of the
     * check flags (e.g. the user swiped the bars in); a null keepApplied or checkFlags keeps no
     * watch.
     */
    public static void showDeviceBars(final View view, final int flags, boolean isActive, boolean applyToRoot,
                                      Boolean keepApplied, final Integer checkFlags) {
        if (view == null) {
            return;
        }
        // applyToRoot targets the root of the view hierarchy, so the flags act on the whole
        // window.
        final View target = applyToRoot ? view.getRootView() : view;
        if (!isActive) {
            target.setOnSystemUiVisibilityChangeListener(null);
            // Only the given flags are cleared, and any others the view had are kept. The watcher
            // is dropped so it cannot reapply them.
            target.setSystemUiVisibility(target.getSystemUiVisibility() & ~flags);
            return;
        }
        // The flags are set exactly, replacing any others on the target.
        target.setSystemUiVisibility(flags);
        if (Boolean.TRUE.equals(keepApplied) && checkFlags != null) {
            target.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The flags are reapplied when any check flag is missing. For example, with
                    // fullscreen and hide-navigation both checked, a swipe that clears
                    // hide-navigation makes the masked value differ, and the flags are set again.
                    if ((visibility & checkFlags) != checkFlags) {
                        target.setSystemUiVisibility(flags);
                    }
                }
            });
        } else {
            // This drops any earlier watcher so it stops reapplying flags that the caller no
            // longer wants kept.
            target.setOnSystemUiVisibilityChangeListener(null);
        }
    }
}
