/*
 * Caller-side operations on a channel: connect, disconnect, read into a response, write a request,
 * and get the configuration in use.
 */
package com.pax.poscomm.base;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;

/**
 * The handle that callers use to talk over a configured channel.
 */
public interface ICommProxy {
    int connect();

    void disconnect();

    int read(CommResponse commResponse);

    int write(CommRequest commRequest);

    CommCfg getCommCfg();
}
