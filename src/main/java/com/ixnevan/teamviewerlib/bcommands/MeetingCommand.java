package com.ixnevan.teamviewerlib.bcommands;

/**
 * Binary command whose type byte comes from MeetingCommandType.
 */
public class MeetingCommand extends BCommand {
    /**
     * Constructs a MeetingCommand of a specific type
     * @param cmd the type of MeetingCommand you want to create
     */
    public MeetingCommand(MeetingCommandType cmd)
    {
        super(CommandType.MeetingCommand, cmd.getByteCode());
    }

    /**
     * Returns the type of this MeetingCommand
     * @return the type of MeetingCommand
     */
    public MeetingCommandType getCommandType()
    {
        // An unknown type byte yields MeetingCmdEmpty.
        return MeetingCommandType.fromByte(getCommandTypeByte());
    }

    /**
     * @see BCommand#toString()
     */
    @Override
    public String toString()
    {
        return super.toString() + " ct=" + getCommandType();
    }
}
