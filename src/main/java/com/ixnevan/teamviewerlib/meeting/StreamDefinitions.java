/*
 * Defines the numeric codes for stream compression, reserved stream ids and remote stream types;
 * callers pass RemoteStreamType codes to the native participant manager, and fromValue maps an int
 * back to a constant.
 */
package com.ixnevan.teamviewerlib.meeting;

import com.ixnevan.teamviewerlib.bcommands.helper.IntCodeable;
import com.ixnevan.teamviewerlib.bcommands.helper.IntEnumMap;

public class StreamDefinitions
{
    public enum CompressionType
    {
        /**
         * Compression_Undefined (0) is distinct from Compression_None (1); StreamProperties sends
         * the getValue of the chosen constant.
         */
        Compression_Undefined(0),
        Compression_None(1),
        Compression_ZLibLevel9(2),
        Compression_ZLibLevel6(3),
        Compression_ZLibLevel3(4),
        Compression_ZLibLevel3RLE(5),
        Compression_ZLibLevel1(6),
        Compression_ZLibLevel1RLE(7),
        Compression_ZLibLevel0(8);

        final int value;

        CompressionType(int value)
        {
            this.value = value;
        }

        public final int getValue()
        {
            return value;
        }

    }

    /**
     * Predefined constants for reserved stream IDs.
     */
    public enum DefaultStreamType
    {
        /**
         * Because PrivateStream takes 1, these ids are offset by one from the RemoteStreamType
         * codes for the same kind: misc is 2 here and 1 there, and VPN is 8 here and 7 there.
         */
        UnknownStream(0),
        PrivateStream(1),
        DefaultStream_Misc(2),
        DefaultStream_Screen(3),
        DefaultStream_Audio(4),
        DefaultStream_Video(5),
        DefaultStream_Chat(6),
        DefaultStream_File(7),
        DefaultStream_VPN(8);

        final int value;

        DefaultStreamType(int value)
        {
            this.value = value;
        }

        public final int getValue()
        {
            return value;
        }

    }

    /**
     * Identifies distinct stream types.
     */
    public enum RemoteStreamType implements IntCodeable
    {
        StreamType_Unknown(0),
        StreamType_Misc(1),
        StreamType_Screen(2),
        StreamType_Audio(3),
        StreamType_Video(4),
        StreamType_Chat(5),
        StreamType_File(6),
        StreamType_VPN(7),
        StreamType_FileBox(8),
        StreamType_DragDrop(9),
        StreamType_ScreenVideo(10),
        StreamType_RemoteAudio(11),
        StreamType_RemoteAudioControl(12),
        StreamType_Print(13),

        /**
         * Codes 14 to 23 form the remote support group, with the RS_ types numbered contiguously
         * after StreamType_RemoteSupport; clipboard follows at 24.
         */
        StreamType_RemoteSupport(14),

        StreamType_RS_Misc(15),
        StreamType_RS_Monitoring(16),
        StreamType_RS_Apps(17),
        StreamType_RS_Processes(18),
        StreamType_RS_Configuration(19),
        StreamType_RS_Logs(20),
        StreamType_RS_Screenshot(21),
        StreamType_RS_Chat(22),
        StreamType_RS_Legacy(23),

        StreamType_Clipboard(24);

        final int value;

        RemoteStreamType(int value)
        {
            this.value = value;
        }

        @Override
        public final int getIntCode()
        {
            return value;
        }

        /**
         * Declared after the constants, so it is initialised once they exist; fromValue only
         * delegates to this table.
         */
        private static final IntEnumMap<RemoteStreamType> typeLookup = new IntEnumMap<RemoteStreamType>(
                RemoteStreamType.class, StreamType_Unknown);

        public static final RemoteStreamType fromValue(int intValue)
        {
            return typeLookup.fromInt(intValue);
        }
    }
}
