/*
 * Mixed audio source. With a non-null, enabled sink it asks the native interface for a mixed
 * source at the sink's sample rate and bit depth, and active takes the native result.
 */
package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;

/**
 * This class represents audio source that combines different audio sources
 *
 * @see AudioSource
 */
class MixerAudioSource extends AudioSource {

    final SendAudioSink mixedParams;
    
    MixerAudioSource(NativeAudioInterface nativeInterface, final long nativeHandle, AudioSink param) {
        super(nativeHandle, param);
        boolean active = false;
        // A null sink leaves the source inactive instead of throwing.
        if (param != null) {
            active = param.isEnabled();
            if (active) {
                active = nativeInterface.createAudioSourceMixed(nativeHandle, param.sampleRate, param.bitsPerSample);
            }
        }
        mixedParams = null;
        setActive(active);
        if (!active) {
            Logging.d("SourceMixed", "create valid mixed source failed");
        }
    }
}
