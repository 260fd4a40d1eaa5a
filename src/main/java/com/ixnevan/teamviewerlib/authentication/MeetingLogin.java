/*
 * Outgoing meeting login that exchanges participant names. The local name is added to the client
 * info that is sent, and a non-empty name in the partner's pre-auth info is stored as the remote
 * participant name before the base handling runs.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.properties.MeetingProperties;

class MeetingLogin extends OutgoingLogin
{
	private final MeetingProperties properties;

	MeetingLogin(SessionController session, MeetingProperties properties)
	{
		super(session, properties);
		this.properties = properties;
	}

	@Override
	protected ParticipantCommand addClientInfo(ParticipantCommand command)
	{
		command.addParam(TVCommand.ConnectionInitParameter.MeetingUsername, properties.participantName);
		return super.addClientInfo(command);
	}

	@Override
	protected void handleInfoBeforeAuth(ParticipantCommand command)
	{
		StringParameter participantName = command.getStringParam(TVCommand.ConnectionInitParameter.MeetingUsername);
		// An empty name leaves any earlier remoteParticipantName unchanged.
		if (participantName.length > 0)
		{
			properties.remoteParticipantName = participantName.data;
		}
		super.handleInfoBeforeAuth(command);
	}
}
