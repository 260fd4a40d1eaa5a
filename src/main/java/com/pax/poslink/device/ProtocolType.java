/*
 * The protocol a parsed response uses: OLD by default, PJ when the response marks it.
 */
package com.pax.poslink.device;

public enum ProtocolType {
	PROTOCOL_TYPE_PJ, PROTOCOL_TYPE_OLD
}
