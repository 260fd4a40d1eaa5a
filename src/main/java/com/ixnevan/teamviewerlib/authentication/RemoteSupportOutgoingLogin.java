/*
 * Outgoing login for sessions holding remote-control properties: when the connection type is
 * RemoteSupport it adds a preferred-connection-mode parameter to the client info, then lets the
 * base class append its license features.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.ConnectionInitParameter;
import com.ixnevan.teamviewerlib.gui.dialogs.ProgressDialog2;
import com.ixnevan.teamviewerlib.network.NetworkEnums;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.properties.RemoteControlProperties;

class RemoteSupportOutgoingLogin extends OutgoingLogin
{
  /**
   * Same object the base class receives as its properties, kept here with its
   * RemoteControlProperties type.
   */
  private final RemoteControlProperties sessionProperties;

  RemoteSupportOutgoingLogin( SessionController a_sessionController, RemoteControlProperties a_sessionProperties )
  {
    super( a_sessionController, a_sessionProperties );
    sessionProperties = a_sessionProperties;
  }

  @Override
  protected void showAuthDialog( ProgressDialog2 a_ProgressDialog2 )
  {
    a_ProgressDialog2.showConnecting();
  }

  @Override
  protected ParticipantCommand addClientInfo( ParticipantCommand a_command )
  {
    if( sessionProperties.connectionType == NetworkEnums.ConnectionMode.RemoteSupport )
    {
      a_command.addParam( ConnectionInitParameter.PreferredConnectionMode, NetworkEnums.ConnectionMode.RemoteSupport.getValue() );
    }

    return super.addClientInfo( a_command );
  }
}
