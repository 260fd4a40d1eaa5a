/*
 * Tracks the keep-alive state as Offline, Connecting or Online, and publishes each real change on
 * EventHub as EVENT_KEEP_ALIVE_STATE_CHANGED carrying the new state. Connecting comes only from
 * startKeepAlive. Online and Offline come from the listener on the machine-scope logged-in
 * setting. The constructor registers that listener and then starts an auto-login attempt.
 */
package com.ixnevan.teamviewerlib.network;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.NativeLibTvExt;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.settings.BooleanSettingListener;
import com.ixnevan.teamviewerlib.settings.ConfigKey;
import com.ixnevan.teamviewerlib.settings.Settings;
import com.ixnevan.teamviewerlib.swig.tvviewmodel.AccountViewModelLocator;

final class KeepAliveManager {
    private NetworkManager.KeepAliveState state = NetworkManager.KeepAliveState.Offline;

    private final BooleanSettingListener settingsListener = new BooleanSettingListener() {
        @Override
        public void onValueChanged(boolean oldValue, boolean newValue) {
            // A logged-in value of true requests Online and false requests Offline; setState
            // filters out transitions it does not allow.
            setState(newValue ? NetworkManager.KeepAliveState.Online : NetworkManager.KeepAliveState.Offline);
        }
    };

    KeepAliveManager() {
        Logging.debug("App startup", "Init encryption");

        Settings.getInstance().addListener(settingsListener, Settings.Scope.MACHINE, ConfigKey.P_IS_LOGGED_IN);

        // The listener is already registered, so a login result that changes the logged-in setting
        // is seen.
        AccountViewModelLocator.GetAutoLoginViewModel().TryAutoLogin();
    }

    void startKeepAlive() {
        Logging.debug("KeepAlive", "Start");
        // If the native library is not loaded, the state stays unchanged and no keep-alive starts.
        if (NativeLibTvExt.isLoaded()) {
            setState(NetworkManager.KeepAliveState.Connecting);
            NativeNetwork.startKeepAlive();
        }
    }

    void stopKeepAlive() {
        Logging.debug("KeepAlive", "Stop");
        // The state is not changed here. Offline comes only when the logged-in setting turns
        // false.
        NativeNetwork.stopKeepAlive();
    }

    /**
     * Only forward transitions change the state, and a request for the current state is ignored,
     * so no duplicate events go out. For example, Online to Connecting is dropped, while
     * Connecting to Online is applied. synchronized serializes the settings callback against
     * startKeepAlive.
     */
    private synchronized void setState(NetworkManager.KeepAliveState newState) {
        switch (newState) {
            case Offline:
                if (state == NetworkManager.KeepAliveState.Online ||
                    state == NetworkManager.KeepAliveState.Connecting)
                    changeState(NetworkManager.KeepAliveState.Offline);
                break;
            case Connecting:
                if (state == NetworkManager.KeepAliveState.Offline)
                    changeState(NetworkManager.KeepAliveState.Connecting);
                break;
            case Online:
                if (state == NetworkManager.KeepAliveState.Offline ||
                    state == NetworkManager.KeepAliveState.Connecting)
                    changeState(NetworkManager.KeepAliveState.Online);
                break;
            default:
                break;
        }
    }

    /**
     * Runs only under the setState lock, and it updates the field before dispatching so that
     * listeners reading the state see the new value.
     */
    private void changeState(NetworkManager.KeepAliveState newState) {
        Logging.debug("KeepAlive", newState.name());
        state = newState;

        EventData eventData = new EventData();
        eventData.put(EventParamKey.EP_ONLINE_STATE, newState);
        EventHub.getInstance().dispatch(EventHub.EventType.EVENT_KEEP_ALIVE_STATE_CHANGED, eventData);
    }
}
