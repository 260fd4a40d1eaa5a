/*
 * Subclass of PoslinkProxy that adds nothing beyond passing the channel configuration to its
 * parent constructor.
 */
package com.pax.posproto.aidl.poslink.normal;

import com.pax.poscomm.config.CommCfg;
import com.pax.posproto.aidl.poslink.PoslinkProxy;

/**
 * Poslink proxy without the step callback channel: requests and replies only.
 */
public class PoslinkNormalProxy extends PoslinkProxy {

    public PoslinkNormalProxy(CommCfg commCfg) {
        super(commCfg);
    }
}
