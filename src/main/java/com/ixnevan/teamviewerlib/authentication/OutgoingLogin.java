/*
 * Runs the connecting side of a session login, with handlers that override the base
 * authenticator's and receive the partner's version negotiation, pre-authentication info and
 * authenticate commands. Version negotiation and the info exchange either reply through the
 * session or show an error and report it to the session manager. Each authenticate command is
 * offered to the denial, final result, SRP exchange and password challenge handlers in that order,
 * and the first that applies consumes it. Outcomes end in session.setAuthenticated. srpAuth holds
 * an SRP exchange across several authenticate commands, and shouldShowPasswordDialog suppresses
 * the retry notice right after an identifier-based response.
 */
package com.ixnevan.teamviewerlib.authentication;

import android.content.DialogInterface;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.AuthenticationParameter;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.ConnectionInitParameter;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.DataParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteArrayParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterFlag;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.callbacks.DialogRequest;
import com.ixnevan.teamviewerlib.definitions.SettingsHolder;
import com.ixnevan.teamviewerlib.encryption.Md5Hash;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.gui.dialogs.BlockingDialog;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogCallback;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogEvent;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogHandle;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogManager;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogProvider;
import com.ixnevan.teamviewerlib.gui.dialogs.ProgressDialog2;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.network.NetworkEnums;
import com.ixnevan.teamviewerlib.session.SessionEvents;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;

class OutgoingLogin extends BaseAuthenticator
{
  /**
   * Non-null only while an SRP exchange runs; set in startSrpAuth and closed and cleared when the
   * exchange finishes, fails or the partner asks for a retry.
   */
  private SrpClientAuthentication srpAuth;
  /**
   * Starts true; cleared after sending the identifier-based response so that one following retry
   * challenge skips the retry notice, then set again.
   */
  private boolean shouldShowPasswordDialog;
  /**
   * Looked up by the name "m_NegotiationErrorDialog" in showOlderVersionDialog, so renaming this field breaks
   * the dialog event binding.
   */
  public DialogCallback m_NegotiationErrorDialog;

  OutgoingLogin( SessionController a_sessionController, SessionProperties a_properties )
  {
    super( a_sessionController, a_properties );
    this.shouldShowPasswordDialog = true;

    // Positive-button handler for the older-version dialog; all it does is close the dialog.
    m_NegotiationErrorDialog = new DialogCallback()
    {
      @Override
      public void onResult( DialogHandle a_dialog )
      {
        a_dialog.dismiss();
      }
    };
  }

  /**
   * Binds cancelling the progress dialog to a cancelled/error authentication, then shows the
   * connecting state unless the shared progress dialog is already visible.
   */
  @Override
  void start()
  {
    ProgressDialog2 progressDialog = ProgressDialog2.getInstance();
    progressDialog.setCancelListener( new DialogInterface.OnCancelListener()
                                      {
                                        public void onCancel( DialogInterface dialog )
                                        {
                                          session.setAuthenticated( AuthResult.AuthCancelledOrError );
                                        }
                                      }
    );

    if( !progressDialog.isShowing() )
      showAuthDialog( progressDialog );
  }

  /**
   * Overridable hook for the initial progress display.
   */
  protected void showAuthDialog( ProgressDialog2 progressDialog )
  {
    progressDialog.showConnecting();
  }

  /**
   * On a successful negotiation the reply carries this side's version string as ASCII bytes in the
   * Data parameter; an invalid version shows the older-version dialog and any other result a
   * generic protocol error, with nothing sent in either case.
   */
  @Override
  protected void handleNegotiateVersion( ParticipantCommand a_command )
  {
    byte[] data = a_command.getByteArrayParam( DataParameter.Data ).data;
    NegotiateResult result = negotiateVersion( data );

    if( result == NegotiateResult.Success )
    {
      ParticipantCommand command = new ParticipantCommand( TVCommand.TVCmdNegotiateVersion );
      byte[] tvVersion = HelperFuncs.toAsciiBytes( getVersionString() );
      command.addParam( DataParameter.Data, tvVersion );
      session.send( command );
    }
    else if( result == NegotiateResult.InvalidVersion )
    {
      showOlderVersionDialog();
    }
    else
    {
      MessageDisplay.showMessage( R.string.tv_protocolNegotiationFailed );
    }
  }

