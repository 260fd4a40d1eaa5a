package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.bcommands.helper.ByteCodeable;
import com.ixnevan.teamviewerlib.bcommands.helper.ByteEnumMap;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteCodedParameter;

public enum MeetingCommandType implements ByteCodeable {
    MeetingCmdEmpty(0x00),
    MeetingRegisterStream(0x01),
    MeetingCloseStream(0x02),
    MeetingSubscribeStream(0x03),
    MeetingAddParticipant(0x04),
    MeetingRemoveParticipant(0x05),
    MeetingSwitchRole(0x06),
    MeetingCommitControl(0x07),
    MeetingChangeRoleValue(0x08),
    MeetingEndSession(0x09),
    MeetingRestartCachedStream(0x0a),
    MeetingPMCommand(0x0b),
    MeetingConnect(0x0c),
    MeetingPMSynchronizationComplete(0x0d),
    MeetingResetCachedStream(0x0e),
    MeetingLicenseLimitReached(0x0f),
    MeetingAccessControl(0x10),
    MeetingInteractionDefaults(0x11),
    MeetingRequestPresenterHandover(0x12),
    MeetingPseudoRouterRemovePartner(0x13),
    MeetingStreamGroupLimits(0x14);

    /**
     * Byte codes without a constant map to MeetingCmdEmpty, the zero code.
     */
    private final static ByteEnumMap<MeetingCommandType> lookup = new ByteEnumMap<MeetingCommandType>(MeetingCommandType.class, MeetingCmdEmpty);
    private byte value;

    /**
     * Creates a MeetingCommandType based on the byte code
     * @param value the byte code for the type
     */
    private MeetingCommandType(int value)
    {
        this.value = (byte) value;
    }

    /**
     * Returns a MeetingCommandType based on the byte code
     * @param value the byte code of the MeetingCommandType
     * @return the MeetingCommandType for the byte code
     */
    public static MeetingCommandType fromByte(byte value)
    {
        return lookup.fromByte(value);
    }

    /**
     * Returns the byte code of the MeetingCommandType
     * @return the byte code
     */
    @Override
    public byte getByteCode()
    {
        return value;
    }

    /**
     * Parameter identifier for MeetingStream related parameters
     */
    public enum MeetingStreamParameter implements ByteCodedParameter {
        Source(1),
        Destination(2),
        StreamIdentifier(3),
        Error(4),
        Synchronisation(5);

        private final byte value;

        private MeetingStreamParameter(int value)
        {
            this.value = (byte) value;
        }

        @Override
        public byte getByteCode()
        {
            return value;
        }
    }

    /**
     * Option identifier for MeetingStream related features
     */
    public enum MeetingStreamOption implements ByteCodedParameter {
        /**
         * 0x64 is 100 decimal and fits in a signed byte without wrapping.
         */
        MeetingStreamSubscribe_Enable(0x64);

        private final byte value;

        private MeetingStreamOption(int value)
        {
            this.value = (byte) value;
        }

        @Override
        public byte getByteCode()
        {
            return value;
        }
    }
}
