/*
 * Acts as a global gate for web tasks: when a back-office time zone is stored and the device time
 * zone no longer matches it, returns an exception that blocks network tasks; otherwise returns
 * null to let them run.
 */
package com.velmeren.Syncronization.Enablers;

import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.WebTask;

public class NetworkCommunicationEnabler implements WebTask.GlobalEnabler {
    @Override
    public Exception validateRestrictions() {
        String timeZone = Settings.getString(Settings.BACKOFFICE_TIMEZONE);
        if (timeZone != null && LocalizationManager.isTimeZoneChanged(timeZone)) {
            return new Exception("No sync allowed when the device time zone does not match the back office");
        }
        return null;
    }

}
