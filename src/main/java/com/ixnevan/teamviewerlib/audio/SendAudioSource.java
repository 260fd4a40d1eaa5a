/*
 * Speex source. Only an enabled SendAudioSink can make it active, and all of that sink's Speex
 * constants are handed to the native Speex creator.
 */
package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;

class SendAudioSource extends AudioSource {
    final SendAudioSink speexParams;

    SendAudioSource(NativeAudioInterface nativeInterface, final long nativeHandle, AudioSink param) {
        super(nativeHandle, param);
        boolean active = false;
        SendAudioSink speexSink = null;
        if (param instanceof SendAudioSink) {
            speexSink = (SendAudioSink) param;
            active = param.isEnabled();
            if (active) {
                // The ints are positional: framesPerPacket, delay, bitrate, quality, complexity,
                // vbr, vad, dtx. Swapping two of them would still compile but send wrong settings.
                active = nativeInterface.createAudioSourceSpeex(nativeHandle, param.sampleRate, param.bitsPerSample, speexSink.framesPerPacket, speexSink.delay, speexSink.bitrate, speexSink.quality, speexSink.complexity, speexSink.vbr, speexSink.vad, speexSink.dtx);
            }
        }
        speexParams = speexSink;
        setActive(active);
        if (!active) {
            Logging.d("SourceSpeex", "create valid speex source failed");
        }
    }
}
