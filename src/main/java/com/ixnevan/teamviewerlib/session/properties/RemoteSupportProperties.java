/*
 * Holds the settings of an interactive remote-support session created from a token authentication
 * request, with viewer counters next to the inherited connection fields.
 */
package com.ixnevan.teamviewerlib.session.properties;

import com.ixnevan.teamviewerlib.authentication.TokenAuthRequest;
import com.ixnevan.teamviewerlib.definitions.SessionType;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;

public class RemoteSupportProperties extends SessionProperties {

	public int viewerCount = 0;
	public int maxViewers = 0;
	private boolean isSessionLocked = false;

	public RemoteSupportProperties( TokenAuthRequest authentication, int sessionNumber )
	{
		super( ConnectionMode.RemoteSupport, authentication, sessionNumber );

		this.deviceName = HelperFuncs.getDisplayNameOrDevice();
		// The remote id comes from the request's partner id, since no connection parameters are
		// passed.
		this.remoteId = authentication.partnerId;
	}

	@Override
	public boolean isInteractive()
	{
		return true;
	}

	@Override
	public SessionType getSessionType()
	{
		return SessionType.RemoteSupport;
	}

}
