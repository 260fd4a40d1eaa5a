/*
 * Extends AuthRequest with expiry, token, session, port and account fields. The only constructor
 * passes a null username and password up. isValid also needs a nonzero expiry and a sessionName of
 * length above zero.
 */
package com.ixnevan.teamviewerlib.authentication;

public class ExtendedAuthRequest extends AuthRequest {
    public long expiry;
    public byte[] token;
    public String sessionName;
    public int flags;
    public int port;
    public long userId;
    public int options;
    public String accountName;
    public int secret;
    public byte[] extraInfo;

    @Override
    public boolean isValid() {
        return super.isValid() && expiry != 0
                && sessionName.length() > 0;
    }

    protected ExtendedAuthRequest() {
        super(null, null);
    }
}
