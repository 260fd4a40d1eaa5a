/*
 * Builds back-office URLs from an end point name that is resolved again on every call. The
 * END_POINT_DOMAIN_KEY setting wins, then the name stored by setEndPointName, then a built-in
 * default. The name becomes an EndPoint, which derives the domain and the API and web base URLs.
 * Page URLs append a path, session-bound pages also append the current session key, and the
 * current partner record can replace the privacy, terms and update URLs.
 */
package com.velmeren.Webservice;

import android.net.Uri;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBPartner;
import com.velmeren.Helpers.Settings;
import com.velmeren.UserSession;

import java.util.Locale;

/**
 * The back office end points and the URLs of its API, web pages and app updates.
 *
 * An end point is chosen by name: the company's chain names one after login
 * (setEndPointName), and the END_POINT_DOMAIN_KEY setting, when set, names the one to use instead.
 * A name is a domain ("example.com": API at https://api.example.com/, web pages at
 * https://my.example.com/) or a full base URL ("http://127.0.0.1:8080/": API and web pages under
 * it, e.g. for a local back office).
 */
public class Webservice {
    /**
     * Settings key whose value, when non-empty, overrides the stored end point name for every URL
     * below.
     */
    public static final String END_POINT_DOMAIN_KEY = "END_POINT_DOMAIN_KEY";

    /**
     * Created lazily by getInstance and kept for the process; the only mutable state it holds is
     * the end point name.
     */
    private static Webservice sInstance;

    private String mEndPointName;

    /**
     * Immutable description of one end point, built anew from its name each time one is needed.
     */
    public static class EndPoint {
        private final String mName;
        private final String mBaseUrl;
        private final String mDomain;
        private final String mEndPointSubDomain;
        private final String mEndPointSubDomainDev;

        EndPoint(String name) {
            mName = name;
            // A name with a scheme is a full base URL: API and web URLs are both that URL, and the
            // subdomains are empty.
            if (name.startsWith("http://") || name.startsWith("https://")) {
                // The trailing slash is ensured so that paths callers append, such as
                // "account/signin", join correctly.
                mBaseUrl = name.endsWith("/") ? name : name + "/";
                Uri uri = Uri.parse(mBaseUrl);
                mDomain = uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
                mEndPointSubDomain = "";
                mEndPointSubDomainDev = "";
            } else {
                mBaseUrl = null;
                // A bare word becomes a .com domain: "My Shop" gives "myshop.com". Locale.US keeps
                // the lower-casing independent of the device language.
                mDomain = name.contains(".") ? name : name.replace(" ", "").toLowerCase(Locale.US) + ".com";
                mEndPointSubDomain = "api";
                mEndPointSubDomainDev = "api-dev";
            }
        }

        public String getName() {
            return mName;
        }

        public String getDomain() {
            return mDomain;
        }

        public String getEndPointSubDomain() {
            return mEndPointSubDomain;
        }

        public String getEndPointSubDomainDev() {
            return mEndPointSubDomainDev;
        }

        String getApiUrl() {
            if (mBaseUrl != null) {
                return mBaseUrl;
            }
            String subDomain = Settings.isProduction() ? mEndPointSubDomain : mEndPointSubDomainDev;
            return String.format("https://%s.%s/", subDomain, mDomain);
        }

        String getWebUrl() {
            return mBaseUrl != null ? mBaseUrl : String.format("https://my.%s/", mDomain);
        }
    }

