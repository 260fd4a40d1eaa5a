/*
 * Opus source. It accepts only a RecordAudioSink and, when that sink is enabled, passes rate,
 * bits, channels, frames per packet and frame size to the native Opus creator.
 */
package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;

class RecordAudioSource extends AudioSource {
    final RecordAudioSink opusParams;

    RecordAudioSource(NativeAudioInterface nativeInterface, final long nativeHandle, AudioSink param) {
        super(nativeHandle, param);
        boolean active = false;
        RecordAudioSink opusSink = null;
        // instanceof is false for null, so a null or non-Opus sink leaves opusParams null and the
        // source inactive.
        if (param instanceof RecordAudioSink) {
            opusSink = (RecordAudioSink) param;
            active = param.isEnabled();
            if (active) {
                active = nativeInterface.createAudioSourceOpus(nativeHandle, param.sampleRate, param.bitsPerSample, param.channels, opusSink.framesPerPacket, opusSink.frameSize);
            }
        }
        opusParams = opusSink;
        setActive(active);
        if (!active) {
            Logging.d("SourceCelt", "create valid speex source failed");
        }
    }
}
