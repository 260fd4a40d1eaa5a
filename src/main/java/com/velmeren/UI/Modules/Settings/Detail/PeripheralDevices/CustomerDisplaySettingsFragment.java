/*
 * Shows this device's IP address and whether the customer-display server is running, with one
 * button that starts or stops that shared server. The page keeps no state of its own: each render
 * reads isRunning from the singleton, and the server's start and stop broadcasts trigger a new
 * render. So the button title and the status line follow the server even when it is started or
 * stopped from somewhere else. The done button is hidden on this page.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

public class CustomerDisplaySettingsFragment extends BaseDeviceSettingsSubPage {

    private @SuppressWarnings("FieldCanBeLocal") Button mControlServerButton;

    private @SuppressWarnings("FieldCanBeLocal") TextViewFormItem mServerIpAddressItem;
    private @SuppressWarnings("FieldCanBeLocal") TextViewFormItem mServerStatusItem;

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public boolean isDoneButtonVisible() {
        return false;
    }

    /**
     * Kept in fields so observeBroadcasts can register and later remove the very same receiver
     * instances.
     */
    private BroadcastReceiver mCustomerDisplayServerDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    private BroadcastReceiver mCustomerDisplayServerDidStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    private View.OnClickListener onControlServerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click only toggles the server; the page does not redraw here but waits for the
            // start or stop broadcast to call invalidateView.
            CustomerDisplayServer server = CustomerDisplayServer.getInstance();
            if(server.isRunning()) {
                server.stop();
            } else {
                server.start();
            }
        }
    };

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        // The base observers are handled first, then both server receivers follow the same flag,
        // so they are always added or removed together.
        super.observeBroadcasts(shouldObserve);

        BroadcastManager.observeBroadcast(shouldObserve,
                CustomerDisplayServer.CUSTOMER_DISPLAY_SERVER_DID_START,
                mCustomerDisplayServerDidStartReceiver);

        BroadcastManager.observeBroadcast(shouldObserve,
                CustomerDisplayServer.CUSTOMER_DISPLAY_SERVER_DID_STOP,
                mCustomerDisplayServerDidStopReceiver);
    }

    @Override
    protected void invalidateView() {
        // Both texts come from this one isRunning read: a running server gives the stop title and
        // the running status, a stopped one gives the start title and the stopped status.
        boolean serverRunning = CustomerDisplayServer.getInstance().isRunning();

        int controlServerButtonTitleResId = serverRunning
                ? R.string.customer_display_stop_server
                : R.string.customer_display_start_server;

        int serverStatusResId = serverRunning
                ? R.string.customer_display_server_running
                : R.string.customer_display_server_stopped;

        mControlServerButton.setText(controlServerButtonTitleResId);
        mServerStatusItem.setValue(LocalizationManager.getString(serverStatusResId));

        // The base class invalidates after the fields above are updated.
        super.invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customer_display_settings, container, false);

        mServerIpAddressItem = (TextViewFormItem) rootView.findViewById(R.id.server_ip_address);
        mControlServerButton = (Button) rootView.findViewById(R.id.control_server_button);
        mServerStatusItem = (TextViewFormItem) rootView.findViewById(R.id.server_status);

        // The IP address is read once when the view is created and is not refreshed by the
        // broadcasts.
        mServerIpAddressItem.setValue(NetworkHelper.getIPAddress(true));
        mControlServerButton.setOnClickListener(onControlServerButtonClickListener);

        // Renders the current server state once before any broadcast arrives.
        invalidateView();

        return rootView;
    }
}