    /**
     * Creates the shared instance early; the call is optional, since getInstance also creates it.
     */
    public static void setup() {
        getInstance();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized Webservice getInstance() {
        if (sInstance == null) {
            sInstance = new Webservice();
        }
        return sInstance;
    }

    /**
     * The key that web pages of the back office take as their sessionId parameter.
     */
    public static String getSessionKey() {
        return UserSession.getInstance().getClearSessionKey();
    }

    public String getEndPointName() {
        return mEndPointName;
    }

    public void setEndPointName(String endPointName) {
        mEndPointName = endPointName;
    }

    /**
     * The end point of the given name; an empty name gives the one in use.
     */
    public EndPoint getEndPoint(String name) {
        // A non-empty name is resolved on its own, ignoring both the setting and the stored name.
        return TextUtils.isEmpty(name) ? getEndPoint() : new EndPoint(name);
    }

    /**
     * Resolved on every call, so a changed setting or a new setEndPointName applies to the next
     * URL built.
     */
    private EndPoint getEndPoint() {
        String name = Settings.getString(END_POINT_DOMAIN_KEY);
        if (TextUtils.isEmpty(name)) {
            // Fallback used when neither the setting nor setEndPointName has supplied a name.
            name = TextUtils.isEmpty(mEndPointName) ? "velmeren.com" : mEndPointName;
        }
        return new EndPoint(name);
    }

    public String getDomain() {
        return getEndPoint().getDomain();
    }

    public String getEndPointUrl() {
        return getEndPoint().getApiUrl();
    }

    public String getBackOfficeUrl() {
        return getEndPoint().getWebUrl();
    }

    public String getSignInURL() {
        // The session key is read when the URL is built, so a URL kept after the session changes
        // still carries the old key.
        return getBackOfficeUrl() + "account/signin?sessionId=" + getSessionKey();
    }

    public String getTeeSheetSignInURL() {
        return getBackOfficeUrl() + "teesheet/signin?sessionId=" + getSessionKey();
    }

    public String getTeeSheetSignInErrorURL() {
        return getBackOfficeUrl() + "teesheet/error";
    }

    public String getDeliveryMapUrl() {
        return getBackOfficeUrl() + "delivery/map?sessionId=" + getSessionKey();
    }

    public String getProductEditURL() {
        return getBackOfficeUrl() + "catalog/product?sessionId=" + getSessionKey();
    }

    public String getReferUrl() {
        return getBackOfficeUrl() + "refer";
    }

    public String getSupportURL() {
        return getBackOfficeUrl() + "support";
    }

    public String getReleaseNotesUrl() {
        return getBackOfficeUrl() + "releasenotes";
    }

    public String getSelfCheckoutHelpUrl() {
        return getBackOfficeUrl() + "support/selfcheckout";
    }

    public String getPAXSetupManualUrl() {
        return getBackOfficeUrl() + "support/pax";
    }

    /**
     * The partner's own page where it has one.
     */
    public String getPrivacyPolicyUrl() {
        DBPartner partner = DBPartner.currentPartner();
        // The partner page is used only when a partner is current and its URL is non-empty;
        // otherwise the back-office page is used.
        return partner != null && !TextUtils.isEmpty(partner.privacyUrl) ? partner.privacyUrl : getBackOfficeUrl() + "privacy";
    }

    public String getTermsOfUseUrl() {
        DBPartner partner = DBPartner.currentPartner();
        return partner != null && !TextUtils.isEmpty(partner.termsUrl) ? partner.termsUrl : getBackOfficeUrl() + "terms";
    }

    /**
     * URLs built on getEndPointUrl follow the production or dev API subdomain, while page URLs use
     * the my. subdomain.
     */
    public String getUploadFileUrl() {
        return getEndPointUrl() + "files/upload";
    }

    public String getDefaultUpdateBaseUrl() {
        return getEndPointUrl() + "updates/";
    }

    public String getDefaultUpdateInfoUrl() {
        // The update manifest is the app config name plus ".json" in the updates folder.
        return getDefaultUpdateBaseUrl() + Settings.appConfigName() + ".json";
    }

    /**
     * A partner with custom updates gets them from its own URL.
     */
    public String getUpdateBaseUrl() {
        DBPartner partner = DBPartner.currentPartner();
        // The custom URL is used only when the flag is on and the URL is non-empty.
        if (partner != null && partner.customUpdatesEnabled && !TextUtils.isEmpty(partner.customUpdatesUrl)) {
            return partner.customUpdatesUrl.endsWith("/") ? partner.customUpdatesUrl : partner.customUpdatesUrl + "/";
        }
        return getDefaultUpdateBaseUrl();
    }

    public String getUpdateInfoUrl() {
        return getUpdateBaseUrl() + Settings.appConfigName() + ".json";
    }
}
