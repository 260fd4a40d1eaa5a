/*
 * Immutable pair of a channel configuration and a message protocol, compared by value so it can
 * key a map or be checked for a change.
 */
package com.pax.posproto.config;

import com.pax.poscomm.config.CommCfg;

import java.util.Objects;

/**
 * A protocol configuration: the channel configuration and the message protocol spoken over it.
 */
public class ProtoCfg {

    public enum ProtocolType {
        /** STX ... ETX LRC frames with FS-separated fields. */
        CLASSIC,
        /** "PJ" frames carrying JSON. */
        PJ
    }

    private final CommCfg commCfg;
    private final ProtocolType protocolType;

    public ProtoCfg(CommCfg commCfg, ProtocolType protocolType) {
        this.commCfg = commCfg;
        this.protocolType = protocolType;
    }

    public CommCfg commCfg() {
        return commCfg;
    }

    public ProtocolType protocolType() {
        return protocolType;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof ProtoCfg)) return false;
        ProtoCfg that = (ProtoCfg) o;
        // The channel part is compared through CommCfg.equals; the enum is compared by identity.
        return Objects.equals(commCfg, that.commCfg) && protocolType == that.protocolType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal configs hash alike.
        return Objects.hash(commCfg, protocolType);
    }
}
