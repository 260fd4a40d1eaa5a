/*
 * Keeps an access level for each access setting together with the control type that produced them.
 * A control type acts as a preset: applying it sets every setting except Undefined to one level,
 * then overrides a few. The Custom type additionally reads seven levels from an incoming command.
 * Changing a single setting to a different level switches the type to Custom. SessionSettings
 * wraps the store and turns it into commands.
 */
package com.ixnevan.teamviewerlib.session.settings;

import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteCodedParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings.AccessLevel;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings.AccessSetting;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings.ControlType;

import java.util.EnumMap;
import java.util.Map;

class AccessSettingsStore {
    /**
     * Undefined only until the constructor applies the full-access preset.
     */
    private ControlType controlType = ControlType.ControlType_Undefined;
    private Map<AccessSetting, AccessLevel> accessMap = new EnumMap<>(AccessSetting.class);

    AccessSettingsStore()
    {
        // Starts as full access, so every defined setting is Allowed before any command arrives.
        applyControlType(ControlType.ControlType_FullAccess);
    }


    private void applyControlType(ControlType controlType) {
        this.controlType = controlType;
        // Each branch begins with setAllAccess, so no level from an earlier control type survives
        // a change of type.
        switch (this.controlType) {
            case ControlType_FullAccess:
                setAllAccess(AccessLevel.Allowed);
                break;
            case ControlType_ConfirmAll:
                setAllAccess(AccessLevel.AfterConfirmation);
                // Confirm-all still allows changing sides and sharing files both ways without
                // confirmation.
                accessMap.put(AccessSetting.ChangeSides, AccessLevel.Allowed);
                accessMap.put(AccessSetting.ShareMyFiles, AccessLevel.Allowed);
                accessMap.put(AccessSetting.ShareFilesWithMe, AccessLevel.Allowed);
                break;
            case ControlType_ViewAndShow:
                setAllAccess(AccessLevel.Denied);
                accessMap.put(AccessSetting.AllowPartnerViewDesktop, AccessLevel.AfterConfirmation);
                break;
            case ControlType_Presentation:
                setAllAccess(AccessLevel.Denied);
                // Presentation: remote control and changing sides need confirmation, while
                // disabling remote input and viewing the partner desktop are allowed.
                accessMap.put(AccessSetting.RemoteControlAccess, AccessLevel.AfterConfirmation);
                accessMap.put(AccessSetting.DisableRemoteInput, AccessLevel.Allowed);
                accessMap.put(AccessSetting.ChangeSides, AccessLevel.AfterConfirmation);
                accessMap.put(AccessSetting.AllowPartnerViewDesktop, AccessLevel.Allowed);
                break;
            case ControlType_FileTransferFullAccess:
                setAllAccess(AccessLevel.Denied);
                accessMap.put(AccessSetting.FileTransferAccess, AccessLevel.Allowed);
                break;
            case ControlType_FileTransferConfirmAll:
                setAllAccess(AccessLevel.Denied);
                accessMap.put(AccessSetting.FileTransferAccess, AccessLevel.AfterConfirmation);
                break;
            case ControlType_VPNFullAccess:
                setAllAccess(AccessLevel.Denied);
                accessMap.put(AccessSetting.AllowVPN, AccessLevel.Allowed);
                break;
            case ControlType_VPNConfirmAll:
                setAllAccess(AccessLevel.Denied);
                accessMap.put(AccessSetting.AllowVPN, AccessLevel.AfterConfirmation);
                break;
            case ControlType_DenyAccess:
                setAllAccess(AccessLevel.Denied);
                break;
            // Custom starts from all Denied here; setControlType then fills seven settings from
            // the command and leaves the other six Denied.
            case ControlType_Custom:
                setAllAccess(AccessLevel.Denied);
                break;
            // Reached by ControlType_Undefined, which fromValue returns for unknown codes, so an
            // unknown type denies everything.
            default:
                setAllAccess(AccessLevel.Denied);
                break;
        }
    }

    private void setAllAccess(AccessLevel access)
    {
        for (AccessSetting type : AccessSetting.values()) {
            // Keeps Undefined out of the map whenever a preset is applied.
            if (type != AccessSetting.Undefined)
                accessMap.put(type, access);
        }
    }

    public ControlType getControlType()
    {
        return controlType;
    }

