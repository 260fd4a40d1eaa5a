/*
 * Applies clipboard text received from the remote side to the local clipboard helper. The
 * constructor picks the number and feature list passed to the base class from the access-control
 * build flag; when that flag is set, the module advertises the extended clipboard feature. Tool
 * commands go to the base class first, and only TVCmdClipboard reaches handleClipboardCommand.
 * Stopping the module clears the helper's clipboard.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.TextParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.helper.ClipboardHelper;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

import java.util.ArrayList;

class ClipboardModule extends RsModule
{
    public ClipboardModule()
    {
        // With the flag set, the base class gets 3L and a one-item feature list; without it, 1L
        // and an empty list.
        super(RsModuleType.Clipboard, com.ixnevan.teamviewerlib.BuildFlags.accessControlEnabled ? 3L : 1L, com.ixnevan.teamviewerlib.BuildFlags.accessControlEnabled ? getAccessControls() : new ArrayList<RsModuleFeature>(0));
    }

    @Override
    protected boolean canInitialize()
    {
        return true;
    }

    @Override
    protected boolean canStart()
    {
        return true;
    }

    @Override
    protected boolean canStop()
    {
        // Clears the helper on every stop, before reporting success.
        ClipboardHelper.getInstance().clear();
        return true;
    }
    
    @Override
    public boolean handleToolCommand(ParticipantCommand cmd) {
        // The base class gets first refusal; if it handles the command, the clipboard check is
        // skipped.
        if(super.handleToolCommand(cmd))
            return true;
        
        switch(cmd.getTVCommand())
        {
            case TVCmdClipboard:
                this.handleClipboardCommand(cmd);
                return true;
            default:
                return false;
        }
    }
    
    @Override
    public boolean handleCommand(Command cmd)
    {
        if(super.handleCommand(cmd))
            return true;
        
        return false;
    }
    
    private void handleClipboardCommand(com.ixnevan.teamviewerlib.bcommands.ParticipantCommand cmd) {
        StringParameter clipboard = cmd.getStringParam(TextParameter.Text);

        // Empty text is only logged: the clipboard stays unchanged and no info event is raised.
        if(clipboard.length > 0)
        {
            ClipboardHelper.getInstance().setText(clipboard.data);
            // The info event is raised only after the text has been handed to the helper.
            triggerInfo(RsInfoLevel.Info, R.string.tv_rs_event_clipboard);
        }
        else
            Logging.c("ModuleClipboard", "received clipboard with no text");
    }

    private static ArrayList<RsModuleFeature> getAccessControls() {
        // A fresh list is built on each call, so each module instance gets its own list.
        ArrayList<RsModuleFeature> list = new ArrayList<RsModuleFeature>();
        list.add(RsModuleFeature.MC_EXTENDED_CLIPBOARD);
        return list;
    }
}