  private void showOlderVersionDialog()
  {
    DialogManager dialogManager = DialogProvider.getDialogManager();
    DialogHandle dialog = dialogManager.createDialog();
    dialog.setTitle( R.string.tv_connectFailedOlderVersionTitle );
    dialog.setMessage( R.string.tv_connectFailedOlderVersion );
    dialog.setPositiveButton( R.string.tv_ok );

    // Binds the dialog's positive button to the field by name, so its handler runs through the
    // dialog manager.
    dialogManager.registerEvent( this, new DialogEvent( "m_NegotiationErrorDialog", dialog.getDialogID(), DialogEvent.ButtonType.Positive ) );

    dialog.show();
  }

  /**
   * An incompatible version is refused by sending an authenticate command carrying the
   * VersionIncompatible reject reason, before any partner info is read.
   */
  @Override
  protected void handleInfoBeforeAuth( ParticipantCommand a_command )
  {
    if( !isVersionCompatible() )
    {
      showOlderVersionDialog();

      ParticipantCommand fail = new ParticipantCommand( TVCommand.TVCmdAuthenticate );
      fail.addParam( AuthenticationParameter.IncomingDenied, RejectReason.VersionIncompatible.getValue() );
      session.send( fail );
      SessionManager sManager = SessionManager.getInstance();
      sManager.reportConnectionState( sManager.getSessionType(), SessionEvents.Event.ERROR_NEGOTIATE_VERSION );
      return;
    }

    IntValue value = a_command.getIntParam( ConnectionInitParameter.ServerConnType );

    // Each optional parameter is used only when its kind is positive; a server connection type of
    // RemoteSupport is not supported here, so the login stops without sending client info.
    if( value.kind > 0 && value.value == NetworkEnums.ConnectionMode.RemoteSupport.getValue() )
    {
      MessageDisplay.showMessage( R.string.tv_errorMessage_FeatureNotAvailable );
      SessionManager.getInstance().reportConnectionState( session.sessionId, SessionEvents.Event.ERROR_UNSUPPORTED_CONNECTION_TYPE );
      return;
    }

    StringParameter displayName = a_command.getStringParam( ConnectionInitParameter.DisplayName );

    // An empty display name keeps the current properties.name.
    if( displayName.length > 0 )
    {
      properties.name = displayName.data;
    }

    value = a_command.getIntParam( ConnectionInitParameter.BuddyAccountID );

    if( value.kind > 0 )
    {
      properties.accountId = value.value;
    }

    value = a_command.getIntParam( ConnectionInitParameter.OSType );

    if( value.kind > 0 )
    {
      properties.networkState = NetworkEnums.OsType.fromValue( value.value );
    }

    ParameterFlag flag = a_command.getBoolParam( ConnectionInitParameter.CanMeetingCommands );

    // The partner counts as supporting meeting commands only if the flag is both enabled and holds
    // a positive value.
    boolean canMeetings = ( flag.value > 0 && flag.enabled );

    session.setPartnerCanMeetings( canMeetings );

    SessionManager.getInstance().reportConnectionState( session.sessionId, SessionEvents.Event.SUCCESS_INFO_BEFORE_AUTH );

    // Client info goes out only after the partner info was stored and SUCCESS_INFO_BEFORE_AUTH
    // reported.
    sendClientInfo();
  }

  /**
   * Appends the license feature value from settings only when it is non-zero and returns the same
   * command, so subclasses can add their own parameters and then delegate here.
   */
  @Override
  protected ParticipantCommand addClientInfo( ParticipantCommand a_command )
  {
    int licenseFeatures = SettingsHolder.getInstance().getFirstValue();
    if( licenseFeatures != 0 )
    {
      a_command.addParam( ConnectionInitParameter.LicenseFeatures, licenseFeatures );
    }

    return a_command;
  }

