/*
 * Lists session kinds with their integer codes.
 */
package com.ixnevan.teamviewerlib.definitions;

public enum SessionType {
    Invalid(0x00000000),               // = 0x00,
    RemoteControl_Active(0x00000001),  // = 0x01,
    RemoteControl_Passive(0x00000002), // = 0x02,
    RemoteControl_InvitedSupporter(0x00000003), // = 0x03,
    Meeting_Organizer(0x00000004), // = 0x04,
    Meeting_Participant(0x00000005), // = 0x05,
    FileTransfer_Active(0x00000006), // = 0x06,
    FileTransfer_Passive(0x00000007), // = 0x07,
    VPN_Active(0x00000008), // = 0x08,
    VPN_Passive(0x00000009), // = 0x09,
    Merged(0x0000000A), // = 0x0A,
    InstantSupport(0x0000000B), //=0x0B
    RemoteSupport(0x0000000C); //=0x0C

    private final int code;
    SessionType(int code) {
        // The cast keeps only the low 8 bits, sign-extended. Every listed code is between 0 and
        // 12, so each stays unchanged, but a code such as 0x100 would become 0.
        this.code = (byte)code;
    }

    public final int getValue()
    {
        return code;
    }
}
