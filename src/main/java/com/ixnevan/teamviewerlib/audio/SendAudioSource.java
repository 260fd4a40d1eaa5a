package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;

class SendAudioSource extends AudioSource {
    final SendAudioSink speexParams;

    SendAudioSource(NativeAudioInterface AStreamFR, final long AStreamNativeHandle, AudioSink param) {
        super(AStreamNativeHandle, param);
        boolean active = false;
        SendAudioSink res = null;
        // Only a SendAudioSink can activate this source. Any other sink logs failure and leaves
        // speexParams null.
        if (param instanceof SendAudioSink) {
            res = (SendAudioSink) param;
            active = param.isEnabled();
            if (active) {
                active = AStreamFR.createAudioSourceSpeex(AStreamNativeHandle, param.sampleRate, param.bitsPerSample, res.framesPerPacket, res.delay, res.bitrate, res.quality, res.complexity, res.vbr, res.vad, res.dtx);
            }
        }
        speexParams = res;
        setActive(active);
        if (!active) {
            Logging.d("SourceSpeex", "create valid speex source failed");
        }
    }
}
