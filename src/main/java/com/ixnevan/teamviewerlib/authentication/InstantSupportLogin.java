/*
 * Runs the client side of an outgoing instant-support login as an SRP exchange. Once the partner's
 * pre-auth info is handled, an SrpClientAuthentication is built from the owner and the raw support
 * session id, and its first message is sent. Each authenticate command is first checked for a
 * denial, and otherwise fed to the exchange. When the exchange completes, the partner's
 * Authenticated value goes to handleAuthResult; a failure marks the session AuthCancelledOrError
 * and shows the authentication-failed message.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.properties.SupportSessionProperties;

class InstantSupportLogin extends OutgoingLogin
{
	/**
	 * Exists only from handleInfoBeforeAuth until the exchange finishes or is denied, and is
	 * closed before each clearing.
	 */
	private SrpClientAuthentication passwordAuthenticator = null;
	private SupportSessionProperties properties;

	InstantSupportLogin(SessionController session, SupportSessionProperties properties)
	{
		super(session, properties);
		this.properties = properties;
	}

	@Override
	protected void handleInfoBeforeAuth(ParticipantCommand command)
	{
		super.handleInfoBeforeAuth(command);
		passwordAuthenticator = new SrpClientAuthentication(properties.getOwner(), properties.getRawSupportSessionId2());
		// A null input produces the opening client message; any state other than InProgress at
		// this point fails immediately.
		AuthStepResult result = passwordAuthenticator.processCommand(null);
		if (result.getState() == AuthStepResult.ResultState.InProgress)
		{
			session.send(result.getCommand());
		}
		else
		{
			session.setAuthenticated(BaseAuthenticator.AuthResult.AuthCancelledOrError);
			MessageDisplay.showMessage(R.string.tv_IDS_STATUS_AUTHENTICATION_FAILED);
		}
	}

	@Override
	protected void handleAuthenticate(ParticipantCommand command)
	{
		// When handleDenied returns true, the exchange is closed and the rest of this command is
		// skipped.
		if (handleDenied(command.getIntParam(TVCommand.AuthenticationParameter.IncomingDenied), command.getIntParam(TVCommand.AuthenticationParameter.BlockDuration)))
		{
			if (passwordAuthenticator != null)
			{
				passwordAuthenticator.close();
				passwordAuthenticator = null;
			}
			return;
		}
		if (passwordAuthenticator != null)
		{
			AuthStepResult result = passwordAuthenticator.processCommand(command);
			if (result.getState() == AuthStepResult.ResultState.InProgress) // Active Auth
			{
				session.send(result.getCommand());
			}
			else if (result.getState() == AuthStepResult.ResultState.Done) // Authenticated
			{
				passwordAuthenticator.close();
				passwordAuthenticator = null;

				handleAuthResult(command.getIntParam(TVCommand.AuthenticationParameter.Authenticated));
			}
			else // Error
			{
				session.setAuthenticated(BaseAuthenticator.AuthResult.AuthCancelledOrError);
				MessageDisplay.showMessage(R.string.tv_IDS_STATUS_AUTHENTICATION_FAILED);
				passwordAuthenticator.close();
				passwordAuthenticator = null;
			}
		}
		else
		{
			Logging.error("LoginInstantSupport", "Received unexpected command.");
		}
	}
}
