package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;

class RecordAudioSource extends AudioSource {
    final RecordAudioSink opusParams;

    RecordAudioSource(NativeAudioInterface AStreamFR, final long AStreamNativeHandle, AudioSink param) {
        super(AStreamNativeHandle, param);
        boolean active = false;
        RecordAudioSink res = null;
        // Any sink that is not a RecordAudioSink, null included, leaves the source inactive and
        // opusParams null.
        if (param instanceof RecordAudioSink) {
            res = (RecordAudioSink) param;
            active = param.isEnabled();
            if (active) {
                // Passes frame settings straight from the sink. If they were never set, both are
                // 0.
                active = AStreamFR.createAudioSourceOpus(AStreamNativeHandle, param.sampleRate, param.bitsPerSample, param.channels, res.framesPerPacket, res.frameSize);
            }
        }
        opusParams = res;
        setActive(active);
        if (!active) {
            Logging.d("SourceCelt", "create valid speex source failed");
        }
    }
}
