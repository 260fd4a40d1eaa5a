/*
 * Opens a URL on the device when the remote side sends RSCmdOpenUri. The base class sees each
 * command first, and an unhandled RSCmdOpenUri has its url parameter read and passed to
 * HelperFuncs.openUrl. The module needs no setup, start or stop work.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.UrlParam;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

class OpenUriModule extends RsModule {

    public OpenUriModule() {
        super(RsModuleType.OpenUri, 1L);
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
    protected boolean canStop() {
        return true; // Nothing to do (e.g. stop monitoring)
    }

    @Override
    public boolean handleCommand(Command cmd) {
        if (super.handleCommand(cmd)) {
            return true;
        }

        switch (cmd.getCommandType()) {
            case RSCmdOpenUri:
                // The command is reported as handled even when the url is empty and nothing is
                // opened.
                handleOpenUri(cmd);
                return true;
            default:
                return false;
        }
    }

    private void handleOpenUri(Command cmd) {
        StringParameter url = cmd.getStringParam(UrlParam.url);
        // An empty url parameter is ignored silently, and no response is sent in either case.
        if (url.length > 0) {
            HelperFuncs.openUrl(url.data);
        }
    }
}
