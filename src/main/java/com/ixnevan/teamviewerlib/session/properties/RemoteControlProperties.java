/*
 * Holds the settings of one remote-control session and copies connection parameters into inherited
 * fields when they are present. The partner name becomes remoteUser and the partner account
 * becomes sessionOwner. The session counts as non-interactive and automatically reconnectable, and
 * it is read-only unless authorized.
 */
package com.ixnevan.teamviewerlib.session.properties;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.authentication.MasterAuthRequest;
import com.ixnevan.teamviewerlib.definitions.SessionType;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.network.ConnectionParam;

public class RemoteControlProperties extends SessionProperties {

	public String					remoteUser;
	public int						sentCount						= 0;
	public int						receivedCount					= 0;
	public String					sessionOwner;
	private boolean					hasParams						= false;

	public RemoteControlProperties( ConnectionParam cp, MasterAuthRequest authentication, int sessionNumber )
	{
		super( ConnectionMode.RemoteControl, authentication, sessionNumber );

		// Filled before the null check, so a missing cp still yields a device name.
		this.deviceName = HelperFuncs.getDisplayNameOrDevice();

		if ( cp != null )
		{
			this.remoteUser = cp.partnerName;
			this.sessionOwner = cp.partnerAccount;
			this.timeout = cp.timeout;
			this.connectionFlags = cp.connectionFlags;
			this.connectionPort = cp.connectionPort;
			this.connectionMode = cp.connectionMode;
			this.connectionOptions = cp.connectionOptions;
			this.hasRelay = cp.hasRelay;
			this.remoteId = cp.remoteId;
			this.host = cp.host;
			// Only raised here: a null cp or an unauthorized request keeps authorized false, which
			// isReadOnly then reports as read-only.
			if ( authentication.authorized )
				this.authorized = true;
			hasParams = true;
		}
		else
		{
			Logging.d( "PropertiesRemoteControl", " cp is null" );
		}
	}

	@Override
	public boolean isInteractive()
	{
		return false;
	}

	@Override
	public boolean isReadOnly()
	{
		// Overrides the inherited default of false: the session is read-only exactly when
		// authorized is false.
		return !authorized;
	}

	@Override
	public SessionType getSessionType()
	{
		return SessionType.RemoteControl_Active;
	}

	@Override
	public boolean isAutoReconnectable()
	{
		return true;
	}

}
