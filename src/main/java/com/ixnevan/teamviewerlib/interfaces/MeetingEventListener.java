package com.ixnevan.teamviewerlib.interfaces;

import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions;

/**
 * Callbacks for participants joining or leaving a meeting, each paired with the participant's
 * remote stream type.
 */
public interface MeetingEventListener {
    /**
     * Is called when a participant joined
     * @param data content of the join command
     * @param streamType stream type of the joined participant
     */
    void onParticipantJoined(Command data, StreamDefinitions.RemoteStreamType streamType);

    /**
     * Is called when a participant left
     * @param data content of the command
     * @param streamType stream type of the left participant
     */
    void onParticipantLeft(Command data, StreamDefinitions.RemoteStreamType streamType);
}
