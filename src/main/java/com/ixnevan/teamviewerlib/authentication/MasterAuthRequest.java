/*
 * Adds flags, a timestamp and a secret to AuthRequest, with null credentials passed up at
 * construction. isValid rejects a zero timestamp before running the base check.
 */
package com.ixnevan.teamviewerlib.authentication;

public class MasterAuthRequest extends AuthRequest {

    public boolean enabled;
    public long timestamp;
    public String secret;
    public boolean direct;
    public boolean authorized;

    @Override
    public boolean isValid() {
        return timestamp != 0 && super.isValid();
    }

    protected MasterAuthRequest() {
        super(null, null);
    }
}
