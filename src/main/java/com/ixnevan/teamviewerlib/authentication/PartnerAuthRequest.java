/*
 * Builds a partner login from a user and an optional password. It keeps a normalized session code
 * and an auth type, both fixed at construction. With a password, the request validates much like
 * the base class. Without one, a public value and a proof must be supplied through the setters
 * before isValid can succeed.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.helper.SessionCodeHelper;

public class PartnerAuthRequest extends AuthRequest {
    private final String normalizedUser;
    private final int authType;
    private byte[] publicValue;
    private byte[] proof;
    public String owner;
    public boolean legacy;
    public String instantSupportSessionId;
    public int instantSupportFlags;

    public PartnerAuthRequest(String user, String password) {
        super(user, password);

        if (HelperFuncs.isNullOrEmpty(password)) {
            // A null or empty password selects type 2, so hasPassword reports false. Any other
            // password selects type 1.
            authType = 2;
        } else {
            authType = 1;
        }

        // getNormalizedUser and getSessionCode both return this value.
        normalizedUser = SessionCodeHelper.normalizeSessionCode(user);
    }

    public String getNormalizedUser() {
        return normalizedUser;
    }

    public String getSessionCode() {
        return normalizedUser;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public String getInstantSupportSessionId() {
        return instantSupportSessionId;
    }

    public int getInstantSupportFlags() {
        return instantSupportFlags;
    }

    public int getAuthType() {
        return authType;
    }

    public boolean hasPassword() {
        // Tests bit 0: type 1 gives true and type 2 gives false.
        return (authType & 1) == 1;
    }

    public byte[] getProof() {
        return proof;
    }

    public void setProof(byte[] proof) {
        this.proof = proof;
    }

    public byte[] getPublicValue() {
        return publicValue;
    }

    public void setPublicValue(byte[] publicValue) {
        this.publicValue = publicValue;
    }

    @Override
    public boolean isValid() {
        if (hasPassword()) {
            return !HelperFuncs.isNullOrEmpty(normalizedUser) && super.isValid();
        } else {
            // The password-less path skips the base check, which fails on a null password. It
            // tests username directly and requires both setters to have been called.
            return !HelperFuncs.isNullOrEmpty(normalizedUser) &&
                    !HelperFuncs.isNullOrEmpty(username) &&
                    publicValue != null && proof != null;
        }
    }
}
