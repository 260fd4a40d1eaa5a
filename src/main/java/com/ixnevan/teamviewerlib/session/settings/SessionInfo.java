/*
 * Holds the remote partner's capabilities and state, filled from a client-info command by
 * updateFromInfo. Each parameter is copied only when the command carries it, so absent ones keep
 * their previous or default values and repeated commands merge. Some parameters are forwarded
 * rather than only stored: input blocking goes to the current session's RemoteSettings, login and
 * lock states to the SessionLockState, and auto-lock to cursor visibility. After the fields are
 * updated, observers registered on this Observable are notified once; clearObservers removes them.
 */
package com.ixnevan.teamviewerlib.session.settings;

import android.text.TextUtils;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.BuildFlags;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.ClientInfoParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterFlag;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.definitions.BlockType;
import com.ixnevan.teamviewerlib.helper.HelperFuncs.NavigationBarState;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.meeting.DestinationParticipant;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.session.Session2;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

import java.util.Observable;

public class SessionInfo extends Observable {
    public int dyngateId = 0;
    public int operatingSystem = 0;
    public boolean canDragDropFileTransfer = false;
    public boolean canUpdate = false;
    public boolean canDisableInput = false;
    public boolean canCtrlAltDel = false;
    public boolean canRemoteSysinfo = false;
    public boolean canDisableInput2 = false;
    public String serverVersion;
    public int majorVersion = 0;
    public boolean hasVpn = false;
    public boolean remoteReboot = false;
    public boolean remoteRebootSafeMode = false;
    public boolean remoteLogoff = false;
    public boolean canTelephoneConference = false;
    public boolean canAudio = false;
    public boolean canVideo = false;
    public boolean canRemoveWallpaper = false;
    public boolean canSingleWindow = false;
    public boolean canLockWorkstation = false;
    public NavigationBarState canChangeScreenResolution = NavigationBarState.Unknown;
    public String devModes = "";
    public ClientInfoParameter.TriStateValue userLoggedIn = ClientInfoParameter.TriStateValue.UNKNOWN;
    public ClientInfoParameter.TriStateValue screenLocked = ClientInfoParameter.TriStateValue.UNKNOWN;
    public int disableCad = 0;
    /**
     * Defaults to true until a DisableSessionRecord flag says otherwise.
     */
    public boolean disableSessionRecord = true;
    public boolean autoLock = false;
    public int usedUiControlEvents = 0;
    public int availableControlModes = 1;
    public boolean versionSupported = true;
    public boolean hasNoMouse = false;
    public boolean supportsServerSidedScaling = false;
    public QualitySettings.QualityLevel qualityMode = QualitySettings.QualityLevel.Auto;
    public SessionLockState lockState = new SessionLockState();

