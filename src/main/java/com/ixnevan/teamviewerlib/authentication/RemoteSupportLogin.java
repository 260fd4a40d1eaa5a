/*
 * Handles an incoming remote-support connection with no credential exchange. Once the mode is
 * confirmed, the registered callback is told that authentication succeeded, and the user's later
 * choice accepts or denies the connection. Authenticate commands are ignored, and a missing
 * callback denies the connection.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.callbacks.AuthenticationCallback;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.properties.RemoteSupportProperties;

class RemoteSupportLogin extends IncomingAuthenticator
{
	private AuthenticationCallback callback;

	RemoteSupportLogin(SessionController session, RemoteSupportProperties properties)
	{
		super(session, properties);
	}

	@Override
	protected void onModeConfirmed()
	{
		// The callback must be set before onModeConfirmed runs; otherwise the connection is denied
		// here.
		if (callback != null)
		{
			callback.onAuthenticationSucceeded(this);
		}
		else
		{
			Logging.error("LoginIncomingRemoteSupport", "No callback for authentication registered.");
			deny();
		}
	}

	@Override
	protected void handleCommand(ParticipantCommand command)
	{ /* No authentication commands are processed in this mode */ }

	@Override
	public void setCallback(AuthenticationCallback cb)
	{
		this.callback = cb;
	}

	@Override
	public void deny()
	{
		sendAuthResult(ConfirmationChoice.CONFIRMATION_DENY);
		if (callback != null)
		{
			callback.onAuthenticationFailed(this);
		}
		session.setAuthenticated(BaseAuthenticator.AuthResult.AuthCancelledOrError);
	}

	@Override
	public void onUserDecision(ConfirmationChoice confirm)
	{
		if (confirm == ConfirmationChoice.CONFIRMATION_ACCEPT)
		{
			// Accepting calls expectConnectionMode before sending the accept result. Rejecting
			// records AuthDenied, whereas deny() records AuthCancelledOrError.
			expectConnectionMode();
			sendAuthResult(ConfirmationChoice.CONFIRMATION_ACCEPT);
			Logging.info("LoginIncomingRemoteSupport", "onUserAuthAllow: user accepted connection");
		}
		else
		{
			sendAuthResult(ConfirmationChoice.CONFIRMATION_DENY);
			Logging.info("LoginIncomingRemoteSupport", "onUserAuthDeny: user rejected connection");
			session.setAuthenticated(BaseAuthenticator.AuthResult.AuthDenied);
		}
	}
}
