/*
 * Drives the client side of an SRP login as a small state machine over a native crypto helper. The
 * first processCommand call, with no message, creates the SRP context from the UTF-8 identifier
 * and returns the client data to send; the next call takes the server challenge and salt, derives
 * the client secret from the password and returns it; a later call reports Done. Each call returns
 * an AuthStepResult with CancelledOrError on failure, and close shuts down the crypto helper once
 * the exchange ends.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.authentication.AuthStepResult.ResultState;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteArrayParameter;
import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;

class SrpClientAuthentication
{
  private SrpState state;
  private NativeCryptoInterface crypto;
  private String identifier;
  private String password;

  /**
   * Initializes the native crypto helper immediately, so every instance needs close even if no
   * step runs.
   */
  public SrpClientAuthentication( String identifier, String password )
  {
    state = SrpState.Start;
    crypto = new NativeCryptoInterface();
    crypto.initialize();
    this.identifier = identifier;
    this.password = password;
  }

  public SrpClientAuthentication( String identifier, int password )
  {
    this( identifier, String.valueOf( password ) );
  }

  /**
   * Call processCommand only before close; the Start and Receive_ServerChallenge steps use the
   * crypto helper that close clears.
   */
  public void close()
  {
    crypto.shutdown();
    crypto = null;
  }

  public AuthStepResult processCommand( BCommand message )
  {
    // Defaults to CancelledOrError with no response, so every branch that breaks early reports a
    // failure.
    ResultState result = ResultState.CancelledOrError;
    ParticipantCommand response = null;

    switch( state )
    {
      case Start:
        if( crypto.createSrp( HelperFuncs.encodeUTF8( identifier ) ) )
        {
          byte[] challenge = crypto.startSrpLogin();
          if( challenge != null )
          {
            response = new ParticipantCommand( TVCommand.TVCmdAuthenticate );
            response.addParam( TVCommand.AuthenticationParameter.SRP_ClientData, challenge );
            result = ResultState.InProgress;
          }
          else
          {
            Logging.error( "SRPClientAuthentication", "login: creating challenge failed." );
            break;
          }

        }

        state = SrpState.Receive_ServerChallenge;
        break;

      case Receive_ServerChallenge:
        // The server challenge is read only from a ParticipantCommand; anything else, including
        // null, returns CancelledOrError without changing state.
        if( !( message instanceof ParticipantCommand ) ) break;

        final ByteArrayParameter serverChallengeParam = message.getByteArrayParam( TVCommand.AuthenticationParameter.SRP_ServerChallenge );

        if( serverChallengeParam.length > 0 )
        {
          final byte[] serverChallenge = serverChallengeParam.data;
          final ByteArrayParameter serverSaltParam = message.getByteArrayParam( TVCommand.AuthenticationParameter.SRP_Salt );
          if( serverSaltParam.length > 0 )
          {
            final byte[] serverSalt = serverSaltParam.data;
            final byte[] clientSecret = crypto.finishSrpLogin( serverChallenge, serverSalt, password );
            if( clientSecret != null )
            {
              response = new ParticipantCommand( TVCommand.TVCmdAuthenticate );
              response.addParam( TVCommand.AuthenticationParameter.SRP_ClientSecret, clientSecret );
              result = ResultState.InProgress;
              // The state moves to Done only once the client secret exists, so the following call
              // returns Done.
              state = SrpState.Done;
            }
            else
            {
              Logging.error( "SRPClientAuthentication", "login: failed to create client secret." );
            }
          }
          else
          {
            Logging.error( "SRPClientAuthentication", "login: server salt is empty." );
          }
        }
        else
        {
          Logging.error( "SRPClientAuthentication", "login: server challenge is empty." );
        }
        break;

      case Done:
        result = ResultState.Done;
        break;

      default:
        break;
    }

    return new AuthStepResult( result, response );
  }

  public enum SrpState
  {
    Start,
    Receive_ServerChallenge,
    CheckSuccess,
    Done,
    Error
  }
}
