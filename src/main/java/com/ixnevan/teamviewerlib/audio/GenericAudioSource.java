/*
 * Creates a native PCM source from the sink's sample rate and bit depth if the sink is enabled.
 * The source is active only when that native call returns true.
 */
package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;

class GenericAudioSource extends AudioSource {
    final SendAudioSink pcmParams;

    GenericAudioSource(NativeAudioInterface nativeInterface, final long nativeHandle, AudioSink param) {
        super(nativeHandle, param);
        boolean active = param.isEnabled();
        
        if (active) {
            active = nativeInterface.createAudioSourcePCM(nativeHandle, param.sampleRate, param.bitsPerSample);
        } else {
            Logging.d("SourcePCM", "invalid params for pcm source - " + param);
        }
        pcmParams = null;
        setActive(active);
        // Both paths that leave active false reach this log: a disabled sink and a failed native
        // call.
        if (!active) {
            Logging.d("SourcePCM", "create valid pcm source failed");
        }
    }
}
