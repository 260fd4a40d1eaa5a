/*
 * Validates this device with the server by posting the current DBDeviceInfo as JSON, then
 * broadcasts the company time zone and time from the reply. onReceivedValidJson caches those
 * values, and notifyListenerOfFinish sends them in a DEVICE_VALIDATED intent. In the display app
 * configuration the task may be skipped and errors are turned into a plain finish. In other
 * configurations a validation error also requests a forced logout.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

import org.json.JSONObject;

public class ValidateDeviceTask extends AuthenticatedJsonTask {
    public static final String DEVICE_VALIDATED = "DEVICE_VALIDATED";
    public static final String COMPANY_TIME_ZONE_ID_KEY = "companyTimeZone";
    public static final String COMPANY_TIME_KEY = "companyTime";
    private static final String mResourceUrl = "common/device/validate";
    private String mCompanyTimeZoneID;
    private String mCompanyTime;

    @Override
    public boolean allowToSkip() {
        return Settings.isDisplayAppConfig();
    }

    @Override
    protected String getRequestBody() {
        DBDeviceInfo info = DBDeviceInfo.getCurrent();
        return JsonParser.toJson(info);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONObject data = json.optJSONObject("data");

        // Without a data object both fields stay null, and the broadcast then carries null extras.
        if(data != null) {
            mCompanyTimeZoneID = data.optString(COMPANY_TIME_ZONE_ID_KEY);
            mCompanyTime = data.optString(COMPANY_TIME_KEY);
        }

        super.onReceivedValidJson(json);
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();

        // The broadcast goes out in any non-display configuration, and in the display
        // configuration only for the customer display; a display configuration that is not the
        // customer display sends none.
        if (!Settings.isDisplayAppConfig() || Settings.isCustomerDisplayAppConfig()) {
            Intent intent = new Intent(DEVICE_VALIDATED);
            intent.putExtra(COMPANY_TIME_ZONE_ID_KEY, mCompanyTimeZoneID);
            intent.putExtra(COMPANY_TIME_KEY, mCompanyTime);
            BroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception exception) {
        if (Settings.isDisplayAppConfig()) {
            // Calls the base finish directly, so in this configuration errors notify listeners as
            // a finish but skip this class's DEVICE_VALIDATED broadcast.
            super.notifyListenerOfFinish();
        } else {
            super.notifyListenerOfError(exception);

            if (getResponseStatus() == ICJsonTask.ResponseStatus.ValidationError) {
                BroadcastManager.sendBroadcast(new Intent(UserSession.FORCE_LOGOUT_REQUESTED));
            }
        }
    }

    @Override
    protected Exception validateRestrictions() {
        return null;
    }

    public ValidateDeviceTask() {
        // Parameters are null because the request body comes from getRequestBody instead.
        super(1, mResourceUrl, null);
    }
}
