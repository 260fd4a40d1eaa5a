/*
 * Raw audio settings. toCommand adds no parameters and returns the command unchanged, only logging
 * when it is null.
 */
package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;

/**
 * Raw file audio parameters
 *
 */
class RemoteAudioSink extends AudioSink {

    final int sampleRate2 = 16000;
    /**
     * 16000 / 50 = 320 samples per 20 ms frame, and 320 × 4 = 1280 bytes.
     */
    final int frameBytes = ((sampleRate2 * 1) / 50) * 4; // frame size is 20 ms x 16 bit stereo
    
    public RemoteAudioSink() {
        setEnabled(true);
    }
    
    @Override
    public final ParticipantCommand toCommand(ParticipantCommand cmd) {
        if (cmd == null) {
            Logging.d("AudioParamsFileRAW", "toCommand: no input");            
        }
        return cmd;
    }
}
