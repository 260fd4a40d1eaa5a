/*
 * Authenticates with an integer access code instead of credentials, passing an empty username and
 * password to AuthRequest.
 */
package com.ixnevan.teamviewerlib.authentication;

public class TokenAuthRequest extends AuthRequest
{
    public final int accessCode;
    public int partnerId;

    public TokenAuthRequest(int accessCode)
    {
        super("", "");
        this.accessCode = accessCode;
    }
}
