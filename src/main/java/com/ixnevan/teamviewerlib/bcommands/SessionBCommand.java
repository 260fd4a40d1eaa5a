/*
 * Wraps a BCommand of CommandType.SessionCommand whose command-type byte is a SessionCommand code.
 * The first constructor adds the session ID; the second reuses an existing command's handle.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.bcommands.parameter.CommandParameter;

public class SessionBCommand extends BCommand {
    public SessionBCommand(SessionCommand type, int sessionID) {
        super(CommandType.SessionCommand, type.getByteCode());
        
        addParam(CommandParameter.TeamViewerSessionID, sessionID);
    }

    public SessionBCommand(BCommand command) {
        super(command.getHandle());
    }

    public SessionCommand getSessionType() {
        return SessionCommand.fromCode(getCommandTypeByte());
    }
    
    @Override
    public String toString() {
        return super.toString() + " ct=" + getSessionType();
    }
}
