/*
 * Holds the settings of an interactive instant-support session, built from a partner
 * authentication request instead of connection parameters, with remote support as its connection
 * kind.
 */
package com.ixnevan.teamviewerlib.session.properties;

import com.ixnevan.teamviewerlib.authentication.PartnerAuthRequest;
import com.ixnevan.teamviewerlib.definitions.SessionType;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;

public class InstantSupportProperties extends SessionProperties {
	private String sessionCode;

	public InstantSupportProperties(PartnerAuthRequest authentication, int sessionNumber)
	{
		super(ConnectionMode.RemoteSupport, authentication, sessionNumber );
		
		// Read once at construction; the class offers no way to change it later.
		this.sessionCode = authentication.getSessionCode();
		this.deviceName = HelperFuncs.getDisplayNameOrDevice();
	}

	@Override
	public boolean isInteractive()
	{
		return true;
	}

	@Override
	public SessionType getSessionType()
	{
		return SessionType.InstantSupport;
	}

}
