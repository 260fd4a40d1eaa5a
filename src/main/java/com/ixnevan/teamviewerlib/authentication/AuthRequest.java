/*
 * Holds the credentials and routing fields of one authentication attempt. Subclasses add their own
 * fields and override isValid. Only code in this package and subclasses can construct one.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.teamviewerlib.helper.HelperFuncs;

public class AuthRequest {
    public static final AuthRequest EMPTY = new AuthRequest("", "", "", "");
    public final String username;
    public String password;
    public boolean verified = false;
    public final String clientId;
    public final String serverId;
    public String destination;
    public String identifier;
    public String authId;

    protected AuthRequest(String user, String password, String clientId, String serverId) {
        this.username = user;
        this.password = password;
        this.clientId = clientId;
        this.serverId = serverId;
    }

    protected AuthRequest(String user, String password) {
        // clientId and serverId stay null on this path.
        this(user, password, null, null);
    }

    public boolean isValid() {
        // Only null is rejected for the password, so an empty password "" passes. An empty
        // username fails.
        return !HelperFuncs.isNullOrEmpty(username) && password != null;
    }
}