  @Override
  protected void handleAuthenticate( ParticipantCommand a_command )
  {
    // Binds the progress dialog's cancel action again, as in start, for the authentication phase.
    ProgressDialog2.getInstance().setCancelListener( new DialogInterface.OnCancelListener()
                                                     {
                                                       @SuppressWarnings( "boxing" )
                                                       public void onCancel( DialogInterface dialog )
                                                       {
                                                         session.setAuthenticated( AuthResult.AuthCancelledOrError );
                                                       }
                                                     }
    );

    IntValue rejectReason = a_command.getIntParam( AuthenticationParameter.IncomingDenied );
    IntValue blockDuration = a_command.getIntParam( AuthenticationParameter.BlockDuration );
    // The handlers run in a fixed order and each returns true once it has consumed the command; a
    // command with a reject reason is therefore never treated as a challenge, and one that none of
    // them handles is only logged.
    if( handleDenied( rejectReason, blockDuration ) )
    {
      return;
    }

    IntValue authenticated = a_command.getIntParam( AuthenticationParameter.Authenticated );
    if( handleAuthResult( authenticated ) )
    {
      return;
    }

    if( handleSrpAuth( a_command ) )
    {
      return;
    }

    ByteArrayParameter challenge = a_command.getByteArrayParam( AuthenticationParameter.Challenge );
    IntValue retries = a_command.getIntParam( AuthenticationParameter.Retries );
    IntValue retryReason = a_command.getIntParam( AuthenticationParameter.RetryReason );
    if( handleChallenge( challenge, retries, retryReason ) )
    {
      return;
    }

    Logging.error( "LoginOutgoing", "TVCmdAuthenticate: unhandled TVCmdAuthenticate " + a_command.toString() );
  }

  /**
   * Returns false when no reject reason is present. Otherwise it shows a blocking message for the
   * reason, waiting for the user to confirm, and then marks the session denied, also for reasons
   * without a message, which are only logged. Example: NoIncomingOrBlocked with a block duration
   * formats that duration into the blocked message; without one it shows the no-incoming message.
   */
  protected boolean handleDenied( IntValue rejectReason, IntValue blockDuration )
  {
    if( rejectReason.kind <= 0 )
    {
      return false;
    }
    RejectReason denied = RejectReason.fromValue( rejectReason.value );

    Logging.error( "LoginOutgoing", "received_Authenticate(): denied=" + denied.name() + " (" + rejectReason.value + ")" );

    switch( denied )
    {
      case NoIncomingOrBlocked:
        if( blockDuration.kind > 0 )
        {
          String information = HelperFuncs.formatString2( R.string.tv_IDS_STATUS_AUTHENTICATION_BLOCKED, blockDuration.value );
          new BlockingDialog( R.string.tv_teamviewer, information, R.string.tv_ok ).showAndWait();
        }
        else
        {
          new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_STATUS_AUTHENTICATION_NOINCOMING, R.string.tv_ok ).showAndWait();
        }
        break;

      case NoLanConnection:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_STATUS_AUTHENTICATION_NOLANCONNECTION, R.string.tv_ok ).showAndWait();
        break;

