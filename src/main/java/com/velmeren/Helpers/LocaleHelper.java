/*
 * Holds shared UI strings fetched from LocalizationManager. Because they are static finals, each
 * is resolved once when the class is first initialized and keeps that value for the rest of the
 * process.
 */
package com.velmeren.Helpers;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class LocaleHelper {
    public final static String CUSTOMER_PLACEHOLDER = LocalizationManager.getString(R.string.customer_guest_placeholder);
    public final static String CUSTOMER_GUEST = LocalizationManager.getString(R.string.customer_guest);
    public final static String CUSTOMER_SHARED = LocalizationManager.getString(R.string.customer_guest_shared);
    public final static String CLOSE = LocalizationManager.getString(R.string.app_general_close);
    public final static String UNKNOWN = LocalizationManager.getString(R.string.app_general_unknown);
    public final static String ERROR = LocalizationManager.getString(R.string.app_general_error);
    public final static String WARNING = LocalizationManager.getString(R.string.app_general_warning);
    public final static String SUCCESS = LocalizationManager.getString(R.string.app_general_success);
    public final static String LOADING = LocalizationManager.getString(R.string.loading_ellipsis);
    /**
     * Unlike the other constants, a newline is appended after the localized text.
     */
    public final static String NO_RECORDS_FOUND = LocalizationManager.getString(R.string.no_records_found_on_this_device) + "\n";
    public final static String SEARCH_ON_SERVER = LocalizationManager.getString(R.string.search_on_server);
    /**
     * The minimum search length, 3, is passed in as the format argument of the localized message.
     */
    public final static String SEARCH_ON_SERVER_MIN_CHAR = LocalizationManager.getString(R.string.search_on_server_min_char_warning, 3);
}
