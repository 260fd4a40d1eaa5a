/*
 * Defines the state shared by every session kind. It holds connection fields that subclasses fill
 * from connection parameters, authorization and naming data, and a per-instance random id. The
 * connection kind, session number and authentication are fixed by the constructor. Subclasses must
 * supply interactivity and session type. They may override the read-only, reconnect and
 * display-name behaviour.
 */
package com.ixnevan.teamviewerlib.session.properties;

import com.ixnevan.teamviewerlib.authentication.AuthRequest;
import com.ixnevan.teamviewerlib.definitions.SessionType;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.network.NetworkEnums.OsType;

import java.util.UUID;

public abstract class SessionProperties {

	public int connectionFlags = 0;
	public int connectionPort = 0;
	public int connectionMode = 0;
	public int connectionOptions = 0;

	public boolean hasRelay = false;

	private boolean active = false;

	public int remoteId = 0;

	public int retryCount = 0;

	public int accountId = -1;

	public String name = null;

	public String deviceName = null;

	public String host = "";

	public boolean authorized = false;

	public int timeout = 0;

    public OsType networkState = OsType.undefined;

	/**
	 * Generated once per instance at construction, so each properties object keeps a distinct,
	 * stable id.
	 */
	private final String uuid = UUID.randomUUID().toString();

	/**
	 * Taken from the constructor's connectionMode argument and fixed thereafter, while the int
	 * field connectionMode can be overwritten from connection parameters.
	 */
	public final ConnectionMode connectionType;
	public final int sessionNumber;
	public final AuthRequest authentication;

	public SessionProperties( ConnectionMode connectionMode, AuthRequest authentication, int sessionNumber )
	{
		this.connectionType = connectionMode;
		this.sessionNumber = sessionNumber;
		this.authentication = authentication;
	}

	public abstract boolean isInteractive();

	public abstract SessionType getSessionType();

	public final String getUuid()
	{
		return uuid;
	}

	public String getDisplayName()
	{
		String username = name;
		// Example: a null or empty name with remoteId 12345 gives "12345"; any non-empty name
		// wins.
		if ( !HelperFuncs.isNullOrEmpty( username ) )
			return username;
		else
			return String.valueOf( remoteId );
	}

	public boolean isReadOnly()
	{
		return false;
	}

	public boolean isAuthorized()
	{
		return authorized;
	}

	public void setActive( boolean active )
	{
		this.active = active;
	}

	public boolean isAutoReconnectable()
	{
		return false;
	}

}
