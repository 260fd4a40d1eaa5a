package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;

class GenericAudioSource extends AudioSource {
    final SendAudioSink pcmParams;

    GenericAudioSource(NativeAudioInterface AStreamFR, final long AStreamNativeHandle, AudioSink param) {
        super(AStreamNativeHandle, param);
        // Unlike the other sources there is no null check here, so a null param throws
        // NullPointerException.
        boolean active = param.isEnabled();
        
        if (active) {
            active = AStreamFR.createAudioSourcePCM(AStreamNativeHandle, param.sampleRate, param.bitsPerSample);
        } else {
            Logging.d("SourcePCM", "invalid params for pcm source - " + param);
        }
        pcmParams = null;
        setActive(active);
        if (!active) {
            Logging.d("SourcePCM", "create valid pcm source failed");
        }
    }
}
