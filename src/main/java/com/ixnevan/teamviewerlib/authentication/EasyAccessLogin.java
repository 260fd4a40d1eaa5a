/*
 * Authenticates an incoming easy-access connection by public key alone, and only on a managed
 * device. After the mode is confirmed, it sends a random challenge that offers only the public-key
 * method. The partner's method choice then starts an AuthenticationMethodAdapter, and each later
 * command goes to that adapter until it reports a final state. loginStep moves through Start,
 * Challenge, AuthInProgress and Done, and it decides how handleCommand treats each command. The
 * adapter is disposed once a final state is reached, or on release.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterSerializers;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.properties.RemoteSupportProperties;
import com.ixnevan.teamviewerlib.settings.ConfigKey;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.security.SecureRandom;
import java.util.Collections;

class EasyAccessLogin extends IncomingAuthenticator
{
	enum LoginStep
	{
		Start,
		Challenge,
		AuthInProgress,
		Done }

	/**
	 * Only onModeConfirmed moves the step out of Start; commands that arrive while the step is
	 * Start or Done are logged and ignored.
	 */
	private LoginStep loginStep = LoginStep.Start;
	/**
	 * Non-null only from startAuthentication until a final result or release. processAdapterResult
	 * uses it without a null check, so AuthInProgress must only be set together with creating it.
	 */
	private AuthenticationMethodAdapter adapter = null;

	EasyAccessLogin(final SessionController session, final RemoteSupportProperties properties)
	{
		super(session, properties);
	}

	@Override
	public void release()
	{
		// The adapter is already null if authentication never started or has already finished.
		if (adapter != null)
		{
			adapter.dispose();
			adapter = null;
		}
		super.release();
	}

	@Override
	protected void onModeConfirmed()
	{
		// An unmanaged device is denied without any challenge being sent. loginStep stays Start,
		// so any later authenticate command is only logged.
		if (isManagedDevice())
		{
			ParticipantCommand challengeCommand = createChallengeCommand();
			loginStep = LoginStep.Challenge;
			session.send(challengeCommand);
		}
		else
		{
			Logging.error("LoginIncomingEasyAccess", "Denied login, because device is not managed.");
			sendAuthResult(ConfirmationChoice.CONFIRMATION_DENY);
			session.setAuthenticated(BaseAuthenticator.AuthResult.AuthCancelledOrError);
		}
	}

	@Override
	protected void handleCommand(final ParticipantCommand command)
	{
		if (loginStep == LoginStep.Challenge)
		{
			IntValue methodValue = command.getIntParam(TVCommand.AuthenticationParameter.SelectedAuthenticationMethod);
			// Only the public-key method is accepted. A missing or non-int parameter is logged as
			// "Invalid", and any other number is logged as it stands; both cases deny and set the
			// step to Done.
			if (methodValue.isInt()
					&& methodValue.value == BaseAuthenticator.AuthMethod.PublicKey.getValue())
			{
				loginStep = LoginStep.AuthInProgress;
				startAuthentication();
			}
			else
			{
				Logging.error("LoginIncomingEasyAccess",
						"Invalid authentication method requested "
								+ (methodValue.isInt() ? methodValue.value : "Invalid"));
				loginStep = LoginStep.Done;
				sendAuthResult(ConfirmationChoice.CONFIRMATION_DENY);
				session.setAuthenticated(BaseAuthenticator.AuthResult.AuthCancelledOrError);
			}
		}
		else if (loginStep == LoginStep.AuthInProgress)
		{
			processAdapterResult(command);
		}
		else
		{
			Logging.warning("LoginIncomingEasyAccess", "Received invalid authenticate command during LoginStep=" + loginStep);
		}
	}

	private void startAuthentication()
	{
		Logging.info("LoginIncomingEasyAccess", "Authentication start");

		adapter = new AuthenticationMethodAdapter(
				Settings.getInt(
						Settings.Scope.CLIENT,
						ConfigKey.P_CLIENT_ID_OF_SESSION),
				Settings.getInt(
						Settings.Scope.CLIENT,
						ConfigKey.P_CLIENT_ID_OF_SERVER),
				Settings.getInt(
						Settings.Scope.CLIENT,
						ConfigKey.P_CLIENT_ID_OF_TSUSER),
				properties.remoteId);

		// Passing null runs the adapter's first step with no partner input, and the Abort check is
		// skipped for null.
		processAdapterResult(null);
	}

	private void processAdapterResult(final ParticipantCommand command)
	{
		// A partner abort ends authentication at once, without sending an auth result, unlike the
		// other failure paths.
		if (command != null && command.getBoolParam(TVCommand.AuthenticationParameter.Abort).enabled)
		{
			Logging.error("LoginIncomingEasyAccess", "Client aborted authentication");
			loginStep = LoginStep.Done;
			session.setAuthenticated(BaseAuthenticator.AuthResult.AuthCancelledOrError);
			return;
		}
		AuthenticationMethodAdapter.Result result = adapter.process(command);
		if (result.command != null)
		{
			session.send(result.command);
		}
		// Any state other than AuthInProgress is final. AuthOk sends an accept and calls
		// expectConnectionMode without setting the session result here. Every other state sends a
		// deny and passes that state to the session.
		if (!BaseAuthenticator.AuthResult.AuthInProgress.equals(result.state))
		{
			loginStep = LoginStep.Done;
			Logging.info("LoginIncomingEasyAccess", "Finished with result=" + result.state.name());
			if (BaseAuthenticator.AuthResult.AuthOk.equals(result.state))
			{
				sendAuthResult(ConfirmationChoice.CONFIRMATION_ACCEPT);
				expectConnectionMode();
			}
			else
			{
				sendAuthResult(ConfirmationChoice.CONFIRMATION_DENY);
				session.setAuthenticated(result.state);
			}
			if (adapter != null)
			{
				adapter.dispose();
				adapter = null;
			}
		}
	}

	private ParticipantCommand createChallengeCommand()
	{
		ParticipantCommand command = new ParticipantCommand(TVCommand.TVCmdAuthenticate);
		// The challenge is 17 bytes from SecureRandom. WinLoginAllowed is sent as 0, and the
		// method list holds only the public-key value.
		byte[] bytes = new byte[17];
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(bytes);

		command.addParam(TVCommand.AuthenticationParameter.Challenge, bytes);
		command.addParam(TVCommand.AuthenticationParameter.WinLoginAllowed, 0);
		command.addParam(
				TVCommand.AuthenticationParameter.SupportedAuthenticationMethods,
				Collections.singletonList(BaseAuthenticator.AuthMethod.PublicKey.getValue()),
				ParameterSerializers.INT_SERIALIZER);
		return command;
	}

	private boolean isManagedDevice()
	{
		return Settings.getBoolean(Settings.Scope.CLIENT, ConfigKey.P_IS_MANAGED_DEVICE);
	}
}
