/*
 * Chooses the packet strategy: the classic one unless the type is PJ, in which case a cable
 * transport gets its own JSON variant.
 */
package com.pax.posproto.strategy;

import com.pax.posproto.cable.CableJsonStrategy;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.strategy.generate.JsonStrategy;

/**
 * The strategy of a protocol type over a transport ("cable" or "aidl").
 */
public class ProtoStrategyFactory {

    public static ProtoStrategy create(ProtoCfg.ProtocolType protocolType, String transport) {
        if (protocolType == ProtoCfg.ProtocolType.PJ) {
            // Any transport other than exactly "cable", including null, gets JsonStrategy.
            return "cable".equals(transport) ? new CableJsonStrategy() : new JsonStrategy();
        }
        // CLASSIC and a null type both end up here.
        return new ProtoStrategy();
    }
}
