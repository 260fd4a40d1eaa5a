/*
 * Mutable holder of one connection's parameters, filled either field by field after the empty
 * constructor or all at once from the client connector's own ConnectionParam.
 */
package com.ixnevan.teamviewerlib.network;

import com.ixnevan.teamviewerlib.swig.tvmodellocator.ClientConnectorAndroid;

/**
 * The parameters of a connection the network layer set up: the result ("Success" or an error
 * name), the licence values and where and how the partner is reached.
 */
public class ConnectionParam
{
    public String result;
    public int firstValue;
    public int secondValue;
    public String partnerName;
    public String partnerAccount;
    public int timeout;
    public int connectionPort;
    public int connectionFlags;
    public int connectionMode;
    public int connectionOptions;
    public boolean hasRelay;
    public int remoteId;
    public String host;

    /**
     * Leaves every int at 0, hasRelay false and every String null until the caller sets them.
     */
    public ConnectionParam()
    {
    }

    /** Copies what the client connector reports after a connect. */
    public ConnectionParam(ClientConnectorAndroid.ConnectionParam p)
    {
        // Each field is assigned once, so the String fields share their objects with the source,
        // and later reassignments on the source are not seen here.
        result = p.result;
        firstValue = p.firstValue;
        secondValue = p.secondValue;
        partnerName = p.partnerName;
        partnerAccount = p.partnerAccount;
        timeout = p.timeout;
        connectionPort = p.connectionPort;
        connectionFlags = p.connectionFlags;
        connectionMode = p.connectionMode;
        connectionOptions = p.connectionOptions;
        hasRelay = p.hasRelay;
        remoteId = p.remoteId;
        host = p.host;
    }
}
