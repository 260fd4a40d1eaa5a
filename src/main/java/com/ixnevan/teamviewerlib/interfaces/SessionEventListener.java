package com.ixnevan.teamviewerlib.interfaces;

import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions;

/**
 * Callbacks for the end or update of a session, each carrying the participant information from the
 * command.
 */
public interface SessionEventListener {
    /**
     * Is called when the session was closed
     * @param command participant information
     */
    void onSessionClosed(ParticipantCommand command);

    /**
     * Is called when the session was updated
     * @param command current participant information
     * @param streamType stream type of the update
     */
    void onSessionUpdated(ParticipantCommand command, StreamDefinitions.RemoteStreamType streamType);
}
