/*
 * Holds the settings of one file-transfer session. The constructor fixes the connection kind as
 * file transfer. When connection parameters are given, it copies the partner name and account,
 * timeout, flags, port, mode, options, relay flag, remote id and host into fields inherited from
 * SessionProperties. The overrides mark the session non-interactive and automatically
 * reconnectable.
 */
package com.ixnevan.teamviewerlib.session.properties;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.authentication.PasswordAuthRequest;
import com.ixnevan.teamviewerlib.definitions.SessionType;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.network.ConnectionParam;

public class FileTransferProperties extends SessionProperties{

	public String					remoteAccount;
	public int						pendingCount					= 0;
	public int						completedCount					= 0;
	public String					partnerName;
	private boolean					hasParams						= false;

	public FileTransferProperties( ConnectionParam cp, PasswordAuthRequest authentication, int sessionNumber )
	{
		super( ConnectionMode.Filetransfer, authentication, sessionNumber );

		// Set before the null check, so the device name is filled even when no parameters arrive.
		this.deviceName = HelperFuncs.getDisplayNameOrDevice();

		if ( cp != null )
		{
			this.partnerName = cp.partnerName;
			this.remoteAccount = cp.partnerAccount;
			this.timeout = cp.timeout;
			this.connectionFlags = cp.connectionFlags;
			this.connectionPort = cp.connectionPort;
			this.connectionMode = cp.connectionMode;
			this.connectionOptions = cp.connectionOptions;
			this.hasRelay = cp.hasRelay;
			this.remoteId = cp.remoteId;
			this.host = cp.host;
			// Authorization is only raised here; an unauthorized request or a null cp leaves the
			// inherited flag false.
			if ( authentication.authorized )
				this.authorized = true;
			hasParams = true;

		}
		else
			Logging.d( "FiletransferProperties", " cp is null" );
	}

	@Override
	public boolean isInteractive()
	{
		return false;
	}

	@Override
	public SessionType getSessionType()
	{
		return SessionType.FileTransfer_Active;
	}

	@Override
	public boolean isAutoReconnectable()
	{
		return true;
	}

}
