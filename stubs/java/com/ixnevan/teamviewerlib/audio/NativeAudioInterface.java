package com.ixnevan.teamviewerlib.audio;

/**
 * Stand-in for the native audio core of the remote-support SDK, because that core (a host library
 * behind JNI) is not built here. There is no native audio: every call reports failure, so
 * AudioStreamManager takes its "audio failed" paths (state ERROR, no sources, nothing played or
 * recorded).
 */
class NativeAudioInterface {

    NativeAudioInterface() {
    }

    boolean initAudioVOIP() {
        return false;
    }

    boolean shutdownAudio() {
        return false;
    }

    boolean playAudio(boolean enable) {
        return false;
    }

    boolean playRemoteAudio(boolean enable) {
        return false;
    }

    boolean recordAudio(boolean enable) {
        return false;
    }

    boolean setAudioSourceVOIP(long sourceId) {
        return false;
    }

    boolean destroyAudioSource(long sourceId) {
        return false;
    }

    boolean removeAudioSourceFromMixedSource(long mixedSourceId, long sourceId) {
        return false;
    }

    boolean createAudioSourcePCM(long sourceId, int sampleRate, int bitsPerSample) {
        return false;
    }

    boolean createAudioSourceMixed(long sourceId, int sampleRate, int bitsPerSample) {
        return false;
    }

    boolean createAudioSourceFile(long sourceId, int sampleRate, int bitsPerSample) {
        return false;
    }

    boolean createAudioSourceOpus(long sourceId, int sampleRate, int bitsPerSample, int channels, int framesPerPacket,
                                  int frameSize) {
        return false;
    }

    boolean createAudioSourceSpeex(long sourceId, int sampleRate, int bitsPerSample, int framesPerPacket, int delay,
                                   int bitrate, int quality, int complexity, int vbr, int vad, int dtx) {
        return false;
    }
}
