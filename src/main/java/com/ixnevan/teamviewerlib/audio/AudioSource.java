/*
 * Base for audio sources. It keeps the native handle and the sink passed in, plus an active flag
 * that each subclass constructor sets after trying to create its native source.
 */
package com.ixnevan.teamviewerlib.audio;

/**
 * Source for audio data
 *
 */
class AudioSource {
    private boolean active = false;
    
    private final long nativeHandle;
    private final AudioSink params;
    
    public AudioSource(final long nativeHandle, AudioSink param) {
        this.nativeHandle = nativeHandle;
        this.params = param;
    }
    
    public final long getNativeHandle() {
        return nativeHandle;
    }
    
    protected void setActive(boolean value) {
        this.active = value;
    }
}
