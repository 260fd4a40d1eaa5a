/*
 * Acts as a SessionCreator.Creator that builds an IncomingRemoteSupportSession only when the
 * connection type is RemoteSupport. For every other connection type it returns null.
 */
package com.ixnevan.incomingsessionlib.session;

import com.ixnevan.teamviewerlib.network.NetworkEnums;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.SessionCreator;
import com.ixnevan.teamviewerlib.session.Session2;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;

public class RemoteSupportSessionFactory implements SessionCreator.Creator
{
    @Override
    public Session2 create(SessionProperties properties, SessionController sessionController)
    {
        if(properties.connectionType == NetworkEnums.ConnectionMode.RemoteSupport) {
            return new IncomingRemoteSupportSession(sessionController);
        }

        return null;
    }
}
