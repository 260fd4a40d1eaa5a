/*
 * Opus stream settings. toCommand writes codec type, frame size, channels, sample rate and frames
 * per packet under audio-format keys, not codec-change keys. It does not call the base version.
 */
package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.AudioFormatParameter;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.manager.CodecTypes.Codec;

/**
 * Opus audio parameters
 *
 */
class RecordAudioSink extends AudioSink {

    /**
     * Both fields are zero unless code in this package sets them. RecordAudioSource passes them to
     * the native Opus source.
     */
    int framesPerPacket;
    int frameSize;
    
    @Override
    public final ParticipantCommand toCommand(ParticipantCommand cmd) {
        if (cmd != null) {
            cmd.addParam(AudioFormatParameter.Codec, Codec.CodAudOpus1.getCode());
            cmd.addParam(AudioFormatParameter.FrameSize, frameSize);
            cmd.addParam(AudioFormatParameter.Channels, channels);
            cmd.addParam(AudioFormatParameter.SampleRate, sampleRate);
            cmd.addParam(AudioFormatParameter.FramesPerPacket, framesPerPacket);            
        } else {
            Logging.d("OpusParams", "toCommand: no input");            
        }
        return cmd;
    }
}
