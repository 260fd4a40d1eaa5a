/*
 * Lists the parameters a command message can carry, each tied to a fixed one-byte code that
 * getByteCode returns; the codes run downward from 0xff, and CommandEmpty takes 0x00.
 */
package com.ixnevan.teamviewerlib.bcommands.parameter;

/**
 * Parameters for command messages, each with its byte code.
 * 
 */
public enum CommandParameter implements ByteCodedParameter {
	CommandEmpty(0x00),
	CommandNumber(0xff),
	CommandClass(0xfe),
	InterProcessDestination(0xfd),
	TeamViewerSessionID(0xfc),
	Priority(0xfb),
	ResponseToCommandNr(0xfa),
	EncryptionLevel(0xf9),
	SenderParticipantID(0xf8),
	IPCParams(0xf7),
	StreamID(0xf6),
	InterProcessSource(0xf3),
	WindowsSessionID(0xf2),
	AcknowlegeDesired(0xf1),
	ForceDefaultBehaviour(0xf0);

	private final byte code;

	private CommandParameter(int code) {
		// The narrowing cast keeps the low eight bits, so 0xff is stored as -1 and 0xf0 as -16.
		this.code = (byte) code;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixnevan.teamviewerlib.bcommands.parameter.ByteCodedParameter#getByteCode()
	 */
	@Override
	public final byte getByteCode() {
		return code;
	}
}
