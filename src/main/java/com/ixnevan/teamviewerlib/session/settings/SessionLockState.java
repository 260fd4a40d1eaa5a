/*
 * Holds two tri-state values, whether the remote screen is locked and whether a user is logged in,
 * which SessionInfo sets from client-info commands.
 */
package com.ixnevan.teamviewerlib.session.settings;

import com.ixnevan.teamviewerlib.helper.HelperFuncs.NavigationBarState;

public class SessionLockState {
    private NavigationBarState screenLockedState;
    private NavigationBarState userLoggedInState;

    public void setScreenLockedState(final NavigationBarState screenLockedState) {
        this.screenLockedState = screenLockedState;
    }

    public void setUserLoggedInState(final NavigationBarState userLoggedInState) {
        this.userLoggedInState = userLoggedInState;
    }

    /**
     * Both start Unknown until reported.
     */
    public SessionLockState() {
        screenLockedState = NavigationBarState.Unknown;
        userLoggedInState = NavigationBarState.Unknown;
    }
}
