/*
 * Adds local-sync connection details to the shared info pop-up. After base setup it reads whether
 * LocalSyncClient is waiting for server updates and the stored server IP address, and passes both
 * with the about button to showConnectionInfo.
 */
package com.velmeren.UI.Modules.Walkin;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.R;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;

public class WalkInInfoPopUpWindow extends InfoPopUpWindow {
    public WalkInInfoPopUpWindow(Context context, View parentView) {
        super(context, parentView);
    }

    @Override
    protected void instanceInitialize(Context context) {
        super.instanceInitialize(context);

        View view = getContentView();
        // Without a content view there is no about button to update, so setup stops here.
        if (view == null) {
            return;
        }

        boolean hasLocalSync = LocalSyncClient.getInstance().isWaitingForUpdatesFromServer();
        String serverIPAddress = Settings.getString("LOCAL_SYNC_SERVER_IP_ADDRESS_KEY");

        Button aboutButton = (Button) view.findViewById(R.id.about_button);
        this.showConnectionInfo(aboutButton, hasLocalSync, serverIPAddress);
    }
}
