/*
 * Extends the handler that the lifecycle callbacks see with the inputs a login needs: a closed
 * connection, a timeout, the local user's confirmation choice, and a callback for its outcome. It
 * can also be released.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.teamviewerlib.callbacks.AuthenticationCallback;
import com.ixnevan.teamviewerlib.network.ConnectionStatus;

/**
 * One login of a session: it hears the connection's state and results and reports its end; it is
 * the {@link AuthenticationHandler} that the session's lifecycle callbacks see.
 */
public interface LoginHandler extends AuthenticationHandler
{
    void release();

    void onConnectionClosed(ConnectionStatus error);

    void onTimeout();

    void onAuthResult(ConfirmationChoice result);

    void setAuthenticationCallback(AuthenticationCallback callback);
}