    public void setControlType(ControlType controlType, ParticipantCommand cmd)
    {
        // The preset is applied first; for a type other than Custom, the command's individual
        // parameters are ignored.
        applyControlType(controlType);
        if (controlType == ControlType.ControlType_Custom) {

            this.controlType = ControlType.ControlType_Custom;
            // Each missing, non-int or unknown parameter becomes Denied through readAccess;
            // ChangeSides is read from the ChangeDirAllowed parameter.
            accessMap.put(AccessSetting.FileTransferAccess, readAccess(cmd, TVCommand.AccessControlParameter.FileTransferAccess));
            accessMap.put(AccessSetting.RemoteControlAccess, readAccess(cmd, TVCommand.AccessControlParameter.RemoteControlAccess));
            accessMap.put(AccessSetting.ChangeSides, readAccess(cmd, TVCommand.AccessControlParameter.ChangeDirAllowed));
            accessMap.put(AccessSetting.DisableRemoteInput, readAccess(cmd, TVCommand.AccessControlParameter.DisableRemoteInput));
            accessMap.put(AccessSetting.ControlRemoteTV, readAccess(cmd, TVCommand.AccessControlParameter.ControlRemoteTV));
            accessMap.put(AccessSetting.AllowVPN, readAccess(cmd, TVCommand.AccessControlParameter.AllowVPN));
            accessMap.put(AccessSetting.AllowPartnerViewDesktop, readAccess(cmd, TVCommand.AccessControlParameter.AllowPartnerViewDesktop));
        }
    }

    /**
     * Same as the overload above, but reads RSCommand.AccessControlParams keys instead of
     * TVCommand.AccessControlParameter keys.
     */
    public void setControlType(ControlType controlType, Command rsCmd)
    {
        applyControlType(controlType);

        if (controlType == ControlType.ControlType_Custom) {
            this.controlType = ControlType.ControlType_Custom;
            accessMap.put(AccessSetting.FileTransferAccess, readAccess(rsCmd, RSCommand.AccessControlParams.FileTransferAccess));
            accessMap.put(AccessSetting.RemoteControlAccess, readAccess(rsCmd, RSCommand.AccessControlParams.RemoteControlAccess));
            accessMap.put(AccessSetting.ChangeSides, readAccess(rsCmd, RSCommand.AccessControlParams.ChangeDirAllowed));
            accessMap.put(AccessSetting.DisableRemoteInput, readAccess(rsCmd, RSCommand.AccessControlParams.DisableRemoteInput));
            accessMap.put(AccessSetting.ControlRemoteTV, readAccess(rsCmd, RSCommand.AccessControlParams.ControlRemoteTV));
            accessMap.put(AccessSetting.AllowVPN, readAccess(rsCmd, RSCommand.AccessControlParams.AllowVPN));
            accessMap.put(AccessSetting.AllowPartnerViewDesktop, readAccess(rsCmd, RSCommand.AccessControlParams.AllowPartnerViewDesktop));
        }
    }

    private AccessLevel readAccess( BCommand cmd, ByteCodedParameter param )
    {
        IntValue val = cmd.getIntParam(param);
        // Example: an int parameter of 0 gives Allowed, 1 AfterConfirmation and 2 Denied; any
        // other number, or a non-int value, gives Denied.
        if ( val.isInt() )
            return AccessLevel.fromValue(val.value);
        else
            return AccessLevel.Denied;
    }

    public AccessLevel getAccess(AccessSetting type)
    {
        // Returns null for a key absent from the map, such as Undefined.
        return accessMap.get(type);
    }

    public void setAccess(AccessSetting type, AccessLevel access)
    {
        // Setting the level a setting already has does nothing, so the control type keeps its
        // preset.
        if (getAccess(type) == access)
            return;

        // Any real change makes the type Custom, even if the resulting map matches another preset.
        // Example: under full access, setAccess(AllowVPN, Denied) turns the type into Custom,
        // while setAccess(AllowVPN, Allowed) changes nothing.
        this.controlType = ControlType.ControlType_Custom;
        accessMap.put(type, access);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // EnumMap iterates in enum declaration order, giving "key=value " pairs with a trailing
        // space, e.g. "FileTransferAccess=Allowed RemoteControlAccess=Allowed ..." under full
        // access.
        for (Map.Entry<AccessSetting,AccessLevel> entry : accessMap.entrySet()) {
            builder.append( entry.getKey() );
            builder.append( '=' );
            builder.append( entry.getValue());
            builder.append(' ');
        }
        return builder.toString();
    }
}
