/*
 * Groups two enums that pair each constant with a fixed integer code, for the operating system of
 * a peer and for the kind of connection.
 */
package com.ixnevan.teamviewerlib.network;

public class NetworkEnums
{
    public enum OsType {
        undefined(0),
        Windows(1),
        Mac(2),
        Linux(3),
        iOS(4),
        Android(5),
        WinRT(6);

        private final int value;

        OsType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Linear scan over all constants; an unknown code falls back to undefined. For example, 5
         * returns Android and 9 returns undefined.
         */
        public final static OsType fromValue(int value) {
            OsType[] os_types = values();
            for(OsType os_type: os_types) {
                if(os_type.getValue() == value) {
                    return os_type;
                }
            }
            return undefined;
        }
    }

    /**
     * There is no reverse lookup here; getValue gives only the code, for example Meeting gives 9.
     * The deprecated modes keep their codes 2 to 4.
     */
    public enum ConnectionMode {
        CM_Unknown(0),
        RemoteControl(1),
        @Deprecated RemoteControl_Limited(2),
        @Deprecated RemoteControl_Full(3),
        @Deprecated Presentation(4),
        Filetransfer(5),
        VPN(6),
        SessionPlayer(7),
        Incoming_Presentation(8),
        Meeting(9),
        RemoteSupport(10);

        private final int value;

        ConnectionMode(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }
}
