/*
 * Contract for an authenticator: it takes a callback, can deny, applies the user's accept or
 * reject choice, and exposes session properties.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.teamviewerlib.callbacks.AuthenticationCallback;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;

public interface AuthenticationHandler
{
	void setCallback(AuthenticationCallback callback);

	void deny();

	void onUserDecision(ConfirmationChoice confirm);

	SessionProperties getProperties();
}
