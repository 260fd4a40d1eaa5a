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

/**
 * Holds what the partner reported about itself in its client info command; observers are notified
 * once after each full update.
 */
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
     * Every field is overwritten only when the command carries its parameter (count greater than
     * zero); absent parameters keep the previous or default value, so repeated infos merge rather
     * than reset.
     */
    public void updateFromInfo(ParticipantCommand pCmd) {
        Logging.b("TV_SessionInfo", "received info");
        if(SessionManager.getInstance().getConnectionMode() == ConnectionMode.Meeting) {
            // In meeting mode the destination participant is replaced only by a positive id; zero
            // or negative keeps the current one.
            long participantId = pCmd.g();
            if(participantId > 0)
                DestinationParticipant.participantIdentifier = new ParticipantIdentifier(participantId);
        }

        IntValue val = pCmd.d(ClientInfoParameter.DyngateID);
        if (val.b > 0) {
            dyngateId = val.c;
        }

        val = pCmd.d(ClientInfoParameter.OperatingSystem);
        if (val.b > 0) {
            operatingSystem = val.c;
        }

        ParameterFlag flg = pCmd.c(ClientInfoParameter.CanDragDropFiletransfer);
        if (flg.d > 0) {
            canDragDropFileTransfer = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanUpdate);
        if (flg.d > 0) {
            canUpdate = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanDisableInput);
        if (flg.d > 0) {
            canDisableInput = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanCtrlAltDel);
        if (flg.d > 0) {
            canCtrlAltDel = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanRemoteSysinfo);
        if (flg.d > 0) {
            canRemoteSysinfo = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanDisableInput_2);
        if (flg.d > 0) {
            canDisableInput2 = flg.e;
        }

        // Input blocking is forwarded to the current session's settings rather than stored here.
        val = pCmd.d(ClientInfoParameter.InputDisabled);
        if (val.b > 0) {
            applyInputDisabledResponse(val.c);
        }

        StringParameter param = pCmd.f(ClientInfoParameter.Version);
        if (param.b > 0) {
            serverVersion = param.c;
        }

        flg = pCmd.c(ClientInfoParameter.Has_VPN);
        if (flg.d > 0) {
            hasVpn = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.Remote_Reboot);
        if (flg.d > 0) {
            remoteReboot = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanLockWorkstation);
        if (flg.d > 0) {
            canLockWorkstation = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.Remote_Reboot_Safemode);
        if (flg.d > 0) {
            remoteRebootSafeMode = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.Remote_Logoff);
        if (flg.d > 0) {
            remoteLogoff = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanTelephoneConference);
        if (flg.d > 0) {
            canTelephoneConference = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanAudio);
        if (flg.d > 0) {
            canAudio = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanVideo);
        if (flg.d > 0) {
            canVideo = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.CanRemoveWallpaper);
        // Same rule as the if-blocks above, written as a conditional: keep the old value when the
        // parameter is absent.
        canRemoveWallpaper = flg.d > 0 ? flg.e : canRemoveWallpaper;

        flg = pCmd.c(ClientInfoParameter.CanSingleWindow);
        canSingleWindow = flg.d > 0 ? flg.e : canSingleWindow;

        val = pCmd.d(ClientInfoParameter.CanChangeScreenResolution);
        if (val.b > 0) {
            // A value of 0 maps to Yes and any other value to No.
            canChangeScreenResolution = val.c == 0 ? NavigationBarState.Yes : NavigationBarState.No;
        }

        param = pCmd.f(ClientInfoParameter.DevModes);
        if (param.b > 0) {
            devModes = param.c;
        }


        // Logged after version and id are read so the line shows this command's values when
        // present.
        Logging.b("TV_SessionInfo", "Client connection to " + dyngateId + ", server version is " + serverVersion + ", OS=" + operatingSystem);

        val = pCmd.d(ClientInfoParameter.UserLoggedIn);
        if (val.b > 0) {
            userLoggedIn = ClientInfoParameter.TriStateValue.fromValue(val.c);
            switch (userLoggedIn) {
                case TRUE:
                    // UNKNOWN leaves the lock state untouched, so a previous Yes or No survives.
                    lockState.setUserLoggedInState(NavigationBarState.Yes);
                    break;

                case FALSE:
                    lockState.setUserLoggedInState(NavigationBarState.No);
                    break;
            }
        }

        val = pCmd.d(ClientInfoParameter.ScreenLocked);
        if (val.b > 0) {
            screenLocked = ClientInfoParameter.TriStateValue.fromValue(val.c);
            switch (screenLocked) {
                case TRUE:
                    // As with user login, an UNKNOWN screen state does not clear an earlier known
                    // state.
                    lockState.setScreenLockedState(NavigationBarState.Yes);
                    break;

                case FALSE:
                    lockState.setScreenLockedState(NavigationBarState.No);
                    break;
            }
        }

        val = pCmd.d(ClientInfoParameter.DisableCAD);
        if (val.b > 0) {
            disableCad = val.c;
        }

        flg = pCmd.c(ClientInfoParameter.DisableSessionRecord);
        if (flg.d > 0) {
            disableSessionRecord = flg.e;
        }

        flg = pCmd.c(ClientInfoParameter.AutoLock);
        if (flg.d > 0) {
            // Presence of the flag alone sets autoLock to true; the flag value controls cursor
            // visibility instead.
            autoLock = true;
            Session2 session = SessionManager.getCurrentSession();
            if(session != null)
                session.getDisplaySettings().setCursorVisible(flg.e);
        }

        val = pCmd.d(ClientInfoParameter.UsedUIControlEvents);
        if (val.b > 0) {
            usedUiControlEvents = val.c;
        }

        val = pCmd.d(ClientInfoParameter.Available_ControlModes);
        if (val.b > 0) {
            availableControlModes = val.c;
        }

        // client version validation
        majorVersion = parseMajorVersion(serverVersion);

        // Unparsable or missing versions give 0 and are marked unsupported; the flag is never set
        // back to true here.
        if (majorVersion < 8) {
            versionSupported = false;
        }

        flg = pCmd.c(ClientInfoParameter.HasNoMouse);

        if (flg.d > 0) {
            hasNoMouse = flg.e;
        }

        // The DPI scale parameter is queried only when either scaling build flag is on; otherwise
        // supportsServerSidedScaling stays at its default.
        if(BuildFlags.scalingQueryEnabled || BuildFlags.scalingQueryEnabledLegacy) {
            IntValue info = pCmd.d(ClientInfoParameter.DPIScale);

            if(info.a())
                supportsServerSidedScaling = true;

            Logging.a("TV_SessionInfo", "partner supports server sided scaling: " + supportsServerSidedScaling);
        }

        IntValue autoQuality = pCmd.d(ClientInfoParameter.QualityMode);
        if(autoQuality.a())
            qualityMode = QualitySettings.QualityLevel.fromValue(autoQuality.c);

        // setChanged must precede notifyObservers or Observable delivers nothing.
        setChanged();
        notifyObservers();
    }

    /**
     * Returns the digits before the first dot, e.g. "15.2.1" gives 15; empty, dotless or
     * non-numeric text gives 0.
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
     * Missing session or settings only logs; the blocking mode is then lost.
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

    public void clearObservers() {
        deleteObservers();
    }
}
