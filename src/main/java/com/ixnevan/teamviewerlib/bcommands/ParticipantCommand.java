/*
 * Builds BCommands of command type TVCommand whose command byte comes from a TVCommand or
 * SessionCommandGroup code. Each constructor picks a stream type and may address one participant,
 * and getTVCommand reads the byte back as a TVCommand. Every constructor calls super first, so the
 * stream, parameter and identifier setters act on a command that is already initialised.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.meeting.StreamDefinitions;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

public class ParticipantCommand extends BCommand
{
	public ParticipantCommand(TVCommand command, StreamDefinitions.DefaultStreamType streamType) {
		super(CommandType.TVCommand, command.getByteCode());
		setStreamType(streamType);
	}

	/**
	 * Addressing one participant is paired with the private stream rather than with one of the
	 * default streams.
	 */
	public ParticipantCommand(TVCommand command, ParticipantIdentifier identifier) {
		super(CommandType.TVCommand, command.getByteCode());
		setStreamType(StreamDefinitions.DefaultStreamType.PrivateStream);
		setParticipantIdentifier(identifier);
	}

	public ParticipantCommand(SessionCommandGroup fileCommand, ParticipantIdentifier identifier) {
		super(CommandType.TVCommand, fileCommand.getByteCode());
		addParam(SessionCommandGroup.SessionIdKey.iSessionID, 1001); // fixed session id
		setStreamType(StreamDefinitions.DefaultStreamType.DefaultStream_File);
		setParticipantIdentifier(identifier);
	}

	public ParticipantCommand(TVCommand command) {
		super(CommandType.TVCommand, command.getByteCode());
		setStreamType(StreamDefinitions.DefaultStreamType.DefaultStream_Misc);
	}

	public ParticipantCommand(BCommand command) {
		// Wraps the command behind getHandle() instead of copying its fields one by one, so
		// no stream type is set here.
		super(command.getHandle());
	}

	/**
	 * Decodes the byte stored at construction, so a command built from TVCmdChat returns TVCmdChat
	 * again.
	 */
	public TVCommand getTVCommand() {
		return TVCommand.fromCode(getCommandTypeByte());
	}

	@Override
	public String toString() {
		return super.toString().concat(" ct=" + getTVCommand());
	}
}
