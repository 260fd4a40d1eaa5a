/*
 * Mutable call result; a fresh one counts as success with empty text until errCode changes.
 */
package com.pax.posproto.entity;

/**
 * Result of a protocol call: error code (0 for success), its message and the response body.
 */
public class ProtoResult {
    public int errCode = 0;
    public String errMsg = "";
    public String body = "";

    public boolean isSuccess() {
        return errCode == 0;
    }
}
