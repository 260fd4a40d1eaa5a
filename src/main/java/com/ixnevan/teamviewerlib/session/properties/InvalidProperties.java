/*
 * Provides a placeholder session with an unknown connection kind, empty authentication and session
 * number zero, whose type reports Invalid.
 */
package com.ixnevan.teamviewerlib.session.properties;

import com.ixnevan.teamviewerlib.authentication.AuthRequest;
import com.ixnevan.teamviewerlib.definitions.SessionType;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;

public class InvalidProperties extends SessionProperties {

	/**
	 * Shared placeholder; the private constructor allows no other instances.
	 */
	public static InvalidProperties INSTANCE = new InvalidProperties();
	
	private InvalidProperties()
	{
		super( ConnectionMode.CM_Unknown, AuthRequest.EMPTY, 0);
	}
	
	@Override
	public boolean isInteractive()
	{
		return false;
	}

	@Override
	public SessionType getSessionType()
	{
		return SessionType.Invalid;
	}

}