      case BlackListed:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_STATUS_AUTHENTICATION_BLACKLISTED, R.string.tv_ok ).showAndWait();
        break;

      case SmartAccessRejected:
      case SmartAccessPresentationRejected:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_QUICK_ACCESS_REJECTED, R.string.tv_ok ).showAndWait();
        break;

      case TVnotVisible:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_STATUS_AUTHENTICATIONREJECTED, R.string.tv_ok ).showAndWait();
        break;

      case VersionIncompatible:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_STATUS_INCOMPATIBLE, R.string.tv_ok ).showAndWait();
        break;
      case HostedMeeting:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_INCOMING_BLOCKED_DUE_MEETING, R.string.tv_ok ).showAndWait();
        break;
      case ConnectionModeNotSupported:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_INCOMING_BLOCKED_DUE_REMOTECONTROL, R.string.tv_ok ).showAndWait();
        break;
      case MultipleConnectionsNotSupported:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_INCOMING_BLOCKED_DUE_MULTIPLE_CONNECTIONS, R.string.tv_ok ).showAndWait();
        break;
      case LicenseRequired:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_STATUS_MOBILE_LICENSE_REQUIRED, R.string.tv_ok ).showAndWait();
        break;
      case AccessControlDenied:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_STATUS_AUTHENTICATION_NOINCOMING, R.string.tv_ok ).showAndWait();
        break;
      case BuddyAccountVerificationFailed:
        new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_STATUS_AUTHENTICATIONREJECTED, R.string.tv_ok ).showAndWait();
        break;

      default:
        Logging.error( "LoginOutgoing", "received unknown response in authentification" );
    }

    // authentication was denied
    session.setAuthenticated( AuthResult.AuthDenied );
    return true;
  }

  /**
   * Any non-zero Authenticated value means success and zero means denied. For example, value 1
   * gives AuthOk, and if the connection type is Incoming_Presentation an empty authenticate
   * command is sent to the partner before the session is marked authenticated.
   */
  protected boolean handleAuthResult( IntValue authenticated )
  {
    if( authenticated.kind <= 0 )
    {
      return false;
    }

    AuthResult result;
    if( authenticated.value != 0 )
      result = AuthResult.AuthOk;
    else
      result = AuthResult.AuthDenied;

    if( result == AuthResult.AuthOk && properties.connectionType == NetworkEnums.ConnectionMode.Incoming_Presentation )
    {
      ParticipantCommand command = new ParticipantCommand( TVCommand.TVCmdAuthenticate );
      session.send( command );
    }

    session.setAuthenticated( result );

    return true;
  }

  /**
   * Handles both the partner's request to start SRP and the later steps of a running exchange. A
   * start request uses the StartSRPAuth_Identifier string as the password, starting at once when
   * an identifier is stored and otherwise prompting the user. During a running exchange a Retries
   * parameter aborts it and returns false so the challenge handler processes the same command;
   * otherwise an in-progress step's command is sent, and on Done or error the exchange is closed,
   * with error also failing authentication.
   */
  private boolean handleSrpAuth( ParticipantCommand a_command )
  {
    ParameterFlag flag = a_command.getBoolParam( AuthenticationParameter.StartSRPAuth );

    final boolean wantSRP = flag.enabled;

    IntValue retries = a_command.getIntParam( AuthenticationParameter.Retries );

    if( wantSRP )
    {
      final StringParameter id = a_command.getStringParam( AuthenticationParameter.StartSRPAuth_Identifier );
      final String password = id.data;

      if( !HelperFuncs.isNullOrEmpty( properties.authentication.identifier ) )
      {
        startSrpAuth( properties.authentication.identifier, password );
      }
      else
      {
        showRetryPrompt( password );
      }

      return true;
    }
    else if( srpAuth != null )
    {
      if( retries.kind > 0 )
      {
        srpAuth.close();
        srpAuth = null;
        return false;
      }

      final AuthStepResult result = srpAuth.processCommand( a_command );

      if( result.getState() == AuthStepResult.ResultState.InProgress )
      {
        BCommand command = result.getCommand();
        session.send( command );
      }
      else if( result.getState() == AuthStepResult.ResultState.Done )
      {
        srpAuth.close();
        srpAuth = null;
      }
      else
      {
        session.setAuthenticated( AuthResult.AuthCancelledOrError );
        srpAuth.close();
        srpAuth = null;
      }

      return true;
    }

    return false;
  }

  /**
   * Without a challenge the command is not consumed. On a first challenge (no Retries) a stored
   * password is sent; without one and without an identifier the user is prompted, and with an
   * identifier an MD5 response is sent. On a retry with a non-zero reason and a stored identifier,
   * reason 1 or 2 shows its message and fails authentication; any other retry shows the retry
   * notice unless it is suppressed, then prompts again.
   */
  private boolean handleChallenge( ByteArrayParameter challenge, IntValue retries, IntValue retryReason )
  {
    if( challenge.length <= 0 )
    {
      return false;
    }
    if( retries.kind > 0 )
    {
      if( retryReason.value != 0 && !HelperFuncs.isNullOrEmpty( properties.authentication.identifier ) )
      {
        if( retryReason.value == 1 )
        {
          Logging.error( "LoginOutgoing", "received authenticate: PresentationPasswordUsed" );
          MessageDisplay.showMessage( R.string.tv_IDS_AUTH_RETRY_PRES_PWD );
          session.setAuthenticated( AuthResult.AuthCancelledOrError );
        }
        else if( retryReason.value == 2 )
        {
          Logging.error( "LoginOutgoing", "received authenticate: DynOrFixedPasswordUsed" );
          MessageDisplay.showMessage( R.string.tv_IDS_AUTH_RETRY_DYN_OR_FIXED_PWD );
          session.setAuthenticated( AuthResult.AuthCancelledOrError );
        }
      }
      else
      {
        if( shouldShowPasswordDialog )
        {
          Logging.info( "LoginOutgoing", "received authenticate: show password dialog" );
          new BlockingDialog( R.string.tv_teamviewer, R.string.tv_IDS_AUTH_RETRY, R.string.tv_ok ).showAndWait();
        }
        else
        {
          Logging.info( "LoginOutgoing", "received authenticate: skipping show password dialog" );
        }

        // Reset here so that only the one retry directly after an identifier-based response skips
        // the notice.
        this.shouldShowPasswordDialog = true;

        showPasswordPrompt( challenge );

        properties.setActive( true );
      }
    }
    else
    {
      // A stored password takes precedence over a stored identifier.
      if( !HelperFuncs.isNullOrEmpty( properties.authentication.password ) )
      {
        sendControlPassword( properties.authentication.password );
      }
      else
      {
        if( HelperFuncs.isNullOrEmpty( properties.authentication.identifier ) )
        {
          showPasswordPrompt( challenge );

          properties.setActive( true );
        }
        else
        {
          sendSrpResponse( properties.authentication.identifier, challenge );
          // Suppresses the retry notice if the partner rejects this response and challenges again.
          this.shouldShowPasswordDialog = false;
        }
      }
    }

    return true;
  }

  /**
   * Stores the identifier, creates the exchange and runs its first step with no message; the
   * resulting client data is sent, and any other outcome fails authentication at once.
   */
  private void startSrpAuth( final String identifier, final String password )
  {
    properties.authentication.identifier = identifier;

    this.srpAuth = new SrpClientAuthentication( identifier, password );

    AuthStepResult result = srpAuth.processCommand( null );

    if( result.getState() == AuthStepResult.ResultState.InProgress )
    {
      BCommand command = result.getCommand();
      session.send( command );
    }
    else
    {
      session.setAuthenticated( AuthResult.AuthCancelledOrError );
    }
  }

  /**
   * Asks the app's dialog callback to show a dialog; cancelling it fails authentication and tells
   * the callback the dialog was dismissed.
   */
  private void showPasswordPrompt( final ByteArrayParameter challenge )
  {
    final com.ixnevan.teamviewerlib.callbacks.DialogCallback dialogCallback = DialogProvider.getDialogCallbacks();

    final DialogRequest request = new DialogRequest()
    {
    };

    dialogCallback.showDialog( request, new DialogInterface.OnCancelListener()
    {
      public void onCancel( DialogInterface dialog )
      {
        session.setAuthenticated( AuthResult.AuthCancelledOrError );
        dialogCallback.onDialogDismissed();
      }
    } );
  }

  private void showRetryPrompt( final String password )
  {
    final com.ixnevan.teamviewerlib.callbacks.DialogCallback dialogCallback = DialogProvider.getDialogCallbacks();

    final DialogRequest request = new DialogRequest()
    {
    };

    dialogCallback.showDialog( request, new DialogInterface.OnCancelListener()
    {
      public void onCancel( DialogInterface dialog )
      {
        session.setAuthenticated( AuthResult.AuthCancelledOrError );
        dialogCallback.onDialogDismissed();
      }
    } );
  }

  /**
   * The response is the MD5 digest of the challenge bytes followed by the identifier, sent as the
   * Response parameter; the identifier is also stored so retry handling sees it.
   */
  private void sendSrpResponse( String identifier, ByteArrayParameter challenge )
  {
    properties.authentication.identifier = identifier;

    Md5Hash md5 = new Md5Hash();

    md5.update( challenge.data );
    md5.update( identifier );

    byte[] response = md5.digest();

    ParticipantCommand command = new ParticipantCommand( TVCommand.TVCmdAuthenticate );
    command.addParam( AuthenticationParameter.Response, response );
    session.send( command );
  }

  /**
   * Sends the password as the ControlPassword parameter of an authenticate command.
   */
  private void sendControlPassword( String password )
  {
    ParticipantCommand command = new ParticipantCommand( TVCommand.TVCmdAuthenticate );
    command.addParam( AuthenticationParameter.ControlPassword, password );
    session.send( command );
  }
}