    /**
     * Presence is tested differently per type: kind > 0 for integers, value > 0 for flags, length
     * > 0 for strings, and isInt for the DPI scale and quality mode.
     */
    public void updateFromInfo(ParticipantCommand pCmd) {
        Logging.b("TV_SessionInfo", "received info");
        // In meeting mode a positive sender id becomes the destination participant; a zero or
        // negative id leaves the previous destination in place.
        if(SessionManager.getInstance().getConnectionMode() == ConnectionMode.Meeting) {
            long participantId = pCmd.getSenderId();
            if(participantId > 0)
                DestinationParticipant.participant = new ParticipantIdentifier(participantId);
        }

        IntValue val = pCmd.getIntParam(ClientInfoParameter.DyngateID);
        if (val.kind > 0) {
            dyngateId = val.value;
        }

        val = pCmd.getIntParam(ClientInfoParameter.OperatingSystem);
        if (val.kind > 0) {
            operatingSystem = val.value;
        }

        ParameterFlag flg = pCmd.getBoolParam(ClientInfoParameter.CanDragDropFiletransfer);
        if (flg.value > 0) {
            canDragDropFileTransfer = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.CanUpdate);
        if (flg.value > 0) {
            canUpdate = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.CanDisableInput);
        if (flg.value > 0) {
            canDisableInput = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.CanCtrlAltDel);
        if (flg.value > 0) {
            canCtrlAltDel = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.CanRemoteSysinfo);
        if (flg.value > 0) {
            canRemoteSysinfo = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.CanDisableInput_2);
        if (flg.value > 0) {
            canDisableInput2 = flg.enabled;
        }

        // The raw integer is turned into a BlockType by applyInputDisabledResponse rather than
        // kept here.
        val = pCmd.getIntParam(ClientInfoParameter.InputDisabled);
        if (val.kind > 0) {
            applyInputDisabledResponse(val.value);
        }

        StringParameter param = pCmd.getStringParam(ClientInfoParameter.Version);
        if (param.length > 0) {
            serverVersion = param.data;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.Has_VPN);
        if (flg.value > 0) {
            hasVpn = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.Remote_Reboot);
        if (flg.value > 0) {
            remoteReboot = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.CanLockWorkstation);
        if (flg.value > 0) {
            canLockWorkstation = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.Remote_Reboot_Safemode);
        if (flg.value > 0) {
            remoteRebootSafeMode = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.Remote_Logoff);
        if (flg.value > 0) {
            remoteLogoff = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.CanTelephoneConference);
        if (flg.value > 0) {
            canTelephoneConference = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.CanAudio);
        if (flg.value > 0) {
            canAudio = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.CanVideo);
        if (flg.value > 0) {
            canVideo = flg.enabled;
        }

        // Same present-or-keep rule as the blocks above, written as a conditional expression.
        flg = pCmd.getBoolParam(ClientInfoParameter.CanRemoveWallpaper);
        canRemoveWallpaper = flg.value > 0 ? flg.enabled : canRemoveWallpaper;

        flg = pCmd.getBoolParam(ClientInfoParameter.CanSingleWindow);
        canSingleWindow = flg.value > 0 ? flg.enabled : canSingleWindow;

        val = pCmd.getIntParam(ClientInfoParameter.CanChangeScreenResolution);
        if (val.kind > 0) {
            // A value of 0 maps to Yes and any other value, such as 1, to No.
            canChangeScreenResolution = val.value == 0 ? NavigationBarState.Yes : NavigationBarState.No;
        }

        param = pCmd.getStringParam(ClientInfoParameter.DevModes);
        if (param.length > 0) {
            devModes = param.data;
        }


        // The log shows whatever values are stored so far, which may come from earlier commands.
        Logging.b("TV_SessionInfo", "Client connection to " + dyngateId + ", server version is " + serverVersion + ", OS=" + operatingSystem);

        val = pCmd.getIntParam(ClientInfoParameter.UserLoggedIn);
        if (val.kind > 0) {
            userLoggedIn = ClientInfoParameter.TriStateValue.fromValue(val.value);
            // Only TRUE and FALSE update the lock state; UNKNOWN leaves its previous value, while
            // userLoggedIn itself still records UNKNOWN.
            switch (userLoggedIn) {
                case TRUE:
                    lockState.setUserLoggedInState(NavigationBarState.Yes);
                    break;

                case FALSE:
                    lockState.setUserLoggedInState(NavigationBarState.No);
                    break;
            }
        }

        val = pCmd.getIntParam(ClientInfoParameter.ScreenLocked);
        if (val.kind > 0) {
            screenLocked = ClientInfoParameter.TriStateValue.fromValue(val.value);
            // Same mapping as the login state: UNKNOWN leaves the lock state untouched.
            switch (screenLocked) {
                case TRUE:
                    lockState.setScreenLockedState(NavigationBarState.Yes);
                    break;

                case FALSE:
                    lockState.setScreenLockedState(NavigationBarState.No);
                    break;
            }
        }

        val = pCmd.getIntParam(ClientInfoParameter.DisableCAD);
        if (val.kind > 0) {
            disableCad = val.value;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.DisableSessionRecord);
        if (flg.value > 0) {
            disableSessionRecord = flg.enabled;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.AutoLock);
        if (flg.value > 0) {
            // autoLock becomes true whenever the flag is present, even when disabled; the flag's
            // enabled value drives cursor visibility on the current session's settings instead.
            autoLock = true;
            Session2 session = SessionManager.getCurrentSession();
            if(session != null)
                session.getDisplaySettings().setCursorVisible(flg.enabled);
        }

        val = pCmd.getIntParam(ClientInfoParameter.UsedUIControlEvents);
        if (val.kind > 0) {
            usedUiControlEvents = val.value;
        }

        val = pCmd.getIntParam(ClientInfoParameter.Available_ControlModes);
        if (val.kind > 0) {
            availableControlModes = val.value;
        }

        // client version validation
        majorVersion = parseMajorVersion(serverVersion);

        // Versions below 8, including the 0 from a missing or unparsable string, mark the partner
        // unsupported; nothing in this method sets the flag back to true.
        if (majorVersion < 8) {
            versionSupported = false;
        }

        flg = pCmd.getBoolParam(ClientInfoParameter.HasNoMouse);

        if (flg.value > 0) {
            hasNoMouse = flg.enabled;
        }

        // Server-side scaling is checked only when one of the two build flags is on; the mere
        // presence of a DPIScale integer sets support, and nothing here clears it again.
        if(BuildFlags.scalingQueryEnabled || BuildFlags.scalingQueryEnabledLegacy) {
            IntValue dpiScale = pCmd.getIntParam(ClientInfoParameter.DPIScale);

            if(dpiScale.isInt())
                supportsServerSidedScaling = true;

            Logging.a("TV_SessionInfo", "partner supports server sided scaling: " + supportsServerSidedScaling);
        }

        // Any integer is accepted and mapped through QualityLevel.fromValue; without one the
        // previous mode stays.
        IntValue autoQuality = pCmd.getIntParam(ClientInfoParameter.QualityMode);
        if(autoQuality.isInt())
            qualityMode = QualitySettings.QualityLevel.fromValue(autoQuality.value);

        // setChanged must precede notifyObservers, otherwise java.util.Observable skips the
        // notification.
        setChanged();
        notifyObservers();
    }

    /**
     * Takes the digits before the first dot: "15.3.2" gives 15 and "7.0" gives 7. Null, empty,
     * dot-less strings like "15", and non-numeric prefixes like "x.1" all give 0, the last after a
     * debug log.
     */
    public static int parseMajorVersion(String version) {
        if (!TextUtils.isEmpty(version)) {
            final int idx = version.indexOf('.');
            if (idx != -1) {
                try {
                    return Integer.parseInt(version.substring(0, idx));
                } catch (NumberFormatException e) {
                    Logging.d("TV_SessionInfo", "Failed to parse major version from string '" + version + "'");
                }
            }
        }

        return 0;
    }

    /**
     * Looks up the current session's RemoteSettings at call time; the boolean from
     * setInputBlockingMode is ignored, and a missing session or settings object only logs.
     */
    private void applyInputDisabledResponse(int type) {
        Session2 session = SessionManager.getCurrentSession();
        if (session != null) {
            RemoteSettings settings = session.getDisplaySettings();
            if (settings != null) {
                settings.setInputBlockingMode(BlockType.fromValue(type));
            } else {
                Logging.d("TV_SessionInfo", "InputResponse: RemoteSettings are null");
            }
        } else {
            Logging.d("TV_SessionInfo", "InputResponse: client is null");
        }
    }

    /**
     * Removes every observer, so later updates notify no one until new observers are added.
     */
    public void clearObservers() {
        deleteObservers();
    }
}
