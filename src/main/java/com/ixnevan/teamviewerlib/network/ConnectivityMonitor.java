/*
 * Turns Android connectivity-change broadcasts into Connected or Disconnected callbacks on one
 * listener, optionally showing messages to the user. The constructor logs the active network once.
 * The receiver takes each broadcast, reads its extras, looks up the real active network, logs
 * everything and passes both networks to handleConnectivityChange, which decides the state. The
 * showMessages flag controls whether MessageDisplay messages appear.
 */
package com.ixnevan.teamviewerlib.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.sdk.screensharing.R;

final class ConnectivityMonitor {

    enum ConnectivityState {Connected, Disconnected}

    interface ConnectivityListener {
        /**
         * Called if network state is changed
         */
        void onStateChanged(ConnectivityState newState);
    }

    private final ConnectivityListener listener;
    /**
     * When true, reconnect and connection-lost messages are shown; it defaults to false.
     */
    private boolean showMessages;

    ConnectivityMonitor(ConnectivityListener listener) {
        this.listener = listener;

        // log initial connectivity info
        final ConnectivityManager connectivty_manager = (ConnectivityManager) AppContextHelper.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing service here only skips the initial log, because the receiver looks up its own
        // manager on each broadcast.
        if (connectivty_manager != null) {
            logInitialConnectionInfo(connectivty_manager);
        } else {
            Logging.error("Connectivity", "could not access connectivity service");
        }
    }

    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // get extras
            final Bundle bundle = intent.getExtras();

            // A broadcast without extras is logged and ignored, and the listener is not called.
            if (bundle != null) {
                final boolean no_connection = bundle.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
                // The other network is logged, and its mere presence also decides the
                // alternative-network case below.
                final NetworkInfo other_network = (NetworkInfo) bundle.getParcelable(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                final boolean is_failover = bundle.getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER);
                final String reason = bundle.getString(ConnectivityManager.EXTRA_REASON);

                // note: actual state is retrieved and used instead of the state in the extras
                final NetworkInfo actual_network = resolveActiveNetwork(context, bundle);
                logConnectivityChange(is_failover, no_connection, reason, actual_network, other_network);
                handleConnectivityChange(actual_network, other_network);
            } else {
                Logging.error("Connectivity", "Intent contains no extras.");
            }
        }

        // Prefers the live active network from the context's ConnectivityManager and falls back to
        // the network in the extras only when the service is unavailable. A null result counts as
        // a lost connection.
        private NetworkInfo resolveActiveNetwork(Context context, Bundle bundle) {
            ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectionManager != null) {
                return connectionManager.getActiveNetworkInfo();
            } else {
                Logging.warning("Connectivity", "Connectivity changed. Cannot retrieve ConnectivityManager.");

                return (NetworkInfo) bundle.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
            }
        }
    };

    /**
     * Decides the state as follows. An active network that is connected or connecting gives
     * Connected with no message. An inactive network plus any other network gives only a reconnect
     * message and no callback, so the listener keeps its previous state. Every other case gives a
     * connection-lost message and Disconnected. For example, if the active network drops while a
     * second network is reported as the other network, no callback is made.
     */
    private void handleConnectivityChange(NetworkInfo actualNetwork, NetworkInfo otherNetwork) {
        final boolean has_alternative_network = otherNetwork != null;

        if (actualNetwork != null) {
            if (actualNetwork.isConnectedOrConnecting()) {
                // avoid displaying message while switch-over to connected state
                listener.onStateChanged(ConnectivityState.Connected);
                return;
            } else if (has_alternative_network) {
                Logging.debug("Connectivity", "Alternative network available, trying to reconnect.");
                if (showMessages) {
                    MessageDisplay.showMessage(R.string.tv_message_TcpReconnectStarted);
                }
                return;
            }
        } else {
            Logging.error("Connectivity", "No active network available.");
        }

        Logging.debug("Connectivity", "Connection lost.");

        if (showMessages) {
            MessageDisplay.showMessage(R.string.tv_Connection_lost);
        }

        listener.onStateChanged(ConnectivityState.Disconnected);
    }

    /**
     * Verbose dump of the starting network. A missing active network is logged as an error, and
     * the preference value is logged as a raw number.
     */
    private static void logInitialConnectionInfo(ConnectivityManager connectionManager) {
        final NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        Logging.verbose("Connectivity", " ------------------- Initial connection info ------------------- ");
        Logging.verbose("Connectivity", "  -");

        if (networkInfo != null) {
            Logging.verbose("Connectivity", " - Networktype:  " + networkInfo.getTypeName());
            Logging.verbose("Connectivity", " - Networkstate: " + networkInfo.getState().name());
        } else {
            Logging.error("Connectivity", "NO NETWORK ACTIVE!");
        }

        Logging.verbose("Connectivity", "  -");
        Logging.verbose("Connectivity", "  - Prefered Network:" + connectionManager.getNetworkPreference());
        Logging.verbose("Connectivity", " ------------------- Initial connection info ------------------- ");
    }

    /**
     * Log all changes while switching of connections
     */
    private static void logConnectivityChange(boolean isFailOver, boolean noConnectivity, String reason, NetworkInfo actualNetwork, NetworkInfo otherNetwork) {
        Logging.verbose("Connectivity", " ------------- ConnectivityStatusChange ------------- ");
        Logging.verbose("Connectivity", " - ");
        Logging.verbose("Connectivity", " - No connectivity: " + noConnectivity);
        Logging.verbose("Connectivity", " - FailOver: " + isFailOver);
        Logging.verbose("Connectivity", " - Reason: " + reason);

        // Either network may be null, and each block is skipped for a null network.
        if (actualNetwork != null) {
            Logging.verbose("Connectivity", " - ");
            Logging.verbose("Connectivity", " - Active network - ");
            Logging.verbose("Connectivity", " - Type: " + actualNetwork.getTypeName());
            Logging.verbose("Connectivity", " - State: " + actualNetwork.getState().toString());
            Logging.verbose("Connectivity", " - Failover: " + actualNetwork.isFailover());
            Logging.verbose("Connectivity", " - Roaming: " + actualNetwork.isRoaming());
        }

        if (otherNetwork != null) {
            Logging.verbose("Connectivity", " - ");
            Logging.verbose("Connectivity", " - Alternate network - ");
            Logging.verbose("Connectivity", " - Type: " + otherNetwork.getTypeName());
            Logging.verbose("Connectivity", " - State: " + otherNetwork.getState().toString());
            Logging.verbose("Connectivity", " - Failover: " + otherNetwork.isFailover());
            Logging.verbose("Connectivity", " - Roaming: " + otherNetwork.isRoaming());
        }
    }

}
