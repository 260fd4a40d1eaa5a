/*
 * Static helpers that use the application context from ActivityManagerBase. They cover package
 * version lookups, resource string lookups that fall back to an empty string, and text formatting
 * and masking for card numbers, phone numbers, emails and addresses, along with duration
 * formatting and device time zone handling. The time zone part loads a list of supported zones
 * from an asset once, maps any TimeZone onto an entry of that list, and caches the device's mapped
 * zone until resetCache. Setting the device zone goes through setDeviceTimeZoneWithPermission,
 * which queues callbacks in a static set and notifies and clears all of them on either outcome.
 */
package com.velmeren.isskit.Helpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.velmeren.isskit.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class LocalizationManager extends ActivityManagerBase {

    /**
     * Matches runs of non-digit characters, so stripping them leaves only digits and a leading
     * plus sign is dropped too.
     */
    private static final String NUMERIC_STRING_REGEX = "\\D+";
    /**
     * Matches runs of non-word characters; letters, digits and underscores survive, so "a-b c_d"
     * becomes "abc_d".
     */
    private static final String REMOVE_FORMATTING_REGEX = "[\\W]+";
    /**
     * Action of the broadcast sent by checkDeviceTimeZone, which carries the zone ID under
     * TIME_ZONE_ID_KEY.
     */
    public static final String TIME_ZONE_UPDATE = "TIME_ZONE_UPDATE";
    public static final String TIME_ZONE_ID_KEY = "timeZone";
    /**
     * Filled lazily by getTimeZoneInfosCache and never reset, so every later lookup sees the same
     * TimeZoneInfo instances.
     */
    private static ArrayList<TimeZoneInfo> sTimeZoneInfosCache;
    /**
     * Device zone mapped onto the supported list; it is cleared only by resetCache.
     */
    private static TimeZoneInfo sCurrentTimeZoneInfo;
    /**
     * Zone of the request in progress; it is read only for the failure log line and is cleared
     * after every success or error notification.
     */
    private static TimeZone sLastRequestedTimeZone;
    /**
     * Callbacks waiting for the outcome of a time zone request. Because this is a set, a callback
     * registered twice is notified once, and the set is emptied after each outcome.
     */
    private static HashSet<Callback<TimeZone>> sCallbacks = new HashSet<>();

    /**
     * Returns null, after logging, when the package manager cannot find this app's own package;
     * the getters below turn null into a default value.
     */
    private static PackageInfo getPackageInfo() {
        Context context = getApplicationContext();
        PackageInfo packageInfo;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException e) {
            LogManager.log(e);
            packageInfo = null;
        }

        return packageInfo;
    }

    private static Resources getResources() {
        return getApplicationContext().getResources();
    }

    /**
     * @return The version of the application. e.g. 1.8.2
     */
    public static String getAppVersion() {
        PackageInfo pInfo = getPackageInfo();
        return pInfo != null ? pInfo.versionName : "unknown";
    }

    /**
     * @return The build version of the application.
     */
    public static int getAppBuild() {
        PackageInfo pInfo = getPackageInfo();
        return pInfo != null ? pInfo.versionCode : 0;
    }

    /**
     * @return The time the apk was last updated, or 0 if the package info is unavailable.
     */
    public static long getLastApkUpdateDate() {
        PackageInfo pInfo = getPackageInfo();
        return pInfo != null ? pInfo.lastUpdateTime : 0;
    }

    /**
     * Gets the string value of the given resource id.
     *
     * @param resourceId The resource id.
     */
    public static String getString(int resourceId) {
        try {
            // A null Resources object or a missing resource ID both yield an empty string, so
            // callers never see an exception from a bad ID.
            return getResources() != null ? getResources().getString(resourceId) : "";
        } catch (Resources.NotFoundException | NullPointerException e) {
            return "";
        }
    }

    /**
     * Gets the formatted string value of the given resource id and the args.
     *
     * @param resourceId The resource id.
     * @param args The arguments applied to the String.Format items.
     */
    public static String getString(int resourceId, Object... args) {
        try {
            return getResources() != null ? getResources().getString(resourceId, args) : "";
        } catch (Resources.NotFoundException | NullPointerException e) {
            return "";
        }
    }

    /**
     * Gets the string value of the given quantity resource id.
     *
     * @param resourceId The quantity resource id.
     * @param quantity The quantity to be applied.
     */
    public static String getQuantityString(int resourceId, int quantity) {
        try {
            return getResources() != null ? getResources().getQuantityString(resourceId, quantity) : "";
        } catch (Resources.NotFoundException | NullPointerException e) {
            return "";
        }
    }

    /**
     * Gets the formatted string value of the given quantity resource id and the args.
     *
     * @param resourceId The quantity resource id.
     * @param quantity The quantity to be applied.
     * @param args The arguments applied to the String.Format items.
     */
    public static String getQuantityString(int resourceId, int quantity, Object... args) {
        try {
            return getResources() != null ? getResources().getQuantityString(resourceId, quantity, args) : "";
        } catch (Resources.NotFoundException | NullPointerException e) {
            return "";
        }
    }

    /**
     * Formats the given credit card number.
     * For example: 1234-5678-9012-3456
     *
     * @param cardNum The credit card number to be formatted.
     */
    public static String formatCardNumber(String cardNum) {
        // Null and empty input come back unchanged.
        if (TextUtils.isEmpty(cardNum)) {
            return cardNum;
        }

        // Keeps digits only first, so existing separators are not doubled. Each inserted dash
        // shifts later digits by one, hence the step of five. For 1234567890123456, dashes go in
        // at 4, 9 and 14, giving 1234-5678-9012-3456; the loop re-reads the growing length on each
        // pass.
        StringBuffer cardString = new StringBuffer(getNumericString(cardNum));
        for (int i = 4;i < cardString.length();i+= 5) {
            cardString.insert(i, "-");
        }
        return cardString.toString();
    }

    /**
     * Formats the given phone number.
     * For example, +1 (234) 567-8901 or +12345678901 => +1 (234) 567-8901.
     *
     * @param phoneNum The phone number to be formatted.
     */
    public static String formatPhoneNumber(String phoneNum) {
        return formatPhoneNumber(phoneNum, false);
    }

    /**
     * Formats the given phone number with additional options. If {@code doMask} is true, show ONLY the last four digits, and replace all preceding digits with asterisks.
     * For example, +1 (234) 567-8901 => +* (***) ***-8901.
     *
     * @param phoneNum The phone number to be formatted.
     * @param doMask A flag indicating whether we need to redact the phone number.
     */
    public static String formatPhoneNumber(String phoneNum, boolean doMask) {
        if (TextUtils.isEmpty(phoneNum)) {
            return phoneNum;
        }

        // Non-digits are removed before PhoneNumberUtils.formatNumber, so any punctuation or plus
        // sign in the input is discarded and the platform's formatting decides the output.
        String phoneString = PhoneNumberUtils.formatNumber(getNumericString(phoneNum));

        // Masking works on the already formatted text; redactPhoneNumber formats it again from its
        // digits before adding asterisks.
        return doMask ? maskString(phoneString, MaskBehavior.Phone) : phoneString;
    }

    /**
     * Formats the given email address.
     * For example, user.name@mail.example => user.****@mail.example
     *
     * @param email The email to be formatted.
     * @param doMask A flag indicating whether we need to redact the email.
     */
    public static String formatEmail(String email, boolean doMask) {
        // Empty input, or doMask false, returns the input exactly as given.
        return !TextUtils.isEmpty(email) && doMask ? maskString(email, MaskBehavior.Email) : email;
    }

    /**
     * Formats the given address fields by joining them together.
     *
     * @param address1 The address information.
     * @param address2 Additional address information.
     * @param address3 Additional address information.
     * @param city The city information.
     * @param postalCode The postal code information.
     */
    public static String formatAddress(String address1, String address2, String address3, String city, String postalCode) {
        List<String> parts = new ArrayList<>();
        parts.add(address1);
        parts.add(address2);
        parts.add(address3);
        parts.add(city);
        parts.add(postalCode);

        // All five parts, including null or empty ones, are handed to ListHelper.join, which
        // decides how they are joined.
        return ListHelper.join(parts);
    }

    /**
     * Remove all formatting symbols and return a pure numeric string.
     *
     * @param formattedString A formatted string.
     */
    public static String getNumericString(String formattedString) {
        return removeFormatting(formattedString, NUMERIC_STRING_REGEX);
    }

    /**
     * Remove all formatting symbols and return a pure string.<br/>
     * <u>Note:</u> This doesn't remove numbers or word characters, only formatting symbols.
     *
     * @param formattedString  A formatted string.
     */
    public static String removeFormatting(String formattedString) {
        return removeFormatting(formattedString, REMOVE_FORMATTING_REGEX);
    }

    private static String removeFormatting(String formattedString, String formatRegEx) {
        // Null or empty input gives an empty string rather than null, unlike the formatters above.
        if (TextUtils.isEmpty(formattedString)) {
            return "";
        }

        // Remove every match of the given pattern
        return formattedString.replaceAll(formatRegEx, "");
    }

    /**
     * Redacts a given phone number by replacing all digits (except for the last four) with asterisks.<br/>
     * For example, +1 (234) 567-8901 => +* (***) ***-8901
     *
     * @param phoneNumber Phone number to redact.
     */
    public static String redactPhoneNumber(String phoneNumber) {
        String formattedPhoneNumber = formatPhoneNumber(phoneNumber);
        // Replaces every digit that has at least four characters of any kind after it, so the last
        // four characters stay. For a formatted number like 555-123-4567 the result is
        // ***-***-4567, and separators are kept.
        return TextUtils.isEmpty(formattedPhoneNumber) ? formattedPhoneNumber : formattedPhoneNumber.replaceAll("\\d(?=.{4})", "*");
    }

    /**
     * Crop long token by visibleLength and add '****'
     *
     * @param token  can be NULL.
     * @param visibleLength visible characters count.
     */
    public static String redactToken(String token, int visibleLength) {
        // Null or empty tokens give a fixed placeholder rather than an empty string.
        if (TextUtils.isEmpty(token)) {
            return "<empty token>";
        }
        // The four asterisks are always appended, even when the token is shorter than
        // visibleLength: "abcdef" with 2 gives "ab****", and with 10 gives "abcdef****".
        return String.format("%s****", token.length() > visibleLength ? token.substring(0, visibleLength) : token);
    }

    /**
     * Normalize whitespace in a string.<br/>
     * <u>Note:</u> Replaces multiple whitespace characters with a single space and trims the string.
     *
     * @param originalString A string with whitespace to normalize.
     */
    private static String normalizeWhiteSpace(String originalString) {
        // Trims the ends, then collapses every whitespace run, including tabs and newlines, into
        // one space.
        return TextUtils.isEmpty(originalString) ? "" : originalString.trim().replaceAll("\\s+"," ");
    }

    /**
     * Remove given substring from given string, ignoring case.
     *
     * @param substring string that we need to remove from given string.
     * @param string String where we have to search given substring.
     */
    public static String removeSubstring(String substring, String string) {
        String modifiedString = string;
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        if (!TextUtils.isEmpty(substring)) {
            // The (?i) flag makes the match case-insensitive, and Pattern.quote keeps regex
            // characters in the substring literal. The gap left behind is then collapsed, so
            // removing "inc" from "Acme INC  Ltd" gives "Acme Ltd". With an empty substring the
            // string is returned without whitespace normalization.
            modifiedString = normalizeWhiteSpace(string.replaceAll("(?i)" + Pattern.quote(substring), ""));
        }
        return modifiedString;
    }

    /**
     * Shorten string to given size and add ellipse.
     *
     * @param inputString String which should be truncated
     * @param size Size to which input string should be truncated
     */
    public static String ellipsize(String inputString, int size) {
        String retValue = inputString;
        // size counts the characters kept before the ellipsis character: "abcdef" with 3 gives
        // "abc" plus U+2026, four characters in all.
        if (retValue.length() > size) {
            retValue = retValue.substring(0, size) +  "\u2026";
        }
        return retValue;
    }

    /**
     * Formats the given date with the given DateUtils flags.
     *
     * @param date The date to be formatted.
     * @param format One of the DateUtils.FORMAT_ formatting constants. e.g: DateUtils.FORMAT_SHOW_TIME
     */
    public static String formatDate(Date date, int format) {
        // A null date yields null, not an empty string.
        if (date == null) return null;

        return DateUtils.formatDateTime(getApplicationContext(), date.getTime(), format);
    }

    /**
     * Gets long duration as String. e.g: 2 days 4 hours 2 minutes
     *
     * @param duration The duration to be formatted.
     */
    public static String formatDuration(long duration) {
        // Splits the duration into whole days, then hours, then minutes, subtracting each part
        // before computing the next; leftover seconds and milliseconds are dropped. For 93,780,000
        // ms: 1 day leaves 7,380,000, 2 hours leave 180,000, and that is 3 minutes. The result is
        // "1 <day> 2 <hours> 3 <minutes> " with a trailing space.
        long durationRest = duration;
        Context context = getApplicationContext();
        StringBuilder durationString = new StringBuilder();

        int days = (int)(durationRest / DateUtils.DAY_IN_MILLIS);
        if (days > 0) {
            durationString.append(days).append(" ").append(context.getResources().getQuantityString(R.plurals.days, days)).append(" ");
        }
        durationRest -= days * DateUtils.DAY_IN_MILLIS;

        int hours = (int)(durationRest / DateUtils.HOUR_IN_MILLIS);
        if (hours > 0) {
            durationString.append(hours).append(" ").append(context.getResources().getQuantityString(R.plurals.hours, hours)).append(" ");
        }
        durationRest -= hours * DateUtils.HOUR_IN_MILLIS;

        // Minutes are always appended, even when zero, so a duration under one minute gives "0"
        // followed by the plural form for zero.
        int minutes = (int)(durationRest / DateUtils.MINUTE_IN_MILLIS);
        durationString.append(minutes).append(" ").append(context.getResources().getQuantityString(R.plurals.minutes, minutes)).append(" ");

        return durationString.toString();
    }

    /**
     * Validates the given email.
     *
     * @param email The email.
     */
    public static boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Validates the given phone number.
     *
     * @param phoneNum The phone number.
     */
    public static boolean validatePhone(String phoneNum) {
        // Digits are extracted first, so the platform phone pattern only ever sees a plain digit
        // string.
        String phoneString = getNumericString(phoneNum);
        return Patterns.PHONE.matcher(phoneString).matches();
    }

    /**
     * Converts the given image url to large.<br/>
     * For example, https://images.example/images/item.small.jpg => https://images.example/images/item.large.jpg
     *
     * @param smallImageUrl The small-sized image's url.
     */
    public static String convertToLargeImageUrl(String smallImageUrl) {
        if (TextUtils.isEmpty(smallImageUrl)) {
            return null;
        }
        // Every occurrence of "small" is replaced, not just the size suffix, and empty input gives
        // null.
        return smallImageUrl.replace("small", "large");
    }

    /**
     * Returns a default string if the object null, otherwise returns trimmed string.
     *
     * @param strValue The string value.
     */
    public static String getSafeString(String strValue) {
        return TextUtils.isEmpty(strValue) ? "" : strValue.trim();
    }

    /**
     * Converts text to the initials form, e.g "James" >> "J."
     *
     * @param strValue The string value.
     */
    public static String convertToInitial(String strValue) {
        // Trims first, so "  james " gives "J."; input made only of blanks trims to empty and is
        // returned as "".
        strValue = getSafeString(strValue);

        return TextUtils.isEmpty(strValue) ? strValue : String.format("%s.", strValue.substring(0, 1).toUpperCase());
    }

    /**
     * Empty input is returned unchanged for every behavior.
     */
    private static String maskString(String originalString, MaskBehavior maskBehavior) {
        if (TextUtils.isEmpty(originalString)) {
            return originalString;
        }

        switch (maskBehavior) {
            case LastName:
                return convertToInitial(originalString);
            case Email: {
                int atIndex = originalString.indexOf('@');
                if (atIndex == -1) {
                    return originalString;
                } else {
                    int fourCharactersBeforeAt = atIndex - 4;
                    return originalString.substring(0, fourCharactersBeforeAt <= 0 ? atIndex : fourCharactersBeforeAt) + "****" + originalString.substring(atIndex);
                }
            }
            case Phone:
                return redactPhoneNumber(originalString);
        }

        return originalString;
    }

    public enum MaskBehavior {
        LastName,
        Email,
        Phone
    }

    /**
     * Synchronized lazy load. The list is created before the asset is read, so a missing asset
     * leaves an empty, non-null cache that later calls return without trying again.
     */
    public static synchronized List<TimeZoneInfo> getTimeZoneInfosCache() {
        if (sTimeZoneInfosCache != null) {
            return sTimeZoneInfosCache;
        }

        sTimeZoneInfosCache = new ArrayList<>();
        JSONObject jsonObject = AssetManager.loadJSONObject("shortTimeZoneList.json");

        if (jsonObject == null) {
            return sTimeZoneInfosCache;
        }

        JSONArray timeZoneArray = jsonObject.optJSONArray("timezones");
        for (int timeZoneIndex = 0; timeZoneIndex < timeZoneArray.length(); ++timeZoneIndex) {
            String timeZoneId = timeZoneArray.optString(timeZoneIndex);
            // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a bad entry
            // becomes a GMT item rather than being skipped.
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            sTimeZoneInfosCache.add(new TimeZoneInfo(timeZone));
        }

        return sTimeZoneInfosCache;
    }

    /**
     * @return The {@link TimeZoneInfo} equivalent of the device's current time zone.
     */
    public static synchronized TimeZoneInfo getCurrentTimeZoneInfo() {
        // Computed from the default Calendar's zone at the first call and kept until resetCache,
        // so a later device zone change is not reflected here before then.
        if (sCurrentTimeZoneInfo == null) {
            sCurrentTimeZoneInfo = getAvailableTimeZoneEquivalent(Calendar.getInstance().getTimeZone());
        }

        return sCurrentTimeZoneInfo;
    }
    /**
     * Checks if the current device's time zone is different from the given one.
     * @return True, if time zones are different.
     */
    public static boolean isTimeZoneChanged(String iCloudTimeZoneID) {
        // An unrecognized ID resolves to GMT through TimeZone.getTimeZone and is then compared
        // like any other zone.
        return isTimeZoneChanged(TimeZone.getTimeZone(iCloudTimeZoneID));
    }

    /**
     * Checks if the current device's time zone is different from the given one.
     * @return True, if time zones are different.
     */
    public static synchronized boolean isTimeZoneChanged(TimeZone timeZoneToCheck) {
        // Both zones are mapped through the supported list before comparing, so two different
        // zones that map to the same list entry count as unchanged.
        TimeZoneInfo timeZoneInfo = getAvailableTimeZoneEquivalent(timeZoneToCheck);
        return !getCurrentTimeZoneInfo().equals(timeZoneInfo);
    }

    /**
     * Returns the available timeZoneInfo equivalent for the given timeZone.
     *
     * @param timeZoneCandidate The {@link TimeZone} to analyze.
     * @return The available {@link TimeZoneInfo} equivalent.
     */
    private static TimeZoneInfo getAvailableTimeZoneEquivalent(TimeZone timeZoneCandidate) {
        // Lookup order is an exact ID match in the supported list, then the first entry with the
        // same raw offset and the same daylight-time usage, and only then a new TimeZoneInfo
        // wrapping the candidate itself. A zone absent from the list but sharing offset and
        // daylight usage with a listed one resolves to that entry, so list order decides between
        // ties.
        TimeZoneInfo timeZoneInfo = findTimeZoneInfoByID(timeZoneCandidate);

        if (timeZoneInfo == null) {
            timeZoneInfo = findTimeZoneInfoByRawOffset(timeZoneCandidate);
        }

        if (timeZoneInfo != null) {
            return timeZoneInfo;
        }

        return new TimeZoneInfo(timeZoneCandidate);
    }

    private static TimeZoneInfo findTimeZoneInfoByID(TimeZone timeZoneToCheck) {
        // The caller treats a null result from ListHelper.firstOrDefault as no match.
        return ListHelper.firstOrDefault(getTimeZoneInfosCache(), new ListHelper.ItemDelegate<TimeZoneInfo, Boolean>() {
            @Override
            public Boolean getItem(TimeZoneInfo item) {
                return item.getTimeZone().getID().equals(timeZoneToCheck.getID());
            }
        });
    }

    private static TimeZoneInfo findTimeZoneInfoByRawOffset(final TimeZone timeZoneToCheck) {
        return ListHelper.firstOrDefault(getTimeZoneInfosCache(), new ListHelper.ItemDelegate<TimeZoneInfo, Boolean>() {
            @Override
            public Boolean getItem(TimeZoneInfo item) {
                TimeZone itemTimeZone = item.getTimeZone();
                // Raw offset excludes daylight saving, so zones are matched by standard offset and
                // by whether they observe daylight time at all, not by their current offset.
                return itemTimeZone.getRawOffset() == timeZoneToCheck.getRawOffset() && itemTimeZone.useDaylightTime() == timeZoneToCheck.useDaylightTime();
            }
        });
    }

    /**
     * Shows system time settings screen.
     */
    public static void showSystemTimeSettings() {
        // Without a current activity the request is dropped silently.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Sets the device time zone setting.
     * Upon success calls onSuccess in callback with time zone, otherwise calls onError.
     *
     * @param aTimeZone time zone that should be set to device.
     * @param callback  will be invoked with result.
     */
    public static void setDeviceTimeZoneWithPermission(TimeZone aTimeZone, Callback<TimeZone> callback) {
        Context context = getApplicationContext();
        // The zone and callback are recorded before validation, so even a null zone reaches the
        // callback through onTimeZoneUpdateError, which then clears both.
        sLastRequestedTimeZone = aTimeZone;
        sCallbacks.add(callback);

        if (aTimeZone == null) {
            onTimeZoneUpdateError(new Exception("Invalid time zone!"));
            return;
        }

        try {
            // Success is reported only if setDeviceTimeZone returns without throwing. Any
            // exception, such as a SecurityException from the platform when the time zone
            // permission is missing, goes to the error path.
            setDeviceTimeZone(context, aTimeZone);
            onTimeZoneUpdateSuccess(aTimeZone);
        } catch (Exception e) {
            onTimeZoneUpdateError(e);
        }
    }

    private static void setDeviceTimeZone(Context context, TimeZone aTimeZone) throws Exception {
        if (context == null) {
            throw new Exception("Invalid app state!");
        }

        AlarmManager alarmsService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // If the alarm service is unavailable, nothing is changed and no exception is thrown, so
        // the caller still reports success.
        if (alarmsService != null) {
            alarmsService.setTimeZone(aTimeZone.getID());
        }
    }

    private static void onTimeZoneUpdateSuccess(TimeZone aTimeZone) {
        LogManager.log("Time zone update successful: %s, \n%s", aTimeZone.getDisplayName(), aTimeZone);

        // Every queued callback gets the same zone; the queue and the pending request are then
        // cleared so the next request starts empty.
        for (Callback<TimeZone> callback : sCallbacks) {
            callback.onSuccess(aTimeZone);
        }
        sCallbacks.clear();
        sLastRequestedTimeZone = null;
    }

    private static void onTimeZoneUpdateError(Exception error) {
        LogManager.log("Time zone update failed: %s", sLastRequestedTimeZone);
        LogManager.log(error);

        for (Callback<TimeZone> callback : sCallbacks) {
            callback.onError(error);
        }
        sCallbacks.clear();
        sLastRequestedTimeZone = null;
    }

    /**
     * Resets cached TimeZoneInfo
     */
    public static synchronized void resetCache() {
        sCurrentTimeZoneInfo = null;
        // Recomputes the current zone immediately and passes it to DateUtil, so both hold the same
        // zone after a reset.
        DateUtil.updateTimeZone(getCurrentTimeZoneInfo().getTimeZone());
    }

    public static void checkDeviceTimeZone(String iCloudTimeZoneID) {
        // The broadcast is sent through BroadcastManager only for a non-empty ID that maps to a
        // different supported zone than the cached device zone.
        if (!TextUtils.isEmpty(iCloudTimeZoneID) && isTimeZoneChanged(iCloudTimeZoneID)) {
            LogManager.log("Time zone changed to: %s, posting notification", iCloudTimeZoneID);
            Intent intent = new Intent(TIME_ZONE_UPDATE);
            intent.putExtra(TIME_ZONE_ID_KEY, iCloudTimeZoneID);
            BroadcastManager.sendStickyBroadcast(intent);
        }
    }

    public static double convertMetersToMiles(double meters) {
        // One international mile is exactly 1609.344 meters, so 1609.344 gives 1.0 and 5000 gives
        // about 3.107.
        return meters / 1609.344;
    }
}
