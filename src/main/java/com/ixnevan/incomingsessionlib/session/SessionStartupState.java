/*
 * Records which of three startup commands have arrived and says whether a requirement level may go
 * ahead. Levels of 1 or less pass at once, and higher levels wait for all three. Each flag only
 * ever goes from false to true.
 */
package com.ixnevan.incomingsessionlib.session;

import com.ixnevan.teamviewerlib.bcommands.RSCommand;

class SessionStartupState
{
    private boolean deviceInfoReceived   = false;
    private boolean modulesDiscovered    = false;
    private boolean accessControlsReceived     = false;

    void recordCommand(RSCommand command)
    {
        // Any other command leaves the state as it is.
        switch(command) {
            case RSCmdDiscoverModulesResponse:
                modulesDiscovered = true;
                break;
            case RSCmdDeviceInfo:
                deviceInfoReceived = true;
                break;
            case RSCmdSendAccessControls:
                accessControlsReceived = true;
                break;
        }
    }

    boolean isReadyFor(int requirementLevel)
    {
        // levels up to 1 don't wait for any startup command
        if(requirementLevel <= 1) {
            return true;
        }

        // Level 2 with device info and modules recorded but no access controls gives false.
        return accessControlsReceived
            && modulesDiscovered
            && deviceInfoReceived;
    }

}
