/*
 * Connects a session on a background thread. run picks a properties type by the kind of
 * authentication request, gets a ConnectionParam where one is needed, and installs a new
 * SessionController built from those properties in the SessionManager. Token requests and
 * non-legacy partner requests create their controller directly. The other kinds first report a
 * master-connect action, then fetch connection parameters either from NetworkConnector or through
 * the SWIG-backed client connector. Failures are reported to the SessionManager under the partner
 * session id.
 */
package com.ixnevan.teamviewerlib.session;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.authentication.AuthRequest;
import com.ixnevan.teamviewerlib.authentication.ExtendedAuthRequest;
import com.ixnevan.teamviewerlib.authentication.MasterAuthRequest;
import com.ixnevan.teamviewerlib.authentication.PartnerAuthRequest;
import com.ixnevan.teamviewerlib.authentication.PasswordAuthRequest;
import com.ixnevan.teamviewerlib.authentication.TokenAuthRequest;
import com.ixnevan.teamviewerlib.definitions.SettingsHolder;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.network.ConnectionParam;
import com.ixnevan.teamviewerlib.network.NetworkConnector;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.partnerlist.account.AccountAccess;
import com.ixnevan.teamviewerlib.session.properties.FileTransferProperties;
import com.ixnevan.teamviewerlib.session.properties.InstantSupportProperties;
import com.ixnevan.teamviewerlib.session.properties.MeetingProperties;
import com.ixnevan.teamviewerlib.session.properties.RemoteControlProperties;
import com.ixnevan.teamviewerlib.session.properties.RemoteSupportProperties;
import com.ixnevan.teamviewerlib.session.properties.SupportSessionProperties;
import com.ixnevan.teamviewerlib.swig.tvguibackend.ClientConnectParams;
import com.ixnevan.teamviewerlib.swig.tvguibackend.LoginInitiator;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.BackendFactoryAndroid;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.ClientConnectorAndroid;

public class ConnectSessionThread extends Thread
{
  /**
   * Identifies this connection attempt in every report, abort and properties object created here.
   */
  private final int partnerSessionId;
  private final AuthRequest authRequest;

  public ConnectSessionThread(AuthRequest authRequest, int tvPartnerSessionId)
  {
    setName("ConnectSessionThread");
    this.authRequest = authRequest;
    this.partnerSessionId = tvPartnerSessionId;
  }

  @Override
  public void run()
  {
    Logging.b("ConnectSessionThread", "start");

    SessionManager manager = SessionManager.getInstance();

    // Token requests are handled first and without an isValid check, so a TokenAuthRequest never
    // reaches the validity branch below.
    if (authRequest instanceof TokenAuthRequest)
    {
      TokenAuthRequest request = (TokenAuthRequest)authRequest;
      RemoteSupportProperties properties = new RemoteSupportProperties(request, partnerSessionId);

      manager.setSession(new SessionController(properties));
    }

    else if ((authRequest instanceof PartnerAuthRequest) && (!((PartnerAuthRequest)authRequest).isLegacy()))
    {
      // Only non-legacy partner requests arrive here, while legacy ones fall through to the
      // instant-support connect below. An invalid request is reported and its connection is
      // aborted, unlike the generic invalid case at the end, which only reports.
      if (authRequest.isValid())
      {
        PartnerAuthRequest auth = (PartnerAuthRequest)authRequest;
        InstantSupportProperties properties = new InstantSupportProperties(auth, partnerSessionId);

        manager.setSession(new SessionController(properties));
      }
      else
      {
        Logging.d("ConnectSessionThread", "invalid input");

        manager.reportConnectionState(partnerSessionId, SessionEvents.Event.ERROR_INVALID_INPUT);
        NetworkConnector.abortConnection(partnerSessionId);
      }
    }

    else if (authRequest.isValid())
    {
      // Reported before any connection parameters are fetched, for every valid request of the
      // remaining kinds, including one of an unknown type.
      manager.reportConnectionState(partnerSessionId, SessionEvents.Event.ACTION_CONNECT_MASTER);

      if (authRequest instanceof MasterAuthRequest)
      {
        ConnectionParam connectionParam;

        MasterAuthRequest request = (MasterAuthRequest)authRequest;
        // When isNullOrEmpty is false for the secret, NetworkConnector builds the parameters from
        // it directly; otherwise they come from the client-connector remote-control connect.
        if (!HelperFuncs.isNullOrEmpty(request.secret))
          connectionParam = NetworkConnector.createConnectionParam(request.destination, partnerSessionId, request.secret);
        else
          connectionParam = connectRemoteControl(request.destination, request.direct);

        // Only a result of exactly "Success" continues; on failure checkConnectResult has already
        // reported the error, so the branch simply ends.
        if (checkConnectResult(connectionParam))
        {
          // The two values from the parameters are stored in SettingsHolder before the controller
          // is created; the password and extended branches do not store them.
          SettingsHolder.getInstance().setFirstValue(connectionParam.firstValue);
          SettingsHolder.getInstance().setSecondValue(connectionParam.secondValue);

          RemoteControlProperties properties = new RemoteControlProperties(connectionParam, request, partnerSessionId);
          manager.setSession(new SessionController(properties));
        }
      }

      else if (authRequest instanceof PartnerAuthRequest)
      {
        PartnerAuthRequest request = (PartnerAuthRequest)authRequest;
        // Legacy partner requests use the instant-support connect with the request's
        // instant-support session id and flags.
        ConnectionParam connectionParam = connectInstantSupport(request.destination, request.getInstantSupportSessionId(),
            request.getInstantSupportFlags());

        if (checkConnectResult(connectionParam))
        {
          SettingsHolder.getInstance().setFirstValue(connectionParam.firstValue);
          SettingsHolder.getInstance().setSecondValue(connectionParam.secondValue);

          SupportSessionProperties properties = new SupportSessionProperties(connectionParam, request, partnerSessionId);
          manager.setSession(new SessionController(properties));
        }
      }
      else if (authRequest instanceof PasswordAuthRequest)
      {
        PasswordAuthRequest request = (PasswordAuthRequest)authRequest;
        ConnectionParam connectionParam = NetworkConnector.createConnectionParam(request.destination, partnerSessionId);

        if (checkConnectResult(connectionParam))
        {
          FileTransferProperties properties = new FileTransferProperties(connectionParam, request, partnerSessionId);
          manager.setSession(new SessionController(properties));
        }
      }
      else if (authRequest instanceof ExtendedAuthRequest)
      {
        ExtendedAuthRequest request = (ExtendedAuthRequest)authRequest;
        // Every credential and option field of the extended request is passed through to build the
        // parameters.
        ConnectionParam connectionParam = NetworkConnector.createConnectionParam(request.destination, partnerSessionId,
            request.userId, request.options, request.accountName, request.secret, request.extraInfo);

        if (checkConnectResult(connectionParam))
        {
          MeetingProperties properties = new MeetingProperties(connectionParam, request, partnerSessionId);
          manager.setSession(new SessionController(properties));
        }
      }
      else
      {
        // A valid request of a type no branch handles gets the same invalid-input report as an
        // invalid one.
        Logging.d("ConnectSessionThread", "connectNative(): unknown session");
        manager.reportConnectionState(partnerSessionId, SessionEvents.Event.ERROR_INVALID_INPUT);
      }
    }
    else
    {
      Logging.d("ConnectSessionThread", "invalid input");
      // Invalid requests of the remaining kinds are only reported; no connection is aborted here.
      manager.reportConnectionState(partnerSessionId, SessionEvents.Event.ERROR_INVALID_INPUT);
    }
  }

