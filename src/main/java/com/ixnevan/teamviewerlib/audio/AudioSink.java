/*
 * Describes the PCM format of an audio stream (16000 Hz, 16 bits, one channel by default) and an
 * enabled flag that the constructor turns on. toCommand writes this format into a
 * ParticipantCommand, and subclasses add their codec settings to it.
 */
package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.ChangeCodecParameter;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;

/**
 * Parameters of an audio stream
 *
 */
class AudioSink {
    
    private boolean enabled = false;

    // Default values for audio stream:

    int sampleRate = 16000;
    int bitsPerSample = 16;
    int channels = 1;
    
    public AudioSink() {
        setEnabled(true);
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    protected void setEnabled(boolean enable) {
        enabled = enable;
    }
    
    /**
     * The parameters are added in the order bits per sample, channels, sample rate. A null command
     * is only logged and null comes back, so callers must check the result.
     */
    protected ParticipantCommand toCommand(ParticipantCommand cmd) {
        if (cmd != null) {
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_wav_bps, bitsPerSample);
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_wav_chan, channels);
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_wav_sps, sampleRate);
        } else {
            Logging.d("AudioParams", "toCommand: no input");            
        }
        return cmd;
    }
}
