/*
 * Centralises this app's build-flavor checks, a number formatter for scale readings, and typed
 * read/write helpers over one private SharedPreferences file. Every accessor goes through
 * getSharedPreferences, which opens the file named by PREFERENCES_NAME from the application
 * context that ActivityManagerBase supplies, so a key written by any helper is seen by all the
 * others. The put and remove helpers use apply, which updates memory at once and writes to disk in
 * the background, while the commit helpers write synchronously. All flavor checks compare against
 * the fixed string from appConfigName, so here only the display check is true.
 */
package com.velmeren.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public  class Settings extends ActivityManagerBase {
    public static final String APP_CONFIG_REGISTER = "register";
    public static final String APP_CONFIG_REGISTER_SQUARE19 = "registerSquare19";
    public static final String APP_CONFIG_REGISTER_SQUARE21 = "registerSquare21";
    public static final String APP_CONFIG_REGISTER_PETPLANET = "registerPP";
    public static final String APP_CONFIG_CUSTOMER_DISPLAY = "customerDisplay";
    public static final String APP_CONFIG_WALKIN_DISPLAY = "walkin";
    public static final String APP_CONFIG_KITCHEN_DISPLAY = "kitchenDisplay";
    public static final String APP_CONFIG_SELFCHECKOUT = "selfCheckout";
    public static final String APP_CONFIG_DELIVERY = "delivery";

    /**
     * Pairs each configuration id with a short display label; several register variants share the
     * label "Register".
     */
    public enum BuildFlavor {
        Register(APP_CONFIG_REGISTER, "Register"),
        RegisterSquare19(APP_CONFIG_REGISTER_SQUARE19, "Register"),
        RegisterSquare21(APP_CONFIG_REGISTER_SQUARE21, "Register"),
        WalkIn(APP_CONFIG_WALKIN_DISPLAY, "Walk-In"),
        CustomerDisplay(APP_CONFIG_CUSTOMER_DISPLAY, "Display"),
        KitchenDisplay(APP_CONFIG_KITCHEN_DISPLAY, "KDS"),
        SelfCheckout(APP_CONFIG_SELFCHECKOUT, "Kiosk");

        private String mConfigName;
        private String mName;

        BuildFlavor(String configName, String name) {
            mConfigName = configName;
            mName = name;
        }

        public String getConfigName() {
            return mConfigName;
        }

        public String getName() {
            return mName;
        }

        /**
         * Linear search by configuration id; any id with no matching constant, including null or
         * "registerPP", falls back to Register.
         */
        public static BuildFlavor fromId(String id) {
            for (BuildFlavor e : values()) {
                if (e.getConfigName().equals(id)) return e;
            }
            return Register;
        }
    }

    /**
     * Each constant pairs a stored integer id with a fixed-pattern formatter and an optional
     * rounding precision used for scale values.
     */
    public enum ScaleDecimalFormatter {
        Default(0, R.string.auto, null, "0.####"),
        One(1, R.plurals.decimals, 1, "0.0"),
        Two(2, R.plurals.decimals, 2, "0.00"),
        Three(3, R.plurals.decimals, 3, "0.000"),
        Four(4, R.plurals.decimals, 4, "0.0000");

        private int mId;
        private int mResourceId;
        private Integer mPrecision;
        /**
         * Built once per constant when the enum class loads, so its symbols follow the default
         * locale at that moment, not later locale changes.
         */
        private DecimalFormat mFormat;

        /**
         * Unknown ids fall back to Default; since getInt returns 0 for an unset key and Default's
         * id is 0, a device with no stored choice gets Default.
         */
        public static ScaleDecimalFormatter fromId(int id) {
            for (ScaleDecimalFormatter formatter : values()) {
                if (formatter.mId == id) {
                    return formatter;
                }
            }
            return ScaleDecimalFormatter.Default;
        }

        ScaleDecimalFormatter(int id, int resourceId, Integer precision, String pattern) {
            mId = id;
            mResourceId = resourceId;
            mPrecision = precision;

            // Symbols come from the default locale, so the separator in "0.00" prints as a comma
            // in locales that use one.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());

            mFormat = new ScaleDecimalFormat(pattern, symbols);
        }

        /**
         * Delegates to the ScaleDecimalFormat subclass, so the value is rounded by round before
         * the pattern is applied.
         */
        public String format(double value) {
            return mFormat.format(value);
        }

        /**
         * Default has no precision and returns the value untouched; the others round through
         * Money.round to their digit count, e.g. Three rounds to three places.
         */
        public double round(double value) {
            return mPrecision != null ? Money.round(value, mPrecision) : value;
        }

        public int getId() {
            return mId;
        }

        public Integer getPrecision() {
            return mPrecision;
        }

        /**
         * Builds the label shown for each choice: Default reads a plain string resource, the
         * others pass their precision both as the plural quantity and as the format argument.
         */
        @Override
        public String toString() {
            if (this == Default) {
                return LocalizationManager.getString(mResourceId);
            } else {
                // Unboxing mPrecision is safe here because every constant other than Default has a
                // non-null precision.
                return LocalizationManager.getQuantityString(mResourceId, mPrecision, mPrecision);
            }
        }

        /**
         * An inner (non-static) class so it can reach the enclosing constant's round method
         * through ScaleDecimalFormatter.this.
         */
        private class ScaleDecimalFormat extends DecimalFormat {
            ScaleDecimalFormat(String pattern, DecimalFormatSymbols symbols) {
                super(pattern, symbols);
            }

            /**
             * Overriding this three-argument overload also covers DecimalFormat.format(double),
             * which routes through it, so every double format call rounds first.
             */
            @Override
            public StringBuffer format(double value, StringBuffer result, FieldPosition fieldPosition) {
                return super.format(ScaleDecimalFormatter.this.round(value), result, fieldPosition);
            }
        }
    }

    /**
     * Sentinel meaning no remote version has been stored; getRemoteAppVersion treats it as unset.
     */
    public static final int REMOTE_VERSION_INVALID = -1;

    public static final int UPDATE_SQUARE_SEPARATION_VERSION = 325;

    public static final String PREFERENCES_NAME = "velmeRen_v3";

    public static final String AUTO_PRINT_RECEIPT = "autoPrintReceipt";
    public static final String AUTO_PRINT_GIFT_CARD_SLIPS = "autoPrintGiftCardSlips";

    public static final String SHOW_CLOCK = "showClock";
    public static final String SHOW_CLOCK_SETTINGS_DID_CHANGE = "showClockSettingsDidChange";

    public static final String IDLE_TIMEOUT = "IDLE_TIMEOUT";
    public static final String IDLE_TIMEOUT_DID_CHANGE = "IDLE_TIMEOUT_DID_CHANGE";

    public static final String DRAWER_AUTH_PROTECTION = "DRAWER_AUTH_PROTECTION";
    public static final String SKIP_WEIGHT_CONFIRMATION = "SKIP_WEIGHT_CONFIRMATION";
    public static final String APP_START_ON_BOOT = "APP_START_ON_BOOT";
    public static final String APP_REBOOT_REQUEST = "APP_REBOOT_REQUEST";
    public static final String APP_RESTART_REQUEST = "APP_RESTART_REQUEST";
    public static final String APP_RELAUNCH_ATTEMPTS = "APP_RELAUNCH_ATTEMPTS";

    public static final String FINGERPRINT_SCAN_ENABLED = "FINGERPRINT_SCAN_ENABLED";

    public static final String ADJUST_BOOKING_ON_SERVICE_START = "ADJUST_BOOKING_ON_SERVICE_START";
    public static final String REQUIRE_SIGNATURE = "REQUIRE_SIGNATURE";
    public static final String SKIP_RECEIPT_SCREEN = "SKIP_RECEIPT_SCREEN";

    public static final String TIP_ADJUST_ENABLED = "TIP_ADJUST_ENABLED";
    public static final String DEFAULT_ORDER_STATUS_FILTER = "DEFAULT_ORDER_STATUS_FILTER";

    public static final String APP_QSR_MENU_NUMBER_OF_COLUMNS = "APP_QSR_MENU_NUMBER_OF_COLUMNS";
    public static final String APP_INVENTORY_ITEM_SIZE = "APP_INVENTORY_ITEM_SIZE";

    public static final String ONLINE_BOOKING_AUDIBLE_SOUND = "ONLINE_BOOKING_AUDIBLE_SOUND";
    public static final String ONLINE_ORDER_AUDIBLE_SOUND = "ONLINE_ORDER_AUDIBLE_SOUND";
    public static final String ONLINE_ORDER_AUDIBLE_SOUND_REPEAT = "ONLINE_ORDER_AUDIBLE_SOUND_REPEAT";
    public static final String ONLINE_ORDER_AUDIBLE_SOUND_REPEAT_INTERVAL = "ONLINE_ORDER_AUDIBLE_SOUND_REPEAT_INTERVAL";
    public static final String RECEIVE_ONLINE_ORDERS = "RECEIVE_ONLINE_ORDERS";
    public static final String AUTO_UPDATE_REWARDS = "AUTO_UPDATE_REWARDS";
    public static final String ONLINE_ORDER_NOTIFICATION_SLIP = "ONLINE_ORDER_NOTIFICATION_SLIP";
    public static final String ONLINE_ORDER_NOTIFICATION_SLIP_TYPE = "ONLINE_ORDER_NOTIFICATION_SLIP_TYPE";

    public static final String SEND_TO_KITCHEN_VOID = "sendVoid";
    public static final String SEND_TO_KITCHEN_ONHOLD = "sendOnHold";

    public static final String UNFINISHED_ORDER_MID_KEY = "UNFINISHED_ORDER_MID_KEY";

    public static final String APP_ITEMS_LAYOUT_CHANGED = "APP_ITEMS_LAYOUT_CHANGED";

    public static final String BOOKING_BOARDING_MODE = "BOOKING_BOARDING_MODE";
    public static final String SYNC_ORDERS_IMMEDIATELY = "syncOrdersImmediately";
    public static final String REGISTER_HOME_PAGE = "REGISTER_HOME_PAGE";
    public static final String OFFLINE_DRAWER_CLOSE_ENABLED = "OFFLINE_DRAWER_CLOSE_ENABLED";
    public static final String AUTO_CLOSE_MODIFIERS = "AUTO_CLOSE_MODIFIERS";
    public static final String AUTO_APPLY_CUSTOMER_PREFERRED_PAYMENT_TYPES = "AUTO_APPLY_CUSTOMER_PREFERRED_PAYMENT_TYPES";
    public static final String SCREEN_DPI = "SCREEN_DPI";

    public static final String DB_MAINTENANCE_COMPLETION_DATE = "DB_MAINTENANCE_COMPLETION_DATE";
    public static final String PRICE_EMBEDDED_BARCODE_PATTERN = "PRICE_EMBEDDED_BARCODE_PATTERN";
    public static final String DB_SERVICE_TIME = "DB_SERVICE_TIME";
    public static final String DB_SERVICE_TIME_INITIAL_ALERT_SHOWN = "DB_SERVICE_TIME_INITIAL_ALERT_SHOWN";

    public static final String LAST_ALERT_TIME_KEY_SUFFIX = "_LAST_ALERT_TIME_KEY";

    public static final String SCALE_DECIMAL_FORMAT = "SCALE_DECIMAL_FORMAT";

    public static final String BACKOFFICE_TIMEZONE = "BACKOFFICE_TIMEZONE";
    public static final String SELF_ORDERING_ACTIVE = "SELF_ORDERING_ACTIVE";
    public static final String SELF_ORDERING_MENU_COLUMNS = "SELF_ORDERING_MENU_COLUMNS";

    /**
     * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
     */
    public static final int USER_INACTIVE_TIME_LIMIT = 10 * 60 * 1000; // milliseconds

    public static String appBuildType() {
        return "release";
    }

    /**
     * Every flavor check below compares against this value, so isDisplayAppConfig is true and the
     * register checks are false.
     */
    public static String appConfigName() {
        return "walkin";
    }

    /**
     * "walkin" matches WalkIn's configuration id, so this returns WalkIn rather than the Register
     * fallback.
     */
    public static BuildFlavor appBuildFlavor() {
        return BuildFlavor.fromId(appConfigName());
    }

    public static boolean isAppConfig(String config) {
        return appConfigName().equals(config);
    }

    /**
     * True for any register variant or for the self-checkout configuration.
     */
    public static boolean isCheckoutCapableAppConfig() {
        return isRegisterAppConfig() || isAppConfig(Settings.APP_CONFIG_SELFCHECKOUT);
    }

    /**
     * Includes "registerPP", which has no BuildFlavor constant, so appBuildFlavor would map it to
     * Register while this check still reports a register.
     */
    public static boolean isRegisterAppConfig() {
        return isAppConfig(Settings.APP_CONFIG_REGISTER)
               || isSquareRegisterAppConfig() || isPetPlanetRegisterAppConfig();
    }

    public static boolean isSquareRegisterAppConfig() {
        return isAppConfig(Settings.APP_CONFIG_REGISTER_SQUARE19)
               || isAppConfig(Settings.APP_CONFIG_REGISTER_SQUARE21);
    }

    public static boolean isPetPlanetRegisterAppConfig() {
        return isAppConfig(Settings.APP_CONFIG_REGISTER_PETPLANET);
    }

    public static boolean isCustomerDisplayAppConfig() {
        return isAppConfig(Settings.APP_CONFIG_CUSTOMER_DISPLAY);
    }

    /**
     * Groups customer display, kitchen display and walk-in together; the walk-in configuration
     * returns true here.
     */
    public static boolean isDisplayAppConfig() {
        return isCustomerDisplayAppConfig()
                || isAppConfig(Settings.APP_CONFIG_KITCHEN_DISPLAY)
                || isAppConfig(Settings.APP_CONFIG_WALKIN_DISPLAY);
    }

    /**
     * With the build type "release" neither debug nor beta matches, so this returns true.
     */
    public static boolean isProduction() {
        return !isDebug() && !isBeta();
    }

    public static boolean isDebug() {
        return appBuildType().equals("debug");
    }

    public static boolean isBeta() {
        return appBuildType().equals("beta");
    }

    /**
     * Looked up again on every call rather than cached; each helper below depends on this single
     * file name, so renaming PREFERENCES_NAME would leave earlier stored values behind.
     */
    public static SharedPreferences getSharedPreferences() {
        return getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasKey(String key) {
        return getSharedPreferences().contains(key);
    }

    /**
     * A missing key yields null.
     */
    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String def) {
        return getSharedPreferences().getString(key, def);
    }

    public static void putString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    /**
     * Writes synchronously on the calling thread; the boolean result of commit is ignored.
     */
    public static void commitString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).commit();
    }

    /**
     * A missing key reads as false.
     */
    public static boolean getBool(String key) {
        return getBool(key, false);
    }

    public static boolean getBool(String key, boolean def) {
        return getSharedPreferences().getBoolean(key, def);
    }

    public static void putBool(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public static void commitBool(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).commit();
    }

    /**
     * A missing key reads as 0, which getScaleDecimalFormatter relies on to fall back to Default.
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int def) {
        return getSharedPreferences().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public static void commitInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).commit();
    }

    /**
     * A missing key reads as 0.
     */
    public static long getLong(String key) {
        return getLong(key, 0);
    }

    public static long getLong(String key, long def) {
        return getSharedPreferences().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).apply();
    }

    /**
     * Stores only the entity's mobileId; a null entity is stored as 0, the same value getLong
     * returns for a missing key.
     */
    public static void putEntity(String key, SyncableEntity value) {
        putLong(key, value == null ? 0L : value.mobileId);
    }

    /**
     * Reads the stored mobileId and only calls findByMobileId when isValidEntityId accepts it;
     * otherwise returns null without a lookup.
     */
    public static <T extends SyncableEntity> T getEntity(String key, Class<T> clazz) {
        long mobileId = getLong(key);
        if (SyncableEntity.isValidEntityId(mobileId)) {
            return SyncableEntity.findByMobileId(clazz, mobileId);
        }
        return null;
    }

    /**
     * Per the SharedPreferences contract, callers must not modify the returned set; write a new
     * set through commitStringSet instead.
     */
    public static Set<String> getStringSet(String key, Set<String> def) {
        return getSharedPreferences().getStringSet(key, def);
    }

    public static void commitStringSet(String key, Set<String> value) {
        getSharedPreferences().edit().putStringSet(key, value).commit();
    }

    /**
     * After removal the getters return their defaults for this key.
     */
    public static void removeKey(String key) {
        getSharedPreferences().edit().remove(key).apply();
    }

    /**
     * Clears every entry in this preferences file, including remote version data and any value
     * stored under UserSession.SESSION_KEY.
     */
    public static void resetAll() {
        getSharedPreferences().edit().clear().apply();
    }

    public static ScaleDecimalFormatter getScaleDecimalFormatter() {
        return ScaleDecimalFormatter.fromId(getInt(SCALE_DECIMAL_FORMAT));
    }

    /**
     * Writes one log message with a line per stored entry; values pass through String.valueOf, so
     * sets print in their toString form and nulls as "null".
     */
    public static void logAll() {
        Map<String, ?> allEntries = getSharedPreferences().getAll();

        StringBuilder sb = new StringBuilder("Device settings:");
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // The session key is never written to the log
            if (entry.getKey().equals(UserSession.SESSION_KEY)) {
                continue;
            }

            // Each entry adds a newline first, so the message begins with the "Device settings:"
            // header on its own line.
            sb.append(String.format("\n%s : %s", entry.getKey(), String.valueOf(entry.getValue())));
        }

        LogManager.log(sb.toString());
    }

    private static final String REMOTE_VERSION_KEY = "REMOTE_VERSION_KEY";
    private static final String REMOTE_VERSION_NAME_KEY = "REMOTE_VERSION_NAME_KEY";
    private static final String REMOTE_FILE_NAME_KEY = "REMOTE_FILE_NAME_KEY";

    /**
     * Falls back to the installed build number from LocalizationManager when nothing is stored or
     * the stored value is the -1 sentinel.
     */
    public static int getRemoteAppVersion() {
        int version = getInt(REMOTE_VERSION_KEY, REMOTE_VERSION_INVALID);
        if (version == REMOTE_VERSION_INVALID) {
            return LocalizationManager.getAppBuild();
        }
        return version;
    }

    public static void setRemoteAppVersion(int version) {
        putInt(REMOTE_VERSION_KEY, version);
    }

    /**
     * Returns "" when no name is stored.
     */
    public static String getRemoteAppVersionName() {
        return getString(REMOTE_VERSION_NAME_KEY, "");
    }

    /**
     * Null or empty input removes the key rather than storing an empty string, so the getter then
     * returns its "" default.
     */
    public static void setRemoteAppVersionName(String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            removeKey(REMOTE_VERSION_NAME_KEY);
        } else {
            putString(REMOTE_VERSION_NAME_KEY, versionName);
        }
    }

    public static String getRemoteAppFileName() {
        return getString(REMOTE_FILE_NAME_KEY, "");
    }

    /**
     * Same pattern as the version name: null or empty removes the key, and getRemoteAppFileName
     * then returns "".
     */
    public static void setRemoteAppFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            removeKey(REMOTE_FILE_NAME_KEY);
        } else {
            putString(REMOTE_FILE_NAME_KEY, fileName);
        }
    }
}
