/*
 * Partner branding and update settings stored as a table row: name, logo, icon, wallpaper, terms
 * and privacy links, theme color and app name. currentPartner loads the row whose id equals the
 * current company's resellerId and keeps it in a static cache until clearCurrentPartnerCache is
 * called. usesCustomUpdates combines the customUpdatesEnabled flag with an optional signature
 * check. The key constants name Settings entries, and isInfoAvailable reads the request-completed
 * key.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id="_id", name="DBPartner")
public class DBPartner extends SyncableEntity {
    public static final String PARTNER_IS_WHITE_LABEL_KEY = "PARTNER_IS_WHITE_LABEL_KEY";
    public static final String PARTNER_NAME_SETTINGS_KEY = "PARTNER_NAME_SETTINGS_KEY";
    public static final String PARTNER_ID_SETTINGS_KEY = "PARTNER_ID_SETTINGS_KEY";
    public static final String PARTNER_LOGO_URL_SETTINGS_KEY = "PARTNER_LOGO_URL_SETTINGS_KEY";
    public static final String PARTNER_ICON_URL_SETTINGS_KEY = "PARTNER_ICON_URL_SETTINGS_KEY";
    public static final String PARTNER_WALLPAPER_URL_SETTINGS_KEY = "PARTNER_WALLPAPER_URL_SETTINGS_KEY";
    public static final String PARTNER_TERMS_OF_USE_URL_SETTINGS_KEY = "PARTNER_TERMS_OF_USE_URL_SETTINGS_KEY";
    public static final String PARTNER_PRIVACY_POLICY_URL_SETTINGS_KEY = "PARTNER_PRIVACY_POLICY_URL_SETTINGS_KEY";
    public static final String PARTNER_INFO_REQUEST_COMPLETED_KEY = "PARTNER_INFO_REQUEST_COMPLETED_KEY";
    public static final String PARTNER_LAST_TITLE_SHORTCUT_CREATED_KEY = "PARTNER_LAST_TITLE_SHORTCUT_CREATED_KEY";

    @Column
    public boolean isWhiteLabel;

    @Column
    public String name;

    @Column
    public String logoUrl;

    @Column
    public String imageUrl;

    @Column
    public String iconUrl;

    @Column
    public String wallpaperUrl;

    @Column
    public String termsUrl;

    @Column
    public String privacyUrl;

    @Column
    public boolean isGolfFeaturesEnabled;

    @Column
    public String appName;

    @Column
    public String themeColor;

    @Column
    public String teamViewerSupportConfig;

    @Column
    public String signatureFingerprint;

    @Column
    public Long internalMobileId;

    @Column
    public boolean customUpdatesEnabled;

    @Column
    public String customUpdatesUrl;

    public static void clearCurrentPartnerCache() {
        sCurrentPartnerCache = null;
    }

    /**
     * Shared by all callers, and null means not loaded. A reset is needed after the company or
     * partner data changes, or stale branding keeps being returned.
     */
    private static DBPartner sCurrentPartnerCache;

    public static boolean isInfoAvailable() {
        return Settings.getBool(PARTNER_INFO_REQUEST_COMPLETED_KEY);
    }

    /**
     * A null result, whether from no current company or no matching row, is not cached, so later
     * calls query again. String.valueOf turns a null resellerId into the text "null".
     */
    public static DBPartner currentPartner() {
        if (sCurrentPartnerCache == null) {
            DBCompany company = DBCompany.currentCompany();
            if (company != null) {
                sCurrentPartnerCache = new Select()
                        .from(DBPartner.class)
                        .where("id = ?", String.valueOf(company.resellerId))
                        .executeSingle();
            }
        }

        return sCurrentPartnerCache;
    }

    /**
     * Requires customUpdatesEnabled. An empty fingerprint then allows custom updates without a
     * check, and otherwise DeviceManager.verifySignature decides.
     */
    public boolean usesCustomUpdates() {
        if (!customUpdatesEnabled) {
            return false;
        }

        return TextUtils.isEmpty(signatureFingerprint) || DeviceManager.verifySignature(signatureFingerprint);
    }

    @Override
    public String toString() {
        return name;
    }
}
