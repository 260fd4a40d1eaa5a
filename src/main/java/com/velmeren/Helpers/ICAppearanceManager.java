/*
 * Applies a partner's branding to the app and the device, and resolves colors and drawables
 * against the current theme. invalidateLastPartnerBranding reads the current company and partner,
 * copies the partner's branding fields into Settings, then downloads the icon and wallpaper
 * asynchronously. A downloaded icon goes to recreatePartnerIcon, which picks one of three
 * shortcut-creation paths by platform support and records the created title in Settings so a
 * repeat call with the same name is skipped. The form helpers build Settings keys, most of them
 * prefixed with the current company id, and the theme helpers prefer the current activity's
 * context over the application context.
 */
package com.velmeren.Helpers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Collections;
import java.util.List;

public class ICAppearanceManager extends AppearanceManager {
    /**
     * Every shortcut built here uses this one id, so on the API 26 path updateShortcuts refreshes
     * the shortcut already pinned under it instead of adding a second one.
     */
    private static final String DEFAULT_SHORTCUT_ID = "FranposShortcut";

    /**
     * Both constants are resolved once, when the class loads, against whichever context is
     * available then; with no context they become null and 0 respectively.
     */
    public final static ColorStateList REGISTER_ITEM_TEXT_COLOR_STATE_LIST    = colorStateListFromCurrentTheme(R.color.register_item_text_color);
    public final static int           WARNING_COLOR                           = colorFromCurrentTheme(R.attr.ic_theme_warning_color);

