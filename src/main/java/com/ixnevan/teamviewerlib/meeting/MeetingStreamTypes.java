/*
 * Enumerates stream kinds with fixed int codes 0 to 16, which getValue returns, and marks the enum
 * as a ReferenceValue.Reference so its constants can be used where that type is expected.
 */
package com.ixnevan.teamviewerlib.meeting;

import com.ixnevan.teamviewerlib.event.ReferenceValue;

public class MeetingStreamTypes
{
    public enum StreamType implements ReferenceValue.Reference
    {
        /**
         * These codes do not match RemoteStreamType in StreamDefinitions: file box is 11 here but
         * 8 there, so the two numberings must not be mixed.
         */
        StreamType_UNKNOWN(0),
        StreamType_MISC(1),
        StreamType_SCREEN(2),
        StreamType_AUDIO(3),
        StreamType_VIDEO(4),
        StreamType_CHAT(5),
        StreamType_FILETRANSFER(6),
        StreamType_VPN(7),
        StreamType_PRESENTATION_MARKER(8),
        StreamType_WHITEBOARD_SHOW(9),
        StreamType_WHITEBOARD_DRAW(10),
        StreamType_FILEBOX(11),
        StreamType_DRAGDROP(12),
        StreamType_WHITEBOARD_ACTIVATION(13),
        StreamType_REMOTE_AUDIO(14),
        StreamType_REMOTE_AUDIO_CONTROL(15),
        StreamType_PRINT(16),
        ;

        private final int value;
        
        StreamType(int value)
        {
            this.value = value;
        }
        
        public final int getValue()
        {
            return value;
        }
    }
}
