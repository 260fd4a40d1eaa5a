/*
 * Starts remote screen sharing through the screen sharing SDK's manager, keyed by the current
 * partner's support configuration string. A single shared instance is used, and availability is
 * read from the partner on every call, so it follows partner changes. Starting takes two steps:
 * the manager creates a session asynchronously, and only the success callback starts that session.
 */
package com.velmeren.Devices;

import android.app.Activity;
import android.text.TextUtils;

import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionConfiguration;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingManager;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LogManager;

/**
 * Remote support: shares the screen with the partner's support through the screen sharing SDK.
 * The partner's support configuration names the session.
 */
public class TeamViewerClient {
    private static final TeamViewerClient sInstance = new TeamViewerClient();

    public static TeamViewerClient getInstance() {
        return sInstance;
    }

    /**
     * Screen sharing is offered when the partner has a support configuration.
     */
    public static boolean isAvailable() {
        return !TextUtils.isEmpty(getSupportConfig());
    }

    private static String getSupportConfig() {
        DBPartner partner = DBPartner.currentPartner();
        return partner != null ? partner.teamViewerSupportConfig : null;
    }

    public boolean isSessionRunning() {
        // A session counts as running whenever the manager holds one, whichever caller created it.
        return ScreenSharingManager.getInstance().getSession() != null;
    }

    public void startTeamViewerSession(Activity activity) {
        // With no partner or an empty configuration, nothing starts and no error is shown.
        if (!isAvailable()) {
            return;
        }
        ScreenSharingManager.getInstance().start(activity, getSupportConfig(), new TVSessionCreationCallback() {
            @Override
            public void onTVSessionCreationSuccess(TVSession session) {
                // The configuration is read again here, after creation has completed.
                session.start(new TVSessionConfiguration(getSupportConfig(), null, null));
                LogManager.log("Screen sharing session started");
            }

            @Override
            public void onTVSessionCreationFailed(TVCreationError error) {
                LogManager.log("Screen sharing session failed to start: %s", error);
                // A creation failure is logged and also shown to the user as an error toast
                // containing the error's text.
                ICAlertDialog.toastError(String.valueOf(error));
            }
        });
    }
}
