/*
 * Wraps a BCommand of the RemoteSupport category. It is built either from an RSCommand code or by
 * sharing an existing command's handle, and its type byte decodes back to RSCommand.
 */
package com.ixnevan.teamviewerlib.bcommands;

public class Command extends BCommand {

    public Command(RSCommand cmd) {
        super(CommandType.RemoteSupport, cmd.getByteCode());
    }

    public Command(BCommand bcmd) {
        super(bcmd.getHandle());
    }

    public RSCommand getCommandType() {
        return RSCommand.fromCode(getCommandTypeByte());
    }

    @Override
    public String toString() {
        return super.toString() + " ct=" + getCommandType();
    }
}