    /**
     * Runs from the icon download callback; showHomeScreen asks for the launcher to be brought
     * forward once the shortcut is in place.
     */
    private static void recreatePartnerIcon(Bitmap icon, DBPartner partner, boolean showHomeScreen) {
        Activity activity = getActivity();
        if (activity == null) {
            LogManager.log("Failed to re-create partner icon, no activity");
            return;
        }

        boolean shortcutCreated;

        // The stored title of the last created shortcut makes this idempotent: if it holds "Shop"
        // and appName is "Shop" nothing happens, while a rename to "Shop Pro" passes and creates a
        // new shortcut.
        String lastTitle = Settings.getString(DBPartner.PARTNER_LAST_TITLE_SHORTCUT_CREATED_KEY);
        String title = partner.appName;
        if (!TextUtils.isEmpty(lastTitle) && lastTitle.equals(title)) {
            LogManager.log("Shortcut was already created for partner '%s', skipping shortcut creation", title);
            return;
        }

        String appPackage = activity.getPackageName();
        PackageManager pm = activity.getPackageManager();
        // The app's own launcher intent; it is null when the package has no launcher activity, and
        // then no shortcut can be made.
        Intent shortcutIntent = pm.getLaunchIntentForPackage(appPackage);

        if (shortcutIntent == null) {
            return;
        }

        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        // Pinning support picks the path: API 26+ uses the platform ShortcutManager, older
        // platforms with pin support use the compat request, and launchers without it get the
        // install-shortcut broadcast.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                shortcutCreated = createAppShortcutApi26(activity, shortcutIntent, title, icon, showHomeScreen);
                // The API 26 path shows the home screen itself, either right after an update or
                // from the broadcast receiver after a pin is confirmed, so it is cleared here to
                // keep the launcher from being started twice.
                showHomeScreen = false;
            } else {
                shortcutCreated = createAppShortcutCompat(activity, shortcutIntent, title, icon);
            }
        } else {
            shortcutCreated = createAppShortcutLegacy(activity, shortcutIntent, title, icon);
        }

        if (showHomeScreen) {
            showHomeScreen(activity);
        }

        // The title is stored only on a true result, so a failed attempt is retried on the next
        // branding refresh.
        if (shortcutCreated) {
            Settings.putString(DBPartner.PARTNER_LAST_TITLE_SHORTCUT_CREATED_KEY, title);
        }
    }

    private static boolean createAppShortcutApi26(Activity activity,
                                                  @NonNull Intent shortcutIntent,
                                                  String title,
                                                  Bitmap icon, boolean showContentOnSuccess) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                // No pinned shortcuts means a new pin is requested; otherwise the existing
                // shortcut is updated in place with the new label and icon.
                List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();

                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, DEFAULT_SHORTCUT_ID)
                        .setIcon(Icon.createWithBitmap(icon))
                        .setShortLabel(title)
                        .setLongLabel(title)
                        .setIntent(shortcutIntent)
                        .build();

                if (pinnedShortcuts.isEmpty()) {
                    // The callback broadcast carries the home-screen flag so
                    // ShortcutCreationBroadcastReceiver can act after the user confirms the pin;
                    // request code 0 with FLAG_UPDATE_CURRENT makes repeated requests reuse one
                    // PendingIntent carrying the latest extra.
                    Intent pinnedShortcutCallbackIntent = new Intent(activity, ShortcutCreationBroadcastReceiver.class);
                    pinnedShortcutCallbackIntent.putExtra(ShortcutCreationBroadcastReceiver.EXTRA_SHOW_HOME_SCREEN, showContentOnSuccess);
                    PendingIntent pinnedIntentCallback = PendingIntent.getBroadcast(activity, 0, pinnedShortcutCallbackIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    return shortcutManager.requestPinShortcut(shortcutInfo, pinnedIntentCallback.getIntentSender());
                } else {
                    // An update needs no user confirmation, so the home screen is shown straight
                    // away when asked for.
                    boolean result = shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));

                    if (showContentOnSuccess) {
                        showHomeScreen(activity);
                    }

                    return result;
                }
            }
        }
        // Reached below API 26 or when the system returns no ShortcutManager.
        return false;
    }

    /**
     * Passes no callback, so any home-screen request is carried out by the caller once this
     * returns.
     */
    private static boolean createAppShortcutCompat(Activity activity,
                                                   @NonNull Intent shortcutIntent,
                                                   String title,
                                                   Bitmap icon) {
        ShortcutInfoCompat shortcutInfoCompat = new ShortcutInfoCompat.Builder(activity, DEFAULT_SHORTCUT_ID)
                .setIcon(IconCompat.createWithBitmap(icon))
                .setShortLabel(title)
                .setLongLabel(title)
                .setIntent(shortcutIntent)
                .build();

        return ShortcutManagerCompat.requestPinShortcut(activity, shortcutInfoCompat, null);
    }

    /**
     * Uses the launcher install-shortcut broadcast, which gives no result back, so success is
     * always reported.
     */
    private static boolean createAppShortcutLegacy(Activity activity,
                                                   @NonNull Intent shortcutIntent,
                                                   String title,
                                                   Bitmap icon) {
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        activity.getApplicationContext().sendBroadcast(intent);

        return true;
    }

    /**
     * Starts whatever activity handles the home category, normally the launcher; the context must
     * be able to start activities.
     */
    public static void showHomeScreen(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);
    }

    /**
     * Does nothing when no company is set; the wallpaper id reaches setWallPaper(int), which uses
     * it only in its log message.
     */
    private static void setStandardWallPaperForCurrentCompany() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        int wallpaperId = company.getWallpaperId();
        LogManager.log("Setting the standard wallpapers: %d", wallpaperId);
        setWallPaper(wallpaperId);
    }

    /**
     * Returns early when no company is set; otherwise it stores branding and starts background
     * downloads whose results arrive later through the listeners.
     */
    public static void invalidateLastPartnerBranding(boolean showHomeScreen) {
        if (DBCompany.currentCompany() == null) {
            //not logged in
            return;
        }

        // The standard wallpaper is applied first, so on tablets a partner wallpaper downloaded
        // below replaces it, and without a partner the standard one stays.
        if (ICDevice.isTablet()) {
            // Fall back to the standard wallpapers
            setStandardWallPaperForCurrentCompany();
        }

        final DBPartner currentPartner = DBPartner.currentPartner();
        if (currentPartner == null) {
            LogManager.log("Current company has no partner");
            // Without a partner only the white-label flag is reset; the other partner keys keep
            // their earlier values.
            Settings.putBool(DBPartner.PARTNER_IS_WHITE_LABEL_KEY, false);
            return;
        }

        LogManager.log("Applying branding attributes of partner: %s", JsonParser.toPrettyJson(currentPartner.toMapRepresentation()));
        // These values are written before any download starts, so readers of Settings see the new
        // branding even if the image requests fail.
        Settings.putBool(DBPartner.PARTNER_IS_WHITE_LABEL_KEY, currentPartner.isWhiteLabel);
        Settings.putString(DBPartner.PARTNER_LOGO_URL_SETTINGS_KEY, currentPartner.logoUrl);
        Settings.putString(DBPartner.PARTNER_ICON_URL_SETTINGS_KEY, currentPartner.iconUrl);
        Settings.putString(DBPartner.PARTNER_WALLPAPER_URL_SETTINGS_KEY, currentPartner.wallpaperUrl);
        Settings.putString(DBPartner.PARTNER_NAME_SETTINGS_KEY, currentPartner.name);

        Settings.putString(DBPartner.PARTNER_TERMS_OF_USE_URL_SETTINGS_KEY, currentPartner.termsUrl);
        Settings.putString(DBPartner.PARTNER_PRIVACY_POLICY_URL_SETTINGS_KEY, currentPartner.privacyUrl);

        final String appName = currentPartner.appName;
        // A non-empty appName is required because it becomes the shortcut title and the key of the
        // repeat check in recreatePartnerIcon.
        if (currentPartner.iconUrl != null && !TextUtils.isEmpty(appName)) {
            // Apply partner's icon as an app shortcut
            ImageLoadingManager.getImageLoader().get(currentPartner.iconUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader can first call back immediately with a null bitmap on a
                    // cache miss and again once loaded, so only a non-null bitmap is used.
                    Bitmap icon = response.getBitmap();
                    if (icon != null) {
                        recreatePartnerIcon(icon, currentPartner, showHomeScreen);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogManager.log(error.getMessage());
                }
            });
        }

        // Partner wallpapers are applied only on tablets, matching the standard-wallpaper fallback
        // above.
        if (ICDevice.isTablet() && currentPartner.wallpaperUrl != null) {
            ImageLoadingManager.getImageLoader().get(
                currentPartner.wallpaperUrl,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap wallpaper = response.getBitmap();
                        if (wallpaper != null) {
                            setWallPaper(wallpaper);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogManager.log(error);
                    }
                }
            );
        }
    }

    /**
     * Integer form settings are scoped by company and form: company 12, form 3 and nameKey "email"
     * give the key "12_3email".
     */
    public static void setFormFields(int formId, String nameKey, int value){
        Settings.putInt(getKeyFormField(formId, nameKey), value);
    }

    public static int getFormFields(int formId, String nameKey) {
        return Settings.getInt(getKeyFormField(formId, nameKey));
    }

    /**
     * Walk-in keys add the form key after an underscore: company 12, form 3, formKey "walkin" and
     * nameKey "email" give "12_3_walkinemail".
     */
    public static void setFormFieldsWalkIn(int formId, String formKey, String nameKey, int value){
        Settings.putInt(getKeyWalkInField(formId, formKey, nameKey), value);
    }

    public static int getFormFieldsWalkIn(int formId, String formKey, String nameKey) {
        return Settings.getInt(getKeyWalkInField(formId, formKey, nameKey));
    }

    /**
     * Field titles are keyed by the enum constant's name, so renaming a constant orphans its
     * stored title.
     */
    public static void setFieldTitle(int formId, DBFormFieldSettings.CustomerFormField field, String value) {
        Settings.putString(getTitleFieldKey(formId, field), value);
    }

    /**
     * Page visibility keys have no company prefix, only formId followed by pageName, for example
     * "7" and "summary" give "7summary".
     */
    public static void setFormPages(String formId, String pageName, boolean isVisible){
        Settings.putBool(getKeyFormPages(formId, pageName), isVisible);
    }

    public static boolean getFormPages(String formId, String pageName) {
        return Settings.getBool(getKeyFormPages(formId, pageName));
    }

    public static String getFieldTitle(int formId, DBFormFieldSettings.CustomerFormField key) {
        return  Settings.getString(getTitleFieldKey(formId, key));
    }

    /**
     * The prefix comes from UserSession's current company id, so these keys read and write
     * per-company values and depend on which company is active at call time.
     */
    private static String getCustomKeyForm(int formKey) {
        return Integer.toString(UserSession.getInstance().getCurrentCompanyId()).concat("_" + Integer.toString(formKey));
    }

    private static String getKeyFormField(int formKey, String nameKey) {
        return getCustomKeyForm(formKey).concat(nameKey);
    }

    private static String getKeyWalkInField(int formKey, String formId, String nameKey){
        return getCustomKeyForm(formKey).concat("_" + formId + nameKey);
    }

    private static String getTitleFieldKey(int formKey, DBFormFieldSettings.CustomerFormField key) {
        return getCustomKeyForm(formKey).concat(key.name());
    }

    private static String getKeyFormPages(String formId, String nameKey) {
        return  formId.concat(nameKey);
    }

    /**
     * A theme attribute (R.attr) resolved in the current activity's theme, or a color resource.
     */
    public static int colorFromCurrentTheme(int resourceId) {
        // Returns 0 when neither an activity nor an application context exists.
        Context context = getThemedContext();
        if (context == null) {
            return 0;
        }
        TypedValue value = new TypedValue();
        // If the id is a theme attribute that points to a color resource, that resource is loaded;
        // if it holds a literal color, the raw data is returned; if it is not an attribute, the id
        // is read as a color resource.
        if (context.getTheme().resolveAttribute(resourceId, value, true)) {
            return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
        }
        return ContextCompat.getColor(context, resourceId);
    }

    /**
     * Unlike the color and drawable helpers, the id is used directly as a color resource, with no
     * attribute resolution.
     */
    public static ColorStateList colorStateListFromCurrentTheme(int resourceId) {
        Context context = getThemedContext();
        return context != null ? ContextCompat.getColorStateList(context, resourceId) : null;
    }

    public static Drawable drawableFromCurrentTheme(int attributeId) {
        Context context = getThemedContext();
        if (context == null) {
            return null;
        }
        TypedValue value = new TypedValue();
        // An attribute that resolves to a resource yields that drawable; otherwise the id itself
        // is loaded as a drawable resource.
        if (context.getTheme().resolveAttribute(attributeId, value, true) && value.resourceId != 0) {
            return ContextCompat.getDrawable(context, value.resourceId);
        }
        return ContextCompat.getDrawable(context, attributeId);
    }

    /**
     * The activity is preferred because only it carries the activity theme that attribute lookups
     * need.
     */
    private static Context getThemedContext() {
        Activity activity = getActivity();
        return activity != null ? activity : getApplicationContext();
    }

    /**
     * The standard wallpapers aren't bundled with the app, so a standard wallpaper is the system's
     * default one.
     */
    public static void setWallPaper(int wallpaperId) {
        // Runs only on tablets, and clears the wallpaper back to the system default instead of
        // loading the given id.
        Context context = getApplicationContext();
        if (context == null || !ICDevice.isTablet()) {
            return;
        }
        try {
            WallpaperManager.getInstance(context).clear();
        } catch (Exception e) {
            LogManager.log(e, String.format("Failed to set the standard wallpaper %d", wallpaperId));
        }
    }

    /**
     * Has no tablet check of its own; the tablet check is done by its caller in
     * invalidateLastPartnerBranding.
     */
    public static void setWallPaper(Bitmap wallpaper) {
        Context context = getApplicationContext();
        if (context == null) {
            return;
        }
        try {
            WallpaperManager.getInstance(context).setBitmap(wallpaper);
        } catch (Exception e) {
            LogManager.log(e, "Failed to set the partner wallpaper");
        }
    }

    /**
     * A launcher shortcut to the activity, with the app's name and the given icon.
     */
    public static void createHomeScreenShortcut(Class<? extends Activity> activityClass, int iconResourceId) {
        // Returns silently when the launcher cannot pin shortcuts; it shares DEFAULT_SHORTCUT_ID
        // with the partner shortcut and takes its label from the application's name.
        Context context = getApplicationContext();
        if (context == null || !ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            return;
        }
        Intent intent = new Intent(context, activityClass);
        intent.setAction(Intent.ACTION_MAIN);
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, DEFAULT_SHORTCUT_ID)
                .setIntent(intent)
                .setShortLabel(title)
                .setIcon(IconCompat.createWithResource(context, iconResourceId))
                .build();
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }

    /**
     * Reads through the application context, so pass a color resource here, not a theme attribute.
     */
    public static int getColor(int resourceId) {
        return ContextCompat.getColor(getApplicationContext(), resourceId);
    }
}
