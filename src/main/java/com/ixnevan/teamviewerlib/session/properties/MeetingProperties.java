/*
 * Holds the settings of a meeting participant session. The constructor copies timeout, flags,
 * port, mode, options, relay flag, remote id and host from the connection parameters. It stores
 * the partner name in errorMessage and takes the device name from the stored meeting-name
 * preference.
 */
package com.ixnevan.teamviewerlib.session.properties;

import com.ixnevan.teamviewerlib.authentication.ExtendedAuthRequest;
import com.ixnevan.teamviewerlib.definitions.SessionType;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.PreferenceStore;
import com.ixnevan.teamviewerlib.meeting.MeetingId;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.network.ConnectionParam;

public class MeetingProperties extends SessionProperties {

	public MeetingProperties( ConnectionParam cp, ExtendedAuthRequest authentication, int sessionNumber )
	{
		// Requires a non-null cp, which is read field by field below.
		super( ConnectionMode.Meeting, authentication, sessionNumber );
		meeting = null;
		meetingParticipantId = 0;
		meetingStatusCode = 0;

		// Field initializers run before this body, so errorMessage always ends up as the partner
		// name rather than its "unknown error" initializer.
		errorMessage = cp.partnerName;
		timeout = cp.timeout;
		connectionFlags = cp.connectionFlags;
		connectionPort = cp.connectionPort;
		connectionMode = cp.connectionMode;
		connectionOptions = cp.connectionOptions;
		hasRelay = cp.hasRelay;
		remoteId = cp.remoteId;
		host = cp.host;

		// An absent preference gives an empty device name rather than null.
		deviceName = PreferenceStore.getPreferences().getString( "MEETING_NAME", "" );

	}

	public MeetingId meeting = null;
	public int meetingParticipantId = 0;
	public String errorMessage = "unknown error";
	public String participantName = null;
	public String remoteParticipantName = null;
	public int meetingStatusCode = 0;

	@Override
	public boolean isInteractive()
	{
		return false;
	}

	@Override
	public SessionType getSessionType()
	{
		return SessionType.Meeting_Participant;
	}

	@Override
	public String getDisplayName()
	{
		// A non-empty remote participant name takes precedence; otherwise falls back to name,
		// then remoteId.
		String name = remoteParticipantName;
		// Example: an empty remoteParticipantName with a null name and remoteId 0 returns "0".
		if ( !HelperFuncs.isNullOrEmpty( name ) )
			return name;
		else
			return super.getDisplayName();
	}
}
