/*
 * Info popup for the customer display: after the base setup it reads the client's
 * waiting-for-updates flag and server address and passes both, with the about button, to
 * showConnectionInfo.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;

public class DisplayInfoPopUpWindow extends InfoPopUpWindow {
    public DisplayInfoPopUpWindow(Context context, View rootView) {
        super(context, rootView);
    }

    @Override
    protected void instanceInitialize(Context context) {
        super.instanceInitialize(context);

        View view = getContentView();
        // Without a content view the base popup is left unchanged.
        if (view == null) {
            return;
        }

        boolean showConnectionInfo = CustomerDisplayClient.getInstance().isWaitingForUpdatesFromServer();
        String serverAddress = CustomerDisplayClient.getInstance().getServerAddress();

        Button aboutButton = (Button)view.findViewById(R.id.about_button);

        showConnectionInfo(aboutButton, showConnectionInfo, serverAddress);
    }
}
