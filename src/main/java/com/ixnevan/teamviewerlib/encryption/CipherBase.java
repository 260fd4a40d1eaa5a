/*
 * Keeps the key and IV that a concrete cipher was built from, for use by subclasses.
 */
package com.ixnevan.teamviewerlib.encryption;

import javax.crypto.SecretKey;

class CipherBase {
    protected final SecretKey key;
    protected final byte[] iv;

    protected CipherBase(SecretKey key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }
}
