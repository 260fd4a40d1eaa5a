/*
 * Runs one partner's key-based exchange, where each incoming ParticipantCommand goes to process.
 * process returns a Result that pairs the reply to send with the authentication state to move to.
 * Once dispose has run, later commands get AuthCancelledOrError instead of AuthDenied.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;

/**
 * Public-key (easy access) authentication of an incoming partner for a managed device. The key
 * check belongs to the account backend of the native core, which this build does not have, so no
 * partner can be verified: every exchange ends with AuthDenied and sends nothing.
 */
class AuthenticationMethodAdapter
{
	/**
	 * The command is the reply to send, and null means nothing is sent. The state is what the
	 * authenticator moves to.
	 */
	static final class Result
	{
		final ParticipantCommand command;
		final BaseAuthenticator.AuthResult state;

		Result(ParticipantCommand command, BaseAuthenticator.AuthResult state)
		{
			this.command = command;
			this.state = state;
		}
	}

	private final int sessionClientId;
	private final int serverClientId;
	private final int tsUserClientId;
	private final int partnerId;
	private boolean disposed = false;

	AuthenticationMethodAdapter(int sessionClientId, int serverClientId, int tsUserClientId, int partnerId)
	{
		this.sessionClientId = sessionClientId;
		this.serverClientId = serverClientId;
		this.tsUserClientId = tsUserClientId;
		this.partnerId = partnerId;
	}

	Result process(ParticipantCommand command)
	{
		if (disposed)
		{
			return new Result(null, BaseAuthenticator.AuthResult.AuthCancelledOrError);
		}
		// The client ids are used only in this log line.
		Logging.warning("AuthenticationMethodAdapter", "no account backend to verify partner " + partnerId
				+ " (clients " + sessionClientId + "/" + serverClientId + "/" + tsUserClientId + ")");
		return new Result(null, BaseAuthenticator.AuthResult.AuthDenied);
	}

	void dispose()
	{
		disposed = true;
	}
}
