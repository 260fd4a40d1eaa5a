/*
 * Authenticates an incoming instant-support connection through an SRP server exchange. The
 * exchange is built from the partner's public value and proof in the PartnerAuthRequest.
 * handleCommand feeds each authenticate command to the exchange and sends its reply while it is in
 * progress; on success it notifies the callback, and onUserDecision later accepts or rejects.
 * Without a registered callback, every command is denied. Closing the connection reports failure
 * to the callback before the base class handles the close.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.callbacks.AuthenticationCallback;
import com.ixnevan.teamviewerlib.network.ConnectionStatus;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.properties.InstantSupportProperties;

public class IncomingInstantSupportLogin extends IncomingAuthenticator
{
	/**
	 * Null once the exchange has ended or after release; any authenticate command that arrives
	 * after that is denied.
	 */
	private SrpServerAuthentication authenticator;
	private AuthenticationCallback callback;

	IncomingInstantSupportLogin(SessionController session, InstantSupportProperties properties)
	{
		super(session, properties);
		// The cast requires properties.authentication to be a PartnerAuthRequest; any other type
		// throws ClassCastException during construction.
		PartnerAuthRequest authRequest = (PartnerAuthRequest)properties.authentication;
		authenticator = new SrpServerAuthentication(authRequest.getPublicValue(), authRequest.getProof());
	}

	@Override
	public void release()
	{
		if (authenticator != null)
		{
			authenticator.dispose();
			authenticator = null;
		}
		super.release();
	}

	@Override
	public void setCallback(AuthenticationCallback cb)
	{
		this.callback = cb;
	}

	@Override
	public void deny()
	{
		sendAuthResult(ConfirmationChoice.CONFIRMATION_DENY);
		// The callback may still be unset here, because handleCommand calls deny precisely when no
		// callback is registered.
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
			Logging.info("LoginIncomingInstantSupport", "User allowed connection");

			expectConnectionMode();
			sendAuthResult(ConfirmationChoice.CONFIRMATION_ACCEPT);
		}
		else
		{
			// A rejection sends IncomingDenied with the SmartAccessRejected reason instead of a
			// plain deny result, and records AuthDenied rather than AuthCancelledOrError.
			sendSmartAccessRejected();
			Logging.info("LoginIncomingInstantSupport", "user rejected connection");
			session.setAuthenticated(BaseAuthenticator.AuthResult.AuthDenied);
		}
	}

	@Override
	protected void handleCommand(ParticipantCommand command)
	{
		if (callback == null)
		{
			Logging.error("LoginIncomingInstantSupport", "No callback for authentication registered.");
			deny();
			return;
		}
		if (authenticator != null)
		{
			AuthStepResult res = authenticator.process(command);
			if (res.getState() == AuthStepResult.ResultState.InProgress)
			{
				// Active Auth
				session.send(res.getCommand());
			}
			else if (res.getState() == AuthStepResult.ResultState.Done)
			{
				// Authenticated
				callback.onAuthenticationSucceeded(this);
				// Clearing the authenticator after success means a later authenticate command
				// falls into the unexpected branch and is denied.
				authenticator.dispose();
				authenticator = null;
			}
			else
			{
				// Error
				sendAuthResult(ConfirmationChoice.CONFIRMATION_DENY);
				session.setAuthenticated(BaseAuthenticator.AuthResult.AuthCancelledOrError);
				authenticator.dispose();
				authenticator = null;
			}
		}
		else
		{
			sendAuthResult(ConfirmationChoice.CONFIRMATION_DENY);
			session.setAuthenticated(BaseAuthenticator.AuthResult.AuthCancelledOrError);
			Logging.error("LoginIncomingInstantSupport", "Received unexpected authentication command.");
		}
	}

	private void sendSmartAccessRejected()
	{
		ParticipantCommand command = new ParticipantCommand(TVCommand.TVCmdAuthenticate);
		command.addParam(TVCommand.AuthenticationParameter.IncomingDenied, BaseAuthenticator.RejectReason.SmartAccessRejected.getValue());
		session.send(command);
	}

	/**
	 * Declared final, so subclasses cannot override away the failure notification that comes
	 * before the base close handling.
	 */
	@Override
	public final void onConnectionClosed(final ConnectionStatus status)
	{
		if (callback != null)
		{
			callback.onAuthenticationFailed(this);
		}
		super.onConnectionClosed(status);
	}
}
