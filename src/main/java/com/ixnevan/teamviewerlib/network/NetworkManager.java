/*
 * Static entry point that initializes the native network layer when the class loads, then builds a
 * keep-alive manager and a connectivity monitor connected through a listener. Connected starts the
 * keep-alive, while Disconnected clears the logged-in setting (which the keep-alive manager turns
 * into Offline) and stops the native keep-alive. initialize() only logs, but calling it loads the
 * class and runs all of this setup. startNetwork and stopNetwork forward to native code.
 */
package com.ixnevan.teamviewerlib.network;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.ReferenceValue;
import com.ixnevan.teamviewerlib.settings.ConfigKey;
import com.ixnevan.teamviewerlib.settings.Settings;

public final class NetworkManager {
    public enum KeepAliveState implements ReferenceValue.Reference {
        Offline,
        Connecting,
        Online;
    }

    static {
        // This static block comes before the fields below, so NativeNetwork.init runs before the
        // KeepAliveManager is constructed.
        NativeNetwork.init();
    }

    private static final KeepAliveManager keepAlive = new KeepAliveManager();
    /**
     * The listener must exist before the monitor, which takes it in its constructor; the textual
     * order of these initializers guarantees that.
     */
    private static final ConnectivityMonitor.ConnectivityListener connectionStateListener = new ConnectivityStateListener();
    private static final ConnectivityMonitor connectivityMonitor = new ConnectivityMonitor(connectionStateListener);

    /**
     * Initializes the network manager.
     */
    public static void initialize() {
        Logging.info("Network", "Initialize network");
    }

    /**
     * Starts the network.
     */
    public static void startNetwork() {
        Logging.info("Network", "Start network");
        // forward to native
        NativeNetwork.start();
    }

    /**
     * Stops the network.
     */
    public static void stopNetwork() {
        Logging.info("Network", "Stop network");
        // forward to native
        NativeNetwork.stop();
    }


    static final class ConnectivityStateListener implements ConnectivityMonitor.ConnectivityListener {

        private ConnectivityStateListener() {
        }

        @Override
        public void onStateChanged(ConnectivityMonitor.ConnectivityState newState) {
            switch (newState) {
                case Connected:
                    keepAlive.startKeepAlive();
                    break;

                case Disconnected:
                    // Clearing the setting first sends the keep-alive state to Offline through its
                    // listener before the native keep-alive is stopped.
                    Settings.set(Settings.Scope.MACHINE, ConfigKey.P_IS_LOGGED_IN, false);
                    keepAlive.stopKeepAlive();
                    break;
                default:
                    break;
            }
        }
    }
}
