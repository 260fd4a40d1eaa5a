/*
 * Session contract plus init, which must configure the object before any command runs.
 */
package com.pax.posproto.base;

import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;

/**
 * A protocol implementation, (re)initialised with a configuration and callback.
 */
public interface ProtocolImpl extends IProtocol {
    void init(ProtoCfg protoCfg, ProtoCallback callback);
}
