/*
 * File-based raw source. With a non-null, enabled sink it asks the native interface for a file
 * source at the sink's sample rate and bit depth, and is active only on success.
 */
package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;

class RemoteAudioSource extends AudioSource {
    final SendAudioSink rawParams;

    RemoteAudioSource(NativeAudioInterface nativeInterface, final long nativeHandle, AudioSink param) {
        super(nativeHandle, param);
        boolean active = false;
        if (param != null) {
            active = param.isEnabled();
            if (active) {
                active = nativeInterface.createAudioSourceFile(nativeHandle, param.sampleRate, param.bitsPerSample);
            }
        }
        rawParams = null;
        setActive(active);
        if (!active) {
            Logging.d("SourceFileRaw", "create valid raw file source failed");
        }
    }
}
