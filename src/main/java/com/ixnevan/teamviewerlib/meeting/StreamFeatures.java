package com.ixnevan.teamviewerlib.meeting;

public class StreamFeatures
{
    /**
     * Determines all features of a given remote stream type that are supported.
     */
    public static long getSupportedStreamFeatures(StreamDefinitions.RemoteStreamType streamType)
    {
        return jniGetSupportedStreamFeatures(streamType.getIntCode());
    }

    /**
     * Checks whether a given set of {@code features} is supported for a remote stream type.
     */
    public static boolean supportsStreamFeatures(StreamDefinitions.RemoteStreamType streamType, long features)
    {
        // Every bit set in features must also be set in the supported mask; an empty feature set
        // (0) is therefore always supported.
        return (getSupportedStreamFeatures(streamType) & features) == features;
    }

    private native static long jniGetSupportedStreamFeatures(int streamType);
}
