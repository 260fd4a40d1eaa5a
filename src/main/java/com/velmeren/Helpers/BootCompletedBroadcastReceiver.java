/*
 * Handles the boot-completed broadcast: ignores other actions, records boot analytics events
 * tagged by open session, company chain and case-study location, then schedules an app launch when
 * start-on-boot or self-ordering is enabled.
 */
package com.velmeren.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LogManager;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    private static final String BOOT_EVENT_NAME = "user_boot_completed";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogManager.log("Boot action received: %s", action);
        // Any action other than ACTION_BOOT_COMPLETED is logged above and then ignored.
        if(!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }

        LogManager.log("+++++++++++ DEVICE BOOT COMPLETED +++++++++++");

        DeviceManager.recordAnalyticsEvent(BOOT_EVENT_NAME);
        if(UserSession.getInstance().isOpened()) {
            DeviceManager.recordAnalyticsEvent(String.format("%s_active_session", BOOT_EVENT_NAME));
        }

        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            if (company.getChain() == DBCompany.Chain.RUNZA) {
                DeviceManager.recordAnalyticsEvent(String.format("%s_%s", BOOT_EVENT_NAME, company.getChain()));
            }

            // A company whose id maps to no case-study location yields null and gets no tagged
            // event.
            DBCompany.Chain.CaseStudyLocation caseStudyLocation = DBCompany.Chain.CaseStudyLocation.fromId(company.id);
            if (caseStudyLocation != null) {
                if (DBCompany.Chain.CaseStudyLocation.ALL.contains(caseStudyLocation)) {
                    DeviceManager.recordAnalyticsEvent(String.format("%s_%s", BOOT_EVENT_NAME, caseStudyLocation));
                }
            }
        }

        // The start-on-boot flag is cleared before scheduling, so it triggers one launch only,
        // while self-ordering mode keeps launching on each boot as long as it stays set.
        if(Settings.getBool(Settings.APP_START_ON_BOOT) || Settings.getBool(Settings.SELF_ORDERING_ACTIVE)) {
            Settings.commitBool(Settings.APP_START_ON_BOOT, false);
            LogManager.log("Scheduling app launch on boot");
            ICDevice.scheduleAppLaunchAfterDelay(context, 3);
        }
    }
}
