package com.ixnevan.teamviewerlib.audio;

/**
 * Audio stream state
 *
 */
class ParticipantAudioState {
    private boolean opened = false;
    /**
     * Neither flag is changed in this class, so isReady returns false unless set elsewhere.
     */
    private boolean ready = false;

    /**
     * Default constructor for ParticipantAudioState
     */
    public ParticipantAudioState() {
    }
    
    /**
     * Checks for ready state
     * @return true if stream is ready 
     */
    public final boolean isReady() {
        return ready;
    }
}
