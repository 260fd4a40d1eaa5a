/*
 * Adds a timestamp and an authorized flag. isValid needs a nonzero timestamp plus the base check.
 */
package com.ixnevan.teamviewerlib.authentication;

public class PasswordAuthRequest extends AuthRequest {
    public long timestamp;
    public boolean authorized;

    @Override
    public boolean isValid() {
        return timestamp != 0 && super.isValid();
    }

    protected PasswordAuthRequest() {
        super(null, null);
    }
}
