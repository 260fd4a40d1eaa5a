/*
 * Describes how an outgoing stream is set up: priority, loss tolerance, compression, enabled flags
 * and required feature bits. forStreamType picks fixed values for the remote support and remote
 * audio types and returns null for all other types, which registerOutgoingStreamForParticipant
 * logs and skips.
 */
package com.ixnevan.teamviewerlib.meeting;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.CompressionType;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;

public class StreamProperties
{
    public final byte priority;
    public final boolean tolerateLoss;
    public final CompressionType compression;
    public final boolean isEnabled;
    public final boolean defaultEnabled;
    public final long requiredFeatures;

    public static StreamProperties forStreamType(RemoteStreamType streamType)
    {
        // Every case sets required features to 1; screenshot and remote audio use
        // Compression_None, while the rest take the private constructor's ZLib level 9.
        switch (streamType)
        {
            case StreamType_RS_Screenshot:
                // Priority literals are narrowed to a signed byte: 0x40 stays 64, 0x80 becomes
                // -128 and 0xC0 becomes -64, which toString prints as Priority=-64.
                return new StreamProperties((byte)0x40, false, CompressionType.Compression_None, false, false, 1);

            case StreamType_RemoteSupport:
            case StreamType_RS_Misc:
            case StreamType_RS_Apps:
            case StreamType_RS_Processes:
            case StreamType_RS_Configuration:
            case StreamType_RS_Logs:
            case StreamType_RS_Legacy:
                return new StreamProperties((byte)0x80, 1);

            case StreamType_RS_Monitoring:
                return new StreamProperties((byte)0x40, 1);

            case StreamType_RS_Chat:
                return new StreamProperties((byte)0xc0, 1);

            case StreamType_RemoteAudio:
            case StreamType_RemoteAudioControl:
                return new StreamProperties((byte)0xC0, false, CompressionType.Compression_None, false, false, 1);

            // Types such as StreamType_Screen or StreamType_Clipboard land here.
            default:
                Logging.error("StreamProperties", "Stream type not supported by factory.");
                return null;
        }
    }

    public StreamProperties(byte priority, boolean tolerateLoss, CompressionType compression,
            boolean enabled, boolean defaultEnabled, long requiredFeatures)
    {
        this.priority = priority;
        this.tolerateLoss = tolerateLoss;
        this.compression = compression;
        this.isEnabled = enabled;
        this.defaultEnabled = defaultEnabled;
        this.requiredFeatures = requiredFeatures;
    }

    private StreamProperties(byte priority, long requiredFeatures)
    {
        // Defaults are no loss tolerance, ZLib level 9 compression, disabled, and not enabled by
        // default.
        this(priority, false, CompressionType.Compression_ZLibLevel9, false, false, requiredFeatures);
    }

    @Override
    public final String toString()
    {
        // compression.name() requires a non-null compression.
        return "Req. features=" + requiredFeatures + " Priority=" + priority + " DefaultEnabled="
                + defaultEnabled + " TolerateLoss=" + tolerateLoss + " Compression=" + compression.name();
    }
}
