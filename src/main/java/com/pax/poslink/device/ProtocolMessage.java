/*
 * Parsed response: its protocol type, plus a payload left null when parsing rejects it.
 */
package com.pax.poslink.device;

public class ProtocolMessage {
	public ProtocolType protocolType;
	public String payload;
}
