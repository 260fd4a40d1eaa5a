/*
 * Shows a nudge notification to the local user when the remote side sends RSCmdNudge. Each command
 * goes to the base class first, and only a command it leaves unhandled is matched here. Stopping
 * the module asks MessageDisplay to hide message 3 before it agrees to stop.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleEvent;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

class NudgeModule extends RsModule {

    public NudgeModule() {
        super(RsModuleType.Nudge, 1L);
    }

    @Override
    protected boolean canStop() {
        // Hides message 3 before stopping, and stopping is never refused.
        MessageDisplay.hideMessage(3);
        return true;
    }

    @Override
    protected boolean canInitialize() {
        return true; // Nothing to do (e.g.setup)
    }

    @Override
    protected boolean canStart() {
        return true; // Nothing to do (e.g. start monitoring)
    }

    @Override
    public boolean handleCommand(Command cmd) {
        // A true result from the base class means the command was consumed there, so it is not
        // matched again below.
        if (super.handleCommand(cmd)) {
            return true;
        }

        switch (cmd.getCommandType()) {
            case RSCmdNudge:
                showNudgeNotification();
                return true;
            default:
                return false;
        }
    }

    private void showNudgeNotification() {
        // Raised at MajorNews level with the Nudge event, so listeners of module events see it as
        // well as the title text.
        triggerInfo(RsInfoLevel.MajorNews, RsModuleEvent.Nudge, R.string.tv_rs_nudge_notification_title);
    }
}
