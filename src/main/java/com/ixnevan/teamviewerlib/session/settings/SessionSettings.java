/*
 * Exposes a session's access settings. Levels can be read or set one by one, replaced from an
 * incoming access-control command, or serialized into an outgoing one. Applying a command also
 * updates whether input is disabled on the current session's display settings. The enums define
 * the access settings, control types and access levels with the integer codes exchanged in
 * commands. For unknown codes, fromValue returns Undefined, ControlType_Undefined or Denied
 * respectively.
 */
package com.ixnevan.teamviewerlib.session.settings;

import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.session.Session2;

import java.util.Observable;

public class SessionSettings extends Observable {
    /**
     * Starts as full access through the store's constructor.
     */
    private final AccessSettingsStore settings = new AccessSettingsStore();

    public AccessLevel getAccess(AccessSetting type) {
        return settings.getAccess(type);
    }

    public void setAccess(AccessSetting type, AccessLevel access) {
        // Unlike applyAccessCommand, this does not update the current session's input state.
        settings.setAccess(type, access);
    }

    public void applyAccessCommand(ParticipantCommand cmd) {
        IntValue val;
        val = cmd.getIntParam(TVCommand.AccessControlParameter.AccessControlType);
        // Only a value whose kind is positive is applied; otherwise the command leaves every
        // setting unchanged.
        if (val.kind > 0) {
            // Example: code 3 selects Custom and reads per-setting levels from the command, while
            // an unknown code such as 42 becomes ControlType_Undefined and denies everything.
            ControlType controlType = ControlType.fromValue(val.value);
            settings.setControlType(controlType, cmd);
            updateSessionAccess();
        }
    }

    /**
     * Same flow as above for commands that use RSCommand.AccessControlParams keys.
     */
    public void applyAccessCommand(Command rsCmd) {
        IntValue val;
        val = rsCmd.getIntParam(RSCommand.AccessControlParams.AccessControlType);
        if (val.kind > 0) {
            ControlType controlType = ControlType.fromValue(val.value);
            settings.setControlType(controlType, rsCmd);
            updateSessionAccess();
        }
    }

    private void updateSessionAccess() {
        // Does nothing when there is no current session or the session has no display settings.
        Session2 session = SessionManager.getCurrentSession();
        if (session == null)
            return;

        RemoteSettings remoteSettings = session.getDisplaySettings();
        if (remoteSettings == null)
            return;

        // Only Denied disables input; AfterConfirmation keeps input enabled.
        boolean isInputDisabled = settings.getAccess(AccessSetting.RemoteControlAccess) == AccessLevel.Denied;
        remoteSettings.setInputDisabled(isInputDisabled);
    }

    public Command toCommand() {
        return buildCommand(settings);
    }

    private Command buildCommand(AccessSettingsStore settings) {
        // Sends the control type and seven levels; the six other settings are not sent. The keys
        // match those read back for the Custom type, with ChangeSides sent as ChangeDirAllowed.
        Command cmd = new Command(RSCommand.RSCmdSendAccessControls);
        cmd.addParam(RSCommand.AccessControlParams.AccessControlType, settings.getControlType().getValue());
        cmd.addParam(RSCommand.AccessControlParams.FileTransferAccess, settings.getAccess(AccessSetting.FileTransferAccess).getValue());
        cmd.addParam(RSCommand.AccessControlParams.RemoteControlAccess, settings.getAccess(AccessSetting.RemoteControlAccess).getValue());
        cmd.addParam(RSCommand.AccessControlParams.DisableRemoteInput, settings.getAccess(AccessSetting.DisableRemoteInput).getValue());
        cmd.addParam(RSCommand.AccessControlParams.ChangeDirAllowed, settings.getAccess(AccessSetting.ChangeSides).getValue());
        cmd.addParam(RSCommand.AccessControlParams.ControlRemoteTV, settings.getAccess(AccessSetting.ControlRemoteTV).getValue());
        cmd.addParam(RSCommand.AccessControlParams.AllowVPN, settings.getAccess(AccessSetting.AllowVPN).getValue());
        cmd.addParam(RSCommand.AccessControlParams.AllowPartnerViewDesktop, settings.getAccess(AccessSetting.AllowPartnerViewDesktop).getValue());
        return cmd;
    }

    public void clearObservers() {
        deleteObservers();
    }

    @Override
    public String toString() {
        return settings.toString();
    }

    public enum AccessSetting {
        /**
         * Undefined (-1) stands for no setting: presets never assign it a level, and fromValue
         * returns it for unknown codes.
         */
        Undefined(-1), FileTransferAccess(0), RemoteControlAccess(1), DisableRemoteInput(2), ChangeSides(3), ControlRemoteTV(4), AllowVPN(5), AllowPartnerViewDesktop(6), AllowPresenterHandOver(
                7), ShareMyFiles(8), ShareFilesWithMe(9), ChangeDirAskNetworkOnly(10), PrintOnRemotePrinter(11), PrintOnMyPrinter(12);
        private final int value;

        AccessSetting( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static AccessSetting fromValue( int value )
        {
            for ( AccessSetting p : values() )
            {
                if ( p.getValue() == value )
                {
                    return p;
                }
            }
            return Undefined;
        }
    };

    public enum ControlType {
        /**
         * The numbers are the codes sent and read in commands; an unknown code maps to
         * ControlType_Undefined, which the store treats as all Denied.
         */
        ControlType_FullAccess(0), ControlType_ConfirmAll(1), ControlType_ViewAndShow(2), ControlType_Custom(3), ControlType_Presentation(4), ControlType_FileTransferFullAccess(
                5),
        ControlType_FileTransferConfirmAll(6), ControlType_VPNFullAccess(7), ControlType_VPNConfirmAll(8), ControlType_Undefined(9), ControlType_DenyAccess(10);

        private final int value;

        private ControlType( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static ControlType fromValue( int value )
        {
            for ( ControlType p : values() )
            {
                if ( p.getValue() == value )
                {
                    return p;
                }
            }
            return ControlType_Undefined;
        }
    }

    public enum AccessLevel {
        Allowed(0), AfterConfirmation(1), Denied(2);

        private final int value;

        private AccessLevel( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static AccessLevel fromValue( int value )
        {
            // Example: 1 gives AfterConfirmation, while 5 gives Denied.
            for ( AccessLevel p : values() )
            {
                if ( p.getValue() == value )
                {
                    return p;
                }
            }
            // if not found: apply the default value
            return Denied;
        }
    };

    /**
     * Has no fromValue mapping, unlike the other enums here.
     */
    public enum AccessSource {
        UserChoice(0), SessionRestriction(1);

        private final int value;

        AccessSource( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
