/*
 * Speex settings for the mixed stream. toCommand first writes the base PCM format through
 * AudioSink. It then adds the Speex codec type and the fixed bitrate, VBR, complexity, quality,
 * VAD, DTX and frames-per-packet values.
 */
package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.ChangeCodecParameter;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.manager.CodecTypes.Codec;

/**
 * Speex parameters of the mixed audio stream
 *
 */
class MixerSink extends AudioSink {

    /**
     * Five frames per packet, where SendAudioSink uses four. delay is not written into the
     * command.
     */
    final int framesPerPacket = 5;
    final int delay = 0;
    final int bitrate = 2048;
    final int quality = 5;
    final int complexity = 5;
    final int vbr = 1;
    final int vad = 1;
    final int dtx = 1;
    
    /**
     * enabled is already true from AudioSink's constructor, so this call repeats it.
     */
    public MixerSink() {
        setEnabled(true);
    }
    
    @Override
    public final ParticipantCommand toCommand(ParticipantCommand cmd) {
        if (cmd != null) {
            // The base call returns the same non-null command, so the Speex parameters land on the
            // same object after the format ones.
            cmd = super.toCommand(cmd);
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_type, Codec.CodAudSpeex.getCode());
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_spx_bitrate, bitrate);
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_spx_vbr, vbr);
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_spx_cmplx, complexity);
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_spx_qual, quality);
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_spx_vad, vad);
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_spx_dtx, dtx);
            cmd.addParam(ChangeCodecParameter.TVCmdMMChangeCodec_spx_fpp, framesPerPacket);
        } else {
            Logging.d("AudioParamsMixed", "toCommand: no input");            
        }
        return cmd;
    }
}
