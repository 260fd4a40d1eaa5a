/*
 * Gives each command category its one-byte wire code. fromByte decodes bytes back to categories
 * through a ByteEnumMap built from this enum and CC_Undefined.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.bcommands.helper.ByteCodeable;
import com.ixnevan.teamviewerlib.bcommands.helper.ByteEnumMap;

public enum CommandType implements ByteCodeable {
    CC_Undefined(0x00),
    ControlCommand(0x01),
    SessionCommand(0x02),
    BuddyCommand(0x03),
    TVCommand(0x04),
    ServerCommand(0x05),
    MeetingCommand(0x06),
    RouterCommand(0x07),
    MeetingAuthenticationCommand(0x08),
    CongestionControlCommand(0x09),
    MasterResponse(0x0a),
    RouterControlCommand(0x0b),
    RemoteSupport(0x0c),
    WakeUpCommand(0x0d),
    ManagedDeviceCommand(0x0e),
    SecureNetworkCommand(0x0f),
    StructuredData(0x10),
    StructuredDataInternal(0x11),
    RemoteManagementCommand(0x12),
    ProviderCommand(0x13),
    AsyncMessageCommand(0x14),
    InstantSupportCommand(0x15),
    ProviderNotificationCommand(0x16);

    /**
     * Static field initializers run only after every enum constant is constructed, so the map sees
     * fully initialized values.
     */
    private final static ByteEnumMap<CommandType> lookup = new ByteEnumMap<CommandType>(CommandType.class, CC_Undefined);
    private final byte value;

    private CommandType(int value) {
        // The narrowing cast keeps the low 8 bits. Every code here is at most 0x16, so none
        // changes sign.
        this.value = (byte) value;
    }

    public static CommandType fromByte(byte value) {
        return lookup.fromByte(value);
    }

    @Override
    public final byte getByteCode() {
        return value;
    }
}
