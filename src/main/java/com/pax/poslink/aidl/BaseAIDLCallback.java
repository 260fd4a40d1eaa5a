package com.pax.poslink.aidl;

/**
 * The step callbacks of a full integration command: each command's callback extends this, and the
 * steps call the methods of the command's own callback.
 */
public interface BaseAIDLCallback {
}
