/*
 * Runs the server side of an SRP exchange as a state machine advanced by process. The first
 * command must carry SRP_ClientData. The native crypto derives a server challenge and a shared
 * secret from it, and the reply sends that challenge with the salt. The next command must carry
 * SRP_ClientSecret, which must match sharedSecret byte for byte to reach Done. The constructor
 * initializes the native crypto and dispose shuts it down, so dispose belongs after the last
 * process call.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteArrayParameter;
import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;

import java.security.MessageDigest;

class SrpServerAuthentication
{
	public enum AuthStep
	{
		Step_Start,
		Step_Receive_ClientData,
		Step_Receive_VerifyClientSecret,
		Step_Done,
		Step_Error
	}

	private final byte[] verifier;
	private final byte[] salt;

	/**
	 * A 32-byte buffer passed to createSrpChallengeAndSecret. It is later compared against the
	 * client's secret.
	 */
	private byte[] sharedSecret = new byte[32];
	/**
	 * A new instance waits for client data right away and never passes through Step_Start.
	 */
	private AuthStep step = AuthStep.Step_Receive_ClientData;
	private NativeCryptoInterface crypto = new NativeCryptoInterface();

	public SrpServerAuthentication(byte[] verifier, byte[] salt)
	{
		crypto.initialize();

		this.verifier = verifier;
		this.salt = salt;
	}

	public void dispose()
	{
		crypto.shutdown();
		crypto = null;
	}

	public AuthStepResult process(BCommand cmd)
	{
		// A missing parameter or a mismatched secret returns this default and leaves step
		// unchanged. A later command can then retry the same step.
		AuthStepResult.ResultState result = AuthStepResult.ResultState.CancelledOrError;

		ParticipantCommand cmdResponse = null;

		switch (step)
		{
			case Step_Receive_ClientData:
				ByteArrayParameter paramClientData = cmd.getByteArrayParam(TVCommand.AuthenticationParameter.SRP_ClientData);
				if (paramClientData != ByteArrayParameter.EMPTY)
				{
					final byte[] clientData = paramClientData.data;
					final byte[] privateKey = new byte[256];
					final byte[] serverChallenge = crypto.createSrpChallengeAndSecret(clientData, verifier, privateKey, sharedSecret);

					cmdResponse = new ParticipantCommand(TVCommand.TVCmdAuthenticate);
					cmdResponse.addParam(TVCommand.AuthenticationParameter.SRP_ServerChallenge, serverChallenge);
					cmdResponse.addParam(TVCommand.AuthenticationParameter.SRP_Salt, salt);

					step = AuthStep.Step_Receive_VerifyClientSecret;
					result = AuthStepResult.ResultState.InProgress;
				}
				break;
			case Step_Receive_VerifyClientSecret:
				ByteArrayParameter paramClientSecret = cmd.getByteArrayParam(TVCommand.AuthenticationParameter.SRP_ClientSecret);
				if (paramClientSecret != ByteArrayParameter.EMPTY)
				{
					// MessageDigest.isEqual needs equal lengths and equal contents.
					if (MessageDigest.isEqual(paramClientSecret.data, sharedSecret))
					{
						result = AuthStepResult.ResultState.Done;
						step = AuthStep.Step_Done;
					}
					else
					{
						Logging.d("SRPServerAuthentication", "Comparing secrets failed!");
					}
				}
				break;
			// After success, each further call reports Done with no reply command.
			case Step_Done:
				result = AuthStepResult.ResultState.Done;
				break;
		}

		return new AuthStepResult(result, cmdResponse);
	}
}