  /**
   * Asks the account's client connector for a remote-control connection to the destination,
   * passing direct through unchanged. It then reads the resulting parameters from the backend
   * factory's client connector and wraps them.
   */
  private ConnectionParam connectRemoteControl(String destination, boolean direct)
  {
    ClientConnectParams clientConnectParams = new ClientConnectParams();
    clientConnectParams.setConnectionMode(ConnectionMode.RemoteControl.getValue());
    clientConnectParams.setDestination(destination);
    clientConnectParams.setPartnerSessionID(partnerSessionId);

    AccountAccess.getClientConnector().RemoteControl(clientConnectParams, direct,
        LoginInitiator.Unknown.swigValue());

    ClientConnectorAndroid.ConnectionParam swigConnectionParam = BackendFactoryAndroid.GetClientConnector()
        .GetConnectionParams();

    return new ConnectionParam(swigConnectionParam);
  }

  private ConnectionParam connectInstantSupport(String destination, String sessiondata, int sessionFlags)
  {
    ClientConnectParams clientConnectParams = new ClientConnectParams();
    // Also uses the remote-control mode; the instant-support id and flags set below set this
    // request apart, and direct is always false.
    clientConnectParams.setConnectionMode(ConnectionMode.RemoteControl.getValue());
    clientConnectParams.setDestination(destination);
    clientConnectParams.setPartnerSessionID(partnerSessionId);
    clientConnectParams.setInstantSupportSessionId(sessiondata);
    clientConnectParams.setInstantSupportFlags(sessionFlags);

    AccountAccess.getClientConnector().RemoteControl(clientConnectParams, false,
        LoginInitiator.Unknown.swigValue());

    ClientConnectorAndroid.ConnectionParam swigConnectionParam = BackendFactoryAndroid.GetClientConnector()
        .GetConnectionParams();

    return new ConnectionParam(swigConnectionParam);
  }

  private boolean checkConnectResult(ConnectionParam connectionParam)
  {
    if (connectionParam != null)
    {
      // The comparison is case-sensitive and null-safe, so any other text, including null, counts
      // as failure.
      if ("Success".equals(connectionParam.result))
        return true;

      // something went wrong
      String error = connectionParam.result != null ? connectionParam.result : "";

      // The error text, or an empty string when the result is null, is carried as the name of a
      // fresh SessionInfo along with an ERROR_MASTER_RESPONSE event.
      SessionInfo info = new SessionInfo();
      info.name = error;
      SessionManager.getInstance().handleConnectionEvent(partnerSessionId, SessionEvents.Event.ERROR_MASTER_RESPONSE, info);

      return false;
    }

    // A null parameter object is only logged; unlike a failed result, no event is sent to the
    // SessionManager.
    Logging.d("ConnectSessionThread", "checkNativeConnect: connectionParam is NULL - this shouldn't happen");
    return false;
  }
}
